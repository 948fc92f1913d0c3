/*
 * Base for the per-scheme rows of a transaction, holding the folio number and its check digit, the
 * AMC code, and the transaction volume with its type. MfuRedemptionSchemeDto and
 * MfuSwitchSchemeDto extend it.
 */
package com.fenvora.finnsys.model.mfu;

public abstract class AbstractSchemeDto {
    protected String folioNo;
    protected String folioCheckDigit;
    protected String amcCode;
    /**
     * Volume and volume type are separate strings, so how txnVolume is read depends on how
     * txnVolumeType is interpreted by its consumer; nothing here ties the two together or checks
     * either.
     */
    protected String txnVolume;
    protected String txnVolumeType;

    public String getFolioNo() {
        return folioNo;
    }

    public void setFolioNo(String folioNo) {
        this.folioNo = folioNo;
    }

    public String getFolioCheckDigit() {
        return folioCheckDigit;
    }

    public void setFolioCheckDigit(String folioCheckDigit) {
        this.folioCheckDigit = folioCheckDigit;
    }

    public String getAmcCode() {
        return amcCode;
    }

    public void setAmcCode(String amcCode) {
        this.amcCode = amcCode;
    }

    public String getTxnVolume() {
        return txnVolume;
    }

    public void setTxnVolume(String txnVolume) {
        this.txnVolume = txnVolume;
    }

    public String getTxnVolumeType() {
        return txnVolumeType;
    }

    public void setTxnVolumeType(String txnVolumeType) {
        this.txnVolumeType = txnVolumeType;
    }
}
