package com.fenvora.finnsys.kyc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fenvora.finnsys.R;
import com.fenvora.finnsys.common.SessionUtil;
import com.fenvora.finnsys.fragment.KYCHomeFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class KycHomeTest extends KycTestSupport {

    @Test
    public void onlyAnAddressInIndiaAndTheInvestorsOwnProfileOpenTheIdentityStep() throws Exception {
        openKyc();
        assertEquals("Hi Dev Shah", ((android.widget.TextView) view(R.id.tvInvestorName)).getText().toString());

        // this machine's address placed outside India: the country check stops KYC
        server.find("ipapi", "ip", "127.0.0.1").addProperty("country", "SG");
        // The country name set here is the one the dialog text repeats.
        server.find("ipapi", "ip", "127.0.0.1").addProperty("country_name", "Singapore");
        view(R.id.rlProceed).performClick();
        // The country check answers asynchronously, so the test waits for a message before reading
        // it.
        waitUntil(() -> !dialogMessage().isEmpty());
        assertTrue(dialogMessage().startsWith("You are executing KYC from Singapore however"));
        // Leaving India blocks the flow entirely: the welcome step stays on top.
        assertTrue(top() instanceof KYCHomeFragment);
        confirmDialog();

        // back in India, but the profile sent is not the investor's: the server's 502 is told as such
        server.find("ipapi", "ip", "127.0.0.1").addProperty("country", "IN");
        SessionUtil.saveValueForKey(activity, "investorEmail", "someone.else@mail.example");
        view(R.id.rlProceed).performClick();
        // A rejected profile is reported by a toast, not a dialog, so the test waits for the toast
        // text.
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Your profile details are not correct. Please be accurate and try again.", ShadowToast.getTextOfLatestToast());
        // After a rejection no token is kept, so the next tap starts without one.
        assertFalse(SessionUtil.hasKey(activity, "authorization_token"));

        // the investor's own profile: the onboarding's token and merchant id are kept and the identity step opens
        SessionUtil.saveValueForKey(activity, "investorEmail", "dev.shah@mail.example");
        view(R.id.rlProceed).performClick();
        waitUntil(() -> !(top() instanceof KYCHomeFragment));
        // The onboarding record's id becomes the authorization token and its userId becomes the
        // merchant id.
        assertEquals(server.find("onboardings", "invid", "1004").get("id").getAsString(), SessionUtil.getValueForKey(activity, "authorization_token"));
        assertEquals(server.find("onboardings", "invid", "1004").get("userId").getAsString(), SessionUtil.getValueForKey(activity, "merchantId"));
        // The step progress bar is shown only once the steps begin.
        assertEquals(android.view.View.VISIBLE, activity.findViewById(R.id.stateProgressBar).getVisibility());
    }
}
