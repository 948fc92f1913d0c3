/*
 * Runs a passport address-proof step: the user supplies a photo of each passport page, and each
 * photo is resized, uploaded and stored as a URL. Both URLs are then sent for recognition twice,
 * as address proof and as correspondence-address proof, and the second result fills an editable
 * form. After the user confirms, the form is saved twice, once per proof type, and a details
 * screen is added on top. The fields documentState and currentImageSide are shared across these
 * steps: setViews draws the panel for documentState, backPressed moves it back one stage, and the
 * upload callback reads currentImageSide to decide which URL it fills. The calls run in a fixed
 * chain: execute leads to executeCorrespondenceAddress, and updateForm leads to
 * updateFormCorrespondencePOA.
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
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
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
import com.fenvora.finnsys.model.request.DocumentExecuteRequest;
import com.fenvora.finnsys.model.request.PassportFormData;
import com.fenvora.finnsys.model.request.UpdateFormRequest;
import com.fenvora.finnsys.model.response.PassportExecuteResponse;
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
 * Acts as the host's back-press hook through backPressed, and as the receiver of the photo-source
 * choice through dialogResponse, which DialogUtil.dialogTakePhoto calls with this fragment.
 */
public class PassportKYCFragment extends Fragment implements IFragmentBackPressedListener, IDialogCallback {

    /**
     * Stages in the order the flow reaches them. The state stays at CAPTURE_IMAGE until both page
     * URLs exist, and is UPLOADING while one upload request is running. It is UPLOADED once both
     * URLs are set, and EXECUTED once recognition has filled the form.
     */
    public enum DocumentState {
        CAPTURE_IMAGE, UPLOADING, UPLOADED, EXECUTED
    }

    /**
     * Names the page that the next picked image belongs to. The click handlers set it before the
     * photo dialog opens, and the upload callback reads it when the server answers, so it must not
     * change while an upload is running.
     */
    public enum CurrentImageSide {
        FRONT, BACK
    }

    private CardView cvUploadFront, cvUploadBack;
    private LinearLayout llUploadFront, llUploadBack;
    private RelativeLayout rlUploadCompleteFront, rlUploadCompleteBack;
    private ImageView imgUploadCompletedFront, imgUploadCompletedBack;
    private TextView tvChangeDocumentFront, tvChangeDocumentBack;
    private CardView cvForm;
    private RelativeLayout rlForm;
    private ImageView imgUploadedFront, imgUploadedBack;
    private ImageView imgDeleteFront, imgDeleteBack;
    private TextInputLayout inputName, inputIssueDate, inputExpiryDate, inputNumber, inputPinCode, inputAddress, inputDOB;
    private TextInputLayout inputCity, inputDistrict, inputState;
    private RelativeLayout rlUploading;
    private RelativeLayout rlProceed;
    private ProgressBar progressBar;
    private TextView tvProceed;
    private ScrollView scrollForm, mainScroll;

    /**
     * A new instance starts with both upload prompts visible and no URLs.
     */
    private DocumentState documentState = DocumentState.CAPTURE_IMAGE;
    private CurrentImageSide currentImageSide = CurrentImageSide.FRONT;

    /**
     * Content URI given to the camera app as its output target. onActivityResult reads the
     * captured image back from this URI, because a capture made with EXTRA_OUTPUT is read from
     * that file rather than from the returned intent. Every capture writes the same file name, so
     * each new capture overwrites the last one.
     */
    private Uri mImageUri;

    /**
     * URLs returned by the upload service. A null value means that page has not been uploaded.
     * execute and executeCorrespondenceAddress send them in the order front then back, and
     * backPressed clears both when it leaves UPLOADED.
     */
    private String frontImageUrl, backImageUrl;
    /**
     * This listener is used without a null check when both pages finish uploading and when back is
     * pressed in UPLOADED, so it must be set before either can happen.
     */
    private IAddressKYCListener addressKYCListener;

    public static PassportKYCFragment newInstance() {
        return new PassportKYCFragment();
    }

    /**
     * The framework needs a public no-argument constructor to recreate the fragment, so
     * construction goes through this constructor or newInstance.
     */
    public PassportKYCFragment() {
    }

    /**
     * Call this right after creating the fragment; the upload callback and backPressed call
     * methods on the listener directly.
     */
    public void setAddressKYCListener(IAddressKYCListener addressKYCListener) {
        this.addressKYCListener = addressKYCListener;
    }

