/*
 * Declares one Retrofit service interface in which each method describes a single HTTP request.
 * The requests come in several kinds: form-encoded posts to ASP pages, query-map calls to PHP
 * scripts, SOAP posts to order services, and JSON calls to an onboarding API that take an
 * Authorization header. Retrofit builds the implementation, so the base URL, converters and call
 * adapter chosen when it is created decide where relative paths resolve and how bodies are
 * encoded. Methods returning Call send nothing until execute or enqueue is called, and those
 * returning Observable send when subscribed. Methods typed String hand back the raw response body
 * for the caller to parse.
 */
package com.fenvora.finnsys.api;

import com.fenvora.finnsys.model.nse.AchMandateRegistrationsRequest;
import com.fenvora.finnsys.model.nse.AdditionalBankMandateRequest;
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
import com.fenvora.finnsys.model.response.CancelledChequeExecuteResponse;
import com.fenvora.finnsys.model.response.CaptchaResponse;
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
import com.fenvora.finnsys.model.response.PennyTransferExecuteResponse;
import com.fenvora.finnsys.model.response.SaveEsignedContractResponse;
import com.fenvora.finnsys.model.response.UpdateFormResponse;
import com.fenvora.finnsys.model.response.UploadDocumentResponse;
import com.fenvora.finnsys.model.response.VerifyBankAccountExecuteResponse;
import com.fenvora.finnsys.model.response.VideoExecuteResponse;

import io.reactivex.Observable;

import java.util.List;
import java.util.Map;

import okhttp3.MultipartBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;
import retrofit2.http.Url;

/**
 * Paths without a leading slash are appended to the base URL's path. The few that start with a
 * slash resolve from the host root instead, and createTxnAccount takes its whole address from the
 * caller.
 */
public interface FinnsysApi {
    /**
     * Each query map entry becomes a URL query parameter through its value's toString, and
     * Retrofit rejects a map holding a null key or value before sending.
     */
    @GET("app.versions.php")
    Call<String> checkVersion(@QueryMap Map<String, Object> query);

    /**
     * FormUrlEncoded turns each field map entry into a name=value pair of an
     * application/x-www-form-urlencoded body, so the map must not contain null keys or values.
     */
    @FormUrlEncoded
    @POST("master.service.asp")
    Call<String> callService(@FieldMap Map<String, Object> query);

    /**
     * Uses the same form encoding as callService, aimed at the login page, and likewise returns
     * the reply as plain text.
     */
    @FormUrlEncoded
    @POST("master.login.asp")
    Call<String> callLogin(@FieldMap Map<String, Object> query);

    /**
     * The master type is sent as the master_typ query parameter, and a null Integer drops that
     * parameter from the URL entirely.
     */
    @GET("mftools/json/api.master.php")
    Observable<String> getMasters(@Query("master_typ") Integer master_typ);

    /**
     * serviceName is URL-encoded into a single path segment under mftools/json, so a slash inside
     * it is escaped rather than starting a new segment.
     */
    @GET("mftools/json/{serviceName}")
    Call<String> callFinnsysParent(@Path("serviceName") String serviceName,
                                   @QueryMap Map<String, Object> query);

    /**
     * Six methods post to this same callApi path and differ only in the body type the converter
     * serializes. The query map sent alongside is the other part that varies between requests.
     */
    @POST("callApi")
    Call<String> callCreateCustomer(@Body CreateCustomerRequest body,
                                    @QueryMap Map<String, Object> query);

    @POST("callApi")
    Call<String> callIinDetails(@Body IinDetailsRequest body,
                                @QueryMap Map<String, Object> query);

    @POST("callApi")
    Call<String> callPurchaseTransaction(@Body PurchaseTransactionRequest body,
                                         @QueryMap Map<String, Object> query);

    @POST("callApi")
    Call<String> callSwitchTransaction(@Body SwitchTransactionRequest body,
                                       @QueryMap Map<String, Object> query);

    @POST("callApi")
    Call<String> callRedemptionTransaction(@Body RedemptionTransactionRequest body,
                                           @QueryMap Map<String, Object> query);

    @POST("callApi")
    Call<String> createMandate(@Body AchMandateRegistrationsRequest body,
                               @QueryMap Map<String, Object> query);

    /**
     * getAdvisorInfo and callWrapper call the same script and differ only in which single query
     * parameter is sent, mob here and arn below.
     */
    @GET("getArnInfo.php")
    Call<String> getAdvisorInfo(@Query("mob") String mobileNo);
    @GET("getArnInfo.php")
    Call<String> callWrapper(@Query("arn") String arn);

