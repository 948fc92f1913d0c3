/*
 * Static wrappers that get an IciciApi proxy from RetrofitUtil and enqueue each request, so the
 * result arrives later on the caller's Retrofit callback. No state is kept here. Every method
 * calls getGsonClient again, so any reuse of the underlying client depends on RetrofitUtil.
 */
package com.fenvora.finnsys.api.icici;

import com.fenvora.finnsys.common.RetrofitUtil;
import com.fenvora.finnsys.model.icici.request.CheckImpsAllowedRequest;
import com.fenvora.finnsys.model.icici.request.GetRedeemBankDetailsRequest;
import com.fenvora.finnsys.model.icici.request.RedeemSubmitRequest;
import com.fenvora.finnsys.model.icici.request.SendTransactionOtpRequest;
import com.fenvora.finnsys.model.icici.response.CheckImpsAllowedResponse;
import com.fenvora.finnsys.model.icici.response.GetRedeemBankDetailsResponse;
import com.fenvora.finnsys.model.icici.response.RedeemSubmitResponse;
import com.fenvora.finnsys.model.icici.response.SendTransactionOtpResponse;

public class IciciRestClient {
    private static IciciApi getGsonClient() {
        // The trailing slash keeps the relative paths under /icici/v1/. The timeout passed here is
        // a literal 60 rather than RetrofitUtil.DEFAULT_TIMEOUT.
        return (IciciApi) RetrofitUtil.getGsonClient("https://api.vendor.example:81/icici/v1/", 60, IciciApi.class);
    }

    public static void checkImpsAllowed(CheckImpsAllowedRequest request, retrofit2.Callback<CheckImpsAllowedResponse> callback) {
        // enqueue returns at once. The callback gets onResponse for any HTTP reply, including
        // error statuses, and onFailure for network or conversion errors.
        getGsonClient().checkImpsAllowed(request).enqueue(callback);
    }

    public static void getRedeemBankDetails(GetRedeemBankDetailsRequest request, retrofit2.Callback<GetRedeemBankDetailsResponse> callback) {
        getGsonClient().getRedeemBankDetails(request).enqueue(callback);
    }

    public static void sendTransactionOtp(SendTransactionOtpRequest request, retrofit2.Callback<SendTransactionOtpResponse> callback) {
        getGsonClient().sendTransactionOtp(request).enqueue(callback);
    }

    public static void redeemSubmit(RedeemSubmitRequest request, retrofit2.Callback<RedeemSubmitResponse> callback) {
        getGsonClient().redeemSubmit(request).enqueue(callback);
    }
}
