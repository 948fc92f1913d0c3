/*
 * Builds a contract body from the merchant, ARN and investor, plus a nested InputData holding a
 * service, type, task and data map.
 */
package com.fenvora.finnsys.model.request;

import java.util.Map;

/**
 * Body of onboardings/contract. inputData comes pre-built.
 */
public class CreateContractRequest {
    private String merchantId;
    /**
     * Created up front and never replaced, since no setter exists; callers fill it through
     * getInputData(), which returns this same object.
     */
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
        private String type;
        private String task;
        private Map<String, Object> data;

        public void setService(String service) {
            this.service = service;
        }

        public void setType(String type) {
            this.type = type;
        }

        public void setTask(String task) {
            this.task = task;
        }

        /**
         * Stores the given map reference itself, so later changes to that map show up in the
         * request.
         */
        public void setData(Map<String, Object> data) {
            this.data = data;
        }
    }
}
