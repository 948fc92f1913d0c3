/*
 * esignedFile is typed Object, so it arrives as a generic map, list, string or number depending on
 * the JSON. Either wrapper level above it may be null.
 */
package com.fenvora.finnsys.model.response;

/**
 * {object:{result:{esignedFile}}}: esignedFile is present once the contract is signed.
 */
public class SaveEsignedContractResponse {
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
        private Object esignedFile;

        public Object getEsignedFile() {
            return esignedFile;
        }
    }
}
