/*
 * Maps a recognition reply nested as object.result. Its Result holds name, gender, uid, dob, a
 * full address, a pincode and a SplitAddress breakdown. To read a value, a caller walks
 * getObject().getResult() and then the field, and any level is null when the reply omits it, so
 * each step needs a check. The DL and passport replies import SplitAddress, so changing it changes
 * all three.
 */
package com.fenvora.finnsys.model.response;

import java.util.List;

/**
 * Aadhaar recognition: {object:{result:{...}}}. SplitAddress is shared by the DL and passport
 * replies.
 */
public class AadhaarExecuteResponse {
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
        private String gender;
        private String uid;
        private String dob;
        private String address;
        private String pincode;
        private SplitAddress splitAddress;

        public String getName() {
            return name;
        }

        public String getGender() {
            return gender;
        }

        public String getUid() {
            return uid;
        }

        public String getDob() {
            return dob;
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

    public static class SplitAddress {
        /**
         * This pincode is separate from Result's own pincode, and the two need not agree.
         */
        private String pincode;
        private List<String> city;
        private List<String> district;
        /**
         * state is a list of lists, while city and district are flat lists, so a caller has to
         * pick an outer entry and then an inner one.
         */
        private List<List<String>> state;

        public String getPincode() {
            return pincode;
        }

        public List<String> getCity() {
            return city;
        }

        public List<String> getDistrict() {
            return district;
        }

        public List<List<String>> getState() {
            return state;
        }
    }
}
