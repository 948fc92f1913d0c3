/*
 * Drives the PAN entry screen under Robolectric against the test server. A malformed PAN is
 * refused with a dialog and starts nothing. A well-formed PAN, upper-cased if typed in lowercase,
 * is saved to the session. When the server holds no done KYC for it, the screen hands off to video
 * KYC. A PAN whose KYC is recorded as done only stores the investor's status and finishes.
 */
package com.fenvora.finnsys.kyc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.fenvora.finnsys.R;
import com.fenvora.finnsys.activity.PanDetailsActivity;
import com.fenvora.finnsys.activity.VideoKYCActivity;
import com.fenvora.finnsys.common.SessionUtil;
import com.google.android.material.textfield.TextInputLayout;

import org.junit.Test;
import org.robolectric.Robolectric;

public class PanDetailsActivityTest extends KycTestSupport {

    @Test
    public void aValidPanIsSavedAndOpensTheKycStepsWhileKycIsNotDone() throws Exception {
        // Signs in investor 1004, whose investor record on the server is edited below to set its
        // KYC status.
        signIn("1004");
        PanDetailsActivity pan = Robolectric.buildActivity(PanDetailsActivity.class).setup().get();
        EditText input = ((TextInputLayout) pan.findViewById(R.id.inputPAN)).getEditText();

        // Nine characters, one short of a PAN's ten, so the check fails; the null next activity
        // shows nothing was started.
        input.setText("DDSPS135J");
        pan.findViewById(R.id.rlProceed).performClick();
        assertEquals("Please enter a valid PAN.", dialogMessage());
        assertNull(shadowOf(pan).getNextStartedActivity());

        // a PAN that no KYC record holds is not KYC-compliant
        server.find("investors", "invid", "1004").addProperty("kycstat", "SUBMITTED");
        // Typed in lowercase; the saved value asserted below shows it is upper-cased before it is
        // stored.
        input.setText("ddsps1357k");
        pan.findViewById(R.id.rlProceed).performClick();
        // The click waits on a server reply, so the test polls until the activity finishes instead
        // of checking at once.
        waitUntil(pan::isFinishing);
        assertEquals("DDSPS1357K", SessionUtil.getValueForKey(pan, "pan"));
        Intent next = shadowOf(pan).getNextStartedActivity();
        assertEquals(VideoKYCActivity.class.getName(), next.getComponent().getClassName());

        // the investor's own PAN, whose KYC the server holds as done, leads nowhere else
        pan = Robolectric.buildActivity(PanDetailsActivity.class).setup().get();
        ((TextInputLayout) pan.findViewById(R.id.inputPAN)).getEditText().setText("DDSPS1357J");
        pan.findViewById(R.id.rlProceed).performClick();
        waitUntil(pan::isFinishing);
        // kyc_stat matches the value set on the server's investor record above, so the status was
        // fetched and stored, and no further screen was opened.
        assertEquals("SUBMITTED", SessionUtil.getValueForKey(pan, "kyc_stat"));
        assertNull(shadowOf(pan).getNextStartedActivity());
    }
}
