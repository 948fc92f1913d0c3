/*
 * Holds a three-level request body: top-level ids, an InputData that names the service, type and
 * task, and a Data that carries document images, a proof type, the data to verify and search
 * parameters. Because InputData and its Data already exist, a caller can chain
 * getInputData().getData() and set fields without null checks. The setters can also replace either
 * level whole.
 */
package com.fenvora.finnsys.model.request;

import java.util.List;
import java.util.Map;

/**
 * Body of onboardings/execute for document steps. inputData and its data come pre-built, so
 * callers fill them in place.
 */
public class DocumentExecuteRequest {
    private String merchantId;
    /**
     * After setInputData(null), getInputData() returns null, and any in-place filling then throws.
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

    public void setInputData(InputData inputData) {
        this.inputData = inputData;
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
        private Data data = new Data();

        public void setService(String service) {
            this.service = service;
        }

        public void setType(String type) {
            this.type = type;
        }

        public void setTask(String task) {
            this.task = task;
        }

        public Data getData() {
            return data;
        }

        public void setData(Data data) {
            this.data = data;
        }
    }

    public static class Data {
        /**
         * The fields have no getters, so they leave this object only when a field-reading
         * serializer writes the body, and each field name becomes a key in it.
         */
        private List<String> images;
        private String proofType;
        /**
         * toVerifyData is typed Object, so the serialized shape under it follows whatever class is
         * set.
         */
        private Object toVerifyData;
        private Map<String, Object> searchParam;

        public void setImages(List<String> images) {
            this.images = images;
        }

        public void setProofType(String proofType) {
            this.proofType = proofType;
        }

        public void setToVerifyData(Object toVerifyData) {
            this.toVerifyData = toVerifyData;
        }

        public void setSearchParam(Map<String, Object> searchParam) {
            this.searchParam = searchParam;
        }
    }
}
