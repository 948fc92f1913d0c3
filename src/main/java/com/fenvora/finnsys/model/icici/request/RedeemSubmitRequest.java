/*
 * A Gson body for submitting a withdrawal. It carries arn, folio and scheme, the amount, the bank
 * id and IFSC to pay into, and the otpId from the OTP step. Fields left unset stay null, and Gson
 * by default leaves null fields out of the JSON.
 */
package com.fenvora.finnsys.model.icici.request;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class RedeemSubmitRequest {

    @SerializedName("arn")
    @Expose
    private String arn;
    @SerializedName("folioNo")
    @Expose
    private String folioNo;
    @SerializedName("schemeCode")
    @Expose
    private String schemeCode;
    /**
     * The amount goes out as a string, so its formatting, such as decimals, is sent exactly as the
     * caller set it.
     */
    @SerializedName("redemptionAmount")
    @Expose
    private String redemptionAmount;
    @SerializedName("bankId")
    @Expose
    private String bankId;
    @SerializedName("ifscCode")
    @Expose
    private String ifscCode;
    @SerializedName("otpId")
    @Expose
    private String otpId;

    public void setArn(String arn) {
        this.arn = arn;
    }

    public void setFolioNo(String folioNo) {
        this.folioNo = folioNo;
    }

    public void setSchemeCode(String schemeCode) {
        this.schemeCode = schemeCode;
    }

    public void setRedemptionAmount(String redemptionAmount) {
        this.redemptionAmount = redemptionAmount;
    }

    public void setBankId(String bankId) {
        this.bankId = bankId;
    }

    public void setIfscCode(String ifscCode) {
        this.ifscCode = ifscCode;
    }

    public void setOtpId(String otpId) {
        this.otpId = otpId;
    }
}
