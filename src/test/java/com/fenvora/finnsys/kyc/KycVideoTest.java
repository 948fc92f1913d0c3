/*
 * Tests the video step, entered either by pushing it in a chosen DocumentState or by going through
 * the earlier steps. startRecording registers a fake recorder and starts the recording.
 * recordVideo builds on it by writing the video file and returning the result, which ends at the
 * e-verify dialog. The longest test goes from the identity step all the way to submission,
 * e-signing through the fake server's pages before the final submit. The last test checks where
 * INVEST NOW leads for each gateway name set on the advisor.
 */
package com.fenvora.finnsys.kyc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.fenvora.finnsys.R;
import com.fenvora.finnsys.activity.CreateClientActivity;
import com.fenvora.finnsys.activity.HomeActivity;
import com.fenvora.finnsys.common.SessionUtil;
import com.fenvora.finnsys.fragment.KYCDetailsFragment;
import com.fenvora.finnsys.fragment.VideoKycFragment;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.io.File;

public class KycVideoTest extends KycTestSupport {

    private String label() {
        return ((TextView) view(R.id.tvProceed)).getText().toString();
    }

    /** START: the number to read out is shown; RECORD NOW starts the front camera. */
    private Intent startRecording() {
        // A recorder activity is registered for ACTION_VIDEO_CAPTURE with the default category, so
        // the capture intent resolves in the package manager.
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Record");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(camera);
        IntentFilter recorder = new IntentFilter(MediaStore.ACTION_VIDEO_CAPTURE);
        recorder.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(camera, recorder);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        assertEquals("START", label());
        view(R.id.rlProceed).performClick();
        // The code dialog appears asynchronously after START, so the test waits for its tvCode
        // view to exist.
        waitUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.tvCode) != null);
        // The number shown must be the randNumber on the onboarding record of investor 1004.
        assertEquals(server.find("onboardings", "invid", "1004").get("randNumber").getAsString(),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tvCode)).getText().toString());
        ShadowDialog.getLatestDialog().findViewById(R.id.tvRecordNow).performClick();
        Intent record = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, record.getAction());
        return record;
    }

    /** The front camera records the video, which is uploaded and matched. */
    private void recordVideo() throws Exception {
        Intent record = startRecording();
        // A few bytes are written under the fixed name in the Movies folder, so that the app finds
        // a video file at the path it gave the camera.
        Files.write(new File(activity.getExternalFilesDir(Environment.DIRECTORY_MOVIES), "app_video.mp4").toPath(), new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
        shadowOf(activity).receiveResult(record, Activity.RESULT_OK, null);
        // Upload and matching are finished once the e-verify dialog shows.
        waitUntil(() -> dialogMessage().startsWith("As per KYC norms, you are required to e-verify"));
    }

    @Test
    public void aVideoTheCameraDidNotSaveIsToldAndASubmitAnsweredAfterLeavingIsDropped() throws Exception {
        openIdentityStep();
        push(VideoKycFragment.newInstance(VideoKycFragment.DocumentState.CAPTURE_VIDEO));
        // No video file is written here, so the result points at nothing. A toast reports it, and
        // the label goes back to START.
        shadowOf(activity).receiveResult(startRecording(), Activity.RESULT_OK, null);
        waitUntil(() -> "Something went wrong. Please try again.".equals(ShadowToast.getTextOfLatestToast()) && "START".equals(label()));

        // The submit is tapped and the step is popped at once. The dialog it raised must close
        // rather than stay over a step that is gone.
        push(VideoKycFragment.newInstance(VideoKycFragment.DocumentState.CONTRACT_CREATED));
        view(R.id.rlProceed).performClick();
        activity.getSupportFragmentManager().popBackStackImmediate();
        waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aRefusedVideoStartShowsTheMessagesOfItsJsonError() throws Exception {
        openIdentityStep();
        push(VideoKycFragment.newInstance(VideoKycFragment.DocumentState.CAPTURE_VIDEO));
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Returning null lets the default server answer every other path, while the execute call
        // gets a 400 with a nested JSON error body.
        server.override = r -> {
            if (!r.path.endsWith("/onboardings/execute")) {
                return null;
            }
            r.status = 400; // sent as application/json; charset=utf-8
            return JsonParser.parseString("{\"errors\": [{\"errors\": [{\"message\": \"Video service is down\"}]}]}");
        };
        view(R.id.rlProceed).performClick();
        waitUntil(() -> !dialogMessage().isEmpty());
        // The message reads Video Start followed by each inner message, and each message ends with
        // a newline.
        assertEquals("Something went wrong. Error: Video Start Video service is down\n", dialogMessage());
    }

    @Test
    public void theRecordedVideoIsUploadedAndMatchedWithThePanPhoto() throws Exception {
        openIdentityStep();
        proveIdentity();
        push(VideoKycFragment.newInstance(VideoKycFragment.DocumentState.CAPTURE_VIDEO));
        recordVideo();
        // A videoVerified entry on the onboarding record shows that the upload and the match
        // reached the server.
        assertTrue(server.find("onboardings", "invid", "1004").has("videoVerified"));
    }

    @Test
    public void afterEverySteptheESignedApplicationIsSubmitted() throws Exception {
        openIdentityStep();
        proveIdentity();
        // the address by driving licence
        ((Spinner) view(R.id.spDocumentType)).setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        // The child form is captured once and reused, because the dropdown is not touched again
        // after this.
        Fragment licence = top().getChildFragmentManager().findFragmentById(R.id.poa_container);
        takePhoto(licence.getView().findViewById(R.id.llUpload));
        waitUntil(() -> licence.getView().findViewById(R.id.rlProceed).getVisibility() == View.VISIBLE);
        licence.getView().findViewById(R.id.rlProceed).performClick();
        waitUntil(() -> "VERIFY & PROCEED".contentEquals(((TextView) licence.getView().findViewById(R.id.tvProceed)).getText()));
        licence.getView().findViewById(R.id.rlProceed).performClick();
        confirmDialog();
        waitUntil(() -> top() instanceof KYCDetailsFragment);
        // the details
        view(R.id.rdMale).performClick();
        ((TextInputLayout) view(R.id.inputPlaceOfBirth)).getEditText().setText("Mumbai");
        ((Spinner) view(R.id.spIncome)).setSelection(2);
        view(R.id.rlProceed).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        recordVideo();

        // PROCEED opens the e-sign page; submitting before signing asks to e-sign again
        confirmDialog();
        waitUntil(() -> "SUBMIT KYC".equals(label()));
        String esign = shadowOf(activity).getNextStartedActivity().getDataString();
        assertTrue(esign, esign.startsWith(server.url() + "/kyc/esign/"));
        view(R.id.rlProceed).performClick();
        // Submitting before e-signing is refused with a dialog, and the label stays SUBMIT KYC.
        waitUntil(() -> dialogMessage().startsWith("Oops! looks like your e-verification is not completed."));

        // The first fetch with an empty body loads the e-sign page. The second sends the last OTP
        // the server issued, which completes the signing.
        fetch(esign, "");
        fetch(esign, "otp=" + server.lastOtp("9000000004"));
        view(R.id.rlProceed).performClick();
        waitUntil(() -> "INVEST NOW".equals(label()));
        assertEquals("SUBMITTED", SessionUtil.getValueForKey(activity, "kyc_stat"));
        JsonObject dev = server.find("investors", "invid", "1004");
        // The investor record is updated asynchronously, so the test waits for birth_place before
        // reading the other fields.
        waitUntil(() -> dev.has("birth_place"));
        assertEquals("SUBMITTED", dev.get("kycstat").getAsString());
        // The date of birth read from the PAN card is stored in day, short month name, year form.
        assertEquals("30-Sep-1991", dev.get("invdob").getAsString());
        assertEquals("32", dev.get("income").getAsString());
        assertEquals("M", dev.get("gender").getAsString());
        assertEquals("400069", dev.get("pincode").getAsString());
    }

    @Test
    public void investNowOpensAccountCreationOnTheAdvisorsNseOrBseGateway() throws Exception {
        // Only openKyc runs here, and the EXECUTED state is pushed directly, without going through
        // the earlier steps.
        openKyc();
        push(VideoKycFragment.newInstance(VideoKycFragment.DocumentState.EXECUTED));
        assertEquals("INVEST NOW", label());
        view(R.id.rlProceed).performClick();
        // The activity finishes after it starts the next one, so finishing marks the moment the
        // started intent can be read.
        waitUntil(activity::isFinishing);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(CreateClientActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("isKycFlow", false));
        // The advisor's gateway name and its application id are stored in the session.
        assertEquals("NSE", SessionUtil.getValueForKey(activity, "GWNAME"));
        assertEquals("MFS3350", SessionUtil.getValueForKey(activity, "NSE_APPL_ID"));

        for (String gateway : new String[]{"BSE", "MFU"}) {
            server.find("advisors", "ARN", "3350").getAsJsonObject("gateway").addProperty("GWNAME", gateway);
            // A fresh activity is built on each pass because the previous one has finished.
            activity = org.robolectric.Robolectric.buildActivity(com.fenvora.finnsys.activity.VideoKYCActivity.class).setup().get();
            push(VideoKycFragment.newInstance(VideoKycFragment.DocumentState.EXECUTED));
            view(R.id.rlProceed).performClick();
            waitUntil(activity::isFinishing);
            next = shadowOf(activity).getNextStartedActivity();
            // BSE leads to account creation, while MFU goes to the home screen.
            assertEquals(gateway.equals("BSE") ? CreateClientActivity.class.getName() : HomeActivity.class.getName(), next.getComponent().getClassName());
        }
        assertEquals("BSE", SessionUtil.getValueForKey(activity, "GWNAME"));
        // The BSE user id is stored in the session once that gateway is used.
        assertEquals("335001", SessionUtil.getValueForKey(activity, "BSE_USER_ID"));
    }
}
