/*
 * Gets a PAN card photo from the camera or the gallery and uploads it. It then has the server read
 * the card; if a name and number come back, it stores them in the activity's kycData and pushes
 * POAFragment. Control runs from the llUpload tap through the photo dialog to dialogResponse, then
 * through a permission check and possibly onRequestPermissionsResult, then the camera or gallery,
 * onActivityResult, upload and finally execute. imageUrl is the state that links upload to
 * execute, and setViews works out the visible controls from it and from whether an upload is
 * running.
 */
package com.fenvora.finnsys.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.fenvora.finnsys.R;
import com.fenvora.finnsys.activity.VideoKYCActivity;
import com.fenvora.finnsys.api.RestClient;
import com.fenvora.finnsys.common.AppConstants;
import com.fenvora.finnsys.common.Config;
import com.fenvora.finnsys.common.DateUtils;
import com.fenvora.finnsys.common.DialogUtil;
import com.fenvora.finnsys.common.IDialogCallback;
import com.fenvora.finnsys.common.IFragmentVisibleListener;
import com.fenvora.finnsys.common.NetworkUtil;
import com.fenvora.finnsys.common.SessionUtil;
import com.fenvora.finnsys.common.Utility;
import com.fenvora.finnsys.model.request.DocumentExecuteRequest;
import com.fenvora.finnsys.model.response.ExecutePOIResponse;
import com.fenvora.finnsys.model.response.UploadDocumentResponse;
import com.kofigyan.stateprogressbar.StateProgressBar;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.HashMap;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Step one of KYC, the proof of identity: a photo of the PAN card is uploaded and read; the name,
 * PAN and date of birth read go into kycData, the photo is the one the KYC video is matched with,
 * and the address-proof step follows.
 */
public class POIFragment extends Fragment implements IDialogCallback, IFragmentVisibleListener {

    /**
     * progressBar and cvUpload are shown one at a time. rlProceed appears only once imageUrl is
     * set.
     */
    private View cvUpload, rlProceed, progressBar;
    private ImageView imgUploaded;
    /**
     * The content URI the camera writes into. It is kept in a field because the result arrives
     * later in onActivityResult, which reads the image from here.
     */
    private Uri mImageUri;
    /**
     * The direct URL from the upload call. It is null until the first upload succeeds, and an
     * upload that fails leaves any earlier URL in place.
     */
    private String imageUrl;

    public static POIFragment newInstance() {
        return new POIFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_poi, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        cvUpload = view.findViewById(R.id.cvUpload);
        rlProceed = view.findViewById(R.id.rlProceed);
        progressBar = view.findViewById(R.id.progress_bar);
        imgUploaded = view.findViewById(R.id.imgUploaded);
        // The dialog answers through dialogResponse with the identifier "Camera" or "Gallery".
        view.findViewById(R.id.llUpload).setOnClickListener(v -> DialogUtil.dialogTakePhoto(getActivity(), "Image", this));
        rlProceed.setOnClickListener(v -> execute());
    }

    /**
     * With uploading=true, only the progress bar shows. With uploading=false and imageUrl null,
     * only the upload card shows. With imageUrl set, the upload card and the proceed button both
     * show.
     */
    private void setViews(boolean uploading) {
        progressBar.setVisibility(uploading ? View.VISIBLE : View.GONE);
        cvUpload.setVisibility(uploading ? View.GONE : View.VISIBLE);
        rlProceed.setVisibility(!uploading && imageUrl != null ? View.VISIBLE : View.GONE);
    }

