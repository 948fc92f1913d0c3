/*
 * Declares the Retrofit endpoints of an account, mandate and transaction service. It covers status
 * lookups and proof upload keyed by can, mandate creation and status, order status by reference
 * number, and purchase, SIP, redeem and switch orders. The four order types share one response
 * type. Parameters fill path segments, query strings or a body, and proof upload is the only
 * multipart call.
 */
package com.fenvora.finnsys.api.mfu;

import com.fenvora.finnsys.model.mfu.MfuPurchaseTransactionDto;
import com.fenvora.finnsys.model.mfu.MfuRedeemTransactionDto;
import com.fenvora.finnsys.model.mfu.MfuSipTransactionDto;
import com.fenvora.finnsys.model.mfu.MfuSwitchTransactionDto;
import com.fenvora.finnsys.model.mfu.MfuTransactionResponse;
import com.fenvora.finnsys.model.mfu.cans.MfuCanProofUploadResponse;
import com.fenvora.finnsys.model.mfu.cans.MfuCanStatusResponse;
import com.fenvora.finnsys.model.mfu.mandates.MfuCreateMandateDto;
import com.fenvora.finnsys.model.mfu.mandates.MfuCreateMandateResponse;
import com.fenvora.finnsys.model.mfu.mandates.MfuGetMandateStatusResponse;
import com.fenvora.finnsys.model.mfu.transactions.MfuOrderStatusResponse;

import okhttp3.MultipartBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface MfuApi {
    /**
     * The Content-Type header is sent even on this GET, which has no body.
     */
    @Headers({
            "Content-Type: application/json",
            "Accept: application/json"
    })
    @GET("cans/{can}/status")
    Call<MfuCanStatusResponse> mfuCanStatus(
            @Path("can") String can
    );

    /**
     * Only Accept is fixed, so Retrofit can set the multipart Content-Type with its boundary. The
     * three parts are declared without names, so each MultipartBody.Part must carry its own form
     * field name and media type.
     */
    @Headers("Accept: application/json")
    @Multipart
    @POST("cans/{can}/proof")
    Call<MfuCanProofUploadResponse> mfuCanProofUpload(
            @Path("can") String can,
            @Part MultipartBody.Part actionType,
            @Part MultipartBody.Part imageType,
            @Part MultipartBody.Part imageFile
    );

    @Headers({
            "Content-Type: application/json",
            "Accept: application/json"
    })
    @POST("mandates")
    Call<MfuCreateMandateResponse> mfuCreateMandate(
            @Body MfuCreateMandateDto createMandateDto
    );

    @Headers({
            "Content-Type: application/json",
            "Accept: application/json"
    })
    @GET("mandates/{can}/{mmrn}/status")
    Call<MfuGetMandateStatusResponse> mfuGetMandateStatus(
            @Path("can") String can,
            @Path("mmrn") String mmrn
    );

    @Headers({
            "Content-Type: application/json",
            "Accept: application/json"
    })
    @GET("transactions/orderStatus")
    Call<MfuOrderStatusResponse> mfuOrderStatus(
            @Query("orderReferenceNumber") String orderReferenceNumber,
            @Query("can") String can
    );

    /**
     * Purchase, SIP, redeem and switch differ only in path and body type. Because all return
     * MfuTransactionResponse, a caller tells replies apart by which call it made.
     */
    @Headers({
            "Content-Type: application/json",
            "Accept: application/json"
    })
    @POST("transactions/purchase")
    Call<MfuTransactionResponse> mfuPurchase(
            @Body MfuPurchaseTransactionDto purchaseTransactionDto
    );

    @Headers({
            "Content-Type: application/json",
            "Accept: application/json"
    })
    @POST("transactions/sip")
    Call<MfuTransactionResponse> mfuSip(
            @Body MfuSipTransactionDto sipTransactionDto
    );

    @Headers({
            "Content-Type: application/json",
            "Accept: application/json"
    })
    @POST("transactions/redeem")
    Call<MfuTransactionResponse> mfuRedeem(
            @Body MfuRedeemTransactionDto redeemTransactionDto
    );

    @Headers({
            "Content-Type: application/json",
            "Accept: application/json"
    })
    @POST("transactions/switch")
    Call<MfuTransactionResponse> mfuSwitch(
            @Body MfuSwitchTransactionDto switchTransactionDto
    );
}
