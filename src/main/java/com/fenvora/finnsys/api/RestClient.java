/*
 * Each public method asks RetrofitUtil for a FinnsysApi bound to one backend base URL. It then
 * either enqueues the call with the caller's callback or returns the Observable for the caller to
 * subscribe to. The backends are the company site (resolved from the context), the wrapper URL,
 * the Finnsys parent, NSE, two BSE URLs, KYC, the document upload host and the IP API. A client is
 * requested anew on every call, and all share DEFAULT_TIMEOUT except the callService overload that
 * takes its own.
 */
package com.fenvora.finnsys.api;

import android.content.Context;

import com.fenvora.finnsys.common.RetrofitUtil;
import com.fenvora.finnsys.common.URLConstants;
import com.fenvora.finnsys.model.nse.AchMandateRegistrationsRequest;
import com.fenvora.finnsys.model.nse.AchMandateReportRequest;
import com.fenvora.finnsys.model.nse.CreateCustomerRequest;
import com.fenvora.finnsys.model.nse.IinDetailsRequest;
import com.fenvora.finnsys.model.nse.PurchaseTransactionRequest;
import com.fenvora.finnsys.model.nse.RedemptionTransactionRequest;
import com.fenvora.finnsys.model.nse.SwitchTransactionRequest;
import com.fenvora.finnsys.model.request.AccountRequest;
import com.fenvora.finnsys.model.request.BseAccountRequest;
import com.fenvora.finnsys.model.request.ChannelLoginRequest;
import com.fenvora.finnsys.model.request.CreateContractRequest;
import com.fenvora.finnsys.model.request.DocumentExecuteRequest;
import com.fenvora.finnsys.model.request.ExecuteVerificationRequest;
import com.fenvora.finnsys.model.request.OnboardingLoginRequest;
import com.fenvora.finnsys.model.request.UpdateFormRequest;
import com.fenvora.finnsys.model.request.VideoExecuteRequest;
import com.fenvora.finnsys.model.response.AadhaarExecuteResponse;
import com.fenvora.finnsys.model.response.AccountCreateResponse;
import com.fenvora.finnsys.model.response.BaseResponse;
import com.fenvora.finnsys.model.response.ChannelLoginResponse;
import com.fenvora.finnsys.model.response.CheckKycResponse;
import com.fenvora.finnsys.model.response.CreateContractResponse;
import com.fenvora.finnsys.model.response.DLExecuteResponse;
import com.fenvora.finnsys.model.response.ExecutePOIResponse;
import com.fenvora.finnsys.model.response.ExecuteVerificationResponse;
import com.fenvora.finnsys.model.response.GenerateTransactionIdResponse;
import com.fenvora.finnsys.model.response.IpApiJsonResponse;
import com.fenvora.finnsys.model.response.OnboardingLoginResponse;
import com.fenvora.finnsys.model.response.PassportExecuteResponse;
import com.fenvora.finnsys.model.response.SaveEsignedContractResponse;
import com.fenvora.finnsys.model.response.UpdateFormResponse;
import com.fenvora.finnsys.model.response.UploadDocumentResponse;
import com.fenvora.finnsys.model.response.VideoExecuteResponse;

import io.reactivex.Observable;

import java.io.IOException;
import java.util.Map;

import okhttp3.MultipartBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * One static method per server call the screens make. Observable calls go through
 * RetrofitUtil.getClient (the factory with the Rx adapter), calls with JSON models through
 * getGsonClient, and the company site's calls through getClient with its base URL and the context.
 */
public class RestClient {

    /**
     * The timeout every call uses, except the callService overload that takes one as an argument.
     */
    private static final int TIMEOUT = RetrofitUtil.DEFAULT_TIMEOUT;

    /**
     * getBaseUrl is called on every request, so the next request picks up a change in what it
     * returns. This is the only client built with the context.
     */
    private static FinnsysApi companySite(Context context, int timeout) {
        return RetrofitUtil.getClient(URLConstants.getBaseUrl(context), timeout, context);
    }

    /**
     * Delegates with TIMEOUT, so both overloads reach the same endpoint with the same params.
     */
    public static void callService(Context context, Map<String, Object> params, Callback<String> callback) {
        callService(context, TIMEOUT, params, callback);
    }

    /**
     * The only call whose timeout the caller chooses; params are passed on unchanged.
     */
    public static void callService(Context context, int timeout, Map<String, Object> params, Callback<String> callback) {
        companySite(context, timeout).callService(params).enqueue(callback);
    }

    /**
     * Used by SplashActivity.requestOTP; it shares the company-site client but uses its own API
     * method.
     */
    public static void callLogin(Context context, Map<String, Object> params, Callback<String> callback) {
        companySite(context, TIMEOUT).callLogin(params).enqueue(callback);
    }

    public static void getPDFDownloadLink(Context context, Map<String, Object> params, Callback<String> callback) {
        companySite(context, TIMEOUT).getPDFDownloadLink(params).enqueue(callback);
    }