    @Override
    public void dialogResponse(String identifier, String value) {
        // The camera needs only CAMERA. If it is missing, the answer to the request comes back
        // through onRequestPermissionsResult, which opens the camera there.
        if (identifier.equalsIgnoreCase("Camera")) {
            if (Utility.hasPermission(getActivity(), Manifest.permission.CAMERA))
                startCameraActivity();
            else
                Utility.getCameraPermission(getActivity());
        } else if (identifier.equalsIgnoreCase("Gallery")) {
            // Both storage permissions are needed. The && short-circuits, so getWritePermission is
            // not called at all when getReadPermission returns false.
            if (Utility.getReadPermission(getActivity()) && Utility.getWritePermission(getActivity()))
                openGallery();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first result is checked. An empty array means the request was cancelled, and a
        // cancel or a denial ends here with nothing opened.
        if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // && binds tighter than ||. Whichever storage permission was just granted, the other one
        // is checked again, so the gallery opens only when both are held.
        if (requestCode == AppConstants.Request_Camera) {
            startCameraActivity();
        } else if (requestCode == AppConstants.Request_Read_External_Storage && Utility.getWritePermission(getActivity())
                || requestCode == AppConstants.Request_Write_External_Storage && Utility.getReadPermission(getActivity())) {
            openGallery();
        }
    }

    private void startCameraActivity() {
        // The same file name in the app's pictures directory every time, so each new photo
        // overwrites the last one.
        File file = new File(getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES), "app_image.jpg");
        // The authority must match a FileProvider declared for the app whose paths cover this
        // directory, or getUriForFile throws IllegalArgumentException.
        mImageUri = FileProvider.getUriForFile(getActivity(), "com.honeymoneydhani", file);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // With EXTRA_OUTPUT, the camera writes the full image to this URI, so onActivityResult
        // reads mImageUri rather than the result intent.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri);
        startActivityForResult(intent, AppConstants.Action_Camera);
    }

    private void openGallery() {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        startActivityForResult(Intent.createChooser(intent, "Select File"), AppConstants.Action_Gallery);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or capture ends here without touching imageUrl or the views.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        Bitmap bitmap = null;
        // The gallery returns the chosen image's URI in data. The camera path needs no data
        // because its image is already at mImageUri.
        if (requestCode == AppConstants.Action_Gallery && data != null) {
            bitmap = Utility.getBitmapFromUri(getContext(), data.getData());
        } else if (requestCode == AppConstants.Action_Camera) {
            bitmap = Utility.getBitmapFromUri(getContext(), mImageUri);
        }
        // A null bitmap, from an unreadable URI or an unknown request code, leaves everything as
        // it was.
        if (bitmap != null) {
            upload(Utility.getResizedBitmap(bitmap, 900));
        }
    }

