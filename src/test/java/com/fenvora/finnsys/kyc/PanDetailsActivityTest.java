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
        signIn("1004");
        PanDetailsActivity pan = Robolectric.buildActivity(PanDetailsActivity.class).setup().get();
        EditText input = ((TextInputLayout) pan.findViewById(R.id.inputPAN)).getEditText();

        input.setText("DDSPS135J");
        pan.findViewById(R.id.rlProceed).performClick();
        assertEquals("Please enter a valid PAN.", dialogMessage());
        assertNull(shadowOf(pan).getNextStartedActivity());

        input.setText("ddsps1357k");
        pan.findViewById(R.id.rlProceed).performClick();
        waitUntil(pan::isFinishing);
        assertEquals("DDSPS1357K", SessionUtil.getValueForKey(pan, "pan"));
        Intent next = shadowOf(pan).getNextStartedActivity();
        assertEquals(VideoKYCActivity.class.getName(), next.getComponent().getClassName());

        // once the server holds the KYC as done, the PAN leads nowhere else
        server.find("investors", "invid", "1004").addProperty("kycstat", "SUBMITTED");
        pan = Robolectric.buildActivity(PanDetailsActivity.class).setup().get();
        pan.findViewById(R.id.rlProceed).performClick();
        waitUntil(pan::isFinishing);
        assertEquals("SUBMITTED", SessionUtil.getValueForKey(pan, "kyc_stat"));
        assertNull(shadowOf(pan).getNextStartedActivity());
    }
}
