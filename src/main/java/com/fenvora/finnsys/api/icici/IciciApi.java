/*
 * Declares the Retrofit endpoints of a redemption flow. Each method posts its request object as
 * the body to a path relative to the base URL set by the client that builds this interface, and
 * returns an unexecuted Call for the typed response. The paths carry no leading slash, so they
 * append under that base URL's own path.
 */
package com.fenvora.finnsys.api.icici;

import com.fenvora.finnsys.model.icici.request.CheckImpsAllowedRequest;
import com.fenvora.finnsys.model.icici.request.GetRedeemBankDetailsRequest;
import com.fenvora.finnsys.model.icici.request.RedeemSubmitRequest;
import com.fenvora.finnsys.model.icici.request.SendTransactionOtpRequest;
import com.fenvora.finnsys.model.icici.response.CheckImpsAllowedResponse;
import com.fenvora.finnsys.model.icici.response.GetRedeemBankDetailsResponse;
import com.fenvora.finnsys.model.icici.response.RedeemSubmitResponse;
import com.fenvora.finnsys.model.icici.response.SendTransactionOtpResponse;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public interface IciciApi {
    @POST("getRedeemBankDetails")
    Call<GetRedeemBankDetailsResponse> getRedeemBankDetails(@Body GetRedeemBankDetailsRequest getRedeemBankDetailsRequest);

    @POST("checkImpsAllowed")
    Call<CheckImpsAllowedResponse> checkImpsAllowed(@Body CheckImpsAllowedRequest checkImpsAllowedRequest);

    /**
     * Nothing is sent until the caller enqueues or executes the returned Call.
     */
    @POST("sendTransactionOtp")
    Call<SendTransactionOtpResponse> sendTransactionOtp(@Body SendTransactionOtpRequest sendTransactionOtpRequest);

    @POST("redeemSubmit")
    Call<RedeemSubmitResponse> redeemSubmit(@Body RedeemSubmitRequest redeemSubmitRequest);
}
