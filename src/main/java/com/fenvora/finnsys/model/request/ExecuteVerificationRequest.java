/*
 * Request body with top-level ids and a pre-created InputData that holds only a service name and a
 * merchantId, filled in place through getInputData(). No setter replaces InputData, so it is
 * always the instance created here. The merchantId inside it is separate from the top-level one,
 * and each must be set on its own.
 */
package com.fenvora.finnsys.model.request;

/**
 * Body of onboardings/execute for the verification engine. inputData comes pre-built.
 */
public class ExecuteVerificationRequest {
    private String merchantId;
    private InputData inputData = new InputData();
    private String arn;
    private String investorId;

    public void setMerchantId(String merchantId) {
        this.merchantId = merchantId;
    }

    public InputData getInputData() {
        return inputData;
    }

    public void setArn(String arn) {
        this.arn = arn;
    }

    public void setInvestorId(String investorId) {
        this.investorId = investorId;
    }

    public static class InputData {
        private String service;
        private String merchantId;

        public void setService(String service) {
            this.service = service;
        }

        public void setMerchantId(String merchantId) {
            this.merchantId = merchantId;
        }
    }
}
