/*
 * Passport reply walked as object.result: name, issue, expiry and birth dates, passportNumber,
 * address, a pincode and the shared SplitAddress. Each level may be null. PassportFormData matches
 * most of these names, but its flat city, district and state have no field here. They must be
 * taken from splitAddress, where city and district are lists and state is a list of lists.
 */
package com.fenvora.finnsys.model.response;

import com.fenvora.finnsys.model.response.AadhaarExecuteResponse.SplitAddress;

/**
 * Passport recognition: {object:{result:{...}}}.
 */
public class PassportExecuteResponse {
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
        private String expiryDate;
        private String issueDate;
        private String passportNumber;
        private String birthDate;
        private String address;
        /**
         * This top-level pincode is separate from splitAddress's pincode, and the two may differ.
         */
        private String pincode;
        private SplitAddress splitAddress;

        public String getName() {
            return name;
        }

        public String getExpiryDate() {
            return expiryDate;
        }

        public String getIssueDate() {
            return issueDate;
        }

        public String getPassportNumber() {
            return passportNumber;
        }

        public String getBirthDate() {
            return birthDate;
        }

        public String getAddress() {
            return address;
        }

        public String getPincode() {
            return pincode;
        }

        public SplitAddress getSplitAddress() {
            return splitAddress;
        }
    }
}
