/*
 * Bean for an order status result: a status string, a gorn value and a payment link, each null
 * until its setter runs, plus the fields inherited from GenericResponse.
 */
package com.fenvora.finnsys.model.mfu.transactions;

import com.fenvora.finnsys.model.response.GenericResponse;

public class MfuOrderStatusResponse extends GenericResponse {
    private String status;

    private String gorn;

    private String paymentLink;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getGorn() {
        return gorn;
    }

    public void setGorn(String gorn) {
        this.gorn = gorn;
    }

    public String getPaymentLink() {
        return paymentLink;
    }

    public void setPaymentLink(String paymentLink) {
        this.paymentLink = paymentLink;
    }
}
