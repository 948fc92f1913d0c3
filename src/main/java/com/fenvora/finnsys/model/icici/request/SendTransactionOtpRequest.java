/*
 * A Gson body carrying arn, otp, otpId, mode, folio number and PAN, each a string written under
 * the same JSON name. Unset fields stay null and are left out by Gson's default settings.
 */
package com.fenvora.finnsys.model.icici.request;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class SendTransactionOtpRequest {

    @SerializedName("arn")
    @Expose
    private String arn;
    @SerializedName("otp")
    @Expose
    private String otp;
    @SerializedName("otpId")
    @Expose
    private String otpId;
    /**
     * No accepted values are defined here; whatever string is set is sent as it is.
     */
    @SerializedName("mode")
    @Expose
    private String mode;
    @SerializedName("folioNo")
    @Expose
    private String folioNo;
    @SerializedName("panNo")
    @Expose
    private String panNo;

    public void setArn(String arn) {
        this.arn = arn;
    }

    public void setOtp(String otp) {
        this.otp = otp;
    }

    public void setOtpId(String otpId) {
        this.otpId = otpId;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public void setFolioNo(String folioNo) {
        this.folioNo = folioNo;
    }

    public void setPanNo(String panNo) {
        this.panNo = panNo;
    }
}
