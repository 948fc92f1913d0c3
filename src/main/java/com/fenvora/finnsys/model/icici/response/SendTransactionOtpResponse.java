/*
 * Wraps the reply to a transaction OTP request, adding only the otpId string to the
 * GenericResponse fields; otpId stays null when the JSON lacks that key.
 */
package com.fenvora.finnsys.model.icici.response;

import com.fenvora.finnsys.model.response.GenericResponse;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class SendTransactionOtpResponse extends GenericResponse {
    @SerializedName("otpId")
    @Expose
    private String otpId;

    public String getOtpId() {
        return otpId;
    }

    public void setOtpId(String otpId) {
        this.otpId = otpId;
    }
}
