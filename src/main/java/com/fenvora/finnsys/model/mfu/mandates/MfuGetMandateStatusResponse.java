/*
 * Bean holding two mmrn status strings and a payment reference number next to what GenericResponse
 * carries.
 */
package com.fenvora.finnsys.model.mfu.mandates;

import com.fenvora.finnsys.model.response.GenericResponse;

public class MfuGetMandateStatusResponse extends GenericResponse {
    /**
     * The registration and aggregate statuses are kept as separate raw strings, with no parsing or
     * validation, and are null until set.
     */
    private String mmrnRegStatus;

    private String mmrnAggrStatus;

    private String paymentReferenceNo;

    public String getMmrnRegStatus() {
        return mmrnRegStatus;
    }

    public void setMmrnRegStatus(String mmrnRegStatus) {
        this.mmrnRegStatus = mmrnRegStatus;
    }

    public String getMmrnAggrStatus() {
        return mmrnAggrStatus;
    }

    public void setMmrnAggrStatus(String mmrnAggrStatus) {
        this.mmrnAggrStatus = mmrnAggrStatus;
    }

    public String getPaymentReferenceNo() {
        return paymentReferenceNo;
    }

    public void setPaymentReferenceNo(String paymentReferenceNo) {
        this.paymentReferenceNo = paymentReferenceNo;
    }
}
