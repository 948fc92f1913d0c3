/*
 * Carries one mandate request as plain text fields: the login details first, then the CAN, the
 * bank account and the amount limits. Every value is a String, including maxAmount and the two
 * dates, so no number or date is parsed or checked here and callers must format them before
 * setting. Only setters exist, so the object is filled once and handed on.
 */
package com.fenvora.finnsys.model.mfu.mandates;

/**
 * New OTM request. Dates are yyyy-MM-dd text.
 */
public class MfuCreateMandateDto {
    private String arn;
    private String userName;
    private String password;
    private String registrationMode;
    private String can;
    private String bankAccountNo;
    private String bankAccountType;
    private String bankIfscCode;
    private String bankMicrCode;
    private String maxAmount;
    /**
     * Kept apart from endDate: setting this flag neither clears nor fills the end date, so the
     * caller keeps the two consistent.
     */
    private String perpetualFlag;
    private String startDate;
    private String endDate;

    public void setArn(String arn) {
        this.arn = arn;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setRegistrationMode(String registrationMode) {
        this.registrationMode = registrationMode;
    }

    public void setCan(String can) {
        this.can = can;
    }

    public void setBankAccountNo(String bankAccountNo) {
        this.bankAccountNo = bankAccountNo;
    }

    public void setBankAccountType(String bankAccountType) {
        this.bankAccountType = bankAccountType;
    }

    public void setBankIfscCode(String bankIfscCode) {
        this.bankIfscCode = bankIfscCode;
    }

    public void setBankMicrCode(String bankMicrCode) {
        this.bankMicrCode = bankMicrCode;
    }

    public void setMaxAmount(String maxAmount) {
        this.maxAmount = maxAmount;
    }

    public void setPerpetualFlag(String perpetualFlag) {
        this.perpetualFlag = perpetualFlag;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }
}
