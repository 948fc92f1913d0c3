/*
 * Builds the XML body for registering an ACH mandate with Simple XML; each field's @Path places
 * its element inside one service_request child of the NMFIIService root, in field order. Callers
 * fill the login, IIN, bank, amount and mode fields through setters before serializing. Four
 * fields start with defaults, and two of them, uc and ach_todate, have no setter, so every request
 * carries those fixed values. Getters exist only for the account type and the two dates, so
 * callers can read those back after filling.
 */
package com.fenvora.finnsys.model.nse;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Path;
import org.simpleframework.xml.Root;

/**
 * New ACH mandate for an IIN (ACH_MANDATE_REGISTRATIONS), written under NMFIIService/service_request.
 * The mandate runs until cancelled: uc is Y and the end date is the 31-Dec-2099 sentinel the app
 * uses for perpetual. Dates are dd-MMM-yyyy.
 */
@Root(name = "NMFIIService")
public class AchMandateRegistrationsRequest {
    @Path("service_request")
    @Element(name = "appln_id")
    private String applicationId;

    @Path("service_request")
    @Element(name = "password")
    private String password;

    @Path("service_request")
    @Element(name = "broker_code")
    private String brokerCode;

    @Path("service_request")
    @Element(name = "iin")
    private String iin;

    @Path("service_request")
    @Element(name = "acc_no")
    private String accountNumber;

    @Path("service_request")
    @Element(name = "acc_type")
    private String accountType;

    @Path("service_request")
    @Element(name = "ifsc_code")
    private String ifscCode;

    /**
     * The field is named bankCode but is written as the bank_name element, so whatever the caller
     * passes to setBankCode appears under bank_name.
     */
    @Path("service_request")
    @Element(name = "bank_name")
    private String bankCode;

    @Path("service_request")
    @Element(name = "branch_name")
    private String branchName;

    /**
     * Starts as an empty string rather than null, and no setter exists for it, so every request
     * sends micr_no empty.
     */
    @Path("service_request")
    @Element(name = "micr_no")
    private String micrNo = "";

    @Path("service_request")
    @Element(name = "uc")
    private String untilCancelled = "Y";

    @Path("service_request")
    @Element(name = "ach_fromdate")
    private String fromDate;

    /**
     * No setter exists and getToDate only reads this default back, so every request carries the
     * same end date.
     */
    @Path("service_request")
    @Element(name = "ach_todate")
    private String toDate = "31-Dec-2099";

    /**
     * The amount is text and is written exactly as set; nothing here formats it or checks its
     * range.
     */
    @Path("service_request")
    @Element(name = "ach_amount")
    private String amount;

    @Path("service_request")
    @Element(name = "Bank_holder_name")
    private String holderName;

    /**
     * The second and third holder names are separate elements, and they stay null if never set.
     */
    @Path("service_request")
    @Element(name = "Bank_holder_name1")
    private String holderName1;

    @Path("service_request")
    @Element(name = "Bank_holder_name2")
    private String holderName2;

    @Path("service_request")
    @Element(name = "process_mode")
    private String processMode;

    // Sent empty unless the mode is E (e-mandate).
    @Path("service_request")
    @Element(name = "channel_type")
    private String channelType = "";

    @Path("service_request")
    @Element(name = "return_flag")
    private String returnFlag;

    @Path("service_request")
    @Element(name = "client_callback_url")
    private String callbackUrl;

    public void setApplicationId(String applicationId) {
        this.applicationId = applicationId;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setBrokerCode(String brokerCode) {
        this.brokerCode = brokerCode;
    }

    public void setIin(String iin) {
        this.iin = iin;
    }

    public void setAccountNumber(String accountNumber) {
        this.accountNumber = accountNumber;
    }

    public String getAccountType() {
        return accountType;
    }

    public void setAccountType(String accountType) {
        this.accountType = accountType;
    }

    public void setIfscCode(String ifscCode) {
        this.ifscCode = ifscCode;
    }

    public void setBankCode(String bankCode) {
        this.bankCode = bankCode;
    }

    public void setBranchName(String branchName) {
        this.branchName = branchName;
    }

    /**
     * Returns the text as set, so any caller that compares dates must parse the dd-MMM-yyyy form
     * itself.
     */
    public String getFromDate() {
        return fromDate;
    }

    public void setFromDate(String fromDate) {
        this.fromDate = fromDate;
    }

    public String getToDate() {
        return toDate;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public void setHolderName(String holderName) {
        this.holderName = holderName;
    }

    public void setHolderName1(String holderName1) {
        this.holderName1 = holderName1;
    }

    public void setHolderName2(String holderName2) {
        this.holderName2 = holderName2;
    }

    public void setProcessMode(String processMode) {
        this.processMode = processMode;
    }

    public void setChannelType(String channelType) {
        this.channelType = channelType;
    }

    public void setReturnFlag(String returnFlag) {
        this.returnFlag = returnFlag;
    }

    public void setCallbackUrl(String callbackUrl) {
        this.callbackUrl = callbackUrl;
    }
}
