/*
 * A serializable holder for one bank account's id, name, MICR, IFSC, number and type, all as
 * strings. The fields are filled one setter at a time and nothing is checked.
 */
package com.fenvora.finnsys.model;

import java.io.Serializable;

/**
 * One bank account of an MFU investor (gettxngw BANKLIST row).
 */
public class BankBean implements Serializable {
    /**
     * There is no explicit serialVersionUID, so Java derives one from the class shape. Adding or
     * removing a field changes it, and copies serialized before the change no longer read back.
     */
    private String bankId;
    private String bankName;
    private String bankMicr;
    private String bankIfsc;
    /**
     * Kept as a string, so leading zeros in an account number survive.
     */
    private String bankAccountNo;
    private String bankAccountType;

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
}
