/*
 * Drives the address-proof step through its three dropdown choices, at positions 0, 1 and 2, on
 * top of the identity step. Photos come from the shared camera helper, and the fake server answers
 * the uploads and reads. The helpers look inside the child fragment held in poa_container, so a
 * field lookup always finds the document form currently shown, not the outer step. A happy-path
 * test runs pick, upload, recognise and confirm in that order, then checks both the activity's KYC
 * data and the onboarding record the server stored. The other tests cover failed uploads, going
 * back, and a confirmation answered after the step was left.
 */
package com.fenvora.finnsys.kyc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.fenvora.finnsys.R;
import com.fenvora.finnsys.fragment.KYCDetailsFragment;
import com.fenvora.finnsys.fragment.POAFragment;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class KycAddressProofTest extends KycTestSupport {

    /** Opens the address step (as the identity step does) with one document picked in its dropdown. */
    private void pick(int document) throws Exception {
        // The identity step has to be open first because the address step is pushed onto the same
        // back stack, so going back returns to it.
        openIdentityStep();
        push(POAFragment.newInstance());
        ((Spinner) view(R.id.spDocumentType)).setSelection(document);
        // The dropdown's selection listener runs through the main looper and swaps in the child
        // form. Without idling here, document() would still find the previous form or none at all.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Fragment document() {
        // This is looked up on every call rather than kept, because changing the dropdown replaces
        // the child fragment.
        return top().getChildFragmentManager().findFragmentById(R.id.poa_container);
    }

    private View field(int id) {
        return document().getView().findViewById(id);
    }

    private EditText input(int id) {
        // The ids name the TextInputLayout wrappers, so the text field itself is taken from inside
        // them.
        return ((TextInputLayout) field(id)).getEditText();
    }

    private void upload(int button, int done) throws Exception {
        takePhoto(field(button));
        // Each call waits on a marker that differs by side. A front photo shows its complete view,
        // and the last photo shows rlProceed.
        waitUntil(() -> field(done).getVisibility() == View.VISIBLE);
    }

    /** PROCEED reads the document into the form. */
    private void recognise() {
        field(R.id.rlProceed).performClick();
        // The label turning to VERIFY & PROCEED is the only sign waited on that the read has
        // finished and filled the form.
        waitUntil(() -> "VERIFY & PROCEED".contentEquals(((TextView) field(R.id.tvProceed)).getText()));
    }

    /** VERIFY & PROCEED, then "Yes, This is correct!": the form is saved and the details step opens. */
    private String confirm() {
        field(R.id.rlProceed).performClick();
        // The message is taken before the dialog is confirmed, because confirming taps its
        // positive button and the dialog then goes away.
        String verify = dialogMessage();
        confirmDialog();
        waitUntil(() -> top() instanceof KYCDetailsFragment);
        return verify;
    }

    private JsonObject saved(String form) {
        // Forms are read by their JSON sub-object name from the onboarding record of investor
        // 1004, the one signed in.
        return server.find("onboardings", "invid", "1004").getAsJsonObject(form);
    }

    /** A photo whose upload fails: the upload button shows again for another. */
    private void uploadFails(int button) throws Exception {
        takePhoto(field(button));
        // A failure shows up as the same upload button becoming visible again; a success would
        // leave it hidden.
        waitUntil(() -> field(button).getVisibility() == View.VISIBLE);
    }

    @Test
    public void aPhotoNotUploadedWithoutAConnectionOrByAnErrorCanBeTakenAgain() throws Exception {
        pick(1);
        ConnectivityManager cm = activity.getSystemService(ConnectivityManager.class);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // The current network is kept so it can be put back, and a null active network makes the
        // first upload run with no connection.
        shadowOf(cm).setActiveNetworkInfo(null);
        uploadFails(R.id.llUpload);
        shadowOf(cm).setActiveNetworkInfo(network);
        // With the connection back, the second failure comes from the server answering the upload
        // with 500 and an empty body.
        reply(r -> r.path.endsWith("/api/files/upload"), 500, "");
        uploadFails(R.id.llUpload);
        // Positions 0 and 2 take two sides, so their first button is llUploadFront rather than
        // llUpload.
        for (int document : new int[]{0, 2}) {
            ((Spinner) view(R.id.spDocumentType)).setSelection(document);
            shadowOf(Looper.getMainLooper()).idle();
            uploadFails(R.id.llUploadFront);
        }
    }

    @Test
    public void aadhaarFrontAndBackAreReadAndTheConfirmedAddressSaved() throws Exception {
        pick(0);
        upload(R.id.llUploadFront, R.id.rlUploadCompleteFront);
        upload(R.id.llUploadBack, R.id.rlProceed);
        // Once both sides are uploaded, the dropdown is hidden, so the document type cannot change
        // while it is being read.
        assertEquals(View.GONE, view(R.id.llDocumentType).getVisibility());
        recognise();
        assertEquals("Dev Shah", input(R.id.inputName).getText().toString());
        assertEquals("30/09/1991", input(R.id.inputDOB).getText().toString());
        assertEquals("Mumbai Suburban", input(R.id.inputDistrict).getText().toString());
        assertEquals("Maharashtra", input(R.id.inputState).getText().toString());
        // The four boxes are joined in order, and together they hold only the four digits the read
        // supplied.
        assertEquals("1234", ((EditText) field(R.id.etAadhar1)).getText().toString() + ((EditText) field(R.id.etAadhar2)).getText()
                + ((EditText) field(R.id.etAadhar3)).getText() + ((EditText) field(R.id.etAadhar4)).getText());

        // Blanking the name shows that validation runs before saving: a dialog names the field,
        // and the step stays open until it is filled again.
        input(R.id.inputName).setText("");
        field(R.id.rlProceed).performClick();
        assertEquals("Name is required.", dialogMessage());
        confirmDialog();
        input(R.id.inputName).setText("Dev Shah");

        assertTrue(confirm().contains("with your AADHAR CARD"));
        assertEquals("400069", activity.kycData.invPincode);
        assertEquals("1234", activity.kycData.invLast4DigitsOfAadhaar);
        // The uid is stored as the last four digits left-padded with zeros to twelve characters,
        // so 1234 becomes 000000001234.
        assertEquals("000000001234", saved("addressProof").get("uid").getAsString());
        assertEquals("Mumbai", saved("corrAddressProof").get("city").getAsString());
    }

    @Test
    public void theDrivingLicenceIsReadAndTheConfirmedAddressSaved() throws Exception {
        pick(1);
        upload(R.id.llUpload, R.id.rlProceed);
        // back before reading: the photo is dropped and the dropdown shows again
        activity.onBackPressed();
        // The back press pops the child form through the looper. The checks that follow need that
        // pop to have run.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, view(R.id.llDocumentType).getVisibility());
        assertEquals(View.VISIBLE, field(R.id.llUpload).getVisibility());
        assertTrue(top() instanceof POAFragment);

        upload(R.id.llUpload, R.id.rlProceed);
        recognise();
        assertEquals("MH02 20110012345", input(R.id.inputNumber).getText().toString());
        assertEquals("29/09/2031", input(R.id.inputExpiryDate).getText().toString());
        assertTrue(confirm().contains("DRIVING LICENSE"));
        assertEquals("Flat 4, Sai Krupa, Teli Gali, Andheri East, Mumbai, Maharashtra 400069", activity.kycData.invAddress);
        // Unlike position 0, which stores 1234, the licence path leaves the Aadhaar digits empty
        // in the KYC data.
        assertEquals("", activity.kycData.invLast4DigitsOfAadhaar);
        assertEquals("drivingLicence", saved("addressProof").get("type").getAsString());
    }

    @Test
    public void thePassportPagesAreReadAndTheConfirmedAddressSaved() throws Exception {
        pick(2);
        upload(R.id.llUploadFront, R.id.rlUploadCompleteFront);
        upload(R.id.llUploadBack, R.id.rlProceed);
        recognise();
        assertEquals("Z1234567", input(R.id.inputNumber).getText().toString());
        assertEquals("30/09/1991", input(R.id.inputDOB).getText().toString());
        assertTrue(confirm().contains("with your PASSPORT"));
        assertEquals("Mumbai", activity.kycData.invCity);
        assertEquals("Z1234567", saved("corrAddressProof").get("passportNumber").getAsString());
    }

    @Test
    public void aPassportFormSavedAfterTheStepWasLeftIsDropped() throws Exception {
        pick(2);
        upload(R.id.llUploadFront, R.id.rlUploadCompleteFront);
        upload(R.id.llUploadBack, R.id.rlProceed);
        recognise();
        // This confirms the read form and starts the save, then leaves the step before the save
        // answers. The dialog the save raised must close rather than stay over a step that is
        // gone.
        field(R.id.rlProceed).performClick();
        confirmDialog();
        activity.getSupportFragmentManager().popBackStackImmediate();
        waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
    }
}
