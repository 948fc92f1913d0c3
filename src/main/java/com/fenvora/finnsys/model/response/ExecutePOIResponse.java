/*
 * Walks object.result to three strings. Either wrapper level may be null when the reply lacks it.
 * dob is kept as sent, and no getter checks the number's format.
 */
package com.fenvora.finnsys.model.response;

/**
 * PAN recognition: {object:{result:{name, number, dob}}}; number is the PAN.
 */
public class ExecutePOIResponse {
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
        private String name;
        private String number;
        private String dob;

        public String getName() {
            return name;
        }

        public String getNumber() {
            return number;
        }

        public String getDob() {
            return dob;
        }
    }
}
