/*
 * Covers the identity step and the details step, each pushed onto the back stack that the support
 * class sets up. The identity test goes through the real permission path instead of pre-granting
 * the camera, then checks the read fields and the static photo URL. The details test clears the
 * validation dialogs one at a time, in the order the step checks its fields, before the video step
 * opens.
 */
package com.fenvora.finnsys.kyc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.RadioButton;
import android.widget.Spinner;

import com.fenvora.finnsys.R;
import com.fenvora.finnsys.activity.VideoKYCActivity;
import com.fenvora.finnsys.fragment.KYCDetailsFragment;
import com.fenvora.finnsys.fragment.POAFragment;
import com.fenvora.finnsys.fragment.POIFragment;
import com.fenvora.finnsys.fragment.VideoKycFragment;
import com.google.android.material.textfield.TextInputLayout;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class KycStepsTest extends KycTestSupport {

    @Test
    public void thePanCardPhotoIsUploadedAndReadIntoTheKycData() throws Exception {
        openIdentityStep();

        // the camera permission is asked for by the activity; its answer reaches the step that asked
        view(R.id.llUpload).performClick();
        // Item 0 is the Camera choice in the source picker.
        shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        // The positive answer on the dialog that follows leads to the permission request asserted
        // on the next line.
        confirmDialog();
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // The shadow does not call back by itself, so the grant is delivered to the activity
        // directly. The activity must pass it on to the step that asked.
        activity.onRequestPermissionsResult(15, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        // The camera can only be answered after the grant, because the capture intent is started
        // from the permission result.
        answerCamera();
        waitUntil(() -> view(R.id.rlProceed).getVisibility() == View.VISIBLE);

        view(R.id.rlProceed).performClick();
        waitUntil(() -> top() instanceof POAFragment);
        assertEquals("DEV SHAH", activity.kycData.invName);
        assertEquals("DDSPS1357J", activity.kycData.invPan);
        assertEquals("30/09/1991", activity.kycData.invDob);
        // The photo URL lands on a static field of the video activity and points into the fake
        // server's files path.
        assertTrue(VideoKYCActivity.userPhotoImageURL.startsWith(server.url() + "/api/files/"));

        // back from the address step to this one
        activity.onBackPressed();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(top() instanceof POIFragment);
    }

    @Test
    public void theDetailsTheDocumentsLackGoIntoTheKycDataBeforeTheVideo() throws Exception {
        openIdentityStep();
        push(KYCDetailsFragment.newInstance());
        view(R.id.rlProceed).performClick();
        // Gender, city of birth and income are checked in that order, and each dialog has to be
        // dismissed before the next tap.
        assertEquals("Gender is required.", dialogMessage());
        confirmDialog();
        ((RadioButton) view(R.id.rdFemale)).setChecked(true);
        view(R.id.rlProceed).performClick();
        assertEquals("City of Birth is required.", dialogMessage());
        confirmDialog();
        ((TextInputLayout) view(R.id.inputPlaceOfBirth)).getEditText().setText("Pune");
        view(R.id.rlProceed).performClick();
        assertEquals("Annual Income is required.", dialogMessage());
        confirmDialog();
        ((Spinner) view(R.id.spIncome)).setSelection(3);

        view(R.id.rlProceed).performClick();
        // Moving to the video step is a fragment transaction, so the looper must run before the
        // top step is checked.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(top() instanceof VideoKycFragment);
        assertEquals("F", activity.kycData.invGender);
        assertEquals("Pune", activity.kycData.invBirthPlace);
        assertEquals("33", activity.kycData.invIncome);
    }
}
