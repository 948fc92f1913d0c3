/*
 * Walks the user through Aadhaar address proof: capture or pick front and back card images, upload
 * each, run server recognition, prefill an editable form, then save it and move on to the next KYC
 * screen. The documentState field drives every redraw in setViews, moving CAPTURE_IMAGE to
 * UPLOADING and back until both image URLs exist, then to UPLOADED, and to EXECUTED once
 * recognition succeeds. currentImageSide is shared by the click listeners, setImage and the upload
 * callback to route each image and URL to its side. Recognition runs as two chained calls
 * (address, then corrAddress), and saving runs as two chained form updates (addressProof, then
 * corrAddressProof) after a confirmation dialog.
 */
package com.fenvora.finnsys.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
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
import com.fenvora.finnsys.common.IAddressKYCListener;
import com.fenvora.finnsys.common.IDialogCallback;
import com.fenvora.finnsys.common.IFragmentBackPressedListener;
import com.fenvora.finnsys.common.NetworkUtil;
import com.fenvora.finnsys.common.SessionUtil;
import com.fenvora.finnsys.common.Utility;
import com.fenvora.finnsys.model.request.AadhaarFormData;
import com.fenvora.finnsys.model.request.DocumentExecuteRequest;
import com.fenvora.finnsys.model.request.UpdateFormRequest;
import com.fenvora.finnsys.model.response.AadhaarExecuteResponse;
import com.fenvora.finnsys.model.response.UpdateFormResponse;
import com.fenvora.finnsys.model.response.UploadDocumentResponse;
import com.google.android.material.textfield.TextInputLayout;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Acts as the host's back-press handler through backPressed and receives the camera-or-gallery
 * choice from DialogUtil.dialogTakePhoto through dialogResponse.
 */
public class AadhaarKYCFragment extends Fragment implements IFragmentBackPressedListener, IDialogCallback {
    private CardView cvUploadFront,cvUploadBack,cvForm;
    private LinearLayout llUploadFront,llUploadBack;
    private RelativeLayout rlUploadCompleteFront,rlUploadCompleteBack,rlForm,rlProceed,rlUploading;
    private ImageView imgUploadCompletedFront,imgUploadedFront,imgDeleteFront,imgUploadedBack,imgUploadCompletedBack,imgDeleteBack;
    private TextView tvChangeDocumentFront,tvChangeDocumentBack,tvProceed;
    /**
     * Only this field decides which panels setViews shows; backPressed steps it back one stage,
     * and it lives on the fragment so a recreated view is redrawn from it.
     */
    private DocumentState documentState =DocumentState.CAPTURE_IMAGE;
    private TextInputLayout inputName,inputPinCode,inputAddress,inputDOB,inputCity,inputDistrict,inputState;
    private ScrollView mainScroll;
    private ScrollView scrollForm;
    /**
     * A non-null value means that side finished uploading; both being non-null is the condition
     * for UPLOADED, and backPressed from UPLOADED clears both so both sides must be uploaded
     * again.
     */
    private String frontImageUrl,backImageUrl;
    /**
     * Set only in startCameraActivity and read in onActivityResult, because the camera writes its
     * image to this URI instead of returning it in the result intent.
     */
    private Uri mImageUri;
    private ProgressBar progressBar;
    /**
     * Written by the four upload and change listeners before the chooser opens; the upload
     * callback reads it when the response arrives, so it must still name the side whose request is
     * in flight.
     */
    private CurrentImageSide currentImageSide = CurrentImageSide.FRONT;
    /**
     * Called without a null check in the upload callback and in backPressed, so it must be set
     * through setAddressKYCListener before an upload completes.
     */
    private IAddressKYCListener addressKYCListener;
    /**
     * Four single-digit boxes for the last four Aadhaar digits; list order is digit order for
     * getAadhaar, the recognition prefill and the focus moves in TextChangeListener.
     */
    private List<EditText> etAadhaarList;

    /**
     * Takes no arguments; the listener is attached separately through setAddressKYCListener.
     */
    public static AadhaarKYCFragment newInstance() {
        return new AadhaarKYCFragment();
    }

    public void setAddressKYCListener(IAddressKYCListener addressKYCListener) {
        this.addressKYCListener = addressKYCListener;
    }

    /**
     * Stages of the flow as rendered by setViews; UPLOADING shows only the progress panel.
     */
    public enum DocumentState{
        CAPTURE_IMAGE,
        UPLOADING,
        UPLOADED,
        EXECUTED
    }

    /**
     * Which card face the next captured or picked image belongs to.
     */
    public enum CurrentImageSide{
        FRONT,
        BACK
    }