    /**
     * No context is needed here: the wrapper client is built from WRAPPER_URL and the ARN alone.
     */
    public static void callWrapper(String arn, Callback<String> callback) {
        RetrofitUtil.getClient(URLConstants.WRAPPER_URL, TIMEOUT).callWrapper(arn).enqueue(callback);
    }

    /**
     * Retrofit's Rx adapter sends nothing until the returned Observable is subscribed to; the same
     * holds for every Observable method below.
     */
    public static Observable<String> getMasters(int masterType) {
        return RetrofitUtil.getClient(URLConstants.FINNSYS_PARENT_URL, TIMEOUT).getMasters(masterType);
    }

    /**
     * serviceName and params are passed through unchanged to the parent URL.
     */
    public static void callFinnsysParent(String serviceName, Map<String, Object> params, Callback<String> callback) {
        RetrofitUtil.getClient(URLConstants.FINNSYS_PARENT_URL, TIMEOUT).callFinnsysParent(serviceName, params).enqueue(callback);
    }

    /**
     * Served from FINNSYS_PARENT_URL like the masters above, not from either BSE URL.
     */
    public static Observable<String> getBseMaster(String serviceName) {
        return RetrofitUtil.getClient(URLConstants.FINNSYS_PARENT_URL, TIMEOUT).getBseMaster(serviceName);
    }

    /**
     * Every NSE call shares this base URL; callers get a new client each time.
     */
    private static FinnsysApi nse() {
        return RetrofitUtil.getClient(URLConstants.NSE_BASE_URL, TIMEOUT);
    }

    public static Observable<String> fetchNseMaster(Map<String, Object> params) {
        return nse().fetchNseMaster(params);
    }

    /**
     * The request object and the params map travel together in one call; the same pair appears in
     * the NSE calls below.
     */
    public static Observable<String> fetchAddlBankMandate(AchMandateReportRequest request, Map<String, Object> params) {
        return nse().fetchAddlBankMandate(request, params);
    }

    public static Observable<String> fetchAchMandateReport(AchMandateReportRequest request, Map<String, Object> params) {
        return nse().fetchAchMandateReport(request, params);
    }

    /**
     * Here and in the next five methods the call is enqueued, so the result arrives only through
     * the callback.
     */
    public static void callCreateCustomer(CreateCustomerRequest request, Map<String, Object> params, Callback<String> callback) {
        nse().callCreateCustomer(request, params).enqueue(callback);
    }

    public static void callIinDetails(IinDetailsRequest request, Map<String, Object> params, Callback<String> callback) {
        nse().callIinDetails(request, params).enqueue(callback);
    }

    public static void callPurchaseTransaction(PurchaseTransactionRequest request, Map<String, Object> params, Callback<String> callback) {
        nse().callPurchaseTransaction(request, params).enqueue(callback);
    }

    public static void callRedemptionTransaction(RedemptionTransactionRequest request, Map<String, Object> params, Callback<String> callback) {
        nse().callRedemptionTransaction(request, params).enqueue(callback);
    }

    public static void callSwitchTransaction(SwitchTransactionRequest request, Map<String, Object> params, Callback<String> callback) {
        nse().callSwitchTransaction(request, params).enqueue(callback);
    }

    public static void createMandate(AchMandateRegistrationsRequest request, Map<String, Object> params, Callback<String> callback) {
        nse().createMandate(request, params).enqueue(callback);
    }

    /**
     * The BSE StarMF calls all go to BSE_OLD_BASE_URL through the non-Gson client.
     */
    private static FinnsysApi bseStarMf() {
        return RetrofitUtil.getClient(URLConstants.BSE_OLD_BASE_URL, TIMEOUT);
    }

    /**
     * The SOAP request is typed as Object and handed on as it is.
     */
    public static Observable<String> callMFOrder(Object soapRequest) {
        return bseStarMf().callMFOrder(soapRequest);
    }

    public static void callMFUploadService(Object soapRequest, Callback<String> callback) {
        bseStarMf().callMFUploadService(soapRequest).enqueue(callback);
    }

    public static void callStarMFWebService(Object soapRequest, Callback<String> callback) {
        bseStarMf().callStarMFWebService(soapRequest).enqueue(callback);
    }

    /**
     * Unlike its neighbours, this method takes the request as a String.
     */
    public static void callMfOrder2Fa(String request, Callback<String> callback) {
        bseStarMf().callMfOrder2Fa(request).enqueue(callback);
    }

    /**
     * The BSE account call uses a Gson client on BSE_BASE_URL, so the reply arrives already parsed
     * as a BaseResponse.
     */
    public static void createBseAccount(BseAccountRequest request, Callback<BaseResponse> callback) {
        RetrofitUtil.getGsonClient(URLConstants.BSE_BASE_URL, TIMEOUT).createBseAccount(request).enqueue(callback);
    }

