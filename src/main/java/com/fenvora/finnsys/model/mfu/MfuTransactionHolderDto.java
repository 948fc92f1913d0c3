/*
 * Holds one transaction holder's type and PAN as plain text, filled through setters only; nothing
 * here reads them back.
 */
package com.fenvora.finnsys.model.mfu;

/**
 * One holder in a transaction: type is PRI, SEC, THR or POA.
 */
public class MfuTransactionHolderDto {
    private String type;
    private String pan;

    public void setType(String type) {
        this.type = type;
    }

    public void setPan(String pan) {
        this.pan = pan;
    }
}
