/*
 * Runs an account-creation flow in three stages on one screen. A WebView first posts stored
 * session values to a creation form. When the WebView reaches a success page, the CAN and bank
 * count are read from that page's query, and the proof section opens with one row per bank. Each
 * row takes a camera or gallery image, which is resized, written to a cache file and uploaded as
 * multipart. Once every bank proof is in, getCanStatus polls again five seconds after each reply,
 * through startTimer, until no nominee links remain, and then shows a success dialog.
 */
package com.fenvora.finnsys.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.fenvora.finnsys.R;
import com.fenvora.finnsys.api.mfu.MfuRestClient;
import com.fenvora.finnsys.common.AppConstants;
import com.fenvora.finnsys.common.Config;
import com.fenvora.finnsys.common.DialogUtil;
import com.fenvora.finnsys.common.IDialogCallback;
import com.fenvora.finnsys.common.NetworkUtil;
import com.fenvora.finnsys.common.SessionUtil;
import com.fenvora.finnsys.common.Utility;
import com.fenvora.finnsys.model.mfu.cans.MfuCanProofUploadResponse;
import com.fenvora.finnsys.model.mfu.cans.MfuCanStatusResponse;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;

public class MfuCreateCanActivity extends AppCompatActivity implements IDialogCallback {
    /**
     * Number of bank proofs required, parsed from the success page's query. It controls how many
     * bank rows are shown and when uploading is complete.
     */
    private int bankCount;
    /**
     * Count of proofs the server accepted with code 1; it is compared against bankCount after each
     * success.
     */
    private int uploadedProofs;
    /**
     * Row (1, 2 or 3) tapped before the image dialog opened; the upload callback reads it to
     * decide which row to mark done.
     */
    private int currentBank;
    /**
     * Kept between startCameraActivity and onActivityResult, because the captured photo is read
     * back from this URI rather than from the returned Intent.
     */
    private Uri mImageUri;
    private String can;
    /**
     * Which holders had a nominee link on the first status reply that had any. They stay fixed
     * afterwards, so a link that later empties shows as verified instead of hiding the row.
     */
    private boolean primaryHolderLink, secondHolderLink, thirdHolderLink;
    /**
     * Guards onPageFinished so the success page is parsed only once, even though loading another
     * page afterwards fires onPageFinished again.
     */
    private boolean firstTime;
    private CountDownTimer countDownTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_can);

        getSupportActionBar().setTitle("Create CAN");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(ContextCompat.getDrawable(this, R.drawable.ic_back_arrow_white));

        WebView webView = findViewById(R.id.gateway_webview);
        webView.getSettings().setJavaScriptEnabled(true);
        firstTime = true;
        // The client watches every finished page load; the form's own pages keep the progress bar
        // hidden and otherwise pass through unchanged.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                findViewById(R.id.progress_bar).setVisibility(View.GONE);

                // Clearing firstTime before loading another page matters: that load calls back
                // here, and any later URL containing the marker must not re-parse or re-open the
                // proof section.
                if (firstTime && url.contains("can-creation-success")) {
                    firstTime = false;
                    webView.setVisibility(View.GONE);
                    // Navigates the hidden WebView away from the success page, so that page is no
                    // longer what the WebView holds.
                    webView.loadUrl("https://www.google.com");

                    // Parsing depends on position, not on names: the first query pair gives the
                    // CAN and the second gives the bank count. For example, a query "a=X1&b=2"
                    // yields can "X1" and bankCount 2.
                    String[] paramStrings = url.split("\\?");
                    String[] paramGroup = paramStrings[1].split("&");

                    String[] canString = paramGroup[0].split("=");
                    can = canString[1];

                    String[] bankCountString = paramGroup[1].split("=");
                    bankCount = Integer.parseInt(bankCountString[1]);

                    // Only the success page leads to proof upload; before this, the proof rows
                    // have no click listeners.
                    setupProofSection();
                }
            }
        });
        // The request is a POST: the URL carries the ARN (prefixed with "ARN-") and the EUIN from
        // the session. The body is a form whose values go through Uri.encode, so characters such
        // as & or = in them cannot split the name=value pairs.
        String arn = "ARN-" + Config.getArn(this);
        webView.postUrl("https://mfu.provider.example/can-criteria?skipNomineeVerification=true&arn=" + arn + "&euin=" + SessionUtil.getValueForKey(this, "MFU_EUIN"),
                ("userName=" + Uri.encode(SessionUtil.getValueForKey(this, "username")) + "&password=" + Uri.encode(SessionUtil.getValueForKey(this, "password"))).getBytes());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow behaves exactly like the system back button; other items go to
        // the default handling.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Shows the bank rows and wires each one to the image-source dialog, with this activity as its
     * callback.
     */
    private void setupProofSection() {
        findViewById(R.id.rlProofSection).setVisibility(View.VISIBLE);

        // A bankCount of 1 hides rows 2 and 3, and 2 hides row 3. Any other value, such as 3,
        // leaves all three rows visible.
        if (bankCount == 1) {
            findViewById(R.id.rlSecondBank).setVisibility(View.GONE);
            findViewById(R.id.rlThirdBank).setVisibility(View.GONE);
        }
        else if (bankCount == 2) {
            findViewById(R.id.rlThirdBank).setVisibility(View.GONE);
        }

        findViewById(R.id.rlFirstBank).setOnClickListener(v -> {
            // Must be set before the dialog opens, because nothing else records which bank the
            // next chosen image belongs to.
            currentBank = 1;
            DialogUtil.dialogTakePhoto(MfuCreateCanActivity.this, "Image", MfuCreateCanActivity.this);
        });

        findViewById(R.id.rlSecondBank).setOnClickListener(v -> {
            currentBank = 2;
            DialogUtil.dialogTakePhoto(MfuCreateCanActivity.this, "Image", MfuCreateCanActivity.this);
        });

        findViewById(R.id.rlThirdBank).setOnClickListener(v -> {
            currentBank = 3;
            DialogUtil.dialogTakePhoto(MfuCreateCanActivity.this, "Image", MfuCreateCanActivity.this);
        });
    }

    @Override
    public void dialogResponse(String option, String value) {
        if (option.equalsIgnoreCase("Camera")) {
            // Without camera permission, the request is made and the capture starts later from
            // onRequestPermissionsResult, only if the permission is granted.
            if (!Utility.hasPermission(MfuCreateCanActivity.this, Manifest.permission.CAMERA)) {
                Utility.getCameraPermission(this);
            } else {
                startCameraActivity();
            }
        } else if (option.equalsIgnoreCase("Gallery")) {

            // The gallery opens only when both storage checks pass here. If not, the permission
            // results below re-check the other permission before opening it.
            if (Utility.getReadPermission(this) && Utility.getWritePermission(this)) {
                openGallery();
            }
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Each storage branch opens the gallery only after re-checking the other permission, so
        // the gallery needs both grants; a denial leaves the screen waiting for another tap.
        switch (requestCode) {
            case AppConstants.Request_Camera:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startCameraActivity();
                }
                break;
            case AppConstants.Request_Write_External_Storage:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (Utility.getReadPermission(this)) {
                        openGallery();
                    }
                }
                break;
            case AppConstants.Request_Read_External_Storage:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (Utility.getWritePermission(this)) {
                        openGallery();
                    }
                }
                break;
            default:
                break;
        }
    }

    public void startCameraActivity() {

        // The file name is fixed, so each capture overwrites the previous one in the app's
        // external Pictures directory. The URI is shared through the FileProvider authority given
        // here.
        mImageUri = FileProvider.getUriForFile(this, "com.honeymoneydhani", new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), "app_image.jpg"));

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri);
        // The result comes back to onActivityResult under Action_Camera.
        startActivityForResult(intent, AppConstants.Action_Camera);
    }

    public void openGallery() {
        // The Intent is wrapped in a chooser, and its result returns under Action_Gallery.
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        startActivityForResult(Intent.createChooser(intent, "Select File"), AppConstants.Action_Gallery);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed picks are ignored; the proof section stays as it was and no upload
        // starts.
        if (resultCode == RESULT_OK) {
            Uri selectedImageUri;

            Bitmap galleryBitmap = null;
            switch (requestCode) {
                case AppConstants.Action_Gallery:
                    if (data != null) {
                        selectedImageUri = data.getData();
                        // The gallery image is located through the URI in the returned Intent,
                        // unlike the camera path, which reads the file it asked the camera to
                        // write.
                        galleryBitmap = Utility.getBitmapFromUri(this, selectedImageUri);
                        uploadProofImage(galleryBitmap);
                    }

                    break;
                case AppConstants.Action_Camera:
                    Bitmap cameraBitmap = Utility.getBitmapFromUri(MfuCreateCanActivity.this, mImageUri);
                    if (cameraBitmap != null) {
                        uploadProofImage(cameraBitmap);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Turns the chosen image into a multipart file part and starts the upload. Any exception, such
     * as an I/O error, is only printed; no upload happens and no message is shown.
     */
    private void uploadProofImage(Bitmap bitmap) {
        try {
            // The image is passed to Utility.getResizedBitmap with 900 before compressing, which
            // keeps the upload size down.
            bitmap = Utility.getResizedBitmap(bitmap, 900);

            // One fixed cache file name is reused for every bank, so each upload overwrites the
            // last file before it is sent.
            File file = new File(getCacheDir(), "pan_image.jpg");
            file.createNewFile();

            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // Quality 100 is the highest JPEG quality; the only size control is the earlier
            // resize.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);

            byte[] bitmapData = bos.toByteArray();

            FileOutputStream fos = new FileOutputStream(file);
            fos.write(bitmapData);
            fos.flush();
            fos.close();

            RequestBody requestFile = RequestBody.create(MediaType.parse("image/jpg"), file);
            // The server receives the image under the form field "file", with the cache file's
            // name.
            MultipartBody.Part imageFile = MultipartBody.Part.createFormData("file", file.getName(), requestFile);
            canProofUpload(imageFile);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void canProofUpload(MultipartBody.Part imageFile) {
        if (NetworkUtil.isConnectedToInternet(this)) {
            // Hiding the proof rows during the request stops another bank from being tapped while
            // currentBank still refers to this upload.
            findViewById(R.id.rlProofSection).setVisibility(View.GONE);
            findViewById(R.id.progress_bar).setVisibility(View.VISIBLE);

            // Besides the image, the request sends two plain-text form fields, actionType and
            // imageType, with fixed values, for the CAN parsed earlier.
            MfuRestClient.mfuCanProofUpload(can, MultipartBody.Part.createFormData("actionType", null, RequestBody.create(MediaType.parse("text/plain"), "AD")), MultipartBody.Part.createFormData("imageType", null, RequestBody.create(MediaType.parse("text/plain"), "2#BP")),
                    imageFile, new Callback<MfuCanProofUploadResponse>() {
                        @Override
                        public void onResponse(Call<MfuCanProofUploadResponse> call, Response<MfuCanProofUploadResponse> response) {
                            MfuCanProofUploadResponse canProofUploadResponse = response.body();
                            // An empty body (for example from an HTTP error status) is handled as
                            // a failure, so the user sees the same error dialog.
                            if (canProofUploadResponse == null) {
                                onFailure(call, new HttpException(response));
                                return;
                            }

                            // Only code 1 counts as accepted; any other code restores the rows and
                            // shows the server's message, leaving uploadedProofs unchanged.
                            if (canProofUploadResponse.getCode() == 1) {

                                // The tapped row is greyed, its click listener removed and its
                                // label changed, so the same bank cannot be uploaded twice.
                                if (currentBank == 1) {
                                    findViewById(R.id.rlFirstBank).setBackground(AppCompatResources.getDrawable(MfuCreateCanActivity.this, R.drawable.bg_btn_grey_rounded_corners));
                                    findViewById(R.id.rlFirstBank).setOnClickListener(null);
                                    ((TextView) findViewById(R.id.tvFirstBank)).setText("FIRST BANK PROOF UPLOADED");
                                    findViewById(R.id.ivFirstBank).setVisibility(View.GONE);
                                } else if (currentBank == 2) {
                                    findViewById(R.id.rlSecondBank).setBackground(AppCompatResources.getDrawable(MfuCreateCanActivity.this, R.drawable.bg_btn_grey_rounded_corners));
                                    findViewById(R.id.rlSecondBank).setOnClickListener(null);
                                    ((TextView) findViewById(R.id.tvSecondBank)).setText("SECOND BANK PROOF UPLOADED");
                                    findViewById(R.id.ivSecondBank).setVisibility(View.GONE);
                                } else {
                                    findViewById(R.id.rlThirdBank).setBackground(AppCompatResources.getDrawable(MfuCreateCanActivity.this, R.drawable.bg_btn_grey_rounded_corners));
                                    findViewById(R.id.rlThirdBank).setOnClickListener(null);
                                    ((TextView) findViewById(R.id.tvThirdBank)).setText("THIRD BANK PROOF UPLOADED");
                                    findViewById(R.id.ivThirdBank).setVisibility(View.GONE);
                                }

                                uploadedProofs++;

                                // For example, with bankCount 2, the first success makes
                                // uploadedProofs 1 and shows the rows again. The second makes it 2
                                // and starts status checks, with the progress bar still showing.
                                if (bankCount == uploadedProofs) {
                                    getCanStatus();
                                } else {
                                    findViewById(R.id.rlProofSection).setVisibility(View.VISIBLE);
                                    findViewById(R.id.progress_bar).setVisibility(View.GONE);
                                }
                            } else {
                                findViewById(R.id.rlProofSection).setVisibility(View.VISIBLE);
                                findViewById(R.id.progress_bar).setVisibility(View.GONE);
                                DialogUtil.showDialog(MfuCreateCanActivity.this, getString(R.string.dialog_title_error), canProofUploadResponse.getMessage());
                            }
                        }

                        @Override
                        public void onFailure(Call<MfuCanProofUploadResponse> call, Throwable t) {
                            // Rows come back and the spinner stops, so the user can retry the same
                            // bank; currentBank is still set from the earlier tap.
                            findViewById(R.id.rlProofSection).setVisibility(View.VISIBLE);
                            findViewById(R.id.progress_bar).setVisibility(View.GONE);
                            String message = MfuCreateCanActivity.this.getString(R.string.error_generic_with_error_code) + t.getMessage();

                            DialogUtil.showDialog(MfuCreateCanActivity.this, MfuCreateCanActivity.this.getString(R.string.dialog_title_error), message);
                        }
                    });
        } else {
            Toast.makeText(this, getString(R.string.internet_connection_error), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Schedules one more status check five seconds later. Each reply that still has nominee links
     * calls this again, which produces the polling loop.
     */
    private void startTimer() {
        // A status reply that comes after the screen is gone starts no new wait.
        if (isDestroyed()) {
            return;
        }
        countDownTimer = new CountDownTimer(5000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                MfuCreateCanActivity.this.getCanStatus();
            }
        };
        countDownTimer.start();
    }

    @Override
    protected void onDestroy() {
        // Cancelling the pending countdown stops the polling loop from calling getCanStatus after
        // the screen has closed.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        super.onDestroy();
    }

    /**
     * Fetches the CAN's status. A code-1 reply either ends the flow with a success dialog or shows
     * the nominee rows and schedules the next poll.
     */
    private void getCanStatus() {
        if (NetworkUtil.isConnectedToInternet(this)) {
            MfuRestClient.mfuCanStatus(can, new Callback<MfuCanStatusResponse>() {
                @Override
                public void onResponse(Call<MfuCanStatusResponse> call, Response<MfuCanStatusResponse> response) {
                    // The spinner, still visible from the last proof upload, is hidden as soon as
                    // any reply arrives.
                    findViewById(R.id.progress_bar).setVisibility(View.GONE);

                    MfuCanStatusResponse canStatusResponse = response.body();
                    if (canStatusResponse == null) {
                        onFailure(call, new HttpException(response));
                        return;
                    }

                    // A code other than 1 does nothing further and does not call startTimer, so
                    // polling stops there.
                    if (canStatusResponse.getCode() == 1) {
                        // No remaining link for any holder is taken as complete: the dialog's only
                        // button goes home, and no further timer starts.
                        if (TextUtils.isEmpty(canStatusResponse.getPrimaryHolderNomineeLink()) && TextUtils.isEmpty(canStatusResponse.getSecondHolderNomineeLink()) && TextUtils.isEmpty(canStatusResponse.getThirdHolderNomineeLink())) {
                            new AlertDialog.Builder(MfuCreateCanActivity.this)
                                    .setTitle("Success!")
                                    .setMessage("Your CAN creation request is successfully submitted and a provisional CAN \"" + can + "\" is alloted. Please wait for the CAN to be approved before initiating a transaction.")
                                    .setPositiveButton("Back to Dashboard", (dialogInterface, i) -> {
                                        Utility.goToHome(MfuCreateCanActivity.this);
                                    })
                                    .show();
                        } else {
                            findViewById(R.id.rlNomineeSection).setVisibility(View.VISIBLE);

                            // The flags are captured only while all three are false, which in
                            // practice means the first reply that has any link. For example, a
                            // reply with links for the primary and second holders sets them true
                            // and true and the third false.
                            if (!primaryHolderLink && !secondHolderLink && !thirdHolderLink) {
                                primaryHolderLink = !TextUtils.isEmpty(canStatusResponse.getPrimaryHolderNomineeLink());
                                secondHolderLink = !TextUtils.isEmpty(canStatusResponse.getSecondHolderNomineeLink());
                                thirdHolderLink = !TextUtils.isEmpty(canStatusResponse.getThirdHolderNomineeLink());
                            }

                            if (primaryHolderLink) {
                                // A holder that had a link at first but has none now is shown as
                                // verified and can no longer be tapped.
                                if (TextUtils.isEmpty(canStatusResponse.getPrimaryHolderNomineeLink())) {
                                    findViewById(R.id.rlPrimaryHolder).setBackground(AppCompatResources.getDrawable(MfuCreateCanActivity.this, R.drawable.bg_btn_grey_rounded_corners));
                                    findViewById(R.id.rlPrimaryHolder).setOnClickListener(null);
                                    ((TextView) findViewById(R.id.tvPrimaryHolder)).setText("PRIMARY HOLDER NOMINEE VERIFIED");
                                    findViewById(R.id.ivPrimaryHolder).setVisibility(View.GONE);
                                } else {
                                    // The listener is replaced on every poll, so a tap always
                                    // opens the link from the latest reply, in an external app
                                    // through ACTION_VIEW.
                                    findViewById(R.id.rlPrimaryHolder).setOnClickListener(view -> {
                                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(canStatusResponse.getPrimaryHolderNomineeLink()));
                                        startActivity(browserIntent);
                                    });
                                }
                            } else {
                                // Holders that had no link on the first reply stay hidden for the
                                // rest of the flow.
                                findViewById(R.id.rlPrimaryHolder).setVisibility(View.GONE);
                            }

                            if (secondHolderLink) {
                                if (TextUtils.isEmpty(canStatusResponse.getSecondHolderNomineeLink())) {
                                    findViewById(R.id.rlSecondHolder).setBackground(AppCompatResources.getDrawable(MfuCreateCanActivity.this, R.drawable.bg_btn_grey_rounded_corners));
                                    findViewById(R.id.rlSecondHolder).setOnClickListener(null);
                                    ((TextView) findViewById(R.id.tvSecondHolder)).setText("SECOND HOLDER NOMINEE VERIFIED");
                                    findViewById(R.id.ivSecondHolder).setVisibility(View.GONE);
                                } else {
                                    findViewById(R.id.rlSecondHolder).setOnClickListener(view -> {
                                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(canStatusResponse.getSecondHolderNomineeLink()));
                                        startActivity(browserIntent);
                                    });
                                }
                            } else {
                                findViewById(R.id.rlSecondHolder).setVisibility(View.GONE);
                            }

                            if (thirdHolderLink) {
                                if (TextUtils.isEmpty(canStatusResponse.getThirdHolderNomineeLink())) {
                                    findViewById(R.id.rlThirdHolder).setBackground(AppCompatResources.getDrawable(MfuCreateCanActivity.this, R.drawable.bg_btn_grey_rounded_corners));
                                    findViewById(R.id.rlThirdHolder).setOnClickListener(null);
                                    ((TextView) findViewById(R.id.tvThirdHolder)).setText("THIRD HOLDER NOMINEE VERIFIED");
                                    findViewById(R.id.ivThirdHolder).setVisibility(View.GONE);
                                } else {
                                    findViewById(R.id.rlThirdHolder).setOnClickListener(view -> {
                                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(canStatusResponse.getThirdHolderNomineeLink()));
                                        startActivity(browserIntent);
                                    });
                                }
                            } else {
                                findViewById(R.id.rlThirdHolder).setVisibility(View.GONE);
                            }

                            // Reached only while at least one link is still present, so polling
                            // goes on until every holder's link comes back empty.
                            startTimer();
                        }
                    }
                }

                @Override
                public void onFailure(Call<MfuCanStatusResponse> call, Throwable t) {
                    String message = MfuCreateCanActivity.this.getString(R.string.error_generic_with_error_code) + t.getMessage();

                    DialogUtil.showDialog(MfuCreateCanActivity.this, MfuCreateCanActivity.this.getString(R.string.dialog_title_error), message);
                }
            });
        } else {
            // Without a connection no request is made and no timer is set, so polling also stops
            // here.
            Toast.makeText(this, getString(R.string.internet_connection_error), Toast.LENGTH_LONG).show();
        }
    }
}
