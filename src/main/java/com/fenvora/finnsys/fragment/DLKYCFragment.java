/*
 * Guides the user through photographing a driving licence, uploading it, having the server read
 * it, correcting the read-out fields and saving them. The documentState field records the current
 * stage, and setViews shows only the panels for that stage. Picking an image leads to setImage,
 * then uploadDocument, which moves the stage to UPLOADED. The Proceed button then runs execute,
 * which chains into executeCorrespondencePOA; that call fills the form and moves the stage to
 * EXECUTED. The same button then validates the form, asks for confirmation and saves it twice:
 * updateForm as "addressProof", then updateFormCorrespondencePOA as "corrAddressProof". The second
 * save adds KYCDetailsFragment.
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
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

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
import com.fenvora.finnsys.model.request.DLFormData;
import com.fenvora.finnsys.model.request.DocumentExecuteRequest;
import com.fenvora.finnsys.model.request.UpdateFormRequest;
import com.fenvora.finnsys.model.response.DLExecuteResponse;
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
 * Implements IFragmentBackPressedListener so the host can ask it to step back one stage, and
 * IDialogCallback so the photo-source dialog can report the user's choice through dialogResponse.
 */
public class DLKYCFragment extends Fragment implements IFragmentBackPressedListener, IDialogCallback {

    private CardView cvUpload;
    private LinearLayout llUpload;
    private RelativeLayout rlUploadComplete;
    private ImageView imgUploadCompleted;
    private TextView tvChangeDocument;
    private RelativeLayout rlForm;
    private ImageView imgUploaded;
    private ImageView imgDelete;
    private TextInputLayout inputName;
    private TextInputLayout inputIssueDate;
    private TextInputLayout inputExpiryDate;
    private TextInputLayout inputNumber;
    private TextInputLayout inputPinCode;
    private TextInputLayout inputAddress;
    private TextInputLayout inputDOB;
    private TextInputLayout inputState;
    private TextInputLayout inputDistrict;
    private TextInputLayout inputCity;
    private RelativeLayout rlUploading;
    private ProgressBar progressBar;
    private RelativeLayout rlProceed;
    private TextView tvProceed;
    /**
     * Moves to UPLOADING in setImage, and to UPLOADED or back to CAPTURE_IMAGE when the upload
     * returns. It moves to EXECUTED when the second recognition call succeeds, and backPressed
     * moves it back one step from UPLOADED or EXECUTED.
     */
    private DocumentState documentState = DocumentState.CAPTURE_IMAGE;
    /**
     * Set by startCameraActivity and read back in onActivityResult, because the camera writes the
     * full image to this URI rather than into the result intent.
     */
    private Uri mImageUri;
    /**
     * Filled only when an upload returns a body; both recognition requests read
     * getFile().getDirectURL() from it, so they must not run before an upload has succeeded.
     */
    private UploadDocumentResponse uploadDocumentResponse;
    /**
     * Used without a null check in backPressed and in the upload success path, so it must be set
     * through setAddressKYCListener before an upload completes or back is pressed in the UPLOADED
     * state.
     */
    private IAddressKYCListener addressKYCListener;

    /**
     * Stages in order: waiting for an image, upload in flight, uploaded but not yet read, and read
     * with the form shown.
     */
    public enum DocumentState {
        CAPTURE_IMAGE, UPLOADING, UPLOADED, EXECUTED
    }

    public static DLKYCFragment newInstance() {
        return new DLKYCFragment();
    }

