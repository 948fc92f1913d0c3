/*
 * Runs the video KYC step as a small state machine held in documentState. The flow runs in this
 * order: the server issues a random code, the front camera records a video, the video is
 * compressed and uploaded, and the video is verified. After that an e-sign contract opens in the
 * browser, the signed file is checked, IP geolocation is posted as forensics data, the
 * verification engine runs, and the investor record is updated. Every network callback either
 * advances documentState or rolls it back, then calls setViews, so the layout and the proceed
 * button's action always follow the current state. videoPath and generateTransactionIdResponse
 * carry data between the asynchronous steps.
 */
package com.fenvora.finnsys.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.fenvora.finnsys.R;
import com.fenvora.finnsys.activity.CreateClientActivity;
import com.fenvora.finnsys.activity.VideoKYCActivity;
import com.fenvora.finnsys.api.GenericCallBackWrapper;
import com.fenvora.finnsys.api.GenericResponseInterface;
import com.fenvora.finnsys.api.RestClient;
import com.fenvora.finnsys.common.AppConstants;
import com.fenvora.finnsys.common.Config;
import com.fenvora.finnsys.common.DateUtils;
import com.fenvora.finnsys.common.DialogUtil;
import com.fenvora.finnsys.common.IFragmentBackPressedListener;
import com.fenvora.finnsys.common.IFragmentVisibleListener;
import com.fenvora.finnsys.common.NetworkUtil;
import com.fenvora.finnsys.common.SessionUtil;
import com.fenvora.finnsys.common.Utility;
import com.fenvora.finnsys.model.request.CreateContractRequest;
import com.fenvora.finnsys.model.request.DocumentExecuteRequest;
import com.fenvora.finnsys.model.request.ExecuteVerificationRequest;
import com.fenvora.finnsys.model.request.UpdateFormRequest;
import com.fenvora.finnsys.model.request.UserForensicsFormData;
import com.fenvora.finnsys.model.request.VideoExecuteRequest;
import com.fenvora.finnsys.model.response.CreateContractResponse;
import com.fenvora.finnsys.model.response.ExecuteVerificationResponse;
import com.fenvora.finnsys.model.response.GenerateTransactionIdResponse;
import com.fenvora.finnsys.model.response.IpApiJsonResponse;
import com.fenvora.finnsys.model.response.SaveEsignedContractResponse;
import com.fenvora.finnsys.model.response.UpdateFormResponse;
import com.fenvora.finnsys.model.response.UploadDocumentResponse;
import com.fenvora.finnsys.model.response.VideoExecuteResponse;
import com.iceteck.silicompressorr.SiliCompressor;
import com.kofigyan.stateprogressbar.StateProgressBar;

import java.io.File;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The host activity calls backPressed and onFragmentVisible through the two listener interfaces.
 * Both onFragmentVisible and onResume cast the host to VideoKYCActivity, so this fragment only
 * works inside that activity.
 */
public class VideoKycFragment extends Fragment implements IFragmentBackPressedListener, IFragmentVisibleListener {

    /**
     * These view references stay null until init runs from onViewCreated. setViews checks cvUpload
     * for null, so it does nothing if it is called before the view exists.
     */
    private CardView cvUpload;
    private LinearLayout llUpload, llThanks, llVideoUploaded;
    private RelativeLayout rlUploading, rlProceed;
    private ProgressBar progressBar;
    private TextView tvProceed, tvEverifyTitle, tvEverifyInstructions;
    /**
     * This field alone decides which layout setViews shows and which request a tap on rlProceed
     * sends. It is set directly on the field rather than through fragment arguments, so a fragment
     * that the system recreates starts again at CAPTURE_VIDEO.
     */
    private DocumentState documentState = DocumentState.CAPTURE_VIDEO;

    /**
     * Holds the absolute path of the file the camera app records into. startCameraActivity sets it
     * before launching the camera, and onActivityResult reads it to start compression.
     */
    private String videoPath;
    /**
     * Holds the reply to the "start" request. The first element of its object list supplies the
     * code shown in showRandomNumberDialog and the transaction id sent by execute. execute reads
     * get(0) directly, so START must have succeeded earlier in this same fragment instance.
     */
    private GenerateTransactionIdResponse generateTransactionIdResponse;

    /**
     * Returns a fragment that opens at the given state. For example, passing CONTRACT_CREATED
     * makes the first tap call saveEsignedContract instead of starting a new recording.
     */
    public static VideoKycFragment newInstance(DocumentState documentState) {
        VideoKycFragment fragment = new VideoKycFragment();
        fragment.documentState = documentState;
        return fragment;
    }

