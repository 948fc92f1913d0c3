/*
 * object is a list, so a caller must handle a null or empty list and choose an item before reading
 * transactionId or randNumber.
 */
package com.fenvora.finnsys.model.response;

import java.util.List;

/**
 * Video start: {object:[{transactionId, randNumber}]}. The user reads randNumber aloud in the
 * video.
 */
public class GenerateTransactionIdResponse {
    private List<Item> object;

    public List<Item> getObject() {
        return object;
    }

    public static class Item {
        private String transactionId;
        private String randNumber;

        public String getTransactionId() {
            return transactionId;
        }

        public String getRandNumber() {
            return randNumber;
        }
    }
}
