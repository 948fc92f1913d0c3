/*
 * Static wrappers that get an MfuApi proxy from RetrofitUtil and enqueue each call asynchronously.
 * Each call hands the caller's Retrofit callback to enqueue, so results come back only through
 * that callback. No state is held between calls, and each method asks RetrofitUtil for the proxy
 * again.
 */
package com.fenvora.finnsys.api.mfu;

import com.fenvora.finnsys.common.RetrofitUtil;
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

public class MfuRestClient {
    private static MfuApi getMfuGsonClient() {
        // The trailing slash keeps every relative path under /mfu/v1/. This client uses
        // RetrofitUtil.DEFAULT_TIMEOUT, unlike the fixed 60 in IciciRestClient.
        return (MfuApi) RetrofitUtil.getGsonClient("https://api.vendor.example:81/mfu/v1/", RetrofitUtil.DEFAULT_TIMEOUT, MfuApi.class);
    }

    /**
     * The can goes into the URL path, while the three parts go into the multipart body unchanged.
     * The caller must build each part with its field name.
     */
    public static void mfuCanProofUpload(String can, MultipartBody.Part actionType, MultipartBody.Part imageType, MultipartBody.Part imageFile, retrofit2.Callback<MfuCanProofUploadResponse> callback) {
        getMfuGsonClient().mfuCanProofUpload(can, actionType, imageType, imageFile).enqueue(callback);
    }

    public static void mfuCanStatus(String can, retrofit2.Callback<MfuCanStatusResponse> callback) {
        getMfuGsonClient().mfuCanStatus(can).enqueue(callback);
    }

    public static void mfuCreateMandate(MfuCreateMandateDto createMandateDto, retrofit2.Callback<MfuCreateMandateResponse> callback) {
        getMfuGsonClient().mfuCreateMandate(createMandateDto).enqueue(callback);
    }

    /**
     * Both strings become path segments in the order can then mmrn. Swapping them still compiles
     * but asks for the wrong mandate.
     */
    public static void mfuGetMandateStatus(String can, String mmrn, retrofit2.Callback<MfuGetMandateStatusResponse> callback) {
        getMfuGsonClient().mfuGetMandateStatus(can, mmrn).enqueue(callback);
    }

    /**
     * The order is reference number first, then can, matching MfuApi. Two same-typed strings give
     * no compile-time check if they are swapped.
     */
    public static void mfuOrderStatus(String orderReferenceNumber, String can, retrofit2.Callback<MfuOrderStatusResponse> callback) {
        getMfuGsonClient().mfuOrderStatus(orderReferenceNumber, can).enqueue(callback);
    }

    /**
     * Purchase, SIP, redeem and switch all deliver MfuTransactionResponse, so a shared callback
     * cannot tell from the type which order it answers.
     */
    public static void mfuPurchase(MfuPurchaseTransactionDto mfuPurchaseTransactionDto, retrofit2.Callback<MfuTransactionResponse> callback) {
        getMfuGsonClient().mfuPurchase(mfuPurchaseTransactionDto).enqueue(callback);
    }

    public static void mfuSip(MfuSipTransactionDto mfuSipTransactionDto, retrofit2.Callback<MfuTransactionResponse> callback) {
        getMfuGsonClient().mfuSip(mfuSipTransactionDto).enqueue(callback);
    }

    public static void mfuRedeem(MfuRedeemTransactionDto mfuRedeemTransactionDto, retrofit2.Callback<MfuTransactionResponse> callback) {
        getMfuGsonClient().mfuRedeem(mfuRedeemTransactionDto).enqueue(callback);
    }

    public static void mfuSwitch(MfuSwitchTransactionDto mfuSwitchTransactionDto, retrofit2.Callback<MfuTransactionResponse> callback) {
        getMfuGsonClient().mfuSwitch(mfuSwitchTransactionDto).enqueue(callback);
    }
}