    /**
     * Declared in flow order. After video verification succeeds the state stays UPLOADING until
     * contract creation sets CONTRACT_CREATED, or sets UPLOADED if that step fails.
     */
    public enum DocumentState {
        CAPTURE_VIDEO, UPLOADING, UPLOADED, CONTRACT_CREATED, EXECUTED
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle bundle) {
        // Config flags choose between the common layout and the custom layout. Both layouts must
        // define every id that init looks up, or findViewById returns null.
        if (Config.IS_CUSTOM_WITH_COMMON_UI || Config.IS_COMMON) {
            return inflater.inflate(R.layout.fragment_video_kyc, container, false);
        } else {
            return inflater.inflate(R.layout.custom_fragment_video_kyc, container, false);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        init();
    }

    /**
     * Called from onViewCreated, so getView() is non-null here. It binds the views, installs the
     * single click dispatcher, and renders whatever state was set before the view existed.
     */
    private void init() {
        cvUpload = getView().findViewById(R.id.cvUpload);
        llUpload = getView().findViewById(R.id.llUpload);
        rlUploading = getView().findViewById(R.id.rlUploading);
        rlProceed = getView().findViewById(R.id.rlProceed);
        progressBar = getView().findViewById(R.id.progress_bar);
        tvProceed = getView().findViewById(R.id.tvProceed);
        tvEverifyTitle = getView().findViewById(R.id.tvEverifyTitle);
        tvEverifyInstructions = getView().findViewById(R.id.tvEverifyInstructions);
        llThanks = getView().findViewById(R.id.llThanks);
        llVideoUploaded = getView().findViewById(R.id.llVideoUploaded);

        // The button text is checked before the state. setViewsToDefaultState writes "START", and
        // only UPLOADED, CONTRACT_CREATED and EXECUTED replace that text. So in CAPTURE_VIDEO a
        // tap calls generateTransactionId. In EXECUTED the text reads "INVEST NOW", so a tap falls
        // through to the final else branch and fetches gateway info. UPLOADING hides rlProceed, so
        // no tap can arrive in that state.
        rlProceed.setOnClickListener(view -> {
            if (tvProceed.getText().toString().equalsIgnoreCase("START")) {
                generateTransactionId();
            } else if (DocumentState.UPLOADED.equals(documentState)) {
                createContract();
            } else if (DocumentState.CONTRACT_CREATED.equals(documentState)) {
                saveEsignedContract();
            } else {
                // Copies investorId into currentInvestorId only when currentInvestorId is empty,
                // so an existing value is never overwritten before the gateway lookup.
                if (TextUtils.isEmpty(SessionUtil.getValueForKey(getActivity(), "currentInvestorId"))) {
                    SessionUtil.saveValueForKey(getActivity(), "currentInvestorId", SessionUtil.getValueForKey(getActivity(), "investorId"));
                }
                fetchPlatformInvestorInfo();
            }

        });
        setViews();
    }

    /**
     * Asks the generic service endpoint for the transaction gateway, using the session username
     * and password as "log" and "pwd". When the reply has code 1, it reads GWNAME from the first
     * result. "MFU" goes straight home. "NSE" stores the NSE_* fields, and any other name stores
     * the BSE_* fields. In both of those cases it saves GWNAME and opens CreateClientActivity with
     * isKycFlow set. When there is no connection, nothing happens and no message is shown.
     */
    private void fetchPlatformInvestorInfo() {
        if (NetworkUtil.isConnectedToInternet(getActivity())) {
            Map<String, Object> map = new HashMap<>();
            // A credential is added only when its session key exists, so a missing username or
            // password is left out of the map rather than sent as an empty value.
            if(SessionUtil.hasKey(getActivity(), "username")){
                map.put("log", SessionUtil.getValueForKey(getActivity(), "username"));
            }
            if(SessionUtil.hasKey(getActivity(), "password")){
                map.put("pwd", SessionUtil.getValueForKey(getActivity(), "password"));
            }
            map.put("svc", "gettxngw");
            Utility.showProgressDialog(getActivity());
            RestClient.callService(getActivity(), map, new GenericCallBackWrapper<>(getActivity(), new GenericResponseInterface<String>() {
                @Override
                public void onResponse(Call<String> call, Response<String> response) {
                    Utility.dismissProgressDialog();
                    // A null body only dismisses the progress dialog and shows no error. A non-1
                    // code is reported with its value appended after "Get TXN GW".
                    if (response.body() != null) {
                        try {
                            JSONObject jsonObject = new JSONObject(response.body());
                            int code = jsonObject.getInt("code");
                            if (code == 1) {
                                // getJSONArray and getJSONObject(0) throw JSONException when
                                // "results" is missing or empty. That exception is caught below
                                // and shown as a dialog with the parser's message.
                                JSONObject dataJsonObject = jsonObject.getJSONArray("results").getJSONObject(0);
                                String gatewayName = dataJsonObject.getString("GWNAME");
                                if ("MFU".equalsIgnoreCase(gatewayName)) {
                                    Utility.goToHome(getActivity());
                                } else {
                                    // optString returns an empty string for missing keys. So an
                                    // absent NSE or BSE field is saved as "" rather than leaving
                                    // an older session value in place.
                                    if ("NSE".equalsIgnoreCase(gatewayName)) {
                                        SessionUtil.saveValueForKey(getActivity(), "NSE_BROK_CODE", dataJsonObject.optString("NSE_BROK_CODE"));
                                        SessionUtil.saveValueForKey(getActivity(), "NSE_APPL_ID", dataJsonObject.optString("NSE_APPL_ID"));
                                        SessionUtil.saveValueForKey(getActivity(), "NSE_PWD", dataJsonObject.optString("NSE_PWD"));
                                        SessionUtil.saveValueForKey(getActivity(), "NSE_EUIN", dataJsonObject.optString("NSE_EUIN"));
                                    } else {
                                        SessionUtil.saveValueForKey(getActivity(), "BSE_USER_ID", dataJsonObject.optString("BSE_USER_ID"));
                                        SessionUtil.saveValueForKey(getActivity(), "BSE_MEMBER_ID", dataJsonObject.optString("BSE_MEMBER_ID"));
                                        SessionUtil.saveValueForKey(getActivity(), "BSE_PWD", dataJsonObject.optString("BSE_PWD"));
                                        SessionUtil.saveValueForKey(getActivity(), "BSE_EUIN", dataJsonObject.optString("BSE_EUIN"));
                                    }
                                    SessionUtil.saveValueForKey(getActivity(), "GWNAME", gatewayName);
                                    Intent intent = new Intent(getActivity(), CreateClientActivity.class);
                                    intent.putExtra("isKycFlow", true);
                                    startActivity(intent);
                                }
                                // Runs after both the MFU branch and the create-client branch, so
                                // every successful code 1 reply closes the KYC activity.
                                getActivity().finish();
                            } else {
                                String message = getString(R.string.error_generic_with_error_code)+"Get TXN GW "+jsonObject.getInt("code");
                                DialogUtil.showDialog(getActivity(), getString(R.string.dialog_title_error), message);
                            }
                        } catch (JSONException e) {
                            String message = getString(R.string.error_generic_with_error_code)+"Get TXN GW "+e.getMessage();
                            DialogUtil.showDialog(getActivity(), getString(R.string.dialog_title_error), message);
                        }
                    }
                }

                @Override
                public void onResponseError() {
                    // Only dismisses the progress dialog, so this path shows nothing further to
                    // the user from this class.
                    Utility.dismissProgressDialog();
                }

                @Override
                public void onFailure(Call<String> call, Throwable t) {
                    Utility.dismissProgressDialog();
                    String message = getString(R.string.error_generic_with_error_code)+"Get TXN GW "+t.getMessage();
                    DialogUtil.showDialog(getActivity(), getString(R.string.dialog_title_error), message);
                }
            }));

        }
    }

    /**
     * Always resets to the default layout first and then turns on only the views the current state
     * needs. This is why each case sets just a few views and the proceed text. CAPTURE_VIDEO and
     * UPLOADING keep the default "START" text.
     */
    public void setViews() {
        if (cvUpload != null) {
            setViewsToDefaultState();

            switch (documentState) {
                case CAPTURE_VIDEO:
                    cvUpload.setVisibility(View.VISIBLE);
                    llUpload.setVisibility(View.VISIBLE);
                    break;

                case UPLOADING:
                    rlUploading.setVisibility(View.VISIBLE);
                    // While uploading, the proceed button is hidden, so no second request can be
                    // started from the button until a callback moves the state on.
                    rlProceed.setVisibility(View.GONE);
                    break;

                case UPLOADED:
                    cvUpload.setVisibility(View.VISIBLE);
                    llVideoUploaded.setVisibility(View.VISIBLE);
                    tvEverifyTitle.setText("Video Uploaded");
                    tvEverifyInstructions.setText("Your video was uploaded successfully. Please proceed to e-verify your KYC application.");
                    tvProceed.setText("E-VERIFY KYC DETAILS");
                    break;

                case CONTRACT_CREATED:
                    cvUpload.setVisibility(View.VISIBLE);
                    llVideoUploaded.setVisibility(View.VISIBLE);
                    tvEverifyTitle.setText("Final Step");
                    tvEverifyInstructions.setText("It's almost done. Please press the \"SUBMIT KYC\" button to submit your KYC application.");
                    tvProceed.setText("SUBMIT KYC");
                    break;

                case EXECUTED:
                    cvUpload.setVisibility(View.VISIBLE);
                    llThanks.setVisibility(View.VISIBLE);
                    tvProceed.setText("INVEST NOW");
                    // Marks kyc_stat as SUBMITTED in the session each time the EXECUTED state is
                    // rendered, not only the first time.
                    SessionUtil.saveValueForKey(getActivity(), "kyc_stat", "SUBMITTED");
                    break;
            }
        }
    }

    /**
     * This is the base layout that every state builds on: everything hidden except rlProceed, with
     * the text "START". The click dispatcher relies on that text to recognise the first step.
     */
    private void setViewsToDefaultState() {
        cvUpload.setVisibility(View.GONE);
        llUpload.setVisibility(View.GONE);
        rlUploading.setVisibility(View.GONE);
        rlProceed.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        rlProceed.setVisibility(View.VISIBLE);
        llVideoUploaded.setVisibility(View.GONE);
        llThanks.setVisibility(View.GONE);
        tvProceed.setText("START");
    }

    @Override
    public boolean backPressed() {
        setViewsToDefaultState();
        if (documentState == DocumentState.EXECUTED) {
            getActivity().finish();
        }
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (requestCode == AppConstants.Request_Camera) {
                startCameraActivity();
            }
        }
    }

