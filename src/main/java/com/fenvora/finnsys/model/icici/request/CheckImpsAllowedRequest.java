/*
 * A Gson request body with arn, folio number and scheme code, each set through its own setter.
 * @Expose only takes effect when the Gson instance is built with
 * excludeFieldsWithoutExposeAnnotation.
 */
package com.fenvora.finnsys.model.icici.request;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class CheckImpsAllowedRequest {

    @SerializedName("arn")
    @Expose
    private String arn;
    @SerializedName("folioNo")
    @Expose
    private String folioNo;
    @SerializedName("schemeCode")
    @Expose
    private String schemeCode;

    public void setArn(String arn) {
        this.arn = arn;
    }

    public void setFolioNo(String folioNo) {
        this.folioNo = folioNo;
    }

    public void setSchemeCode(String schemeCode) {
        this.schemeCode = schemeCode;
    }
}