    /**
     * Unlike most methods here, the reply is converted into a BaseResponse object by the
     * configured converter rather than returned as text.
     */
    @POST("account")
    Call<BaseResponse> createBseAccount(@Body BseAccountRequest request);

    /**
     * As a GET to callApi it carries no body, so the query map is the only input that reaches the
     * server.
     */
    @GET("callApi")
    Observable<String> fetchNseMaster(@QueryMap Map<String, Object> query);

    /**
     * This method and fetchAchMandateReport send the same request shape to the same path. On the
     * wire they can be told apart only by the contents of the body and the query map.
     */
    @POST("callApi")
    Observable<String> fetchAddlBankMandate(@Body AdditionalBankMandateRequest request, @QueryMap Map<String, Object> query);

    @POST("callApi")
    Observable<String> fetchAchMandateReport(@Body AdditionalBankMandateRequest request, @QueryMap Map<String, Object> query);

    /**
     * The caller supplies the body already built as a String, and the static Content-Type header
     * declares it as JSON.
     */
    @POST("BSEMFWEBAPI/api/_2FA_AuthenticationController/_2FA_Authentication/w")
    @Headers({
            "Content-Type: application/json",
            "Accept: application/json"
    })
    Call<String> callMfOrder2Fa(@Body String request);

    /**
     * Observable counterpart of a path-templated GET under mftools/websvc, with no query
     * parameters.
     */
    @GET("mftools/websvc/{serviceName}")
    Observable<String> getBseMaster(@Path("serviceName") String serviceName);

    /**
     * All three identifiers travel as query parameters, and any that is null is left out of the
     * URL rather than sent empty.
     */
    @GET("status")
    @Headers({
            "Content-Type: application/json",
            "Accept: application/json"
    })
    Call<CheckKycResponse> checkKYCStatus(@Query("arn") String arn, @Query("investorId") String investorId, @Query("pan") String pan);

    /**
     * The body is typed Object, so whatever the converter produces from it is posted with the
     * application/soap+xml content type declared here.
     */
    @POST("MFOrderEntry/MFOrder.svc/Secure")
    @Headers({
            "Content-Type: application/soap+xml",
            "Accept-Charset: utf-8"
    })
    Observable<String> callMFOrder(@Body Object body);

    /**
     * callStarMFWebService and callMFUploadService build identical requests to the same path with
     * the same headers. Any difference between the two calls lies entirely in the body object the
     * caller passes.
     */
    @POST("StarMFWebService/StarMFWebService.svc/Secure")
    @Headers({
            "Content-Type: application/soap+xml",
            "Accept-Charset: utf-8"
    })
    Call<String> callStarMFWebService(@Body Object body);

    @POST("StarMFWebService/StarMFWebService.svc/Secure")
    @Headers({
            "Content-Type: application/soap+xml",
            "Accept-Charset: utf-8"
    })
    Call<String> callMFUploadService(@Body Object object);

    /**
     * The leading slash makes this path resolve from the host root of the base URL. The fixed
     * User-Agent header takes the place of the default one OkHttp would otherwise add.
     */
    @GET("/json")
    @Headers({
            "User-Agent: Finnsys"
    })
    Call<IpApiJsonResponse> ipApiJson();

    /**
     * The Authorization value is passed per call, and a null value makes Retrofit omit the header.
     * Most methods that post to onboardings/execute take a DocumentExecuteRequest, and their
     * declared return type only selects the class the JSON reply is parsed into.
     */
    @POST("onboardings/execute")
    @Headers({
            "Content-Type: application/json",
            "Accept: application/json"
    })
    Call<ExecutePOIResponse> executePOI(@Header("Authorization") String authorization, @Body DocumentExecuteRequest request);

    @POST("onboardings/execute")
    @Headers({
            "Content-Type: application/json",
            "Accept: application/json"
    })
    Call<PassportExecuteResponse> executePassport(@Header("Authorization") String authorization, @Body DocumentExecuteRequest request);

    @POST("onboardings/execute")
    @Headers({
            "Content-Type: application/json",
            "Accept: application/json"
    })
    Call<DLExecuteResponse> executeDL(@Header("Authorization") String authorization, @Body DocumentExecuteRequest request);

    /**
     * Same execute path as the document calls, but this one takes a VideoExecuteRequest body
     * instead of a DocumentExecuteRequest.
     */
    @POST("onboardings/execute")
    @Headers({
            "Content-Type: application/json",
            "Accept: application/json"
    })
    Call<VideoExecuteResponse> executeVideo(@Header("Authorization") String authorization, @Body VideoExecuteRequest request);