    private void upload(Bitmap bitmap) {
        // Checked before anything is written or shown, so an offline attempt leaves the preview
        // and imageUrl unchanged.
        if (!NetworkUtil.isConnectedToInternet(getActivity())) {
            Toast.makeText(getActivity(), getString(R.string.internet_connection_error), Toast.LENGTH_LONG).show();
            return;
        }
        // A fixed cache file name, so each upload overwrites the previous file.
        File file = new File(getActivity().getCacheDir(), "pan_image.jpg");
        // try-with-resources closes the stream before the request body reads the file. A write
        // failure returns before the preview changes.
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } catch (Exception e) {
            Toast.makeText(getActivity(), getString(R.string.generic_error), Toast.LENGTH_LONG).show();
            return;
        }
        // The preview changes as soon as the file is written, before the server answers.
        imgUploaded.setImageBitmap(bitmap);
        MultipartBody.Part formFile = MultipartBody.Part.createFormData("file", file.getName(),
                RequestBody.create(MediaType.parse("image/jpg"), file));
        // A form field with no file name, carrying the plain text "3 years" as the ttl value.
        MultipartBody.Part ttl = MultipartBody.Part.createFormData("ttl", null,
                RequestBody.create(MediaType.parse("text/plain"), "3 years"));
        // Hides the upload card and the proceed button while the request runs, so neither can be
        // pressed again.
        setViews(true);
        // Runs asynchronously. The callbacks below may arrive after the fragment has been
        // detached.
        RestClient.uploadDocument(SessionUtil.getValueForKey(getActivity(), "authorization_token"), formFile, ttl, new Callback<UploadDocumentResponse>() {
            @Override
            public void onResponse(Call<UploadDocumentResponse> call, Response<UploadDocumentResponse> response) {
                // getActivity() is null once the fragment is detached, and getString and the
                // toasts need a context, so late callbacks do nothing.
                if (getActivity() != null) {
                    if (response.body() != null) {
                        // Setting imageUrl here is what makes setViews(false) below show the
                        // proceed button.
                        imageUrl = response.body().getFile().getDirectURL();
                    } else {
                        Toast.makeText(getActivity(), getString(R.string.generic_error), Toast.LENGTH_LONG).show();
                    }
                    setViews(false);
                }
            }

            @Override
            public void onFailure(Call<UploadDocumentResponse> call, Throwable t) {
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), getString(R.string.generic_error), Toast.LENGTH_LONG).show();
                    setViews(false);
                }
            }
        });
    }

    /**
     * Reached only from rlProceed, which setViews shows only once imageUrl is set, so the image
     * list below holds that URL.
     */
    private void execute() {
        if (!NetworkUtil.isConnectedToInternet(getActivity())) {
            Toast.makeText(getActivity(), getString(R.string.internet_connection_error), Toast.LENGTH_LONG).show();
            return;
        }
        DocumentExecuteRequest request = new DocumentExecuteRequest();
        request.setMerchantId(SessionUtil.getValueForKey(getActivity(), "merchantId"));
        // The nested InputData and its data object are fetched through getters and filled in
        // place, so both getters must return non-null objects here.
        DocumentExecuteRequest.InputData inputData = request.getInputData();
        // These three strings, together with proofType below, select the recognition task run on
        // the single image URL.
        inputData.setService("identity");
        inputData.setType("individualPan");
        inputData.setTask("autoRecognition");
        inputData.getData().setImages(Collections.singletonList(imageUrl));
        inputData.getData().setProofType("identity");
        inputData.getData().setToVerifyData(new Object());
        inputData.getData().setSearchParam(new HashMap<>());
        request.setArn(Config.getArn(getActivity()));
        request.setInvestorId(SessionUtil.getValueForKey(getActivity(), "investorId"));
        // Shown before the call and dismissed first thing in both callbacks, even when the
        // fragment has gone away.
        Utility.showProgressDialog(getActivity());
        RestClient.executePOI(SessionUtil.getValueForKey(getActivity(), "authorization_token"), request, new Callback<ExecutePOIResponse>() {
            @Override
            public void onResponse(Call<ExecutePOIResponse> call, Response<ExecutePOIResponse> response) {
                Utility.dismissProgressDialog();
                if (getActivity() == null) {
                    return;
                }
                // Any missing level (no body, no object or no result) becomes null and falls into
                // the error dialog below.
                ExecutePOIResponse.Result result = response.body() == null || response.body().getObject() == null
                        ? null : response.body().getObject().getResult();
                // Both the name and the PAN number are required; the date of birth is optional.
                if (result == null || TextUtils.isEmpty(result.getName()) || TextUtils.isEmpty(result.getNumber())) {
                    DialogUtil.showDialog(getActivity(), "Error in processing PAN", "We are unable to process your PAN image. Please make sure that the image is not blurred and your Name and PAN are clearly visible.");
                    return;
                }
                VideoKYCActivity activity = (VideoKYCActivity) getActivity();
                activity.kycData.invName = result.getName();
                activity.kycData.invPan = result.getNumber();
                // A date of birth that doesn't parse with the activity's dateFormat is skipped, so
                // kycData.invDob keeps whatever it held before.
                if (DateUtils.isValidDate(result.getDob(), VideoKYCActivity.dateFormat)) {
                    activity.kycData.invDob = result.getDob();
                }
                // A static field, so the PAN photo URL outlives this fragment and is shared
                // through the activity class.
                VideoKYCActivity.userPhotoImageURL = imageUrl;
                // add rather than replace leaves this fragment in place beneath POAFragment. The
                // back-stack entry lets the back key remove POAFragment again.
                activity.getSupportFragmentManager().beginTransaction()
                        .add(R.id.fragment_container, POAFragment.newInstance())
                        .addToBackStack(POAFragment.class.getName())
                        .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                        .commit();
            }

            @Override
            public void onFailure(Call<ExecutePOIResponse> call, Throwable t) {
                Utility.dismissProgressDialog();
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), getString(R.string.generic_error), Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        onFragmentVisible();
    }

    /**
     * The host activity must be a VideoKYCActivity, or these casts throw ClassCastException.
     */
    @Override
    public void onFragmentVisible() {
        ((VideoKYCActivity) getActivity()).setStateProgressBar(StateProgressBar.StateNumber.ONE);
        ((VideoKYCActivity) getActivity()).showHideState(true);
    }
}
