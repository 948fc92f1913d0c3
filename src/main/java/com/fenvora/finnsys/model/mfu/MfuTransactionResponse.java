/*
 * The result of submitting a transaction: up to three per-holder links, an order reference number
 * and a list of error strings, added to the GenericResponse fields.
 */
package com.fenvora.finnsys.model.mfu;

import com.fenvora.finnsys.model.response.GenericResponse;

import java.util.List;

public class MfuTransactionResponse extends GenericResponse {
    /**
     * Each holder slot has its own field and none is required, so any slot that is never set stays
     * null.
     */
    private String primaryHolderLink;
    private String secondHolderLink;
    private String thirdHolderLink;
    private String orderReferenceNumber;
    /**
     * Stored by reference and possibly null, so callers should check for null before iterating.
     */
    private List<String> errors;

    public String getPrimaryHolderLink() {
        return primaryHolderLink;
    }

    public void setPrimaryHolderLink(String primaryHolderLink) {
        this.primaryHolderLink = primaryHolderLink;
    }

    public String getSecondHolderLink() {
        return secondHolderLink;
    }

    public void setSecondHolderLink(String secondHolderLink) {
        this.secondHolderLink = secondHolderLink;
    }

    public String getThirdHolderLink() {
        return thirdHolderLink;
    }

    public void setThirdHolderLink(String thirdHolderLink) {
        this.thirdHolderLink = thirdHolderLink;
    }

    public String getOrderReferenceNumber() {
        return orderReferenceNumber;
    }

    public void setOrderReferenceNumber(String orderReferenceNumber) {
        this.orderReferenceNumber = orderReferenceNumber;
    }

    public List<String> getErrors() {
        return errors;
    }

    public void setErrors(List<String> errors) {
        this.errors = errors;
    }
}
