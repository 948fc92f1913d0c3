/*
 * Driving licence reply that mirrors the Aadhaar one: object.result holds name, issue and expiry
 * dates, the licence number, dob, an address and the shared SplitAddress. Each level may be null
 * when the reply omits it. All dates stay unparsed strings.
 */
package com.fenvora.finnsys.model.response;

import com.fenvora.finnsys.model.response.AadhaarExecuteResponse.SplitAddress;

/**
 * Driving licence recognition: {object:{result:{...}}}.
 */
public class DLExecuteResponse {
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
        /**
         * The licence number is named number here, while the passport reply uses passportNumber,
         * so code that copies between them must map the names.
         */
        private String number;
        private String dob;
        private String address;
        /**
         * Unlike the Aadhaar and passport results, this one has no top-level pincode; a pincode
         * appears only inside splitAddress.
         */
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

        public String getNumber() {
            return number;
        }

        public String getDob() {
            return dob;
        }

        public String getAddress() {
            return address;
        }

        public SplitAddress getSplitAddress() {
            return splitAddress;
        }
    }
}
