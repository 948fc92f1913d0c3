/*
 * Unwraps object.result down to a single url. getObject() or getResult() is null when the reply
 * omits that level, so each needs a check before the url is read.
 */
package com.fenvora.finnsys.model.response;

/**
 * {object:{result:{url}}}: url is the e-sign page.
 */
public class CreateContractResponse {
    private ResultObject object;

    public ResultObject getObject() {
        return object;
    }

    public static class ResultObject {
        private Result result;

        public Result getResult() {
            return result;
        }
    }

    public static class Result {
        private String url;

        public String getUrl() {
            return url;
        }
    }
}