    /**
     * accountUrl is handed to the API method as given, with NSE_BASE_URL as the client's base.
     */
    public static void createTxnAccount(String accountUrl, AccountRequest request, Callback<AccountCreateResponse> callback) {
        RetrofitUtil.getGsonClient(URLConstants.NSE_BASE_URL, TIMEOUT).createTxnAccount(accountUrl, request).enqueue(callback);
    }

    /**
     * The KYC calls use a Gson client, so their callbacks receive typed response models rather
     * than raw strings.
     */
    private static FinnsysApi kyc() {
        return RetrofitUtil.getGsonClient(URLConstants.KYC_BASE_URL, TIMEOUT);
    }

    public static void checkKYCStatus(String arn, String investorId, String pan, Callback<CheckKycResponse> callback) {
        kyc().checkKYCStatus(arn, investorId, pan).enqueue(callback);
    }

    public static void channelLogin(ChannelLoginRequest request, Callback<ChannelLoginResponse> callback) {
        kyc().channelLogin(request).enqueue(callback);
    }

    /** The KYC server answers 502 to profile details it can't accept; the screen knows that as a failure "502". */
    public static void onboardingLogin(String authorization, OnboardingLoginRequest request, Callback<OnboardingLoginResponse> callback) {
        // The caller's callback is wrapped so that the single status 502 can be rerouted before it
        // sees the reply.
        kyc().onboardingLogin(authorization, request).enqueue(new Callback<OnboardingLoginResponse>() {
            @Override
            public void onResponse(Call<OnboardingLoginResponse> call, Response<OnboardingLoginResponse> response) {
                // Only 502 becomes a failure, and t.getMessage() is then "502". Any other status,
                // such as 401, still reaches onResponse, so the caller must check isSuccessful
                // itself.
                if (response.code() == 502) {
                    callback.onFailure(call, new IOException("502"));
                } else {
                    callback.onResponse(call, response);
                }
            }

            @Override
            public void onFailure(Call<OnboardingLoginResponse> call, Throwable t) {
                // Network and conversion failures pass through unchanged.
                callback.onFailure(call, t);
            }
        });
    }

    /**
     * Uploads go to a separate base URL as two multipart parts, the file and ttl, with the
     * authorization value sent as given.
     */
    public static void uploadDocument(String authorization, MultipartBody.Part file, MultipartBody.Part ttl, Callback<UploadDocumentResponse> callback) {
        RetrofitUtil.getGsonClient(URLConstants.SIGNZY_DOCUMENT_UPLOAD_BASE_URL, TIMEOUT).uploadDocument(authorization, file, ttl).enqueue(callback);
    }

    /**
     * This and the KYC execute calls below pass the caller's authorization value through
     * untouched.
     */
    public static void executePOI(String authorization, DocumentExecuteRequest request, Callback<ExecutePOIResponse> callback) {
        kyc().executePOI(authorization, request).enqueue(callback);
    }

    public static void executeAadhaar(String authorization, DocumentExecuteRequest request, Callback<AadhaarExecuteResponse> callback) {
        kyc().executeAadhaar(authorization, request).enqueue(callback);
    }

    public static void executeDL(String authorization, DocumentExecuteRequest request, Callback<DLExecuteResponse> callback) {
        kyc().executeDL(authorization, request).enqueue(callback);
    }

    public static void executePassport(String authorization, DocumentExecuteRequest request, Callback<PassportExecuteResponse> callback) {
        kyc().executePassport(authorization, request).enqueue(callback);
    }

    public static void generateTransactionId(String authorization, DocumentExecuteRequest request, Callback<GenerateTransactionIdResponse> callback) {
        kyc().generateTransactionId(authorization, request).enqueue(callback);
    }

    public static void saveEsignedContractRequest(String authorization, DocumentExecuteRequest request, Callback<SaveEsignedContractResponse> callback) {
        kyc().saveEsignedContractRequest(authorization, request).enqueue(callback);
    }

    public static void executeVideo(String authorization, VideoExecuteRequest request, Callback<VideoExecuteResponse> callback) {
        kyc().executeVideo(authorization, request).enqueue(callback);
    }

    public static void executeVerificationRequest(String authorization, ExecuteVerificationRequest request, Callback<ExecuteVerificationResponse> callback) {
        kyc().executeVerificationRequest(authorization, request).enqueue(callback);
    }

    public static void createContractRequest(String authorization, CreateContractRequest request, Callback<CreateContractResponse> callback) {
        kyc().createContractRequest(authorization, request).enqueue(callback);
    }

    public static void updateForm(String authorization, UpdateFormRequest request, Callback<UpdateFormResponse> callback) {
        kyc().updateForm(authorization, request).enqueue(callback);
    }

    /**
     * The only call here without any argument or authorization; its reply is parsed by Gson.
     */
    public static void ipApiJson(Callback<IpApiJsonResponse> callback) {
        RetrofitUtil.getGsonClient(URLConstants.IP_API_BASE_URL, TIMEOUT).ipApiJson().enqueue(callback);
    }
}
