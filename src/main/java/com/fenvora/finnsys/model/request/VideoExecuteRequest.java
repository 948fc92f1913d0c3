/*
 * Three-level body shaped like the document request: top-level ids, an InputData with service,
 * type and task, and a Data with the video, a transaction id, a match image and a type. InputData
 * is created with the request and Data is created with InputData, so callers fill
 * getInputData().getData() in place. Only InputData's data can be swapped through a setter.
 */
package com.fenvora.finnsys.model.request;

/**
 * Body of onboardings/execute for the video verify step. inputData and its data come pre-built.
 */
public class VideoExecuteRequest {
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
         * video and matchImage are Strings, so the media travel as text, not as byte arrays.
         */
        private String video;
        private String transactionId;
        private String matchImage;
        /**
         * This type sits one level below InputData's own type field, and both are written into the
         * body.
         */
        private String type;

        public void setVideo(String video) {
            this.video = video;
        }

        public void setTransactionId(String transactionId) {
            this.transactionId = transactionId;
        }

        public void setMatchImage(String matchImage) {
            this.matchImage = matchImage;
        }

        public void setType(String type) {
            this.type = type;
        }
    }
}
