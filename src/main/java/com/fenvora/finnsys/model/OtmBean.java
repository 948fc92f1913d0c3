/*
 * A serializable holder for one mandate row: registration mode, bank details, amount limit,
 * validity dates, reference numbers and status flags. Every value is a string filled one setter at
 * a time, and nothing is parsed or checked. Registration mode, registration status and aggregator
 * status have setters only, so they can be stored but not read back through this class. There is
 * no explicit serialVersionUID, so adding or removing a field changes the derived one and breaks
 * reading copies serialized earlier.
 */
package com.fenvora.finnsys.model;

import java.io.Serializable;

/**
 * One OTM (one-time mandate) of an MFU account (gettxngw OTMLIST row). status "1" is active.
 */
public class OtmBean implements Serializable {
    private String registrationMode;
    private String bankId;
    private String bankName;
    private String bankAccountNo;
    private String bankAccountType;
    private String bankMicr;
    private String bankIfsc;
    /**
     * Held as text. Callers must parse it before comparing it with an amount, since string order
     * puts "900" after "1000".
     */
    private String maxAmount;
    private String perpetualFlag;
    /**
     * The start and end dates stay as the strings received; no format is applied or checked here.
     */
    private String startDate;
    private String endDate;
    private String mmrn;
    private String registrationStatus;
    private String aggregatorStatus;
    private String prn;
    /**
     * Compared as text, so the active value is exactly "1"; a value such as "01" or " 1" would not
     * match it.
     */
    private String status;

    public void setRegistrationMode(String registrationMode) {
        this.registrationMode = registrationMode;
    }

    public String getBankId() {
        return bankId;
    }

    public void setBankId(String bankId) {
        this.bankId = bankId;
    }

    public String getBankName() {
        return bankName;
    }

    public void setBankName(String bankName) {
        this.bankName = bankName;
    }

    public String getBankAccountNo() {
        return bankAccountNo;
    }

    public void setBankAccountNo(String bankAccountNo) {
        this.bankAccountNo = bankAccountNo;
    }

    public String getBankAccountType() {
        return bankAccountType;
    }

    public void setBankAccountType(String bankAccountType) {
        this.bankAccountType = bankAccountType;
    }

    public String getBankMicr() {
        return bankMicr;
    }

    public void setBankMicr(String bankMicr) {
        this.bankMicr = bankMicr;
    }

    public String getBankIfsc() {
        return bankIfsc;
    }

    public void setBankIfsc(String bankIfsc) {
        this.bankIfsc = bankIfsc;
    }

    public String getMaxAmount() {
        return maxAmount;
    }

    public void setMaxAmount(String maxAmount) {
        this.maxAmount = maxAmount;
    }

    public String getPerpetualFlag() {
        return perpetualFlag;
    }

    public void setPerpetualFlag(String perpetualFlag) {
        this.perpetualFlag = perpetualFlag;
    }

    public String getStartDate() {
        return startDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    public String getMmrn() {
        return mmrn;
    }

    public void setMmrn(String mmrn) {
        this.mmrn = mmrn;
    }

    public void setRegistrationStatus(String registrationStatus) {
        this.registrationStatus = registrationStatus;
    }

    public void setAggregatorStatus(String aggregatorStatus) {
        this.aggregatorStatus = aggregatorStatus;
    }

    public String getPrn() {
        return prn;
    }

    public void setPrn(String prn) {
        this.prn = prn;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