    /**
     * Chooses between two layouts from the Config flags; both must contain every id looked up in
     * init, since each lookup is used without a null check.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if(!Config.IS_COMMON && !Config.IS_CUSTOM_WITH_COMMON_UI)
            return inflater.inflate(R.layout.custom_fragment_aadhaar, container, false);
        else
            return inflater.inflate(R.layout.fragment_aadhaar, container, false);
    }

    /**
     * init runs here rather than in onCreateView because it reads views through getView(), which
     * is only set once onCreateView has returned.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        init();
    }

    /**
     * Binds all views, attaches listeners, then calls setViews so the current documentState is
     * shown straight away.
     */
    private void init() {
        cvUploadFront = getView().findViewById(R.id.cvUploadFront);
        cvUploadBack = getView().findViewById(R.id.cvUploadBack);
        llUploadFront = getView().findViewById(R.id.llUploadFront);
        llUploadBack = getView().findViewById(R.id.llUploadBack);
        rlUploadCompleteFront = getView().findViewById(R.id.rlUploadCompleteFront);
        rlUploadCompleteBack = getView().findViewById(R.id.rlUploadCompleteBack);
        imgUploadCompletedFront = getView().findViewById(R.id.imgUploadCompletedFront);
        imgUploadCompletedBack = getView().findViewById(R.id.imgUploadCompletedBack);
        tvChangeDocumentFront = getView().findViewById(R.id.tvChangeDocumentFront);
        tvChangeDocumentBack = getView().findViewById(R.id.tvChangeDocumentBack);
        cvForm = getView().findViewById(R.id.cvForm);
        rlForm = getView().findViewById(R.id.rlForm);
        imgUploadedFront = getView().findViewById(R.id.imgUploadedFront);
        imgUploadedBack = getView().findViewById(R.id.imgUploadedBack);
        imgDeleteFront = getView().findViewById(R.id.imgDeleteFront);
        imgDeleteBack = getView().findViewById(R.id.imgDeleteBack);
        inputName = getView().findViewById(R.id.inputName);
        inputPinCode = getView().findViewById(R.id.inputPinCode);
        inputAddress = getView().findViewById(R.id.inputAddress);
        inputDOB = getView().findViewById(R.id.inputDOB);
        rlUploading =  getView().findViewById(R.id.rlUploading);
        rlProceed =  getView().findViewById(R.id.rlProceed);
        progressBar =  getView().findViewById(R.id.progress_bar);
        tvProceed = getView().findViewById(R.id.tvProceed);
        scrollForm = getView().findViewById(R.id.scrollForm);
        mainScroll = getView().findViewById(R.id.mainScroll);
        inputCity = getView().findViewById(R.id.inputCity);
        inputDistrict = getView().findViewById(R.id.inputDistrict);
        inputState = getView().findViewById(R.id.inputState);
        // Insertion order fixes digit order: etAadhar1 holds the first of the four trailing
        // digits.
        etAadhaarList = new ArrayList<>();
        etAadhaarList.add(getView().findViewById(R.id.etAadhar1));
        etAadhaarList.add(getView().findViewById(R.id.etAadhar2));
        etAadhaarList.add(getView().findViewById(R.id.etAadhar3));
        etAadhaarList.add(getView().findViewById(R.id.etAadhar4));

        // Each watcher gets its index so it can move focus to the neighbouring box.
        for(int i=0; i< etAadhaarList.size(); i++){
            etAadhaarList.get(i).addTextChangedListener(new TextChangeListener(i, etAadhaarList.get(i)));
        }

        // Changing an uploaded front image goes through the same chooser as a first upload; the
        // side is recorded first so setImage and the upload callback apply the result to the
        // front.
        tvChangeDocumentFront.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                currentImageSide = CurrentImageSide.FRONT;
                DialogUtil.dialogTakePhoto(getActivity(), "Image",  AadhaarKYCFragment.this);
            }
        });

        // Same as the front change link but for the back side.
        tvChangeDocumentBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                currentImageSide = CurrentImageSide.BACK;
                DialogUtil.dialogTakePhoto(getActivity(), "Image",  AadhaarKYCFragment.this);
            }
        });

        // The empty-state prompt for the front side; sets the side before opening the chooser.
        llUploadFront.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                currentImageSide = CurrentImageSide.FRONT;
                DialogUtil.dialogTakePhoto(getActivity(), "Image",  AadhaarKYCFragment.this);
            }
        });

        // The empty-state prompt for the back side; sets the side before opening the chooser.
        llUploadBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                currentImageSide = CurrentImageSide.BACK;
                DialogUtil.dialogTakePhoto(getActivity(), "Image",  AadhaarKYCFragment.this);
            }
        });

        // One button serves two stages and is told apart by its label: "PROCEED" (set by
        // setViewsToDefaultState, shown in UPLOADED) starts recognition, and "VERIFY & PROCEED"
        // (set for EXECUTED) validates the form and asks for confirmation, so changing either
        // label text changes which branch runs.
        rlProceed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(tvProceed.getText().toString().equalsIgnoreCase("PROCEED")){
                    execute();
                }
                else{
                    if(isValidForm()){
                        showVerificationDialog();
                    }
                }
            }
        });
        // Draws the initial stage; with a fresh fragment that is CAPTURE_IMAGE with both upload
        // prompts.
        setViews();
    }

    /**
     * Called after a successful recognition, so the picker opens on the recognised date when that
     * text parses in VideoKYCActivity.dateFormat and on today otherwise. TYPE_NULL keeps the soft
     * keyboard away, so the field can only change through the picker.
     */
    private void setDatePicker(TextInputLayout inputDOB) {
        inputDOB.getEditText().setInputType(InputType.TYPE_NULL);
        Calendar calendar =Calendar.getInstance();
        if(!TextUtils.isEmpty(inputDOB.getEditText().getText().toString())){
            Date date = DateUtils.getDateFromString(inputDOB.getEditText().getText().toString(), VideoKYCActivity.dateFormat);
            if(date!=null)
                calendar.setTimeInMillis(date.getTime());

        }
        if(calendar == null){
            calendar = Calendar.getInstance();
        }
        // A new dialog and new listeners are made on each call, replacing those from an earlier
        // recognition run.
        final DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                Calendar calendar = DateUtils.getDate(year, monthOfYear, dayOfMonth);
                // The chosen date is written back in the same format used for parsing above, so
                // reopening the picker later starts from that date.
                inputDOB.getEditText().setText(DateUtils.getFormattedDate(calendar.getTimeInMillis(),VideoKYCActivity.dateFormat));
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));

        // Caps the selectable date at now, so no future birth date can be picked.
        datePickerDialog.getDatePicker().setMaxDate(Calendar.getInstance().getTimeInMillis());
        // Clicks cover taps on a field that already has focus; the first tap on an unfocused field
        // only moves focus and is handled by the focus listener below.
        inputDOB.getEditText().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                datePickerDialog.show();
            }
        });

        inputDOB.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Only gaining focus opens the dialog; losing focus does nothing.
                if(hasFocus)
                    datePickerDialog.show();
            }
        });
    }

    /**
     * The null check on cvUploadBack skips drawing when init has not bound the views yet. Every
     * call hides everything first, then shows only what the current stage needs.
     */
    public void setViews(){
        if(cvUploadBack != null) {
            setViewsToDefaultState();
            switch (documentState) {
                case CAPTURE_IMAGE:
                    cvUploadFront.setVisibility(View.VISIBLE);
                    cvUploadBack.setVisibility(View.VISIBLE);
                    // Per side in CAPTURE_IMAGE, an uploaded side shows its completed panel and a
                    // missing side shows its upload prompt; for example, after only the front
                    // upload returns, the front shows as done and the back asks for an image.
                    if(frontImageUrl != null)
                        rlUploadCompleteFront.setVisibility(View.VISIBLE);
                    else
                        llUploadFront.setVisibility(View.VISIBLE);
                    if(backImageUrl != null)
                        rlUploadCompleteBack.setVisibility(View.VISIBLE);
                    else
                        llUploadBack.setVisibility(View.VISIBLE);
                    break;
                // Both cards stay hidden while an upload is in flight, so no second pick can start
                // from this screen.
                case UPLOADING:
                    rlUploading.setVisibility(View.VISIBLE);
                    break;
                case UPLOADED:
                    cvUploadFront.setVisibility(View.VISIBLE);
                    cvUploadBack.setVisibility(View.VISIBLE);
                    rlUploadCompleteFront.setVisibility(View.VISIBLE);
                    rlUploadCompleteBack.setVisibility(View.VISIBLE);
                    rlProceed.setVisibility(View.VISIBLE);
                    break;
                case EXECUTED:
                    cvForm.setVisibility(View.VISIBLE);
                    rlProceed.setVisibility(View.VISIBLE);
                    // Switches the shared button into verify mode and scrolls both scroll views to
                    // the top so the prefilled form is seen from its first field.
                    tvProceed.setText("VERIFY & PROCEED");
                    scrollForm.scrollTo(0,0);
                    mainScroll.scrollTo(0,0);
                    break;
            }
        }
    }

    /**
     * Resets the label to "PROCEED", so every stage except EXECUTED gets the recognition label.
     */
    private void setViewsToDefaultState() {
        cvUploadFront.setVisibility(View.GONE);
        cvUploadBack.setVisibility(View.GONE);
        llUploadFront.setVisibility(View.GONE);
        llUploadBack.setVisibility(View.GONE);
        rlUploadCompleteFront.setVisibility(View.GONE);
        rlUploadCompleteBack.setVisibility(View.GONE);
        cvForm.setVisibility(View.GONE);
        rlUploading.setVisibility(View.GONE);
        rlProceed.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        rlProceed.setVisibility(View.GONE);
        tvProceed.setText("PROCEED");
    }

    /**
     * Returns true when it handled the press by stepping back one stage, and false to let the host
     * handle it. It draws the target stage directly rather than through setViews.
     */
    @Override
    public boolean backPressed() {
        setViewsToDefaultState();
        switch (documentState) {

            // From UPLOADED, both URLs are dropped and the prompts shown, so the user starts image
            // capture over and the dropdown is shown again.
            case UPLOADED:
                cvUploadFront.setVisibility(View.VISIBLE);
                cvUploadBack.setVisibility(View.VISIBLE);
                llUploadFront.setVisibility(View.VISIBLE);
                llUploadBack.setVisibility(View.VISIBLE);
                documentState = DocumentState.CAPTURE_IMAGE;
                addressKYCListener.showHideDropdown(true);
                frontImageUrl = null;
                backImageUrl = null;
                return true;
            // From EXECUTED, the URLs and form text are kept and the button returns to "PROCEED",
            // so pressing it runs recognition again on the same images.
            case EXECUTED:
                cvUploadFront.setVisibility(View.VISIBLE);
                cvUploadBack.setVisibility(View.VISIBLE);
                rlUploadCompleteFront.setVisibility(View.VISIBLE);
                rlUploadCompleteBack.setVisibility(View.VISIBLE);
                rlProceed.setVisibility(View.VISIBLE);
                documentState = DocumentState.UPLOADED;
                return true;
            // CAPTURE_IMAGE and UPLOADING are left to the host.
            default:
                return false;
        }
    }

    @Override
    public void dialogResponse(String identifier, String value) {
        // "Camera" starts the camera straight away when permission is held; otherwise it asks for
        // permission and onRequestPermissionsResult starts it once granted.
        if(identifier.equalsIgnoreCase("Camera")){
            if(Utility.hasPermission(getActivity(), Manifest.permission.CAMERA))
                startCameraActivity();
            else
                Utility.getCameraPermission(getActivity());
        }
        else if(identifier.equalsIgnoreCase("Gallery")) {
            // The gallery needs both storage permissions; when either helper returns false, the
            // grant that arrives in onRequestPermissionsResult continues the flow.
            if(Utility.getReadPermission(getActivity()) && Utility.getWritePermission(getActivity()))
                openGallery();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first result is checked, matching one permission per request code.
        switch (requestCode) {
            case AppConstants.Request_Camera:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    startCameraActivity();
                break;
            // A read grant opens the gallery only if write permission is also held, because the
            // gallery path needs both.
            case AppConstants.Request_Read_External_Storage:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    if(Utility.getWritePermission(getActivity()))
                        openGallery();
                break;
            // The mirror of the read case: a write grant still needs read permission before the
            // gallery opens.
            case AppConstants.Request_Write_External_Storage:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    if(Utility.getReadPermission(getActivity()))
                        openGallery();
                break;
        }
    }

    /**
     * Every capture is written to the same file in the app's external pictures directory, so each
     * new photo overwrites the last one.
     */
    public void startCameraActivity() {
        File file = new File(getActivity().getExternalFilesDir(
                Environment.DIRECTORY_PICTURES), "app_image.jpg");
        // The file is exposed through FileProvider with the given authority string, which must
        // match a provider declared for the app, so the camera app can write to it.
        mImageUri = FileProvider.getUriForFile(getActivity(),
                "com.honeymoneydhani", file);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri);
        startActivityForResult(intent, AppConstants.Action_Camera);
    }

    public void openGallery() {
        // ACTION_PICK on external image media, wrapped in a chooser; the picked content URI comes
        // back in the result intent's data.
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        startActivityForResult(Intent.createChooser(intent, "Select File"), AppConstants.Action_Gallery);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed result falls through, leaving documentState and both URLs
        // unchanged.
        if (resultCode == Activity.RESULT_OK) {
            Bitmap bitmap;

            switch (requestCode) {
                // Gallery results carry the picked image URI in data, so a null intent is skipped.
                case AppConstants.Action_Gallery:
                    if (data != null) {
                        Uri selectedImageUri = data.getData();
                        bitmap = Utility.getBitmapFromUri(getContext(), selectedImageUri);
                        setImage(bitmap);
                    }
                    break;
                case AppConstants.Action_Camera:
                    // Camera results are read from mImageUri, since the image was written there; a
                    // null bitmap stops here before any upload starts.
                    bitmap = Utility.getBitmapFromUri(getContext(),mImageUri);
                    if(bitmap != null){
                        setImage(bitmap);
                    }
                    break;
            }
        }
    }

    /**
     * Resizes with a 900 argument, re-encodes as JPEG at quality 100 into a cache file, uploads it
     * as multipart field "file", then shows the bitmap as the preview for the current side.
     */
    private void setImage(Bitmap bitmap) {

        // Use the compressed image for the byte array
        try {
            bitmap = Utility.getResizedBitmap(bitmap,900);


            // The cache file name is fixed, so each upload reuses and overwrites the same file.
            File file = new File(getActivity().getCacheDir(), "pan_image.jpg");
            // createNewFile returns false when the file already exists; that is harmless because
            // FileOutputStream truncates it anyway.
            file.createNewFile();


            // The JPEG bytes are built in memory first and then written in one call.
            ByteArrayOutputStream outStream = new ByteArrayOutputStream();

            bitmap.compress(Bitmap.CompressFormat.JPEG, 100,
                    outStream);
            byte[] byteArray = outStream.toByteArray();

            FileOutputStream fos = new FileOutputStream(file);
            fos.write(byteArray);
            fos.flush();
            fos.close();

            // The request body is built from the file itself, so the file's contents must stay as
            // written until the request body has been sent.
            RequestBody multipartFile = RequestBody.create(MediaType.parse("image/jpg"), file);
            MultipartBody.Part formFile = MultipartBody.Part.createFormData("file", file.getName(), multipartFile);

            // Set before the call so setViews shows the uploading panel while the request is in
            // flight.
            documentState = DocumentState.UPLOADING;
            setViews();
            uploadDocument(formFile);

        } catch (Exception e) {
            e.printStackTrace();
        }
        // Previews use the resized bitmap and are set even when the block above threw, as long as
        // a bitmap exists.
        if(bitmap!=null){
            if(currentImageSide == CurrentImageSide.FRONT){
                imgUploadCompletedFront.setImageBitmap(bitmap);
                imgUploadedFront.setImageBitmap(bitmap);
            }
            else{
                imgUploadCompletedBack.setImageBitmap(bitmap);
                imgUploadedBack.setImageBitmap(bitmap);
            }
        }
    }

    /**
     * Sends the image with a plain-text "ttl" part of "3 years" and the session token, then sets
     * documentState from the reply; offline, it shows a message and returns to CAPTURE_IMAGE
     * without sending.
     */
    private void uploadDocument(MultipartBody.Part formData) {
        if(NetworkUtil.isConnectedToInternet(getActivity())){
            MultipartBody.Part ttl = MultipartBody.Part.createFormData("ttl", null,
                    RequestBody.create(MediaType.parse("text/plain"), "3 years"));

            RestClient.uploadDocument(SessionUtil.getValueForKey(getActivity(), "authorization_token"), formData, ttl, new Callback<UploadDocumentResponse>() {
                @Override
                public void onResponse(Call<UploadDocumentResponse> call, Response<UploadDocumentResponse> response) {
                    // getActivity() is checked because the reply can arrive after the fragment is
                    // detached; in that case nothing is changed.
                    if(getActivity() != null && response.body() != null) {
                        // The returned URL is stored for the side held in currentImageSide when
                        // the reply arrives.
                        if(currentImageSide == CurrentImageSide.FRONT)
                            frontImageUrl  = response.body().getFile().getDirectURL();
                        else
                            backImageUrl  = response.body().getFile().getDirectURL();

                        // Only when both sides have URLs does the stage become UPLOADED; for
                        // example, a front reply with no back URL yet returns to CAPTURE_IMAGE
                        // with the front marked done.
                        if(frontImageUrl!=null && backImageUrl != null) {
                            documentState = DocumentState.UPLOADED;
                            addressKYCListener.showHideDropdown(false);
                        }
                        else {
                            documentState = DocumentState.CAPTURE_IMAGE;
                        }
                        setViews();
                    }
                    else if(getActivity() != null) {
                        Toast.makeText(getActivity(), getString(R.string.generic_error), Toast.LENGTH_LONG).show();
                        documentState = DocumentState.CAPTURE_IMAGE;
                        setViews();
                    }
                }

                @Override
                public void onFailure(Call<UploadDocumentResponse> call, Throwable t) {
                    // A network failure behaves like an empty body: message and a return to
                    // CAPTURE_IMAGE, with stored URLs kept.
                    if(getActivity() != null){
                        Toast.makeText(getActivity(), getString(R.string.generic_error), Toast.LENGTH_LONG).show();
                        documentState = DocumentState.CAPTURE_IMAGE;
                        setViews();
                    }
                }
            });
        }
        else {
            Toast.makeText(getActivity(), getString(R.string.internet_connection_error), Toast.LENGTH_LONG).show();
            documentState = DocumentState.CAPTURE_IMAGE;
            setViews();
        }
    }

    /**
     * First of two recognition calls, with proof type "address"; a reply with a body only triggers
     * executeCorrespondencePOA, which makes the second call and reads its result.
     */
    private void execute(){
        if(NetworkUtil.isConnectedToInternet(getActivity())) {
            DocumentExecuteRequest documentExecuteRequest = new DocumentExecuteRequest();
            documentExecuteRequest.setMerchantId(SessionUtil.getValueForKey(getActivity(), "merchantId"));
            DocumentExecuteRequest.InputData inputData = documentExecuteRequest.getInputData();
            DocumentExecuteRequest.Data data = inputData.getData();
            inputData.setService("identity");
            inputData.setType("aadhaar");
            inputData.setTask("autoRecognition");
            // Front then back; both are non-null here because the "PROCEED" label only shows in
            // UPLOADED, which needs both URLs.
            List<String> images = new ArrayList<>();
            images.add(frontImageUrl);
            images.add(backImageUrl);
            data.setImages(images);
            data.setProofType("address");
            // An empty object and empty map are sent for the verify data and search parameters.
            data.setToVerifyData(new Object());
            data.setSearchParam(new HashMap<>());
            inputData.setData(data);
            documentExecuteRequest.setInputData(inputData);
            documentExecuteRequest.setArn(Config.getArn(getActivity()));
            documentExecuteRequest.setInvestorId(SessionUtil.getValueForKey(getActivity(), "investorId"));
            // The progress dialog is dismissed in both callbacks, including when the fragment has
            // been detached.
            Utility.showProgressDialog(getActivity());
            RestClient.executeAadhaar(SessionUtil.getValueForKey(getActivity(), "authorization_token"), documentExecuteRequest, new Callback<AadhaarExecuteResponse>() {
                @Override
                public void onResponse(Call<AadhaarExecuteResponse> call, Response<AadhaarExecuteResponse> response) {
                    Utility.dismissProgressDialog();
                    if(getActivity() != null && response.body() != null) {
                        executeCorrespondencePOA();
                    }
                }

                @Override
                public void onFailure(Call<AadhaarExecuteResponse> call, Throwable t) {
                    Utility.dismissProgressDialog();
                    if(getActivity() != null){
                        Toast.makeText(getActivity(), getString(R.string.generic_error), Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
        else {
            Toast.makeText(getActivity(), getString(R.string.internet_connection_error), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Same request as execute but with proof type "corrAddress"; its result decides whether the
     * form is prefilled and the stage moves to EXECUTED, or an error dialog is shown and the stage
     * stays UPLOADED.
     */
    private void executeCorrespondencePOA() {
        if(NetworkUtil.isConnectedToInternet(getActivity())) {
            DocumentExecuteRequest documentExecuteRequest = new DocumentExecuteRequest();
            documentExecuteRequest.setMerchantId(SessionUtil.getValueForKey(getActivity(), "merchantId"));
            DocumentExecuteRequest.InputData inputData = documentExecuteRequest.getInputData();
            DocumentExecuteRequest.Data data = inputData.getData();
            inputData.setService("identity");
            inputData.setType("aadhaar");
            inputData.setTask("autoRecognition");
            List<String> images = new ArrayList<>();
            images.add(frontImageUrl);
            images.add(backImageUrl);
            data.setImages(images);
            data.setProofType("corrAddress");
            data.setToVerifyData(new Object());
            data.setSearchParam(new HashMap<>());
            inputData.setData(data);
            documentExecuteRequest.setInputData(inputData);
            documentExecuteRequest.setArn(Config.getArn(getActivity()));
            documentExecuteRequest.setInvestorId(SessionUtil.getValueForKey(getActivity(), "investorId"));
            Utility.showProgressDialog(getActivity());
            RestClient.executeAadhaar(SessionUtil.getValueForKey(getActivity(), "authorization_token"), documentExecuteRequest, new Callback<AadhaarExecuteResponse>() {
                @Override
                public void onResponse(Call<AadhaarExecuteResponse> call, Response<AadhaarExecuteResponse> response) {
                    Utility.dismissProgressDialog();
                    if(getActivity() != null && response.body() != null) {
                        AadhaarExecuteResponse aadhaarExecuteResponse = response.body();
                        if (aadhaarExecuteResponse.getObject() != null) {
                            AadhaarExecuteResponse.Result result = aadhaarExecuteResponse.getObject().getResult();
                            boolean isValidAadharFront = isValidAadharFrontExecuteResponse(result);
                            boolean isValidAadharBack = isValidAadharBackExecuteResponse(result);
                            // Both checks must pass: the front needs name, gender and uid, and the
                            // back needs address and pincode.
                            if(isValidAadharFront && isValidAadharBack) {
                                if (!TextUtils.isEmpty(result.getName()))
                                    inputName.getEditText().setText(result.getName());

                                // Only a 12-character uid is used, and only its characters at
                                // indexes 8 to 11 fill the four boxes; for example "123456789012"
                                // fills 9, 0, 1 and 2.
                                if (!TextUtils.isEmpty(result.getUid()) && result.getUid().length() == 12) {
                                    // Each setText also fires that box's TextChangeListener,
                                    // moving focus forward one box at a time.
                                    etAadhaarList.get(0).setText(result.getUid().charAt(8) + "");
                                    etAadhaarList.get(1).setText(result.getUid().charAt(9) + "");
                                    etAadhaarList.get(2).setText(result.getUid().charAt(10) + "");
                                    etAadhaarList.get(3).setText(result.getUid().charAt(11) + "");
                                }

                                // The pincode must be non-empty both as given and after trimming,
                                // so a blank value leaves the field as it was.
                                if (result.getSplitAddress() != null && !TextUtils.isEmpty(result.getSplitAddress().getPincode()) && !TextUtils.isEmpty(result.getSplitAddress().getPincode().trim())) {
                                    inputPinCode.getEditText().setText(result.getSplitAddress().getPincode());
                                }

                                // The date is only copied when it parses in
                                // VideoKYCActivity.dateFormat, which setDatePicker relies on when
                                // it reads the field back.
                                if (!TextUtils.isEmpty(result.getDob()) && DateUtils.isValidDate(result.getDob(), VideoKYCActivity.dateFormat)) {
                                    inputDOB.getEditText().setText(result.getDob());
                                }


                                if (result.getSplitAddress() != null) {
                                    // City and district each come from the first entry of their
                                    // lists, and only when that entry is non-empty.
                                    if (result.getSplitAddress().getCity() != null && result.getSplitAddress().getCity().size() > 0 && !TextUtils.isEmpty(result.getSplitAddress().getCity().get(0)))
                                        inputCity.getEditText().setText(result.getSplitAddress().getCity().get(0));

                                    if (result.getSplitAddress().getDistrict() != null && result.getSplitAddress().getDistrict().size() > 0 && !TextUtils.isEmpty(result.getSplitAddress().getDistrict().get(0)))
                                        inputDistrict.getEditText().setText(result.getSplitAddress().getDistrict().get(0));

                                    // State comes from a list of lists: the first element of the
                                    // first inner list, when both exist.
                                    if (result.getSplitAddress().getState() != null && result.getSplitAddress().getState().size() > 0 && result.getSplitAddress().getState().get(0) != null && result.getSplitAddress().getState().get(0).size() > 0)
                                        inputState.getEditText().setText(result.getSplitAddress().getState().get(0).get(0));
                                }


                                if (!TextUtils.isEmpty(result.getAddress())) {
                                    inputAddress.getEditText().setText(result.getAddress());
                                }
                                // The stage is set before setDatePicker and setViews so the form
                                // and the verify button appear with the prefilled values.
                                documentState = DocumentState.EXECUTED;
                                setDatePicker(inputDOB);
                                setViews();
                            }
                            else {
                                // The front is checked first, so when both sides fail only the
                                // front message is shown.
                                if(!isValidAadharFront) {
                                    DialogUtil.showDialog(getActivity(), "Error in processing Aadhar FRONT image", "We are unable to process your Aadhar FRONT image. Please make sure that the image is not blurred and your Name, Gender and Aadhar Number are clearly visible.");
                                }
                                else if(!isValidAadharBack)
                                    DialogUtil.showDialog(getActivity(), "Error in processing Aadhar BACK image", "We are unable to process your Aadhar BACK image. Please make sure that the image is not blurred and your Address is clearly visible.");
                                // Redraws UPLOADED, keeping the images and the "PROCEED" button so
                                // the user can go back and re-upload.
                                setViews();
                            }
                        }
                        else {
                            // A reply without an object leaves the stage unchanged and does not
                            // redraw.
                            DialogUtil.showDialog(getActivity(), "Error in processing Aadhar", "We are unable to process your Aadhar. Please make sure that the image is not blurred all information is clearly visible.");
                        }
                    }
                }

                @Override
                public void onFailure(Call<AadhaarExecuteResponse> call, Throwable t) {
                    Utility.dismissProgressDialog();
                    if(getActivity() != null){
                        Toast.makeText(getActivity(), getString(R.string.generic_error), Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
        else {
            Toast.makeText(getActivity(), getString(R.string.internet_connection_error), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Saves the form as "addressProof"; a reply with a non-empty object string chains to
     * updateFormCorrespondencePOA, which saves the same data again as "corrAddressProof".
     */
    private void updateForm() {
        if(NetworkUtil.isConnectedToInternet(getActivity())) {
            UpdateFormRequest updateFormRequest = new UpdateFormRequest();
            updateFormRequest.setMerchantId(SessionUtil.getValueForKey(getActivity(), "merchantId"));
            updateFormRequest.setSave("formData");
            updateFormRequest.setType("addressProof");
            AadhaarFormData aadhaarFormData = new AadhaarFormData();
            aadhaarFormData.setName(inputName.getEditText().getText().toString());
            aadhaarFormData.setAddress(inputAddress.getEditText().getText().toString());
            aadhaarFormData.setDob(inputDOB.getEditText().getText().toString());
            aadhaarFormData.setPincode(inputPinCode.getEditText().getText().toString());
            aadhaarFormData.setCity(inputCity.getEditText().getText().toString());
            aadhaarFormData.setDistrict(inputDistrict.getEditText().getText().toString());
            // The state text is passed through Utility.capitalizeString here, while kycData later
            // receives the text as typed.
            aadhaarFormData.setState(Utility.capitalizeString(inputState.getEditText().getText().toString()));
            // Pads the four typed digits with eight leading zeros to 12 characters, the same
            // length recognition requires; "1234" becomes "000000001234".
            aadhaarFormData.setUid("00000000" + getAadhaar());
            aadhaarFormData.setType("aadhaar");
            updateFormRequest.setData(aadhaarFormData);
            updateFormRequest.setArn(Config.getArn(getActivity()));
            updateFormRequest.setInvestorId(SessionUtil.getValueForKey(getActivity(), "investorId"));
            Utility.showProgressDialog(getActivity());
            RestClient.updateForm(SessionUtil.getValueForKey(getActivity(), "authorization_token"), updateFormRequest, new Callback<UpdateFormResponse>() {
                @Override
                public void onResponse(Call<UpdateFormResponse> call, Response<UpdateFormResponse> response) {
                    Utility.dismissProgressDialog();
                    if(getActivity() != null) {
                        if (response.body() != null) {
                            if (!TextUtils.isEmpty(response.body().getObject())) {
                                // success, move to next steps
                                updateFormCorrespondencePOA();
                            }
                        } else {
                            // A non-2xx reply shows error.details[0].message from the error JSON;
                            // if the body lacks that shape the exception is caught and no dialog
                            // appears.
                            if (response.errorBody() != null) {
                                try {
                                    JSONObject jObjError = new JSONObject(response.errorBody().string());
                                    DialogUtil.showDialog(getActivity(), "", jObjError.getJSONObject("error").optJSONArray("details").optJSONObject(0).optString("message"));
                                } catch (Exception e) {

                                }
                            }
                        }
                    }
                }

                @Override
                public void onFailure(Call<UpdateFormResponse> call, Throwable t) {
                    Utility.dismissProgressDialog();
                    if(getActivity() != null){
                        Toast.makeText(getActivity(), getString(R.string.generic_error), Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
        else {
            Toast.makeText(getActivity(), getString(R.string.internet_connection_error), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Second save, identical to updateForm except for the "corrAddressProof" type; on success it
     * opens the details screen and copies the address fields to the hosting activity.
     */
    private void updateFormCorrespondencePOA() {
        if(NetworkUtil.isConnectedToInternet(getActivity())) {
            UpdateFormRequest updateFormRequest = new UpdateFormRequest();
            updateFormRequest.setMerchantId(SessionUtil.getValueForKey(getActivity(), "merchantId"));
            updateFormRequest.setSave("formData");
            updateFormRequest.setType("corrAddressProof");
            AadhaarFormData aadhaarFormData = new AadhaarFormData();
            aadhaarFormData.setName(inputName.getEditText().getText().toString());
            aadhaarFormData.setAddress(inputAddress.getEditText().getText().toString());
            aadhaarFormData.setDob(inputDOB.getEditText().getText().toString());
            aadhaarFormData.setPincode(inputPinCode.getEditText().getText().toString());
            aadhaarFormData.setCity(inputCity.getEditText().getText().toString());
            aadhaarFormData.setDistrict(inputDistrict.getEditText().getText().toString());
            aadhaarFormData.setState(Utility.capitalizeString(inputState.getEditText().getText().toString()));
            aadhaarFormData.setUid("00000000" + getAadhaar());
            aadhaarFormData.setType("aadhaar");
            updateFormRequest.setData(aadhaarFormData);
            updateFormRequest.setArn(Config.getArn(getActivity()));
            updateFormRequest.setInvestorId(SessionUtil.getValueForKey(getActivity(), "investorId"));
            Utility.showProgressDialog(getActivity());
            RestClient.updateForm(SessionUtil.getValueForKey(getActivity(), "authorization_token"), updateFormRequest, new Callback<UpdateFormResponse>() {
                @Override
                public void onResponse(Call<UpdateFormResponse> call, Response<UpdateFormResponse> response) {
                    Utility.dismissProgressDialog();
                    if(getActivity() != null) {
                        if (response.body() != null) {
                            if (!TextUtils.isEmpty(response.body().getObject())) {
                                // success, move to next steps
                                KYCDetailsFragment kycDetailsFragment = KYCDetailsFragment.newInstance();
                                // add rather than replace keeps this fragment under the new one,
                                // and the back-stack entry lets back return here.
                                getActivity().getSupportFragmentManager().beginTransaction()
                                        .add(R.id.fragment_container, kycDetailsFragment)
                                        .addToBackStack(KYCDetailsFragment.class.getName())
                                        .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                                        .commit();

                                // Only a VideoKYCActivity host receives the data; the state is
                                // copied as typed, and only the four digits of the Aadhaar number
                                // are kept.
                                if(getActivity() instanceof VideoKYCActivity){
                                    ((VideoKYCActivity)getActivity()).kycData.invAddress = inputAddress.getEditText().getText().toString();
                                    ((VideoKYCActivity)getActivity()).kycData.invCity = inputCity.getEditText().getText().toString();
                                    ((VideoKYCActivity)getActivity()).kycData.invState = inputState.getEditText().getText().toString();
                                    ((VideoKYCActivity)getActivity()).kycData.invPincode = inputPinCode.getEditText().getText().toString();
                                    ((VideoKYCActivity)getActivity()).kycData.invLast4DigitsOfAadhaar = getAadhaar();
                                }
                            }
                        } else {
                            // Same error-body handling as in updateForm.
                            if (response.errorBody() != null) {
                                try {
                                    JSONObject jObjError = new JSONObject(response.errorBody().string());
                                    DialogUtil.showDialog(getActivity(), "", jObjError.getJSONObject("error").optJSONArray("details").optJSONObject(0).optString("message"));
                                } catch (Exception e) {

                                }
                            }
                        }
                    }
                }

                @Override
                public void onFailure(Call<UpdateFormResponse> call, Throwable t) {
                    Utility.dismissProgressDialog();
                    if(getActivity() != null){
                        Toast.makeText(getActivity(), getString(R.string.generic_error), Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
        else {
            Toast.makeText(getActivity(), getString(R.string.internet_connection_error), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Shows the address, city, state and pin code for a final check; the dialog can't be dismissed
     * by tapping outside, so the user must pick one of the two buttons.
     */
    private void showVerificationDialog() {
        String text = "Please validate your FULL ADDRESS, CITY, STATE and PIN CODE with your AADHAR CARD. In case of mismatch, your KYC will be REJECTED. ";
        text+="\n\nFULL ADDRESS (including CITY, STATE and PIN CODE):\n"+inputAddress.getEditText().getText();
        text+="\n\nCITY:\n"+inputCity.getEditText().getText();
        text+="\n\nSTATE:\n"+inputState.getEditText().getText();
        text+="\n\nPIN CODE:\n"+inputPinCode.getEditText().getText();

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setCancelable(false);
        builder.setTitle("Verify Details")
                .setMessage(text)
                .setPositiveButton("Yes, This is correct!", (dialog, which) -> {
                    // Confirming starts the two-step save chain.
                    updateForm();
                })
                .setNegativeButton("Edit Address", (dialog, which) -> {
                    // Editing only closes the dialog; the form and stage stay as they were.
                    dialog.dismiss();
                })
                .show();
    }

    /**
     * Joins the non-empty boxes in list order and skips empty ones, so boxes "1", "", "3", "4"
     * give "134".
     */
    private String getAadhaar(){
        String aadhaar = "";
        for(EditText editText : etAadhaarList){
            if(!TextUtils.isEmpty(editText.getText()))
                aadhaar += editText.getText();
        }
        return aadhaar;
    }

    /**
     * Used with the back check on the same result; a missing name, gender or uid fails the front.
     */
    private boolean isValidAadharFrontExecuteResponse(AadhaarExecuteResponse.Result result) {
        if(!TextUtils.isEmpty(result.getName()) && !TextUtils.isEmpty(result.getGender()) && !TextUtils.isEmpty(result.getUid()))
            return true;
        return false;
    }
    /**
     * Reads the result's own pincode, not the split-address pincode that the form is filled from.
     */
    private boolean isValidAadharBackExecuteResponse(AadhaarExecuteResponse.Result result) {
        if(!TextUtils.isEmpty(result.getAddress()) && !TextUtils.isEmpty(result.getPincode()))
            return true;
        return false;
    }

    /**
     * Checks presence only, in field order, and stops at the first empty field with a single error
     * dialog; no format or length checks are made.
     */
    private boolean isValidForm(){
        String name = inputName.getEditText().getText().toString();
        String dob = inputDOB.getEditText().getText().toString();
        String address = inputAddress.getEditText().getText().toString();
        String city = inputCity.getEditText().getText().toString();
        String district = inputDistrict.getEditText().getText().toString();
        String state = inputState.getEditText().getText().toString();
        String pinCode = inputPinCode.getEditText().getText().toString();
        String aadhar = getAadhaar();

        if(TextUtils.isEmpty(name)){
            DialogUtil.showDialog(getActivity(), "Error", "Name is required.");
            return false;
        }
        else if(TextUtils.isEmpty(dob)){
            DialogUtil.showDialog(getActivity(), "Error", "Date of Birth is required.");
            return false;
        }
        else if(TextUtils.isEmpty(address)){
            DialogUtil.showDialog(getActivity(), "Error", "Address is required.");
            return false;
        }
        else if(TextUtils.isEmpty(city)){
            DialogUtil.showDialog(getActivity(), "Error", "City is required.");
            return false;
        }
        else if(TextUtils.isEmpty(district)){
            DialogUtil.showDialog(getActivity(), "Error", "District is required.");
            return false;
        }
        else if(TextUtils.isEmpty(state)){
            DialogUtil.showDialog(getActivity(), "Error", "State is required.");
            return false;
        }
        else if(TextUtils.isEmpty(pinCode)){
            DialogUtil.showDialog(getActivity(), "Error", "Pin Code is required.");
            return false;
        }
        else if(TextUtils.isEmpty(aadhar)){
            DialogUtil.showDialog(getActivity(), "Error", "Last four digits of Aadhaar are required.");
            return false;
        }
        return true;
    }
    /**
     * Moves focus between the four digit boxes as the user types or deletes, using the position it
     * was built with.
     */
    private class TextChangeListener implements TextWatcher {
        private int position;
        private EditText editText;

        public TextChangeListener(int position, EditText editText) {
            this.position = position;
            this.editText = editText;
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Logic to focus on Next EditText
            if (editText.getText().length() == 1 && position < etAadhaarList.size() - 1) {
                etAadhaarList.get(position + 1).requestFocus();
            }
            // Logic to focus on Previous EditText
            else if (editText.getText().length() == 0 && position != 0) {
                etAadhaarList.get(position - 1).requestFocus();
                if(!TextUtils.isEmpty(etAadhaarList.get(position-1).getText()))
                    etAadhaarList.get(position -1).setSelection(1);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    }

}