    /**
     * Always records into the same "app_video.mp4" file in the app's external Movies directory,
     * replacing the previous recording. The extras ask camera apps for the front camera, and each
     * camera app may or may not honour them. If no app can handle ACTION_VIDEO_CAPTURE, the camera
     * is never launched.
     */
    public void startCameraActivity() {
        File mediaFile = new File(getActivity().getExternalFilesDir(Environment.DIRECTORY_MOVIES), "app_video.mp4");
        videoPath = mediaFile.getAbsolutePath();
        // FileProvider.getUriForFile throws IllegalArgumentException unless this authority matches
        // a provider configured for the app with a path covering the Movies directory.
        final Uri outputFileUri = FileProvider.getUriForFile(getActivity(), "com.honeymoneydhani", mediaFile);
        Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        intent.putExtra("android.intent.extras.CAMERA_FACING", 1);
        intent.putExtra("android.intent.extras.LENS_FACING_FRONT", 1);
        intent.putExtra("android.intent.extra.USE_FRONT_CAMERA", true);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
        if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
            startActivityForResult(intent, AppConstants.Action_Camera);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == AppConstants.Action_Camera) {
                File exportDir = new File(getActivity().getExternalFilesDir(
                        Environment.DIRECTORY_MOVIES) + "/Silicompressor/videos");
                if (exportDir.mkdirs() || exportDir.isDirectory()) {
                    // Passes the source path first and the output folder second. doInBackground
                    // reads the two arguments in that same order.
                    new VideoCompressAsyncTask(getActivity()).execute(videoPath, exportDir.getPath());
                }
            }
        }
    }

    /**
     * Upload the captured video
     *
     * @param file video file part
     */
    private void uploadDocument(MultipartBody.Part file) {
        // When there is no connection, only a toast is shown. The state set by createUploadRequest
        // stays at UPLOADING, so the layout keeps showing the upload progress.
        if (NetworkUtil.isConnectedToInternet(getActivity())) {
            String authToken = SessionUtil.getValueForKey(getActivity(), "authorization_token");

            // A text part named "ttl" is sent with the file part in the same multipart upload.
            RequestBody ttl = RequestBody.create(MediaType.parse("text/plain"), "3 years");
            MultipartBody.Part ttlPart = MultipartBody.Part.createFormData("ttl", null, ttl);
            RestClient.uploadDocument(authToken, file, ttlPart, new Callback<UploadDocumentResponse>() {
                @Override
                public void onResponse(Call<UploadDocumentResponse> call, Response<UploadDocumentResponse> response) {
                    // Skips all UI work when the fragment is no longer attached, because getString
                    // and the dialogs need an activity.
                    if (getActivity() != null) {
                        if (response.body() != null) {
                            UploadDocumentResponse uploadDocumentResponse = response.body();
                            // On success, the uploaded file's direct URL goes to execute, which
                            // asks the server to verify that video.
                            execute(uploadDocumentResponse.getFile().getDirectURL());
                        } else {
                            // The fallback message includes the HTTP code. When an error body
                            // exists, it is replaced by the text from Utility.getErrorMessage.
                            String message = getString(R.string.error_generic_with_error_code)+"Upload Document Response code: " + response.code() + " Response Body is NULL";
                            if(response.errorBody() != null) {
                                message = getString(R.string.error_generic_with_error_code)+"Upload Document " + Utility.getErrorMessage(response);
                            }
                            DialogUtil.showDialog(getActivity(), getString(R.string.dialog_title_error), message);
                            // Every upload failure returns to CAPTURE_VIDEO, so the next tap
                            // starts over with a new code and a new recording.
                            documentState = DocumentState.CAPTURE_VIDEO;
                            setViews();
                        }
                    }
                }

                @Override
                public void onFailure(Call<UploadDocumentResponse> call, Throwable t) {
                    if (getActivity() != null) {
                        String message = getString(R.string.error_generic_with_error_code)+"Upload Document " + t.getMessage();
                        DialogUtil.showDialog(getActivity(), getString(R.string.dialog_title_error), message);
                        documentState = DocumentState.CAPTURE_VIDEO;
                        setViews();
                    }
                }
            });
        } else {
            Toast.makeText(getActivity(), getString(R.string.internet_connection_error), Toast.LENGTH_LONG).show();
        }
    }

    private void createUploadRequest(String compressedFilePath) {
        try {
            documentState = DocumentState.UPLOADING;
            setViews();

            File videoFile = new File(compressedFilePath);
            String fName = videoFile.getName();

            RequestBody requestFile = RequestBody.create(MediaType.parse("video/*"), videoFile);
            MultipartBody.Part body = MultipartBody.Part.createFormData("file", fName, requestFile);

            documentState = DocumentState.UPLOADING;
            setViews();

            uploadDocument(body);
        } catch (Exception e) {
            documentState = DocumentState.CAPTURE_VIDEO;
            setViews();
            e.printStackTrace();
        }
    }

    /**
     * Sends the "start" task for the video service with merchant, ARN and investor id from the
     * session. It keeps the whole reply in generateTransactionIdResponse, because execute later
     * needs the transaction id from that same reply.
     */
    private void generateTransactionId() {
        if (NetworkUtil.isConnectedToInternet(getActivity())) {
            DocumentExecuteRequest documentExecuteRequest = new DocumentExecuteRequest();
            documentExecuteRequest.setMerchantId(SessionUtil.getValueForKey(getActivity(), "merchantId"));
            DocumentExecuteRequest.InputData inputData = documentExecuteRequest.getInputData();
            inputData.setService("video");
            inputData.setType("video");
            inputData.setTask("start");
            // Passes the request's own default data object back to it, so no extra fields are
            // added for the start task.
            inputData.setData(inputData.getData());
            documentExecuteRequest.setArn(Config.getArn(getActivity()));
            documentExecuteRequest.setInvestorId(SessionUtil.getValueForKey(getActivity(), "investorId"));

            Utility.showProgressDialog(getActivity());
            String authToken = SessionUtil.getValueForKey(getActivity(), "authorization_token");
            RestClient.generateTransactionId(authToken, documentExecuteRequest, new Callback<GenerateTransactionIdResponse>() {
                @Override
                public void onResponse(Call<GenerateTransactionIdResponse> call, Response<GenerateTransactionIdResponse> response) {
                    Utility.dismissProgressDialog();
                    if (getActivity() != null) {
                        if (response.body() != null) {
                            generateTransactionIdResponse = response.body();
                            // The code dialog appears only when the object list exists and is not
                            // empty. Otherwise the tap ends silently after the progress dialog
                            // closes.
                            if (generateTransactionIdResponse.getObject() != null) {
                                if (generateTransactionIdResponse.getObject().size() > 0) {
                                    showRandomNumberDialog();
                                }
                            }
                        } else {
                            String message = getString(R.string.error_generic_with_error_code)+"Video Start Response code: " + response.code() + " Response Body is NULL";
                            if(response.errorBody() != null) {
                                message = getString(R.string.error_generic_with_error_code)+"Video Start " + Utility.getErrorMessage(response);
                            }
                            DialogUtil.showDialog(getActivity(), getString(R.string.dialog_title_error), message);
                        }
                    }
                }

                @Override
                public void onFailure(Call<GenerateTransactionIdResponse> call, Throwable t) {
                    Utility.dismissProgressDialog();
                    if (getActivity() != null) {
                        String message = getString(R.string.error_generic_with_error_code)+"Video Start " + t.getMessage();
                        DialogUtil.showDialog(getActivity(), getString(R.string.dialog_title_error), message);
                    }
                }
            });
        } else {
            Toast.makeText(getActivity(), getString(R.string.internet_connection_error), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Shows the server-issued code from the first object, which the user sees before recording.
     * "Record now" closes the dialog and opens the camera at once when permission is already
     * granted. Otherwise it asks for the camera permission, and the camera starts from
     * onRequestPermissionsResult when a Request_Camera grant reaches this fragment.
     */
    private void showRandomNumberDialog() {
        AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();
        View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_video_kyc_random_number, null);
        TextView tvCode = dialogView.findViewById(R.id.tvCode);
        tvCode.setText(generateTransactionIdResponse.getObject().get(0).getRandNumber());
        dialogView.findViewById(R.id.tvRecordNow).setOnClickListener(view -> {
            dialog.dismiss();
            if(Utility.hasPermission(getActivity(), Manifest.permission.CAMERA)){
                startCameraActivity();
            } else {
                Utility.getCameraPermission(getActivity());
            }
        });
        dialog.setView(dialogView);
        dialog.show();
    }

    /**
     * Execute Video
     *
     * @param videoUrl
     */
    private void execute(String videoUrl) {
        // Sends the "verify" task. It includes the uploaded video URL, the transaction id from the
        // earlier start reply, and the photo URL held statically in VideoKYCActivity as the image
        // to match. A reply carrying an object leads to the non-cancelable contract dialog. Any
        // other outcome goes back to CAPTURE_VIDEO so the video can be recorded again.
        if (NetworkUtil.isConnectedToInternet(getActivity())) {
            VideoExecuteRequest videoExecuteRequest = new VideoExecuteRequest();
            videoExecuteRequest.setMerchantId(SessionUtil.getValueForKey(getActivity(), "merchantId"));
            VideoExecuteRequest.InputData inputData = videoExecuteRequest.getInputData();
            VideoExecuteRequest.Data data = inputData.getData();
            inputData.setService("video");
            inputData.setType("video");
            inputData.setTask("verify");
            data.setVideo(videoUrl);
            data.setTransactionId(generateTransactionIdResponse.getObject().get(0).getTransactionId());
            data.setMatchImage(VideoKYCActivity.userPhotoImageURL);
            data.setType("video");
            inputData.setData(data);
            videoExecuteRequest.setArn(Config.getArn(getActivity()));
            videoExecuteRequest.setInvestorId(SessionUtil.getValueForKey(getActivity(), "investorId"));

            Utility.showProgressDialog(getActivity());
            String authToken = SessionUtil.getValueForKey(getActivity(), "authorization_token");
            RestClient.executeVideo(authToken, videoExecuteRequest, new Callback<VideoExecuteResponse>() {
                @Override
                public void onResponse(Call<VideoExecuteResponse> call, Response<VideoExecuteResponse> response) {
                    Utility.dismissProgressDialog();
                    if (getActivity() != null) {
                        if (response.body() != null) {
                            if (response.body().getObject() != null) {
                                // The state is not changed here. It stays UPLOADING with the
                                // button hidden until the dialog's PROCEED runs createContract.
                                showContractDialog("Video Uploaded", "As per KYC norms, you are required to e-verify your KYC application using Aadhar OTP. You will now be redirected to the e-verification portal.");
                            } else {
                                String message = getString(R.string.error_generic_with_error_code)+"Video Verify Response code: " + response.code() + " Video Execute Response is NULL";
                                DialogUtil.showDialog(getActivity(), getString(R.string.dialog_title_error), message);
                                documentState = DocumentState.CAPTURE_VIDEO;
                                setViews();
                            }
                        } else {
                            String message = getString(R.string.error_generic_with_error_code)+"Video Verify Response code: " + response.code()+" Response Body is NULL";
                            if(response.errorBody() != null) {
                                message = getString(R.string.error_generic_with_error_code)+"Video Verify " + Utility.getErrorMessage(response);
                            }
                            DialogUtil.showDialog(getActivity(), getString(R.string.dialog_title_error), message);
                            documentState = DocumentState.CAPTURE_VIDEO;
                            setViews();
                        }
                    }
                }

                @Override
                public void onFailure(Call<VideoExecuteResponse> call, Throwable t) {
                    Utility.dismissProgressDialog();
                    if (getActivity() != null) {
                        String message = getString(R.string.error_generic_with_error_code)+"Video Verify " + t.getMessage();
                        DialogUtil.showDialog(getActivity(), getString(R.string.dialog_title_error), message);
                        documentState = DocumentState.CAPTURE_VIDEO;
                        setViews();
                    }
                }
            });
        } else {
            Toast.makeText(getActivity(), getString(R.string.internet_connection_error), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The dialog cannot be dismissed by tapping outside or pressing back. Its only button calls
     * createContract, so the user is always sent on to the e-sign portal.
     */
    private void showContractDialog(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setCancelable(false);
        builder.setTitle(title)
                .setMessage(message)
                .setPositiveButton("PROCEED", (dialog, which) -> createContract())
                .show();
    }

    /**
     * Requests an e-sign PDF with an empty data map. On success it opens the returned URL in a
     * browser and sets CONTRACT_CREATED, so the next tap checks the signed result. On any failure
     * it sets UPLOADED, whose "E-VERIFY KYC DETAILS" button calls createContract again.
     */
    private void createContract() {
        if (NetworkUtil.isConnectedToInternet(getActivity())) {
            CreateContractRequest createContractRequest = new CreateContractRequest();
            createContractRequest.setMerchantId(SessionUtil.getValueForKey(getActivity(), "merchantId"));
            CreateContractRequest.InputData inputData = createContractRequest.getInputData();
            inputData.setService("esign");
            inputData.setType("");
            inputData.setTask("createPdf");
            inputData.setData(new HashMap<>());
            createContractRequest.setArn(Config.getArn(getActivity()));
            createContractRequest.setInvestorId(SessionUtil.getValueForKey(getActivity(), "investorId"));

            Utility.showProgressDialog(getActivity());
            String authToken = SessionUtil.getValueForKey(getActivity(), "authorization_token");
            RestClient.createContractRequest(authToken, createContractRequest, new Callback<CreateContractResponse>() {
                @Override
                public void onResponse(Call<CreateContractResponse> call, Response<CreateContractResponse> response) {
                    Utility.dismissProgressDialog();
                    if (getActivity() != null) {
                        if (response.body() != null) {
                            CreateContractResponse createContractResponse = response.body();
                            if (createContractResponse.getObject() != null) {
                                // Reads getResult().getUrl() without a null check, so a reply
                                // whose object has no result or URL throws here.
                                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(createContractResponse.getObject().getResult().getUrl()));
                                startActivity(browserIntent);
                                documentState = DocumentState.CONTRACT_CREATED;
                                setViews();
                            } else {
                                String message = getString(R.string.error_generic_with_error_code)+"Create Contract Response code: " + response.code() + " Create Contract Response is NULL";
                                DialogUtil.showDialog(getActivity(), getString(R.string.dialog_title_error), message);
                                documentState = DocumentState.UPLOADED;
                                setViews();
                            }
                        } else {
                            String message = getString(R.string.error_generic_with_error_code)+"Create Contract Response code: " + response.code()+" Response Body is NULL";
                            if(response.errorBody() != null) {
                                message = getString(R.string.error_generic_with_error_code)+"Create Contract " + Utility.getErrorMessage(response);
                            }
                            DialogUtil.showDialog(getActivity(), getString(R.string.dialog_title_error), message);
                            documentState = DocumentState.UPLOADED;
                            setViews();
                        }
                    }
                }

                @Override
                public void onFailure(Call<CreateContractResponse> call, Throwable t) {
                    Utility.dismissProgressDialog();
                    if (getActivity() != null) {
                        String message = getString(R.string.error_generic_with_error_code)+"Create Contract " + t.getMessage();
                        DialogUtil.showDialog(getActivity(), getString(R.string.dialog_title_error), message);
                        documentState = DocumentState.UPLOADED;
                        setViews();
                    }
                }
            });
        } else {
            Toast.makeText(getActivity(), getString(R.string.internet_connection_error), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Asks for the e-sign data after the user comes back from the portal. When the reply holds a
     * signed file, the geolocation and forensics chain starts. Otherwise the contract dialog sends
     * the user back to the portal. Errors only show a dialog and leave the state at
     * CONTRACT_CREATED, so "SUBMIT KYC" can be tapped again.
     */
    private void saveEsignedContract() {
        if (NetworkUtil.isConnectedToInternet(getActivity())) {
            Utility.showProgressDialog(getActivity());
            DocumentExecuteRequest documentExecuteRequest = new DocumentExecuteRequest();
            documentExecuteRequest.setMerchantId(SessionUtil.getValueForKey(getActivity(), "merchantId"));
            DocumentExecuteRequest.InputData inputData = documentExecuteRequest.getInputData();
            inputData.setService("esign");
            inputData.setType("");
            inputData.setTask("getEsignData");
            inputData.setData(inputData.getData());
            documentExecuteRequest.setArn(Config.getArn(getActivity()));
            documentExecuteRequest.setInvestorId(SessionUtil.getValueForKey(getActivity(), "investorId"));

            Utility.showProgressDialog(getActivity());
            String authToken = SessionUtil.getValueForKey(getActivity(), "authorization_token");
            RestClient.saveEsignedContractRequest(authToken, documentExecuteRequest, new Callback<SaveEsignedContractResponse>() {
                @Override
                public void onResponse(Call<SaveEsignedContractResponse> call, Response<SaveEsignedContractResponse> response) {
                    Utility.dismissProgressDialog();
                    if (getActivity() == null) {
                        return;
                    }
                    if (response.body() != null) {
                        SaveEsignedContractResponse saveEsignedContractResponse = response.body();
                        // Each level is checked in order, so a missing object, result or esigned
                        // file all lead to the "E-verification Incomplete" dialog instead of
                        // throwing.
                        if (saveEsignedContractResponse != null && saveEsignedContractResponse.getObject() != null
                                && saveEsignedContractResponse.getObject().getResult() != null
                                && saveEsignedContractResponse.getObject().getResult().getEsignedFile() != null) {
                            fetchUserLocation();
                        } else {
                            showContractDialog("E-verification Incomplete", "Oops! looks like your e-verification is not completed. As per KYC norms, you are required to e-verify your KYC application using Aadhar OTP. You will now be redirected to the e-verification portal.");
                        }
                    } else {
                        String message = getString(R.string.error_generic_with_error_code)+"Save Contract Response code: " + response.code() + " Response Body is NULL";
                        if(response.errorBody() != null) {
                            message = getString(R.string.error_generic_with_error_code)+"Save Contract " + Utility.getErrorMessage(response);
                        }
                        DialogUtil.showDialog(getActivity(), getString(R.string.dialog_title_error), message);
                    }
                }

                @Override
                public void onFailure(Call<SaveEsignedContractResponse> call, Throwable t) {
                    Utility.dismissProgressDialog();
                    if (getActivity() == null) {
                        return;
                    }
                    String message = getString(R.string.error_generic_with_error_code)+"Save Contract " + t.getMessage();
                    DialogUtil.showDialog(getActivity(), getString(R.string.dialog_title_error), message);
                }
            });
        } else {
            Toast.makeText(getActivity(), getString(R.string.internet_connection_error), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks up location data for the device's IP address without the session token and passes the
     * reply straight to executeUserForensics. When there is no connection, nothing happens and no
     * message is shown.
     */
    private void fetchUserLocation() {
        if (NetworkUtil.isConnectedToInternet(getActivity())) {
            Utility.showProgressDialog(getActivity());
            RestClient.ipApiJson(new Callback<IpApiJsonResponse>() {
                @Override
                public void onResponse(Call<IpApiJsonResponse> call, Response<IpApiJsonResponse> response) {
                    Utility.dismissProgressDialog();
                    if (getActivity() == null) {
                        return;
                    }
                    if (response.body() != null) {
                        IpApiJsonResponse ipApiJsonResponse = response.body();
                        executeUserForensics(ipApiJsonResponse);
                    } else {
                        String message = getString(R.string.error_generic_with_error_code)+"Fetch Location Response code: " + response.code() + " Response Body is NULL";
                        if(response.errorBody() != null) {
                            message = getString(R.string.error_generic_with_error_code)+"Fetch Location " + Utility.getErrorMessage(response);
                        }
                        DialogUtil.showDialog(getActivity(), getString(R.string.dialog_title_error), message);
                    }
                }

                @Override
                public void onFailure(Call<IpApiJsonResponse> call, Throwable t) {
                    Utility.dismissProgressDialog();
                    if (getActivity() == null) {
                        return;
                    }
                    String message = getString(R.string.error_generic_with_error_code)+"Fetch Location " + t.getMessage();
                    DialogUtil.showDialog(getActivity(), getString(R.string.dialog_title_error), message);
                }
            });
        }
    }

    /**
     * Saves a "userForensics" form in which the same IP geolocation reply is attached to three
     * page entries: address, bankaccount and video. A non-null reply leads on to
     * executeVerification. Failures only show a dialog, and the state stays CONTRACT_CREATED, so
     * the next tap reruns the chain from saveEsignedContract.
     */
    private void executeUserForensics(IpApiJsonResponse ipApiJsonResponse) {
        if (NetworkUtil.isConnectedToInternet(getActivity())) {
            Utility.showProgressDialog(getActivity());
            UpdateFormRequest updateFormRequest = new UpdateFormRequest();
            updateFormRequest.setMerchantId(SessionUtil.getValueForKey(getActivity(), "merchantId"));
            updateFormRequest.setSave("formData");
            updateFormRequest.setType("userForensics");
            updateFormRequest.setArn(Config.getArn(getActivity()));
            updateFormRequest.setInvestorId(SessionUtil.getValueForKey(getActivity(), "investorId"));
            UserForensicsFormData userForensicsFormData = new UserForensicsFormData();
            userForensicsFormData.setType("usersData");
            UserForensicsFormData.UserData userData = new UserForensicsFormData.UserData();
            UserForensicsFormData.Data address = new UserForensicsFormData.Data();
            address.setGeoLocationData(ipApiJsonResponse);
            address.setPageName("address");
            userData.setAddress(address);
            UserForensicsFormData.Data bankaccount = new UserForensicsFormData.Data();
            bankaccount.setGeoLocationData(ipApiJsonResponse);
            bankaccount.setPageName("bankaccount");
            userData.setBankaccount(bankaccount);
            UserForensicsFormData.Data video = new UserForensicsFormData.Data();
            video.setGeoLocationData(ipApiJsonResponse);
            video.setPageName("video");
            userData.setVideo(video);
            userForensicsFormData.setUserData(userData);
            updateFormRequest.setData(userForensicsFormData);

            String authToken = SessionUtil.getValueForKey(getActivity(), "authorization_token");
            RestClient.updateForm(authToken, updateFormRequest, new Callback<UpdateFormResponse>() {
                @Override
                public void onResponse(Call<UpdateFormResponse> call, Response<UpdateFormResponse> response) {
                    Utility.dismissProgressDialog();
                    if (getActivity() == null) {
                        return;
                    }
                    if (response.body() != null) {
                        executeVerification();
                    } else {
                        String message = getString(R.string.error_generic_with_error_code)+"Execute Forensics Response code: " + response.code() + " Response Body is NULL";
                        if(response.errorBody() != null) {
                            message = getString(R.string.error_generic_with_error_code)+"Execute Forensics " + Utility.getErrorMessage(response);
                        }
                        DialogUtil.showDialog(getActivity(), getString(R.string.dialog_title_error), message);
                    }
                }

                @Override
                public void onFailure(Call<UpdateFormResponse> call, Throwable t) {
                    Utility.dismissProgressDialog();
                    if (getActivity() == null) {
                        return;
                    }
                    String message = getString(R.string.error_generic_with_error_code)+"Execute Forensics " + t.getMessage();
                    DialogUtil.showDialog(getActivity(), getString(R.string.dialog_title_error), message);
                }
            });

        }
    }

    /**
     * Runs the verification engine for the merchant and investor. A non-empty object string in the
     * reply marks KYC as executed. A null or empty object, an error body, or a network failure
     * returns the state to CONTRACT_CREATED, so "SUBMIT KYC" restarts the check from
     * saveEsignedContract.
     */
    private void executeVerification() {
        if (NetworkUtil.isConnectedToInternet(getActivity())) {
            ExecuteVerificationRequest executeVerificationRequest = new ExecuteVerificationRequest();
            executeVerificationRequest.setMerchantId(SessionUtil.getValueForKey(getActivity(), "merchantId"));
            ExecuteVerificationRequest.InputData inputData = executeVerificationRequest.getInputData();
            inputData.setService("verificationEngine");
            inputData.setMerchantId(SessionUtil.getValueForKey(getActivity(), "merchantId"));

            executeVerificationRequest.setArn(Config.getArn(getActivity()));
            executeVerificationRequest.setInvestorId(SessionUtil.getValueForKey(getActivity(), "investorId"));

            Utility.showProgressDialog(getActivity());
            String authToken = SessionUtil.getValueForKey(getActivity(), "authorization_token");
            RestClient.executeVerificationRequest(authToken, executeVerificationRequest, new Callback<ExecuteVerificationResponse>() {
                @Override
                public void onResponse(Call<ExecuteVerificationResponse> call, Response<ExecuteVerificationResponse> response) {
                    Utility.dismissProgressDialog();
                    if (getActivity() != null) {
                        if (response.body() != null) {
                            if (!TextUtils.isEmpty(response.body().getObject())) {
                                // updateInvestor only starts a request whose callbacks are empty.
                                // EXECUTED is shown right away and does not depend on whether that
                                // update succeeds.
                                updateInvestor();
                                documentState = DocumentState.EXECUTED;
                                setViews();
                            } else {
                                String message = getString(R.string.error_generic_with_error_code)+"Execute Verification Response code: " + response.code() + " Execute Verification Response is NULL";
                                DialogUtil.showDialog(getActivity(), getString(R.string.dialog_title_error), message);
                                documentState = DocumentState.CONTRACT_CREATED;
                                setViews();
                            }
                        } else {
                            String message = getString(R.string.error_generic_with_error_code)+"Execute Verification Response code: " + response.code() + " Response Body is NULL";
                            if(response.errorBody() != null) {
                                message = getString(R.string.error_generic_with_error_code)+"Execute Verification " + Utility.getErrorMessage(response);
                            }
                            DialogUtil.showDialog(getActivity(), getString(R.string.dialog_title_error), message);
                            documentState = DocumentState.CONTRACT_CREATED;
                            setViews();
                        }
                    }
                }

                @Override
                public void onFailure(Call<ExecuteVerificationResponse> call, Throwable t) {
                    Utility.dismissProgressDialog();
                    if (getActivity() != null) {
                        String message = getString(R.string.error_generic_with_error_code)+"Execute Verification " + t.getMessage();
                        DialogUtil.showDialog(getActivity(), getString(R.string.dialog_title_error), message);
                        documentState = DocumentState.CONTRACT_CREATED;
                        setViews();
                    }
                }
            });
        } else {
            Toast.makeText(getActivity(), getString(R.string.internet_connection_error), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Pushes the KYC details held by the host's kycData to the "updateinvestor" service with
     * forceupdate set to 1. The investor fields are added only when the host is a
     * VideoKYCActivity; otherwise only the credentials, the service name and forceupdate are sent.
     * All three callbacks are empty, so the reply and any error are dropped.
     */
    private void updateInvestor() {
        if (NetworkUtil.isConnectedToInternet(getActivity())) {
            Map<String, Object> map = new HashMap<>();
            if(SessionUtil.hasKey(getActivity(), "username")){
                map.put("log", SessionUtil.getValueForKey(getActivity(), "username"));
            }
            if(SessionUtil.hasKey(getActivity(), "password")){
                map.put("pwd", SessionUtil.getValueForKey(getActivity(), "password"));
            }
            map.put("svc", "updateinvestor");
            if(getActivity() instanceof VideoKYCActivity){
                map.put("invname", ((VideoKYCActivity) getActivity()).kycData.invName);
                map.put("gender", ((VideoKYCActivity) getActivity()).kycData.invGender);
                // The date of birth is sent only when it is non-empty. A value that parses under
                // VideoKYCActivity.dateFormat is rewritten as dd-MMM-yyyy, giving a form like
                // "05-Mar-1990". A value that does not parse is sent unchanged.
                if(!TextUtils.isEmpty(((VideoKYCActivity) getActivity()).kycData.invDob)){
                    String dateOfBirth = ((VideoKYCActivity) getActivity()).kycData.invDob;
                    if(DateUtils.isValidDate(dateOfBirth, VideoKYCActivity.dateFormat)){
                        dateOfBirth = DateUtils.changeDateFormat(dateOfBirth, VideoKYCActivity.dateFormat, "dd-MMM-yyyy");
                    }
                    map.put("invdob", dateOfBirth);
                }
                map.put("invpan", ((VideoKYCActivity) getActivity()).kycData.invPan);
                map.put("add1", ((VideoKYCActivity) getActivity()).kycData.invAddress);
                map.put("city", ((VideoKYCActivity) getActivity()).kycData.invCity);
                map.put("state", ((VideoKYCActivity) getActivity()).kycData.invState);
                map.put("pincode", ((VideoKYCActivity) getActivity()).kycData.invPincode);
                map.put("birth_place", ((VideoKYCActivity) getActivity()).kycData.invBirthPlace);
                map.put("income", ((VideoKYCActivity) getActivity()).kycData.invIncome);
            }
            map.put("forceupdate", 1);

            RestClient.callService(getActivity(), map, new GenericCallBackWrapper<>(getActivity(), new GenericResponseInterface<String>() {
                @Override
                public void onResponse(Call<String> call, Response<String> response) {

                }

                @Override
                public void onResponseError() {

                }

                @Override
                public void onFailure(Call<String> call, Throwable t) {

                }
            }));
        } else {
            // This toast uses LENGTH_SHORT, unlike the other offline messages in this class, and
            // it appears just before the view switches to the EXECUTED layout.
            Toast.makeText(getActivity(), getString(R.string.internet_connection_error), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onFragmentVisible() {
        ((VideoKYCActivity) getActivity()).setStateProgressBar(StateProgressBar.StateNumber.FOUR);
        ((VideoKYCActivity) getActivity()).showHideState(true);
    }

    @Override
    public void onResume() {
        ((VideoKYCActivity) getActivity()).setStateProgressBar(StateProgressBar.StateNumber.FOUR);
        ((VideoKYCActivity) getActivity()).showHideState(true);
        super.onResume();

    }
    /**
     * An inner class, so it also holds a reference to the fragment and calls createUploadRequest
     * on it when compression finishes. mContext is the activity passed in from onActivityResult
     * and is used for the compressor and the dialogs.
     */
    class VideoCompressAsyncTask extends AsyncTask<String, String, String> {

        Context mContext;

        public VideoCompressAsyncTask(Context context){
            mContext = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // onPreExecute runs on the main thread before doInBackground, so the progress dialog
            // covers the whole compression.
            Utility.showProgressDialog(mContext);
        }

        @Override
        protected String doInBackground(String... paths) {
            String filePath = null;
            try {
                // SiliCompressor writes the compressed copy into the folder given as paths[1] and
                // returns that copy's path. This path, not videoPath, is what gets uploaded.
                filePath = SiliCompressor.with(mContext).compressVideo(paths[0], paths[1]);

            } catch (URISyntaxException e) {
                // doInBackground runs on a worker thread, so the dialog dismissal and the toast
                // are posted to the main looper. filePath stays null in this case.
                new Handler(Looper.getMainLooper()).post(() -> {
                    Utility.dismissProgressDialog();
                    Toast.makeText(mContext, "Something went wrong. Please try again.", Toast.LENGTH_LONG).show();
                });
            }
            return filePath;
        }


        @Override
        protected void onPostExecute(String compressedFilePath) {
            super.onPostExecute(compressedFilePath);
            // onPostExecute runs on the main thread even when compression failed. A null path then
            // reaches createUploadRequest, whose catch block returns the layout to CAPTURE_VIDEO.
            Utility.dismissProgressDialog();
            createUploadRequest(compressedFilePath);
        }
    }

}