    /**
     * The Config flags choose between two layouts. Both layouts must contain every view id that
     * init looks up, because init calls methods on the listeners and views it finds with no null
     * checks.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (Config.IS_COMMON || Config.IS_CUSTOM_WITH_COMMON_UI) {
            return inflater.inflate(R.layout.fragment_passport, container, false);
        } else {
            return inflater.inflate(R.layout.custom_passport_fragment, container, false);
        }
    }

    /**
     * init runs here, not in onCreateView, because it reads views through getView(), which only
     * returns the view once onCreateView has finished.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        init();
    }

    /**
     * Binds every view, wires the four photo entry points and the proceed button, then draws the
     * panel for the current documentState.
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
        scrollForm = getView().findViewById(R.id.scrollForm);
        mainScroll = getView().findViewById(R.id.mainScroll);

        inputCity = getView().findViewById(R.id.inputCity);
        inputDistrict = getView().findViewById(R.id.inputDistrict);
        inputState = getView().findViewById(R.id.inputState);

        // Each of the four entry points (the change links and the empty upload areas) first
        // records which page it is for, then opens the shared Camera/Gallery dialog. The answer
        // comes back through dialogResponse.
        tvChangeDocumentFront.setOnClickListener(v -> {
            currentImageSide = CurrentImageSide.FRONT;
            DialogUtil.dialogTakePhoto(getActivity(), "Image", this);
        });

        tvChangeDocumentBack.setOnClickListener(v -> {
            currentImageSide = CurrentImageSide.BACK;
            DialogUtil.dialogTakePhoto(getActivity(), "Image", this);
        });

        llUploadFront.setOnClickListener(v -> {
            currentImageSide = CurrentImageSide.FRONT;
            DialogUtil.dialogTakePhoto(getActivity(), "Image", this);
        });

        llUploadBack.setOnClickListener(v -> {
            currentImageSide = CurrentImageSide.BACK;
            DialogUtil.dialogTakePhoto(getActivity(), "Image", this);
        });

        // The same button first runs recognition, then submits the verified form
        rlProceed.setOnClickListener(v -> {
            // The mode depends on the button's text. setViewsToDefaultState sets it to "PROCEED",
            // which starts recognition. The EXECUTED branch of setViews sets it to "VERIFY &
            // PROCEED", which validates the form and asks for confirmation. If either label is
            // changed, this comparison must change with it.
            if (tvProceed.getText().toString().equalsIgnoreCase("PROCEED")) {
                execute();
            } else {
                if (isValidForm()) {
                    showVerificationDialog();
                }
            }
        });

        // Draws the panel that matches whatever documentState holds at this point.
        setViews();
    }

    /**
     * Turns a form field into a date-only input. The picker opens on the date already in the
     * field, parsed with VideoKYCActivity.dateFormat, or on today if the field is empty or cannot
     * be parsed. The chosen date is written back in the same format. Recognition fills the fields
     * before this is called, so the picker opens on the recognized date.
     */
    private void setDatePicker(TextInputLayout inputLayout) {
        // TYPE_NULL stops the soft keyboard, so the dialog is the only way to edit the date.
        inputLayout.getEditText().setInputType(InputType.TYPE_NULL);

        Calendar currentDate = Calendar.getInstance();
        if (!TextUtils.isEmpty(inputLayout.getEditText().getText().toString())) {
            // Example: if the field holds a date in the activity's format, the picker opens on
            // that day; if the text does not parse, the result is null and today is kept.
            Date selectedDate = DateUtils.getDateFromString(inputLayout.getEditText().getText().toString(), VideoKYCActivity.dateFormat);

            if (selectedDate != null) {
                currentDate.setTimeInMillis(selectedDate.getTime());
            }
        }

        if (currentDate == null) {
            currentDate = Calendar.getInstance();
        }

        final DatePickerDialog dialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {
                // DatePicker gives a month counted from zero, and it is passed unchanged to
                // DateUtils.getDate along with year and day.
                Calendar selectedCalendar = DateUtils.getDate(year, month, dayOfMonth);
                inputLayout.getEditText().setText(DateUtils.getFormattedDate(selectedCalendar.getTimeInMillis(), VideoKYCActivity.dateFormat));
            }
        }, currentDate.get(Calendar.YEAR), currentDate.get(Calendar.MONTH), currentDate.get(Calendar.DAY_OF_MONTH));
        // Only the expiry date may lie in the future
        if (inputLayout.getEditText() != inputExpiryDate.getEditText()) {
            // Issue date and date of birth cannot be later than the moment the picker was built.
            dialog.getDatePicker().setMaxDate(Calendar.getInstance().getTimeInMillis());
        }
        // A click listener and a focus listener open the same dialog instance. A tap that only
        // moves focus into the field does not raise a click, so the focus listener covers that
        // case.
        inputLayout.getEditText().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.show();
            }
        });
        inputLayout.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    dialog.show();
                }
            }
        });
    }

    /**
     * Hides everything, then shows only the panel for documentState. The null check on
     * cvUploadBack skips drawing until init has bound the views. Example: if the front page is
     * uploaded but the back is not, the state is CAPTURE_IMAGE, so the front card shows its
     * completed preview and the back card shows its upload prompt.
     */
    public void setViews() {
        if (cvUploadBack != null) {
            setViewsToDefaultState();

            switch (documentState) {
                case CAPTURE_IMAGE:
                    cvUploadFront.setVisibility(View.VISIBLE);
                    cvUploadBack.setVisibility(View.VISIBLE);
                    if (frontImageUrl != null) {
                        rlUploadCompleteFront.setVisibility(View.VISIBLE);
                    } else {
                        llUploadFront.setVisibility(View.VISIBLE);
                    }
                    if (backImageUrl != null) {
                        rlUploadCompleteBack.setVisibility(View.VISIBLE);
                    } else {
                        llUploadBack.setVisibility(View.VISIBLE);
                    }
                    break;
                // Only the uploading panel is shown, so neither upload card can be tapped while a
                // request is running.
                case UPLOADING:
                    rlUploading.setVisibility(View.VISIBLE);
                    break;
                // Both previews and the proceed button are shown, and the button reads "PROCEED",
                // so a tap starts recognition.
                case UPLOADED:
                    cvUploadFront.setVisibility(View.VISIBLE);
                    cvUploadBack.setVisibility(View.VISIBLE);
                    rlUploadCompleteFront.setVisibility(View.VISIBLE);
                    rlUploadCompleteBack.setVisibility(View.VISIBLE);
                    rlProceed.setVisibility(View.VISIBLE);
                    break;
                // Shows the recognized form, switches the button to its confirm mode, and scrolls
                // both scroll views back to the top.
                case EXECUTED:
                    cvForm.setVisibility(View.VISIBLE);
                    rlProceed.setVisibility(View.VISIBLE);
                    tvProceed.setText("VERIFY & PROCEED");
                    scrollForm.scrollTo(0,0);
                    mainScroll.scrollTo(0,0);
                    break;
            }
        }
    }

    /**
     * Besides hiding every panel, this resets the button label to "PROCEED", which the proceed
     * click handler treats as the recognition mode.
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
     * Returns true when the fragment handled the press by stepping back one stage, and false when
     * the host should handle it. All views are hidden first, so each branch redraws only what its
     * stage needs.
     */
    @Override
    public boolean backPressed() {
        setViewsToDefaultState();

        switch (documentState) {
            case CAPTURE_IMAGE:
                return false;
            case UPLOADING:
                return false;
            // Leaving UPLOADED drops both URLs and goes back to the two empty upload prompts. It
            // also passes true to showHideDropdown, the opposite of the false passed when both
            // uploads finished.
            case UPLOADED:
                cvUploadFront.setVisibility(View.VISIBLE);
                cvUploadBack.setVisibility(View.VISIBLE);
                llUploadFront.setVisibility(View.VISIBLE);
                llUploadBack.setVisibility(View.VISIBLE);
                documentState = DocumentState.CAPTURE_IMAGE;
                frontImageUrl = null;
                backImageUrl = null;
                addressKYCListener.showHideDropdown(true);
                return true;
            // Leaving the form returns to UPLOADED. The URLs are kept, so PROCEED can run
            // recognition again, and the form fields keep their text.
            case EXECUTED:
                cvUploadFront.setVisibility(View.VISIBLE);
                cvUploadBack.setVisibility(View.VISIBLE);
                rlUploadCompleteFront.setVisibility(View.VISIBLE);
                rlUploadCompleteBack.setVisibility(View.VISIBLE);
                rlProceed.setVisibility(View.VISIBLE);
                documentState = DocumentState.UPLOADED;
                return true;
        }

        return false;
    }

    /**
     * type is the source the user picked in the dialog, compared without case; value is not read.
     * If the camera permission is missing it is requested, and onRequestPermissionsResult opens
     * the camera once it is granted. The gallery opens here only when both the read check and the
     * write check return true; otherwise the permission-result handler opens it after the grants.
     */
    @Override
    public void dialogResponse(String type, String value) {
        if (type.equalsIgnoreCase("Camera")) {
            if (Utility.hasPermission(getActivity(), Manifest.permission.CAMERA)) {
                startCameraActivity();
            } else {
                Utility.getCameraPermission(getActivity());
            }
        } else if (type.equalsIgnoreCase("Gallery")) {
            if (Utility.getReadPermission(getActivity()) && Utility.getWritePermission(getActivity())) {
                openGallery();
            }
        }
    }

    /**
     * Only the first entry of grantResults is checked. A read grant opens the gallery only if
     * write permission is also held, and the reverse is true for a write grant, so the gallery
     * opens once the second of the two is granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case AppConstants.Request_Camera: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startCameraActivity();
                }
                break;
            }
            case AppConstants.Request_Read_External_Storage: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (Utility.getWritePermission(getActivity())) {
                        openGallery();
                    }
                }
                break;
            }
            case AppConstants.Request_Write_External_Storage: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (Utility.getReadPermission(getActivity())) {
                        openGallery();
                    }
                }
                break;
            }
        }
    }

    /**
     * The camera writes a full-size image into the app's own pictures folder, reached through a
     * FileProvider URI whose authority must match a provider declared in the manifest. The URI is
     * kept in mImageUri for onActivityResult.
     */
    public void startCameraActivity() {
        File file = new File(getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES), "app_image.jpg");
        mImageUri = FileProvider.getUriForFile(getActivity(), "com.honeymoneydhani", file);
        Intent cameraIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri);
        startActivityForResult(cameraIntent, AppConstants.Action_Camera);
    }

    /**
     * Asks for a single image from shared storage through a chooser. The picked image's URI comes
     * back in onActivityResult under Action_Gallery.
     */
    public void openGallery() {
        Intent intent = new Intent(Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        startActivityForResult(Intent.createChooser(intent, "Select File"), AppConstants.Action_Gallery);
    }

    /**
     * Results other than RESULT_OK, such as a cancelled capture or pick, are ignored, and the
     * screen stays as it was.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case AppConstants.Action_Camera:
                    // The camera result is read from the URI given to the camera app, not from
                    // data. A null bitmap means nothing is uploaded and the state stays the same.
                    Bitmap bitmap = Utility.getBitmapFromUri(getContext(), mImageUri);
                    if (bitmap != null) {
                        setImage(bitmap);
                    }
                    break;
                case AppConstants.Action_Gallery:
                    if (data != null) {
                        Uri currentImageUri = data.getData();
                        // A gallery pick returns its own content URI in the intent, which is read
                        // here instead of mImageUri.
                        Bitmap bitmapGallery = Utility.getBitmapFromUri(getContext(), currentImageUri);
                        setImage(bitmapGallery);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Resizes the bitmap, writes it as a JPEG at quality 100 into a cache file, wraps it as a
     * multipart part, moves to UPLOADING and starts the upload. The preview views for the current
     * page are filled after the try block, so they show the resized bitmap even if writing or
     * uploading failed to start. If anything in the try block throws, the state stays unchanged
     * and no request is sent.
     */
    private void setImage(Bitmap bitmap) {
        try {
            bitmap = Utility.getResizedBitmap(bitmap, 900);
            // The same cache file is reused and overwritten for every page, so the file is built
            // and sent one image at a time.
            File mFileTemp = new File(getActivity().getCacheDir(), "pan_image.jpg");
            mFileTemp.createNewFile();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
            byte[] bitmapdata = bos.toByteArray();
            FileOutputStream fos = new FileOutputStream(mFileTemp);
            fos.write(bitmapdata);
            fos.flush();
            fos.close();
            // The part is named "file" and sent under the cache file's name, with an image/jpg
            // media type.
            RequestBody fBody = RequestBody.create(MediaType.parse("image/jpg"), mFileTemp);
            MultipartBody.Part fileToUpload = MultipartBody.Part.createFormData("file", mFileTemp.getName(), fBody);

            // The state changes before the request starts, so the spinner panel is showing by the
            // time the callback moves the state out of UPLOADING.
            documentState = DocumentState.UPLOADING;
            setViews();
            uploadDocument(fileToUpload);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (bitmap != null) {
            if (currentImageSide == CurrentImageSide.FRONT) {
                imgUploadCompletedFront.setImageBitmap(bitmap);
                imgUploadedFront.setImageBitmap(bitmap);
            } else {
                imgUploadCompletedBack.setImageBitmap(bitmap);
                imgUploadedBack.setImageBitmap(bitmap);
            }
        }
    }

    /**
     * Sends the part together with a "ttl" form field and the session's authorization token. A
     * response with a body stores that body's direct URL in the slot chosen by currentImageSide
     * when the response arrives. A response with no body, a failure or no connection shows an
     * error toast and returns to CAPTURE_IMAGE, leaving that page's slot as it was.
     */
    private void uploadDocument(MultipartBody.Part fileToUpload) {
        if (NetworkUtil.isConnectedToInternet(getActivity())) {
            String authToken = SessionUtil.getValueForKey(getActivity(), "authorization_token");
            MultipartBody.Part ttl = MultipartBody.Part.createFormData("ttl", null, RequestBody.create(MediaType.parse("text/plain"), "3 years"));
            RestClient.uploadDocument(authToken, fileToUpload, ttl, new Callback<UploadDocumentResponse>() {
                @Override
                public void onResponse(Call<UploadDocumentResponse> call, Response<UploadDocumentResponse> response) {
                    // If the fragment is no longer attached, the response is dropped without
                    // changing state or touching views.
                    if (getActivity() != null) {
                        if (response.body() != null) {
                            if (currentImageSide == CurrentImageSide.FRONT) {
                                frontImageUrl = response.body().getFile().getDirectURL();
                            } else {
                                backImageUrl = response.body().getFile().getDirectURL();
                            }

                            // Both pages are needed before recognition can run
                            if (frontImageUrl != null && backImageUrl != null) {
                                // Passes false to showHideDropdown once both pages are present;
                                // backPressed passes true again when it leaves this stage.
                                documentState = DocumentState.UPLOADED;
                                addressKYCListener.showHideDropdown(false);
                            } else {
                                // Example: after only the front upload succeeds, frontImageUrl is
                                // set and backImageUrl is still null, so the state returns to
                                // CAPTURE_IMAGE. The front card shows its preview and the back
                                // card shows its upload prompt.
                                documentState = DocumentState.CAPTURE_IMAGE;
                            }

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
     * First recognition call: it sends both page URLs with proofType "address", an empty
     * toVerifyData object and an empty searchParam map. Only a response with a body moves on, to
     * the correspondence-address call; the data in this response is not read. getInputData and
     * getData are used before anything is set on them, so the request's constructor has to create
     * both objects.
     */
    private void execute() {
        if (NetworkUtil.isConnectedToInternet(getActivity())) {
            DocumentExecuteRequest documentExecuteRequest = new DocumentExecuteRequest();
            documentExecuteRequest.setMerchantId(SessionUtil.getValueForKey(getActivity(), "merchantId"));

            DocumentExecuteRequest.InputData inputData = documentExecuteRequest.getInputData();
            DocumentExecuteRequest.Data data = inputData.getData();

            inputData.setService("identity");
            inputData.setType("passport");
            inputData.setTask("autoRecognition");
            List<String> images = new ArrayList<>();
            images.add(frontImageUrl);
            images.add(backImageUrl);
            data.setImages(images);
            data.setProofType("address");
            data.setToVerifyData(new Object());
            data.setSearchParam(new HashMap<>());

            inputData.setData(data);
            documentExecuteRequest.setInputData(inputData);

            documentExecuteRequest.setArn(Config.getArn(getActivity()));
            documentExecuteRequest.setInvestorId(SessionUtil.getValueForKey(getActivity(), "investorId"));

            // The progress dialog is shown before the call and closed at the start of both
            // callbacks, before the attachment check, so it also closes if the fragment has been
            // detached.
            Utility.showProgressDialog(getActivity());
            String authToken = SessionUtil.getValueForKey(getActivity(), "authorization_token");
            RestClient.executePassport(authToken, documentExecuteRequest, new Callback<PassportExecuteResponse>() {
                @Override
                public void onResponse(Call<PassportExecuteResponse> call, Response<PassportExecuteResponse> response) {
                    Utility.dismissProgressDialog();
                    if (getActivity() != null) {
                        if (response.body() != null) {
                            executeCorrespondenceAddress();
                        }
                    }
                }

                @Override
                public void onFailure(Call<PassportExecuteResponse> call, Throwable t) {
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
     * Sends the same request with proofType "corrAddress", and this response is the one that fills
     * the form. Success requires a non-null object, a name (first page), and an address plus
     * pincode (last page). When it succeeds, the state moves to EXECUTED and the form is shown.
     * When it fails, a dialog names the page that failed and the state is left unchanged.
     */
    private void executeCorrespondenceAddress() {
        if (NetworkUtil.isConnectedToInternet(getActivity())) {
            DocumentExecuteRequest documentExecuteRequest = new DocumentExecuteRequest();
            documentExecuteRequest.setMerchantId(SessionUtil.getValueForKey(getActivity(), "merchantId"));

            DocumentExecuteRequest.InputData inputData = documentExecuteRequest.getInputData();
            DocumentExecuteRequest.Data data = inputData.getData();

            inputData.setService("identity");
            inputData.setType("passport");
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
            String authToken = SessionUtil.getValueForKey(getActivity(), "authorization_token");
            RestClient.executePassport(authToken, documentExecuteRequest, new Callback<PassportExecuteResponse>() {
                @Override
                public void onResponse(Call<PassportExecuteResponse> call, Response<PassportExecuteResponse> response) {
                    Utility.dismissProgressDialog();
                    if (getActivity() != null) {
                        if (response.body() != null) {
                            PassportExecuteResponse executionResponse = response.body();
                            if (executionResponse.getObject() != null) {
                                PassportExecuteResponse.Result result = executionResponse.getObject().getResult();
                                boolean isValidPassportFrontResponse = isValidPassportFrontExecuteResponse(result);
                                boolean isValidPassportBackResponse = isValidPassportBackExecuteResponse(result);
                                if (isValidPassportFrontResponse && isValidPassportBackResponse) {
                                    // A field is filled only when the recognized value is
                                    // non-empty, so any text already in the form stays for values
                                    // that were not recognized.
                                    if (!TextUtils.isEmpty(result.getName())) {
                                        inputName.getEditText().setText(result.getName());
                                    }
                                    if (!TextUtils.isEmpty(result.getExpiryDate())) {
                                        inputExpiryDate.getEditText().setText(result.getExpiryDate());
                                    }
                                    if (!TextUtils.isEmpty(result.getIssueDate())) {
                                        inputIssueDate.getEditText().setText(result.getIssueDate());
                                    }
                                    if (!TextUtils.isEmpty(result.getPassportNumber())) {
                                        inputNumber.getEditText().setText(result.getPassportNumber());
                                    }
                                    if (!TextUtils.isEmpty(result.getBirthDate())) {
                                        inputDOB.getEditText().setText(result.getBirthDate());
                                    }
                                    // The pin code field is filled from the split address; the
                                    // last-page check above reads the result's top-level pincode
                                    // instead.
                                    if (result.getSplitAddress() != null && !TextUtils.isEmpty(result.getSplitAddress().getPincode())) {
                                        inputPinCode.getEditText().setText(result.getSplitAddress().getPincode());
                                    }

                                    if (result.getSplitAddress() != null) {
                                        // City and district are lists, and only their first entry
                                        // is used when it is non-empty.
                                        if (result.getSplitAddress().getCity() != null
                                                && result.getSplitAddress().getCity().size() > 0
                                                && !TextUtils.isEmpty(result.getSplitAddress().getCity().get(0))) {
                                            inputCity.getEditText().setText(result.getSplitAddress().getCity().get(0));
                                        }

                                        if (result.getSplitAddress().getDistrict() != null
                                                && result.getSplitAddress().getDistrict().size() > 0
                                                && !TextUtils.isEmpty(result.getSplitAddress().getDistrict().get(0))) {
                                            inputDistrict.getEditText().setText(result.getSplitAddress().getDistrict().get(0));
                                        }

                                        // State is a list of lists, and only the first value of
                                        // the first inner list is used. For example,
                                        // [["A","B"],["C"]] gives "A".
                                        if (result.getSplitAddress().getState() != null
                                                && result.getSplitAddress().getState().size() > 0
                                                && result.getSplitAddress().getState().get(0) != null
                                                && result.getSplitAddress().getState().get(0).size() > 0) {
                                            inputState.getEditText().setText(result.getSplitAddress().getState().get(0).get(0));
                                        }
                                    }

                                    if (!TextUtils.isEmpty(result.getAddress())) {
                                        inputAddress.getEditText().setText(result.getAddress());

                                    }

                                    // The date pickers are attached after the text is set, so each
                                    // picker opens on the recognized date. setViews then shows the
                                    // form and switches the button to its confirm mode.
                                    documentState = DocumentState.EXECUTED;
                                    setDatePicker(inputIssueDate);
                                    setDatePicker(inputExpiryDate);
                                    setDatePicker(inputDOB);
                                    setViews();
                                } else {
                                    // The first page is checked first, so when both pages fail the
                                    // user sees only the first-page message.
                                    if (!isValidPassportFrontResponse) {
                                        DialogUtil.showDialog(getActivity(),
                                                "Error in processing Passport First Page",
                                                "We are unable to process your Passport First Page. Please make sure that the image is not blurred and your Name is clearly visible.");
                                    } else if (!isValidPassportBackResponse) {
                                        DialogUtil.showDialog(getActivity(),
                                                "Error in processing Passport Last Page",
                                                "We are unable to process your Passport Last Page. Please make sure that the image is not blurred and your Address is clearly visible.");
                                    }

                                    // Redraws the UPLOADED panel, so the user can tap PROCEED
                                    // again or go back to replace an image.
                                    setViews();
                                }
                            } else {
                                // When the result has no object, only this dialog is shown; the
                                // state and panel stay as they were.
                                DialogUtil.showDialog(getActivity(),
                                        "Error in processing Passport",
                                        "We are unable to process your Passport. Please make sure that the image is not blurred all information is clearly visible.");
                            }
                        }
                    }
                }

                @Override
                public void onFailure(Call<PassportExecuteResponse> call, Throwable t) {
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
     * Saves the form as "formData" of type "addressProof". The state value is capitalized through
     * Utility before sending. A response whose object is a non-empty string leads on to the
     * correspondence-proof save.
     */
    private void updateForm() {
        if (NetworkUtil.isConnectedToInternet(getActivity())) {
            UpdateFormRequest updateFormRequest = new UpdateFormRequest();
            updateFormRequest.setMerchantId(SessionUtil.getValueForKey(getActivity(), "merchantId"));
            updateFormRequest.setSave("formData");
            updateFormRequest.setType("addressProof");

            PassportFormData updateFormData = new PassportFormData();
            updateFormData.setName(inputName.getEditText().getText().toString());
            updateFormData.setExpiryDate(inputExpiryDate.getEditText().getText().toString());
            updateFormData.setIssueDate(inputIssueDate.getEditText().getText().toString());
            updateFormData.setBirthDate(inputDOB.getEditText().getText().toString());
            updateFormData.setPassportNumber(inputNumber.getEditText().getText().toString());
            updateFormData.setAddress(inputAddress.getEditText().getText().toString());
            updateFormData.setPincode(inputPinCode.getEditText().getText().toString());

            // Current Address
            updateFormData.setCity(inputCity.getEditText().getText().toString());
            updateFormData.setDistrict(inputDistrict.getEditText().getText().toString());
            updateFormData.setState(Utility.capitalizeString(inputState.getEditText().getText().toString()));

            updateFormData.setType("passport");


            updateFormRequest.setData(updateFormData);
            updateFormRequest.setArn(Config.getArn(getActivity()));
            updateFormRequest.setInvestorId(SessionUtil.getValueForKey(getActivity(), "investorId"));

            Utility.showProgressDialog(getActivity());
            String authToken = SessionUtil.getValueForKey(getActivity(), "authorization_token");
            RestClient.updateForm(authToken, updateFormRequest, new Callback<UpdateFormResponse>() {
                @Override
                public void onResponse(Call<UpdateFormResponse> call, Response<UpdateFormResponse> response) {
                    Utility.dismissProgressDialog();
                    if (getActivity() != null && response.body() != null) {
                        if (!TextUtils.isEmpty(response.body().getObject())) {
                            updateFormCorrespondencePOA();
                        }
                    } else if (response.errorBody() != null) {
                        try {
                            JSONObject jObjError = new JSONObject(response.errorBody().string());
                            DialogUtil.showDialog(getActivity(), "", jObjError.getJSONObject("error").optJSONArray("details").optJSONObject(0).optString("message"));
                        } catch (Exception e) {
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
     * Repeats the same save with type "corrAddressProof". On success it adds the details fragment
     * on top of this one instead of replacing it, with a back-stack entry, so pressing back
     * returns to this form. If the host is a VideoKYCActivity, it also copies the address fields
     * into the host's kycData.
     */
    private void updateFormCorrespondencePOA() {
        if (NetworkUtil.isConnectedToInternet(getActivity())) {
            UpdateFormRequest updateFormRequest = new UpdateFormRequest();
            updateFormRequest.setMerchantId(SessionUtil.getValueForKey(getActivity(), "merchantId"));
            updateFormRequest.setSave("formData");
            updateFormRequest.setType("corrAddressProof");

            PassportFormData updateFormData = new PassportFormData();
            updateFormData.setName(inputName.getEditText().getText().toString());
            updateFormData.setExpiryDate(inputExpiryDate.getEditText().getText().toString());
            updateFormData.setIssueDate(inputIssueDate.getEditText().getText().toString());
            updateFormData.setBirthDate(inputDOB.getEditText().getText().toString());
            updateFormData.setPassportNumber(inputNumber.getEditText().getText().toString());
            updateFormData.setAddress(inputAddress.getEditText().getText().toString());
            updateFormData.setPincode(inputPinCode.getEditText().getText().toString());

            // Current Address
            updateFormData.setCity(inputCity.getEditText().getText().toString());
            updateFormData.setDistrict(inputDistrict.getEditText().getText().toString());
            updateFormData.setState(Utility.capitalizeString(inputState.getEditText().getText().toString()));

            updateFormData.setType("passport");
            updateFormRequest.setData(updateFormData);
            updateFormRequest.setArn(Config.getArn(getActivity()));
            updateFormRequest.setInvestorId(SessionUtil.getValueForKey(getActivity(), "investorId"));

            Utility.showProgressDialog(getActivity());
            String authToken = SessionUtil.getValueForKey(getActivity(), "authorization_token");
            RestClient.updateForm(authToken, updateFormRequest, new Callback<UpdateFormResponse>() {
                @Override
                public void onResponse(Call<UpdateFormResponse> call, Response<UpdateFormResponse> response) {
                    Utility.dismissProgressDialog();
                    if (getActivity() != null && response.body() != null) {
                        if (!TextUtils.isEmpty(response.body().getObject())) {
                            KYCDetailsFragment detailsFragment = KYCDetailsFragment.newInstance();
                            getActivity().getSupportFragmentManager().beginTransaction()
                                    .add(R.id.fragment_container, detailsFragment)
                                    .addToBackStack(KYCDetailsFragment.class.getName())
                                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                                    .commit();

                            // The host receives the raw text of the state field, not the
                            // capitalized value sent to the server, and invLast4DigitsOfAadhaar is
                            // set to an empty string for this proof type.
                            if(getActivity() instanceof VideoKYCActivity) {
                                ((VideoKYCActivity) getActivity()).kycData.invAddress = inputAddress.getEditText().getText().toString();
                                ((VideoKYCActivity) getActivity()).kycData.invCity = inputCity.getEditText().getText().toString();
                                ((VideoKYCActivity) getActivity()).kycData.invState = inputState.getEditText().getText().toString();
                                ((VideoKYCActivity) getActivity()).kycData.invPincode = inputPinCode.getEditText().getText().toString();
                                ((VideoKYCActivity) getActivity()).kycData.invLast4DigitsOfAadhaar = "";
                            }
                        }
                    } else if (response.errorBody() != null) {
                        try {
                            JSONObject jObjError = new JSONObject(response.errorBody().string());
                            DialogUtil.showDialog(getActivity(), "", jObjError.getJSONObject("error").optJSONArray("details").optJSONObject(0).optString("message"));
                        } catch (Exception e) {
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
     * Shows the entered address, city, state and pin code so the user can check them before
     * saving. The dialog cannot be cancelled, so the user must pick a button: confirming starts
     * updateForm, and "Edit Address" closes the dialog and leaves the form open for changes.
     */
    private void showVerificationDialog() {
        String msg = "Please validate your FULL ADDRESS, CITY, STATE and PIN CODE with your PASSPORT. In case of mismatch, your KYC will be REJECTED. \n\nFULL ADDRESS (including CITY, STATE and PIN CODE):\n" + inputAddress.getEditText().getText();
        msg += "\n\nCITY:\n" + inputCity.getEditText().getText();
        msg += "\n\nSTATE:\n" + inputState.getEditText().getText();
        msg += "\n\nPIN CODE:\n" + inputPinCode.getEditText().getText();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setCancelable(false);
        builder.setTitle("Verify Details").setMessage(msg)
                .setPositiveButton("Yes, This is correct!", (dialog, which) -> {
                    updateForm();
                })
                .setNegativeButton("Edit Address", (dialog, which) -> {
                    dialog.dismiss();
                })
                .show();
    }

    /**
     * The first page counts as recognized only when the result has a non-empty name.
     */
    private boolean isValidPassportFrontExecuteResponse(PassportExecuteResponse.Result result) {
        if (TextUtils.isEmpty(result.getName())) {
            return false;
        }

        return true;
    }

    /**
     * The last page counts as recognized only when both the address and the top-level pincode are
     * non-empty.
     */
    private boolean isValidPassportBackExecuteResponse(PassportExecuteResponse.Result result) {
        if (TextUtils.isEmpty(result.getAddress()) || TextUtils.isEmpty(result.getPincode())) {
            return false;
        }

        return true;
    }

    /**
     * Checks the fields in a fixed order and stops at the first empty one, showing a single error
     * dialog for it. For example, if the name is filled but the date of birth is empty, it shows
     * "Date of Birth is required." and returns false. Only emptiness is checked, so a value made
     * only of spaces passes; the date formats come from the pickers.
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
            DialogUtil.showDialog(getActivity(),
                    "Error",
                    "Name is required.");

            return false;
        } else if (TextUtils.isEmpty(dob)) {
            DialogUtil.showDialog(getActivity(),
                    "Error",
                    "Date of Birth is required.");

            return false;
        } else if (TextUtils.isEmpty(issueDate)) {
            DialogUtil.showDialog(getActivity(),
                    "Error",
                    "Passport Issue Date is required.");

            return false;
        } else if (TextUtils.isEmpty(expiryDate)) {
            DialogUtil.showDialog(getActivity(),
                    "Error",
                    "Passport Expiry Date is required.");

            return false;
        } else if (TextUtils.isEmpty(number)) {
            DialogUtil.showDialog(getActivity(),
                    "Error",
                    "Passport Number is required.");

            return false;
        } else if (TextUtils.isEmpty(address)) {
            DialogUtil.showDialog(getActivity(),
                    "Error",
                    "Address is required.");

            return false;
        } else if (TextUtils.isEmpty(city)) {
            DialogUtil.showDialog(getActivity(),
                    "Error",
                    "City is required.");

            return false;
        } else if (TextUtils.isEmpty(district)) {
            DialogUtil.showDialog(getActivity(),
                    "Error",
                    "District is required.");

            return false;
        } else if (TextUtils.isEmpty(state)) {
            DialogUtil.showDialog(getActivity(),
                    "Error",
                    "State is required.");

            return false;
        } else if (TextUtils.isEmpty(pinCode)) {
            DialogUtil.showDialog(getActivity(),
                    "Error",
                    "Pin Code is required.");

            return false;
        }

        return true;
    }
}
