/*
 * Adds the payment details of a purchase on top of AbstractMfuSwitchTransactionDto: mode, bank id,
 * account type, MICR, IFSC, account number, reference and amount. Every purchase-style DTO
 * therefore inherits both sets of fields. The fields are protected strings with no checks, so
 * MfuPurchaseTransactionDto and MfuSipTransactionDto can read them directly.
 */
package com.fenvora.finnsys.model.mfu;

public abstract class AbstractMfuPurchaseTransactionDto extends AbstractMfuSwitchTransactionDto {
    /**
     * Stored verbatim; no set of allowed payment modes is enforced here.
     */
    protected String paymentMode;
    protected String paymentBankId;
    protected String paymentBankAccountType;
    protected String paymentBankMicrNo;
    protected String paymentBankIfscCode;
    protected String paymentBankAccountNo;
    protected String paymentReferenceNo;
    /**
     * The amount is held as text rather than a number, so formatting and parsing are left to the
     * code that fills or sends it; nothing here rejects non-numeric or empty values.
     */
    protected String paymentAmount;

    public String getPaymentMode() {
        return paymentMode;
    }

    public void setPaymentMode(String paymentMode) {
        this.paymentMode = paymentMode;
    }

    public String getPaymentBankId() {
        return paymentBankId;
    }

    public void setPaymentBankId(String paymentBankId) {
        this.paymentBankId = paymentBankId;
    }

    public String getPaymentBankAccountType() {
        return paymentBankAccountType;
    }

    public void setPaymentBankAccountType(String paymentBankAccountType) {
        this.paymentBankAccountType = paymentBankAccountType;
    }

    public String getPaymentBankMicrNo() {
        return paymentBankMicrNo;
    }

    public void setPaymentBankMicrNo(String paymentBankMicrNo) {
        this.paymentBankMicrNo = paymentBankMicrNo;
    }

    public String getPaymentBankIfscCode() {
        return paymentBankIfscCode;
    }

    public void setPaymentBankIfscCode(String paymentBankIfscCode) {
        this.paymentBankIfscCode = paymentBankIfscCode;
    }

    public String getPaymentBankAccountNo() {
        return paymentBankAccountNo;
    }

    public void setPaymentBankAccountNo(String paymentBankAccountNo) {
        this.paymentBankAccountNo = paymentBankAccountNo;
    }

    public String getPaymentReferenceNo() {
        return paymentReferenceNo;
    }

    public void setPaymentReferenceNo(String paymentReferenceNo) {
        this.paymentReferenceNo = paymentReferenceNo;
    }

    public String getPaymentAmount() {
        return paymentAmount;
    }

    public void setPaymentAmount(String paymentAmount) {
        this.paymentAmount = paymentAmount;
    }
}
