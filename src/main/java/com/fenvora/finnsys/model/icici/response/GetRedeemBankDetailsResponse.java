/*
 * Gson fills the banks list with BankDto items alongside the fields inherited from
 * GenericResponse. It has getters only, so it is read-only once parsed.
 */
package com.fenvora.finnsys.model.icici.response;

import com.fenvora.finnsys.model.response.GenericResponse;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Banks a withdrawal can be paid into.
 */
public class GetRedeemBankDetailsResponse extends GenericResponse {

    @SerializedName("banks")
    @Expose
    private List<BankDto> banks;

    /**
     * Null when the JSON has no banks key, so check it before iterating.
     */
    public List<BankDto> getBanks() {
        return banks;
    }

    /**
     * Static and nested, so Gson can create instances without an outer object. Its four fields
     * come from the JSON keys of the same names.
     */
    public static class BankDto {
        @SerializedName("bankId")
        @Expose
        private String bankId;
        @SerializedName("bankName")
        @Expose
        private String bankName;
        @SerializedName("bankAccountNo")
        @Expose
        private String bankAccountNo;
        @SerializedName("ifscCode")
        @Expose
        private String ifscCode;

        public String getBankId() {
            return bankId;
        }

        public String getBankName() {
            return bankName;
        }

        public String getBankAccountNo() {
            return bankAccountNo;
        }

        public String getIfscCode() {
            return ifscCode;
        }
    }
}
