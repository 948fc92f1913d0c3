/*
 * Adds a data object to BaseResponse's flag and message. kycStatus stays a raw string, so callers
 * must match it themselves.
 */
package com.fenvora.finnsys.model.response;

/**
 * data.kycStatus is one of the KycStatusEnum names.
 */
public class CheckKycResponse extends BaseResponse {
    private Data data;

    public Data getData() {
        return data;
    }

    public static class Data {
        private String kycStatus;

        public String getKycStatus() {
            return kycStatus;
        }
    }
}