    @POST("onboardings/execute")
    @Headers({
            "Content-Type: application/json",
            "Accept: application/json"
    })
    Call<PennyTransferExecuteResponse> executePennyTransfer(@Header("Authorization") String authorization, @Body DocumentExecuteRequest request);

    @POST("onboardings/execute")
    @Headers({
            "Content-Type: application/json",
            "Accept: application/json"
    })
    Call<VerifyBankAccountExecuteResponse> executeVerifyBankAccount(@Header("Authorization") String authorization, @Body DocumentExecuteRequest request);

    @POST("onboardings/execute")
    @Headers({
            "Content-Type: application/json",
            "Accept: application/json"
    })
    Call<CancelledChequeExecuteResponse> executeCancelledCheque(@Header("Authorization") String authorization, @Body DocumentExecuteRequest request);

    @POST("onboardings/execute")
    @Headers({
            "Content-Type: application/json",
            "Accept: application/json"
    })
    Call<AadhaarExecuteResponse> executeAadhaar(@Header("Authorization") String authorization, @Body DocumentExecuteRequest request);

    /**
     * Posts an ExecuteVerificationRequest body to the shared execute path.
     */
    @POST("onboardings/execute")
    @Headers({
            "Content-Type: application/json",
            "Accept: application/json"
    })
    Call<ExecuteVerificationResponse> executeVerificationRequest(@Header("Authorization") String authorization, @Body ExecuteVerificationRequest request);

    @POST("onboardings/execute")
    @Headers({
            "Content-Type: application/json",
            "Accept: application/json"
    })
    Call<GenerateTransactionIdResponse> generateTransactionId(@Header("Authorization") String authorization, @Body DocumentExecuteRequest request);

    /**
     * Contract creation goes to its own onboardings/contract path. Saving the signed result below
     * goes back through onboardings/execute.
     */
    @POST("onboardings/contract")
    @Headers({
            "Content-Type: application/json",
            "Accept: application/json"
    })
    Call<CreateContractResponse> createContractRequest(@Header("Authorization") String authorization, @Body CreateContractRequest request);

    @POST("onboardings/execute")
    @Headers({
            "Content-Type: application/json",
            "Accept: application/json"
    })
    Call<SaveEsignedContractResponse> saveEsignedContractRequest(@Header("Authorization") String authorization, @Body DocumentExecuteRequest request);

    /**
     * Posts to onboardings/updateForm with the same per-call Authorization header as the execute
     * calls.
     */
    @POST("onboardings/updateForm")
    @Headers({
            "Content-Type: application/json",
            "Accept: application/json"
    })
    Call<UpdateFormResponse> updateForm(@Header("Authorization") String authorization, @Body UpdateFormRequest request);

    @POST("onboardings/login")
    @Headers({
            "Content-Type: application/json",
            "Accept: application/json"
    })
    Call<OnboardingLoginResponse> onboardingLogin(@Header("Authorization") String authorization, @Body OnboardingLoginRequest request);

    /**
     * The only onboarding-style call here without an Authorization parameter, so it can be made
     * before any token is held.
     */
    @POST("channels/login")
    @Headers({
            "Content-Type: application/json",
            "Accept: application/json"
    })
    Call<ChannelLoginResponse> channelLogin(@Body ChannelLoginRequest request);

    @Multipart
    @POST("/api/files/upload")
    @Headers({
            "Accept: application/json"
    })
    Call<UploadDocumentResponse> uploadDocument(@Header("Authorization") String authorization, @Part MultipartBody.Part file, @Part MultipartBody.Part metadata);

    /**
     * A GET sending text and id as query parameters, whose reply is parsed as a list of captcha
     * records.
     */
    @GET("organs/captchax/captchas")
    @Headers({
            "Content-Type: application/json",
            "Accept: application/json"
    })
    Call<List<CaptchaResponse>> verifyCaptcha(@Query("text") String text, @Query("id") String id);

    /**
     * A POST with no parameters at all, and the created captcha comes back as a single object.
     */
    @POST("organs/captchax/captchas")
    @Headers({
            "Content-Type: application/json",
            "Accept: application/json"
    })
    Call<CaptchaResponse> createCaptcha();


    /**
     * The leading slash resolves this path from the host root, and the reply is returned as plain
     * text.
     */
    @GET("/finnsys/app/api.pdf.php")
    Call<String> getPDFDownloadLink(@QueryMap Map<String, Object> query);

    @Headers({
            "Content-Type: application/json",
            "Accept: application/json"
    })
    @POST
    Call<AccountCreateResponse> createTxnAccount(@Url String accountUrl,
                                                 @Body AccountRequest accountRequest);

}
