/*
 * Carries an ARN and a folio number as a Gson-mapped request body. Both fields are plain strings
 * with no validation, so null or blank values pass through unchanged.
 */
package com.fenvora.finnsys.model.icici.request;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class GetRedeemBankDetailsRequest {

    @SerializedName("arn")
    @Expose
    private String arn;
    @SerializedName("folioNo")
    @Expose
    private String folioNo;

    public String getArn() {
        return arn;
    }

    public void setArn(String arn) {
        this.arn = arn;
    }

    public String getFolioNo() {
        return folioNo;
    }

    public void setFolioNo(String folioNo) {
        this.folioNo = folioNo;
    }

}