    public void setAddressKYCListener(IAddressKYCListener addressKYCListener) {
        this.addressKYCListener = addressKYCListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Both layouts must contain every id looked up in init, because init binds each view
        // without checking which layout was inflated.
        if (Config.IS_COMMON || Config.IS_CUSTOM_WITH_COMMON_UI) {
            return inflater.inflate(R.layout.fragment_driving_licence, container, false);
        } else {
            return inflater.inflate(R.layout.custom_fragment_driving_licence, container, false);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The views are bound here rather than in onCreateView because init reads them through
        // getView(), which returns the inflated root only after onCreateView has returned.
        init();
    }

    /**
     * Binds the views, attaches the click handlers, then calls setViews so the panels match
     * documentState, which may already be past CAPTURE_IMAGE if the view is being recreated.
     */
    private void init() {
        cvUpload = getView().findViewById(R.id.cvUpload);
        llUpload = getView().findViewById(R.id.llUpload);
        rlUploadComplete = getView().findViewById(R.id.rlUploadComplete);
        imgUploadCompleted = getView().findViewById(R.id.imgUploadCompleted);
        tvChangeDocument = getView().findViewById(R.id.tvChangeDocument);
        rlForm = getView().findViewById(R.id.rlForm);
        imgUploaded = getView().findViewById(R.id.imgUploaded);
        imgDelete = getView().findViewById(R.id.imgDelete);
        inputName = getView().findViewById(R.id.inputName);
        inputIssueDate = getView().findViewById(R.id.inputIssueDate);
        inputExpiryDate = getView().findViewById(R.id.inputExpiryDate);
        inputNumber = getView().findViewById(R.id.inputNumber);
        inputPinCode = getView().findViewById(R.id.inputPinCode);
        inputAddress = getView().findViewById(R.id.inputAddress);
        inputDOB = getView().findViewById(R.id.inputDOB);
        rlUploading = getView().findViewById(R.id.rlUploading);
        rlProceed = getView().findViewById(R.id.rlProceed);
        progressBar = getView().findViewById(R.id.progress_bar);
        tvProceed = getView().findViewById(R.id.tvProceed);
        inputCity = getView().findViewById(R.id.inputCity);
        inputDistrict = getView().findViewById(R.id.inputDistrict);
        inputState = getView().findViewById(R.id.inputState);

        // Changing the document reopens the same photo-source dialog as the first upload; the
        // choice comes back through dialogResponse as "Camera" or "Gallery".
        tvChangeDocument.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DialogUtil.dialogTakePhoto(getActivity(), "Image", DLKYCFragment.this);
            }
        });

        llUpload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DialogUtil.dialogTakePhoto(getActivity(), "Image", DLKYCFragment.this);
            }
        });

        rlProceed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button label acts as the mode switch. setViewsToDefaultState resets it to
                // "PROCEED" and only the EXECUTED case sets "VERIFY & PROCEED". In UPLOADED it
                // therefore starts recognition, and in EXECUTED it validates and asks for
                // confirmation. Renaming either label changes which branch runs.
                if (tvProceed.getText().toString().equalsIgnoreCase("PROCEED")) {
                    execute();
                } else if (isValidForm()) {
                    showVerificationDialog();
                }
            }
        });

        setViews();
    }

    /**
     * Makes a date field picker-only. The dialog is built once per call and seeded from the
     * field's current text, so calling this after the recognised dates are written makes those
     * dates the picker's starting point.
     */
    private void setDatePicker(TextInputLayout inputLayout) {
        // TYPE_NULL keeps the soft keyboard from opening, so the date can only be entered through
        // the dialog.
        inputLayout.getEditText().setInputType(InputType.TYPE_NULL);
        Calendar c = Calendar.getInstance();
        // If the text is empty, or DateUtils.getDateFromString returns null for it (for example a
        // date not in VideoKYCActivity.dateFormat), the calendar keeps the current time and the
        // picker opens on today.
        if (!TextUtils.isEmpty(inputLayout.getEditText().getText().toString())) {
            Date date = DateUtils.getDateFromString(inputLayout.getEditText().getText().toString(), VideoKYCActivity.dateFormat);
            if (date != null) {
                c.setTimeInMillis(date.getTime());
            }
        }
        // Launch Date Picker Dialog
        if (c == null) {
            c = Calendar.getInstance();
        }
        DatePickerDialog dpd = new DatePickerDialog(getActivity(),
                (view, year, monthOfYear, dayOfMonth) -> {
                    // The picker passes its year, month and day as delivered (DatePickerDialog
                    // months count from zero); the chosen date is written back in the same
                    // dateFormat that is used to parse it.
                    Calendar calendar = DateUtils.getDate(year, monthOfYear, dayOfMonth);
                    inputLayout.getEditText().setText(DateUtils.getFormattedDate(calendar.getTimeInMillis(), VideoKYCActivity.dateFormat));
                }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        // Comparing EditText references singles out the expiry field. Issue date and date of birth
        // cannot be later than today, while the expiry date may lie in the future.
        if (inputLayout.getEditText() != inputExpiryDate.getEditText()) {
            dpd.getDatePicker().setMaxDate(Calendar.getInstance().getTimeInMillis());
        }
        // A tap on an unfocused field first gives it focus, which the focus listener below turns
        // into the dialog; later taps on the already focused field arrive here as clicks.
        inputLayout.getEditText().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dpd.show();
            }
        });

        inputLayout.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    dpd.show();
                }
            }
        });

    }

    /**
     * Does nothing until init has bound cvUpload, so it can be called before the view exists; init
     * calls it again once the views are ready.
     */
    public void setViews() {
        if (cvUpload != null) {
            // Every panel is hidden and the label reset first, so each case only needs to switch
            // on its own panels.
            setViewsToDefaultState();
            switch (documentState) {
                // CAPTURE_IMAGE shows the card with the upload prompt only.
                case CAPTURE_IMAGE:
                    cvUpload.setVisibility(View.VISIBLE);
                    llUpload.setVisibility(View.VISIBLE);
                    break;
                // UPLOADING shows only the progress panel; the upload card and Proceed stay
                // hidden, so no second image or recognition can start while the upload is in
                // flight.
                case UPLOADING:
                    rlUploading.setVisibility(View.VISIBLE);
                    break;
                // UPLOADED shows the uploaded preview and the Proceed button, still labelled
                // "PROCEED".
                case UPLOADED:
                    cvUpload.setVisibility(View.VISIBLE);
                    rlUploadComplete.setVisibility(View.VISIBLE);
                    rlProceed.setVisibility(View.VISIBLE);
                    break;
                case EXECUTED:
                    cvUpload.setVisibility(View.VISIBLE);
                    rlForm.setVisibility(View.VISIBLE);
                    rlProceed.setVisibility(View.VISIBLE);
                    tvProceed.setText("VERIFY & PROCEED");
                    break;
            }
        }
    }


    /**
     * Baseline used by both setViews and backPressed: all panels hidden and the label back to
     * "PROCEED", which makes the next Proceed tap run recognition unless EXECUTED relabels it.
     */
    private void setViewsToDefaultState() {
        cvUpload.setVisibility(View.GONE);
        llUpload.setVisibility(View.GONE);
        rlUploadComplete.setVisibility(View.GONE);
        rlForm.setVisibility(View.GONE);
        rlUploading.setVisibility(View.GONE);
        rlProceed.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        rlProceed.setVisibility(View.GONE);
        tvProceed.setText("PROCEED");
    }

    @Override
    public boolean backPressed() {
        setViewsToDefaultState();
        switch (documentState) {
            // Leaving UPLOADED discards the upload choice: the upload prompt shows again and
            // showHideDropdown(true) is the counterpart of the false passed when the upload
            // succeeded.
            case UPLOADED: {
                cvUpload.setVisibility(View.VISIBLE);
                llUpload.setVisibility(View.VISIBLE);
                documentState = DLKYCFragment.DocumentState.CAPTURE_IMAGE;
                addressKYCListener.showHideDropdown(true);
                return true;
            }
            // Leaving EXECUTED keeps the typed form values and the uploaded file, so Proceed
            // reruns recognition. That run overwrites each field the server returns as non-empty.
            case EXECUTED:
                cvUpload.setVisibility(View.VISIBLE);
                rlUploadComplete.setVisibility(View.VISIBLE);
                rlProceed.setVisibility(View.VISIBLE);
                documentState = DLKYCFragment.DocumentState.UPLOADED;
                return true;
        }
        return false;
    }

    @Override
    public void dialogResponse(String type, String value) {
        if (type.equalsIgnoreCase("Camera")) {
            if (Utility.hasPermission(getActivity(), Manifest.permission.CAMERA)) {
                startCameraActivity();
            } else {
                // Without the camera permission this only asks for it; opening the camera after a
                // grant is handled in onRequestPermissionsResult.
                Utility.getCameraPermission(getActivity());
            }
        } else if (type.equalsIgnoreCase("Gallery")) {
            // The gallery opens here only when both storage permissions are already reported as
            // held; otherwise onRequestPermissionsResult opens it once the remaining grant
            // arrives.
            if (Utility.getReadPermission(getActivity()) && Utility.getWritePermission(getActivity())) {
                openGallery();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case AppConstants.Request_Read_External_Storage:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (Utility.getWritePermission(getActivity())) {
                        openGallery();
                    }
                }
                break;
            case AppConstants.Request_Write_External_Storage:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (Utility.getReadPermission(getActivity())) {
                        openGallery();
                    }
                }
                break;
            case AppConstants.Request_Camera:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startCameraActivity();
                }
                break;
        }
    }

    /**
     * Uses one fixed file name in the app's external pictures directory, so each capture replaces
     * the last. The authority string passed to FileProvider must match a provider declared in the
     * manifest, or getUriForFile throws IllegalArgumentException.
     */
    public void startCameraActivity() {
        File file = new File(getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES), "app_image.jpg");
        mImageUri = FileProvider.getUriForFile(getActivity(), "com.honeymoneydhani", file);
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri);
        startActivityForResult(cameraIntent, AppConstants.Action_Camera);
    }

    /**
     * Wraps the pick intent in a chooser; the chosen image returns to onActivityResult under
     * Action_Gallery.
     */
    public void openGallery() {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        startActivityForResult(Intent.createChooser(intent, "Select File"), AppConstants.Action_Gallery);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case AppConstants.Action_Camera: {
                    // The image is read from mImageUri because the camera was told to write to it;
                    // with EXTRA_OUTPUT set, the result intent need not carry the image.
                    Bitmap thumbnail = Utility.getBitmapFromUri(getContext(), mImageUri);
                    if (thumbnail != null) {
                        setImage(thumbnail);
                    }
                }
                break;
                case AppConstants.Action_Gallery: {
                    if (data != null) {
                        // The picker returns the selected image's content URI in the intent's data
                        // field.
                        Uri uri = data.getData();
                        Bitmap thumbnail = Utility.getBitmapFromUri(getContext(), uri);
                        setImage(thumbnail);
                    }
                }
                break;
            }
        }
    }

    /**
     * Resizes the image with a limit of 900, writes it as JPEG at quality 100 to a cache file, and
     * wraps it as the multipart part "file". It then switches to UPLOADING and starts the upload.
     * If anything throws before the state change, the exception is printed and the stage stays
     * where it was.
     */
    private void setImage(Bitmap thumbnail) {
        Bitmap bm = thumbnail;
        try {
            bm = Utility.getResizedBitmap(thumbnail, 900);
            File imageFile = new File(getActivity().getCacheDir(), "pan_image.jpg");
            // createNewFile only creates the file when it is absent; the FileOutputStream below
            // truncates any existing content, so an older image is replaced either way.
            imageFile.createNewFile();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            bm.compress(Bitmap.CompressFormat.JPEG, 100, bos);
            byte[] bitmapdata = bos.toByteArray();
            FileOutputStream fos = new FileOutputStream(imageFile);
            fos.write(bitmapdata);
            fos.flush();
            fos.close();
            RequestBody requestFile =
                    RequestBody.create(MediaType.parse("image/jpg"), imageFile);
            MultipartBody.Part body =
                    MultipartBody.Part.createFormData("file", imageFile.getName(), requestFile);
            // The stage is switched before the request starts so the progress panel shows at once;
            // the upload callbacks then move it to UPLOADED or CAPTURE_IMAGE.
            documentState = DocumentState.UPLOADING;
            setViews();
            uploadDocument(body);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Both previews are set whatever happens to the upload. bm is the resized bitmap, or the
        // original if the resize threw.
        if (bm != null) {
            imgUploadCompleted.setImageBitmap(bm);
            imgUploaded.setImageBitmap(bm);
        }

    }

    /**
     * Every outcome settles the stage: a response with a body gives UPLOADED, while no body, a
     * network failure or no connection shows a toast and returns to CAPTURE_IMAGE. The
     * getActivity() checks skip all view work when the fragment is no longer attached.
     */
    private void uploadDocument(final MultipartBody.Part body) {
        if (NetworkUtil.isConnectedToInternet(getActivity())) {
            // The token is read from the session on each call; besides the image, the form carries
            // a second part named "ttl" with the plain-text value "3 years".
            RestClient.uploadDocument(SessionUtil.getValueForKey(getActivity(), "authorization_token"), body, MultipartBody.Part.createFormData("ttl", null, RequestBody.create(MediaType.parse("text/plain"), "3 years")), new Callback<UploadDocumentResponse>() {
                @Override
                public void onResponse(Call<UploadDocumentResponse> call, Response<UploadDocumentResponse> response) {
                    if (getActivity() != null) {
                        // Retrofit leaves body() null for non-success HTTP codes, so a server
                        // error is treated as a failed upload.
                        if (response.body() != null) {
                            uploadDocumentResponse = response.body();
                            documentState = DocumentState.UPLOADED;
                            // showHideDropdown(false) here is undone by showHideDropdown(true) in
                            // backPressed when the user steps back to CAPTURE_IMAGE.
                            addressKYCListener.showHideDropdown(false);
                            setViews();
                        } else {
                            Toast.makeText(getActivity(), getString(R.string.generic_error), Toast.LENGTH_LONG).show();
                            documentState = DocumentState.CAPTURE_IMAGE;
                            setViews();
                        }
                    }
                }

                @Override
                public void onFailure(Call<UploadDocumentResponse> call, Throwable t) {
                    if (getActivity() != null) {
                        Toast.makeText(getActivity(), getString(R.string.generic_error), Toast.LENGTH_LONG).show();
                        documentState = DocumentState.CAPTURE_IMAGE;
                        setViews();
                    }
                }
            });
        } else {
            Toast.makeText(getActivity(), getString(R.string.internet_connection_error), Toast.LENGTH_LONG).show();
            documentState = DocumentState.CAPTURE_IMAGE;
            setViews();
        }
    }


    /**
     * First of two recognition calls on the uploaded image, this one with proofType "address". Its
     * response body is only checked for presence before chaining into executeCorrespondencePOA,
     * which does the form filling. A null body dismisses the progress dialog and shows nothing.
     */
    private void execute() {
        if (NetworkUtil.isConnectedToInternet(getActivity())) {
            DocumentExecuteRequest documentExecuteRequest = new DocumentExecuteRequest();
            documentExecuteRequest.setMerchantId(SessionUtil.getValueForKey(getActivity(), "merchantId"));
            // The nested InputData and Data objects come from the request itself; they are filled
            // in place and then set back.
            DocumentExecuteRequest.InputData inputData = documentExecuteRequest.getInputData();
            DocumentExecuteRequest.Data data = inputData.getData();

            inputData.setService("identity");
            inputData.setType("drivingLicence");
            inputData.setTask("autoRecognition");
            List<String> images = new ArrayList<>();
            // Relies on uploadDocumentResponse being set; Proceed is only visible from UPLOADED
            // onward, which is reached only after a successful upload stored it.
            images.add(uploadDocumentResponse.getFile().getDirectURL());
            data.setImages(images);
            data.setProofType("address");
            data.setToVerifyData(new Object());
            data.setSearchParam(new HashMap<>());

            inputData.setData(data);
            documentExecuteRequest.setInputData(inputData);
            documentExecuteRequest.setArn(Config.getArn(getActivity()));
            documentExecuteRequest.setInvestorId(SessionUtil.getValueForKey(getActivity(), "investorId"));

            // The progress dialog is dismissed first in both callbacks, ahead of the attachment
            // check, so every response clears it.
            Utility.showProgressDialog(getActivity());
            RestClient.executeDL(SessionUtil.getValueForKey(getActivity(), "authorization_token"), documentExecuteRequest, new Callback<DLExecuteResponse>() {
                @Override
                public void onResponse(Call<DLExecuteResponse> call, Response<DLExecuteResponse> response) {
                    Utility.dismissProgressDialog();
                    if (getActivity() != null) {
                        if (response.body() != null) {
                            executeCorrespondencePOA();
                        }
                    }
                }

                @Override
                public void onFailure(Call<DLExecuteResponse> call, Throwable t) {
                    Utility.dismissProgressDialog();
                    if (getActivity() != null) {
                        Toast.makeText(getActivity(), getString(R.string.generic_error), Toast.LENGTH_LONG).show();
                    }
                }
            });
        } else {
            Toast.makeText(getActivity(), getString(R.string.internet_connection_error), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Second recognition call, identical to execute except for proofType "corrAddress". When its
     * result passes isValidDLExecuteResponse it fills the form, fixes the date pickers and moves
     * to EXECUTED.
     */
    private void executeCorrespondencePOA() {
        if (NetworkUtil.isConnectedToInternet(getActivity())) {
            DocumentExecuteRequest documentExecuteRequest = new DocumentExecuteRequest();
            documentExecuteRequest.setMerchantId(SessionUtil.getValueForKey(getActivity(), "merchantId"));
            DocumentExecuteRequest.InputData inputData = documentExecuteRequest.getInputData();
            DocumentExecuteRequest.Data data = inputData.getData();

            inputData.setService("identity");
            inputData.setType("drivingLicence");
            inputData.setTask("autoRecognition");
            List<String> images = new ArrayList<>();
            images.add(uploadDocumentResponse.getFile().getDirectURL());
            data.setImages(images);
            data.setProofType("corrAddress");
            data.setToVerifyData(new Object());
            data.setSearchParam(new HashMap<>());

            inputData.setData(data);
            documentExecuteRequest.setInputData(inputData);
            documentExecuteRequest.setArn(Config.getArn(getActivity()));
            documentExecuteRequest.setInvestorId(SessionUtil.getValueForKey(getActivity(), "investorId"));

            Utility.showProgressDialog(getActivity());
            RestClient.executeDL(SessionUtil.getValueForKey(getActivity(), "authorization_token"), documentExecuteRequest, new Callback<DLExecuteResponse>() {
                @Override
                public void onResponse(Call<DLExecuteResponse> call, Response<DLExecuteResponse> response) {
                    Utility.dismissProgressDialog();
                    if (getActivity() != null) {
                        if (response.body() != null) {
                            DLExecuteResponse documentExecuteResponse = response.body();
                            if (documentExecuteResponse.getObject() != null) {
                                DLExecuteResponse.Result result = documentExecuteResponse.getObject().getResult();
                                if (isValidDLExecuteResponse(result)) {
                                    // Each field is written only when the server returned a
                                    // non-empty value, so a field the server omits keeps whatever
                                    // it held, such as the user's edit from an earlier pass.
                                    if (!TextUtils.isEmpty(result.getName())) {
                                        inputName.getEditText().setText(result.getName());
                                    }
                                    if (!TextUtils.isEmpty(result.getExpiryDate())) {
                                        inputExpiryDate.getEditText().setText(result.getExpiryDate());
                                    }
                                    if (!TextUtils.isEmpty(result.getIssueDate())) {
                                        inputIssueDate.getEditText().setText(result.getIssueDate());
                                    }
                                    if (!TextUtils.isEmpty(result.getNumber())) {
                                        inputNumber.getEditText().setText(result.getNumber());
                                    }
                                    if (!TextUtils.isEmpty(result.getDob())) {
                                        inputDOB.getEditText().setText(result.getDob());
                                    }

                                    if (result.getSplitAddress() != null && !TextUtils.isEmpty(result.getSplitAddress().getPincode())) {
                                        inputPinCode.getEditText().setText(result.getSplitAddress().getPincode());
                                    }

                                    if (result.getSplitAddress() != null) {
                                        // City and district come as lists and only the first entry
                                        // is used, and only when the list is non-null, non-empty
                                        // and that entry is non-empty.
                                        if (result.getSplitAddress().getCity() != null && result.getSplitAddress().getCity().size() > 0 && !TextUtils.isEmpty(result.getSplitAddress().getCity().get(0))) {
                                            inputCity.getEditText().setText(result.getSplitAddress().getCity().get(0));
                                        }
                                        if (result.getSplitAddress().getDistrict() != null && result.getSplitAddress().getDistrict().size() > 0 && !TextUtils.isEmpty(result.getSplitAddress().getDistrict().get(0))) {
                                            inputDistrict.getEditText().setText(result.getSplitAddress().getDistrict().get(0));
                                        }
                                        // State is a list of lists; the first entry of the first
                                        // inner list is used. For example, a state of [["A","B"]]
                                        // puts "A" in the field.
                                        if (result.getSplitAddress().getState() != null && result.getSplitAddress().getState().size() > 0 && result.getSplitAddress().getState().get(0) != null && result.getSplitAddress().getState().get(0).size() > 0) {
                                            inputState.getEditText().setText(result.getSplitAddress().getState().get(0).get(0));
                                        }
                                    }

                                    if (!TextUtils.isEmpty(result.getAddress())) {
                                        inputAddress.getEditText().setText(result.getAddress());
                                    }
                                    // The stage is set before setViews so the form panel and the
                                    // relabelled button appear. The pickers are attached after the
                                    // recognised dates are written so they open on those dates.
                                    documentState = DocumentState.EXECUTED;
                                    setDatePicker(inputIssueDate);
                                    setDatePicker(inputExpiryDate);
                                    setDatePicker(inputDOB);
                                    setViews();
                                } else {
                                    // The stage stays UPLOADED; setViews redraws that stage so the
                                    // user can change the image or retry.
                                    DialogUtil.showDialog(getActivity(), "Error in processing Driving License image", "We are unable to process your Driving License image. Please make sure that the image is not blurred and your Name and Address is clearly visible.");
                                    setViews();
                                }
                            } else {
                                // A response without an object shows this dialog only; the stage
                                // and views stay as they were.
                                DialogUtil.showDialog(getActivity(), "Error in processing Driving License", "We are unable to process your Driving License. Please make sure that the image is not blurred all information is clearly visible.");
                            }
                        }
                    }
                }

                @Override
                public void onFailure(Call<DLExecuteResponse> call, Throwable t) {
                    Utility.dismissProgressDialog();
                    if (getActivity() != null) {
                        Toast.makeText(getActivity(), getString(R.string.generic_error), Toast.LENGTH_LONG).show();
                    }
                }
            });
        } else {
            Toast.makeText(getActivity(), getString(R.string.internet_connection_error), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Name and address must be non-empty; a pincode is required only when a split address is
     * present. For example, name "A", address "B" and no split address passes, while a split
     * address with an empty pincode fails.
     */
    private boolean isValidDLExecuteResponse(DLExecuteResponse.Result result) {
        return !TextUtils.isEmpty(result.getName()) && !TextUtils.isEmpty(result.getAddress()) && (result.getSplitAddress() == null || !TextUtils.isEmpty(result.getSplitAddress().getPincode()));
    }

    /**
     * Checks the fields in a fixed order and reports only the first empty one. With name filled
     * and both date of birth and number empty, only "Date of Birth is required." appears. Only
     * emptiness is checked, not format.
     */
    private boolean isValidForm() {
        String name = inputName.getEditText().getText().toString();
        String dob = inputDOB.getEditText().getText().toString();
        String issueDate = inputIssueDate.getEditText().getText().toString();
        String expiryDate = inputExpiryDate.getEditText().getText().toString();
        String number = inputNumber.getEditText().getText().toString();
        String address = inputAddress.getEditText().getText().toString();
        String city = inputCity.getEditText().getText().toString();
        String district = inputDistrict.getEditText().getText().toString();
        String state = inputState.getEditText().getText().toString();
        String pinCode = inputPinCode.getEditText().getText().toString();

        if (TextUtils.isEmpty(name)) {
            DialogUtil.showDialog(getActivity(), "Error", "Name is required.");
            return false;
        } else if (TextUtils.isEmpty(dob)) {
            DialogUtil.showDialog(getActivity(), "Error", "Date of Birth is required.");
            return false;
        } else if (TextUtils.isEmpty(issueDate)) {
            DialogUtil.showDialog(getActivity(), "Error", "Driving License Issue Date is required.");
            return false;
        } else if (TextUtils.isEmpty(expiryDate)) {
            DialogUtil.showDialog(getActivity(), "Error", "Driving License Expiry Date is required.");
            return false;
        } else if (TextUtils.isEmpty(number)) {
            DialogUtil.showDialog(getActivity(), "Error", "Driving License Number is required.");
            return false;
        } else if (TextUtils.isEmpty(address)) {
            DialogUtil.showDialog(getActivity(), "Error", "Address is required.");
            return false;
        } else if (TextUtils.isEmpty(city)) {
            DialogUtil.showDialog(getActivity(), "Error", "City is required.");
            return false;
        } else if (TextUtils.isEmpty(district)) {
            DialogUtil.showDialog(getActivity(), "Error", "District is required.");
            return false;
        } else if (TextUtils.isEmpty(state)) {
            DialogUtil.showDialog(getActivity(), "Error", "State is required.");
            return false;
        } else if (TextUtils.isEmpty(pinCode)) {
            DialogUtil.showDialog(getActivity(), "Error", "Pin Code is required.");
            return false;
        }
        return true;
    }

    /**
     * Saves the form as type "addressProof", with the state passed through
     * Utility.capitalizeString. A body with a non-empty object chains into
     * updateFormCorrespondencePOA; a body whose object is empty stops without any message.
     */
    private void updateForm() {
        if (NetworkUtil.isConnectedToInternet(getActivity())) {
            UpdateFormRequest request = new UpdateFormRequest();
            request.setMerchantId(SessionUtil.getValueForKey(getActivity(), "merchantId"));
            request.setSave("formData");
            request.setType("addressProof");
            DLFormData data = new DLFormData();
            data.setName(inputName.getEditText().getText().toString());
            data.setExpiryDate(inputExpiryDate.getEditText().getText().toString());
            data.setIssueDate(inputIssueDate.getEditText().getText().toString());
            data.setDob(inputDOB.getEditText().getText().toString());
            data.setNumber(inputNumber.getEditText().getText().toString());
            data.setAddress(inputAddress.getEditText().getText().toString());
            data.setPincode(inputPinCode.getEditText().getText().toString());
            data.setCity(inputCity.getEditText().getText().toString());
            data.setDistrict(inputDistrict.getEditText().getText().toString());
            data.setState(Utility.capitalizeString(inputState.getEditText().getText().toString()));
            data.setType("drivingLicence");
            request.setData(data);
            request.setArn(Config.getArn(getActivity()));
            request.setInvestorId(SessionUtil.getValueForKey(getActivity(), "investorId"));

            Utility.showProgressDialog(getActivity());
            RestClient.updateForm(SessionUtil.getValueForKey(getActivity(), "authorization_token"), request, new Callback<UpdateFormResponse>() {
                @Override
                public void onResponse(Call<UpdateFormResponse> call, Response<UpdateFormResponse> response) {
                    Utility.dismissProgressDialog();
                    if (getActivity() != null) {
                        if (response.body() != null) {
                            if (!TextUtils.isEmpty(response.body().getObject())) {
                                updateFormCorrespondencePOA();
                            }
                        } else if (response.errorBody() != null) {
                            try {
                                JSONObject jsonObject = new JSONObject(response.errorBody().string());
                                DialogUtil.showDialog(getActivity(), "", jsonObject.getJSONObject("error").optJSONArray("details").optJSONObject(0).optString("message"));
                            } catch (Exception e) {
                            }
                        }
                    }
                }

                @Override
                public void onFailure(Call<UpdateFormResponse> call, Throwable t) {
                    Utility.dismissProgressDialog();
                    if (getActivity() != null) {
                        Toast.makeText(getActivity(), getString(R.string.generic_error), Toast.LENGTH_LONG).show();
                    }
                }
            });
        } else {
            Toast.makeText(getActivity(), getString(R.string.internet_connection_error), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Same payload as updateForm but saved as "corrAddressProof". On success it adds
     * KYCDetailsFragment on top of this one in fragment_container and on the back stack, using add
     * rather than replace. When the host is VideoKYCActivity it also copies the address fields
     * into kycData.
     */
    private void updateFormCorrespondencePOA() {
        if (NetworkUtil.isConnectedToInternet(getActivity())) {
            UpdateFormRequest request = new UpdateFormRequest();
            request.setMerchantId(SessionUtil.getValueForKey(getActivity(), "merchantId"));
            request.setSave("formData");
            request.setType("corrAddressProof");
            DLFormData data = new DLFormData();
            data.setName(inputName.getEditText().getText().toString());
            data.setExpiryDate(inputExpiryDate.getEditText().getText().toString());
            data.setIssueDate(inputIssueDate.getEditText().getText().toString());
            data.setDob(inputDOB.getEditText().getText().toString());
            data.setNumber(inputNumber.getEditText().getText().toString());
            data.setAddress(inputAddress.getEditText().getText().toString());
            data.setPincode(inputPinCode.getEditText().getText().toString());
            data.setCity(inputCity.getEditText().getText().toString());
            data.setDistrict(inputDistrict.getEditText().getText().toString());
            data.setState(Utility.capitalizeString(inputState.getEditText().getText().toString()));
            data.setType("drivingLicence");
            request.setData(data);
            request.setArn(Config.getArn(getActivity()));
            request.setInvestorId(SessionUtil.getValueForKey(getActivity(), "investorId"));

            Utility.showProgressDialog(getActivity());
            RestClient.updateForm(SessionUtil.getValueForKey(getActivity(), "authorization_token"), request, new Callback<UpdateFormResponse>() {
                @Override
                public void onResponse(Call<UpdateFormResponse> call, Response<UpdateFormResponse> response) {
                    Utility.dismissProgressDialog();
                    if (getActivity() != null) {
                        if (response.body() != null) {
                            if (!TextUtils.isEmpty(response.body().getObject())) {
                                KYCDetailsFragment fragment = KYCDetailsFragment.newInstance();
                                getActivity().getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, fragment).addToBackStack(KYCDetailsFragment.class.getName()).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).commit();
                                // The state is copied here as typed, without the capitalizeString
                                // applied in the request; invLast4DigitsOfAadhaar is cleared to an
                                // empty string.
                                if (getActivity() instanceof VideoKYCActivity) {
                                    ((VideoKYCActivity) getActivity()).kycData.invAddress = inputAddress.getEditText().getText().toString();
                                    ((VideoKYCActivity) getActivity()).kycData.invCity = inputCity.getEditText().getText().toString();
                                    ((VideoKYCActivity) getActivity()).kycData.invState = inputState.getEditText().getText().toString();
                                    ((VideoKYCActivity) getActivity()).kycData.invPincode = inputPinCode.getEditText().getText().toString();
                                    ((VideoKYCActivity) getActivity()).kycData.invLast4DigitsOfAadhaar = "";
                                }
                            }
                        } else if (response.errorBody() != null) {
                            try {
                                JSONObject jsonObject = new JSONObject(response.errorBody().string());
                                DialogUtil.showDialog(getActivity(), "", jsonObject.getJSONObject("error").optJSONArray("details").optJSONObject(0).optString("message"));
                            } catch (Exception e) {
                            }
                        }
                    }
                }

                @Override
                public void onFailure(Call<UpdateFormResponse> call, Throwable t) {
                    Utility.dismissProgressDialog();
                    if (getActivity() != null) {
                        Toast.makeText(getActivity(), getString(R.string.generic_error), Toast.LENGTH_LONG).show();
                    }
                }
            });
        } else {
            Toast.makeText(getActivity(), getString(R.string.internet_connection_error), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Shows the current address, city, state and pin code for a last check. The dialog cannot be
     * cancelled, so the user must pick a button. "Edit Address" only closes it, leaving the
     * EXECUTED form open for changes; the positive button starts the two saves.
     */
    private void showVerificationDialog() {
        String message = "Please validate your FULL ADDRESS, CITY, STATE and PIN CODE with your DRIVING LICENSE. In case of mismatch, your KYC will be REJECTED. \n\n";
        // The values are read when the dialog is built, so edits made after it opens are not shown
        // in it, though updateForm reads the fields again when it runs.
        message = message + "FULL ADDRESS (including CITY, STATE and PIN CODE):\n" + inputAddress.getEditText().getText();
        message = message + "\n\nCITY:\n" + inputCity.getEditText().getText();
        message = message + "\n\nSTATE:\n" + inputState.getEditText().getText();
        message = message + "\n\nPIN CODE:\n" + inputPinCode.getEditText().getText();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setCancelable(false);
        builder.setTitle("Verify Details").setMessage(message).setPositiveButton("Yes, This is correct!", (dialog, which) -> {
            updateForm();
        }).setNegativeButton("Edit Address", (dialog, which) -> {
            dialog.dismiss();
        }).show();
    }
}
