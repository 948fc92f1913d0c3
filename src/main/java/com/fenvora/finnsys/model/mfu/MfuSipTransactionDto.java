/*
 * A SIP transaction that carries, besides the inherited purchase payment fields, a second set of
 * otm bank details and a list of MfuSystematicSchemeDto rows. Every value is a plain string, so
 * dates, amounts and flags arrive in whatever format the caller supplies.
 */
package com.fenvora.finnsys.model.mfu;

import java.util.List;

public class MfuSipTransactionDto extends AbstractMfuPurchaseTransactionDto {
    /**
     * The otm bank fields mirror the payment bank fields of the parent but are stored separately,
     * so the two accounts may differ and neither is copied from the other.
     */
    private String otmBankAccountType;
    private String otmBankAccountNo;
    private String otmBankMicrNo;
    private String otmBankIfscCode;
    private String otmBankId;
    /**
     * Held as text; it is not compared with the scheme volumes or with paymentAmount here.
     */
    private String otmMaximumAmount;
    /**
     * Nothing links this flag to otmEndDate, so a caller may set both, either or neither.
     */
    private String otmPerpetualFlag;
    /**
     * The start and end dates are unvalidated strings, and no ordering between them is checked.
     */
    private String otmStartDate;
    private String otmEndDate;
    private String otmPaymentReferenceNo;
    /**
     * Private, unlike the protected schemes list in MfuPurchaseTransactionDto, so subclasses must
     * go through getSchemes.
     */
    private List<MfuSystematicSchemeDto> schemes;

    public String getOtmBankAccountType() {
        return otmBankAccountType;
    }

    public void setOtmBankAccountType(String otmBankAccountType) {
        this.otmBankAccountType = otmBankAccountType;
    }

    public String getOtmBankAccountNo() {
        return otmBankAccountNo;
    }

    public void setOtmBankAccountNo(String otmBankAccountNo) {
        this.otmBankAccountNo = otmBankAccountNo;
    }

    public String getOtmBankMicrNo() {
        return otmBankMicrNo;
    }

    public void setOtmBankMicrNo(String otmBankMicrNo) {
        this.otmBankMicrNo = otmBankMicrNo;
    }

    public String getOtmBankIfscCode() {
        return otmBankIfscCode;
    }

    public void setOtmBankIfscCode(String otmBankIfscCode) {
        this.otmBankIfscCode = otmBankIfscCode;
    }

    public String getOtmBankId() {
        return otmBankId;
    }

    public void setOtmBankId(String otmBankId) {
        this.otmBankId = otmBankId;
    }

    public String getOtmMaximumAmount() {
        return otmMaximumAmount;
    }

    public void setOtmMaximumAmount(String otmMaximumAmount) {
        this.otmMaximumAmount = otmMaximumAmount;
    }

    public String getOtmPerpetualFlag() {
        return otmPerpetualFlag;
    }

    public void setOtmPerpetualFlag(String otmPerpetualFlag) {
        this.otmPerpetualFlag = otmPerpetualFlag;
    }

    public String getOtmStartDate() {
        return otmStartDate;
    }

    public void setOtmStartDate(String otmStartDate) {
        this.otmStartDate = otmStartDate;
    }

    public String getOtmEndDate() {
        return otmEndDate;
    }

    public void setOtmEndDate(String otmEndDate) {
        this.otmEndDate = otmEndDate;
    }

    public String getOtmPaymentReferenceNo() {
        return otmPaymentReferenceNo;
    }

    public void setOtmPaymentReferenceNo(String otmPaymentReferenceNo) {
        this.otmPaymentReferenceNo = otmPaymentReferenceNo;
    }

    public List<MfuSystematicSchemeDto> getSchemes() {
        return schemes;
    }

    public void setSchemes(List<MfuSystematicSchemeDto> schemes) {
        this.schemes = schemes;
    }
}
