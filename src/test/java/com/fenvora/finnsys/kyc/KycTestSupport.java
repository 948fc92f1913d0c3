/*
 * Base for the KYC tests: it signs in investor 1004 through AppTestSupport and builds the video
 * KYC activity. Its helpers find the step on top of fragment_container, push steps onto it, and
 * fake the camera. The fake camera works by granting the permission, picking Camera, writing a
 * JPEG to the file the app expects and returning RESULT_OK. openKyc must run before view, top or
 * push, because activity is null until then.
 */
package com.fenvora.finnsys.kyc;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.fenvora.finnsys.AppTestSupport;
import com.fenvora.finnsys.R;
import com.fenvora.finnsys.activity.VideoKYCActivity;
import com.fenvora.finnsys.fragment.POAFragment;
import com.fenvora.finnsys.fragment.POIFragment;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Map;

/** Dev (KYC not done) in the KYC steps, with the camera answered as a phone's would. */
abstract class KycTestSupport extends AppTestSupport {

    /**
     * The field is null until openKyc runs, and it is rebuilt in every test.
     */
    protected VideoKYCActivity activity;

    /** FileProvider keeps the folders it first resolved, and every test has folders of its own. */
    @Before
    public void forgetFileProviderFolders() throws Exception {
        // The private static cache is cleared by reflection before each test. Otherwise
        // FileProvider would keep folder roots resolved for an earlier test, and photo paths would
        // point outside this test's folders.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /** Signs in as Dev and opens the KYC steps on their welcome screen. */
    protected void openKyc() throws IOException {
        signIn("1004");
        // setup drives the activity to resumed, so its welcome step is on screen when this
        // returns.
        activity = Robolectric.buildActivity(VideoKYCActivity.class).setup().get();
    }

    /** Opens the KYC steps and proceeds past the country check and the onboarding login. */
    protected void openIdentityStep() throws IOException {
        openKyc();
        // With the fake server's defaults, this single tap passes both the country check and the
        // onboarding login.
        view(R.id.rlProceed).performClick();
        waitUntil(() -> top() instanceof POIFragment);
    }

    /** Uploads a PAN card photo in the identity step and reads it: the address step opens. */
    protected void proveIdentity() throws IOException {
        takePhoto(view(R.id.llUpload));
        waitUntil(() -> view(R.id.rlProceed).getVisibility() == View.VISIBLE);
        view(R.id.rlProceed).performClick();
        waitUntil(() -> top() instanceof POAFragment);
    }

    protected Fragment top() {
        // fragment_container holds the KYC steps, and whatever sits there is the current step.
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** A view of the step on top. */
    protected View view(int id) {
        return top().getView().findViewById(id);
    }

    /** Adds a step on top, as the step before it does. */
    protected void push(Fragment step) {
        activity.getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, step).addToBackStack(null).commit();
        // A commit only runs later, so idling lets view() find the new step right away.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps an upload button, picks "Camera" and lets the camera write a photo where it was asked to. */
    protected void takePhoto(View uploadButton) throws IOException {
        // The permission is granted beforehand, so the camera starts without the request flow the
        // identity test walks through.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        uploadButton.performClick();
        // Item 0 of the source picker is Camera.
        shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        answerCamera();
    }

    /** The camera the app started writes a photo where it was asked to. */
    protected void answerCamera() throws IOException {
        // The started intent is kept so that the result can be delivered against that same
        // request.
        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The file goes into the Pictures folder under the name app_image.jpg, where the app is
        // expected to look for the photo.
        File photo = new File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "app_image.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // The picture is a blank 1200 by 800 bitmap, compressed as JPEG at quality 90.
            Bitmap.createBitmap(1200, 800, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The result carries no data intent, so the app has to read the photo from the file it
        // named.
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
    }

    /** Taps the positive button of the dialog showing. */
    protected static void confirmDialog() {
        ((Button) ShadowDialog.getLatestDialog().findViewById(android.R.id.button1)).performClick();
        // Idling runs the work the click posted before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
