/*
 * A serializable record of one account holder's type, name, PAN and date as strings. Only the type
 * and PAN can be read back; the name and date have setters only.
 */
package com.fenvora.finnsys.model;

import java.io.Serializable;

/**
 * One holder of an MFU account; holderType is PRI, SEC, THR or POA.
 */
public class HolderBean implements Serializable {
    /**
     * A free string; nothing here limits it to the listed values.
     */
    private String holderType;
    private String holderName;
    private String holderPan;
    private String holderDate;

    public String getHolderType() {
        return holderType;
    }

    public void setHolderType(String holderType) {
        this.holderType = holderType;
    }

    public void setHolderName(String holderName) {
        this.holderName = holderName;
    }

    public String getHolderPan() {
        return holderPan;
    }

    public void setHolderPan(String holderPan) {
        this.holderPan = holderPan;
    }

    public void setHolderDate(String holderDate) {
        this.holderDate = holderDate;
    }
}
