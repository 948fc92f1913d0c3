/*
 * Holds the Gson-mapped reply to an IMPS eligibility check, adding four fields to those inherited
 * from GenericResponse.
 */
package com.fenvora.finnsys.model.icici.response;

import com.fenvora.finnsys.model.response.GenericResponse;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class CheckImpsAllowedResponse  extends GenericResponse {

    /**
     * Kept as a String rather than a boolean, so callers compare the raw flag text; a missing JSON
     * key leaves it null.
     */
    @SerializedName("impsAllowed")
    @Expose
    private String impsAllowed;
    /**
     * A boxed Double, so an absent JSON key deserializes to null rather than 0.0; auto-unboxing it
     * without a null check throws NullPointerException.
     */
    @SerializedName("balanceUnits")
    @Expose
    private Double balanceUnits;
    /**
     * Follows the same null-when-absent rule as balanceUnits.
     */
    @SerializedName("redeemableAmount")
    @Expose
    private Double redeemableAmount;
    @SerializedName("sessionId")
    @Expose
    private String sessionId;

    public String getImpsAllowed() {
        return impsAllowed;
    }

    public void setImpsAllowed(String impsAllowed) {
        this.impsAllowed = impsAllowed;
    }

    public Double getBalanceUnits() {
        return balanceUnits;
    }

    public void setBalanceUnits(Double balanceUnits) {
        this.balanceUnits = balanceUnits;
    }

    public Double getRedeemableAmount() {
        return redeemableAmount;
    }

    public void setRedeemableAmount(Double redeemableAmount) {
        this.redeemableAmount = redeemableAmount;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }
}
