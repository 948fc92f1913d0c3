/*
 * Walks the start-up flow through real activities under Robolectric against the test server. Each
 * screen is started from the intent its predecessor started, so the tests chain splash, OTP, user
 * choice or profile, MPIN and home as the app does. submit polls until a next activity or a new
 * toast appears, because its action waits on the server. tap reads the next intent at once,
 * because its action finishes on the main thread. Session values each step writes are read back
 * through SessionUtil with the application context.
 */
package com.fenvora.finnsys.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvora.finnsys.AppTestSupport;
import com.fenvora.finnsys.R;
import com.fenvora.finnsys.activity.ARNActivity;
import com.fenvora.finnsys.activity.ChooseUserActivity;
import com.fenvora.finnsys.activity.HomeActivity;
import com.fenvora.finnsys.activity.MpinActivity;
import com.fenvora.finnsys.activity.OTPActivity;
import com.fenvora.finnsys.activity.ProfileActivity;
import com.fenvora.finnsys.activity.SplashActivity;
import com.fenvora.finnsys.common.AppConstants;
import com.fenvora.finnsys.common.Config;
import com.fenvora.finnsys.common.SessionUtil;
import com.fenvora.finnsys.common.Utility;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** The app as it starts: splash, mobile and OTP, choosing an investor, profile, MPIN, home, logout. */
public class LoginTest extends AppTestSupport {

    /**
     * Field ids in input order; fill puts one digit into each, so the digit string needs at least
     * as many characters as there are fields.
     */
    private static final int[] OTP = {R.id.etOTP1, R.id.etOTP2, R.id.etOTP3, R.id.etOTP4};
    private static final int[] MPIN = {R.id.etMPIN1, R.id.etMPIN2, R.id.etMPIN3, R.id.etMPIN4};
    /**
     * The application context the activities also use, so session reads see what they saved.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    private static <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup drives the activity through create, start, resume and visible, so its views are
        // laid out before the caller looks them up.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Starts the splash and waits until it shows the mobile entry or starts the next screen. */
    private static SplashActivity splash() {
        SplashActivity a = start(SplashActivity.class, null);
        // The splash either moves straight on, as with a saved login or the common build, or
        // reveals the mobile entry; either ends the wait.
        waitUntil(() -> shadowOf(a).peekNextStartedActivity() != null || a.findViewById(R.id.llLogin).getVisibility() == View.VISIBLE);
        return a;
    }

    /** Clicks a view whose action asks the server; the next screen's intent once it starts, or null after a toast. */
    private static Intent submit(Activity a, int id) {
        // Counting toasts before the click lets the wait notice a new toast even when its text
        // repeats an earlier one.
        int toasts = ShadowToast.shownToastCount();
        a.findViewById(id).performClick();
        waitUntil(() -> shadowOf(a).peekNextStartedActivity() != null || ShadowToast.shownToastCount() > toasts);
        // getNextStartedActivity removes the intent it returns, so a second call yields null or a
        // later intent.
        return shadowOf(a).getNextStartedActivity();
    }

    /** Clicks a view whose action stays on this device; the next screen's intent, or null. */
    private static Intent tap(Activity a, int id) {
        a.findViewById(id).performClick();
        return shadowOf(a).getNextStartedActivity();
    }

    private static void fill(Activity a, int[] ids, String digits) {
        // A shorter string throws StringIndexOutOfBoundsException; extra characters in a longer
        // one are ignored.
        for (int i = 0; i < ids.length; i++) {
            ((EditText) a.findViewById(ids[i])).setText(digits.substring(i, i + 1));
        }
    }

    private static Intent otp(OTPActivity a, String otp) {
        fill(a, OTP, otp);
        return submit(a, R.id.rlProceed);
    }

    private static Intent mpin(MpinActivity a, String mpin) {
        fill(a, MPIN, mpin);
        return tap(a, R.id.rlProceed);
    }

    /** The OTP screen the splash opens for the mobile. */
    private OTPActivity otpScreen(String mobile) {
        SplashActivity s = splash();
        ((EditText) s.findViewById(R.id.etMobile)).setText(mobile);
        Intent i = submit(s, R.id.rlProceed);
        // Shows the OTP screen receives the mobile typed on the splash.
        assertEquals(mobile, i.getStringExtra("phoneNumber"));
        return start(OTPActivity.class, i);
    }

    private String session(String key) {
        return SessionUtil.getValueForKey(app, key);
    }

    @Test
    public void mobileEntryIsCheckedAndTheServerReplyShown() {
        SplashActivity s = splash();
        // The advisor details are saved into the session as the splash starts.
        assertEquals("Sahyadri Wealth Advisors", session("advisor_name"));
        assertEquals("12 Lotus Court, Marine Lines, Mumbai, Maharashtra - 400001", ((TextView) s.findViewById(R.id.tvAddress)).getText().toString());
        assertEquals("www.sahyadri-wealth.example", session("advisor_website"));
        // The company website key holds the test server's URL.
        assertEquals(server.url(), session("COMPANY_WEBSITE"));

        ((EditText) s.findViewById(R.id.etMobile)).setText("90000");
        // Five digits are refused with a toast; a ten-digit number the server does not know is
        // refused too, and lastOtp stays null because no OTP was sent to it.
        assertNull(submit(s, R.id.rlProceed));
        assertEquals("Please enter a valid 10 digit mobile number.", ShadowToast.getTextOfLatestToast());
        ((EditText) s.findViewById(R.id.etMobile)).setText("9111111111");
        assertNull(submit(s, R.id.rlProceed));
        assertEquals("This mobile number is not registered with your advisor.", ShadowToast.getTextOfLatestToast());
        assertNull(server.lastOtp("9111111111"));
    }

    @Test
    public void commonBuildTakesTheArnFirst() {
        // IS_COMMON is static and outlives this test, so the finally block always resets it for
        // the tests after it.
        Config.IS_COMMON = true;
        try {
            ARNActivity a = start(ARNActivity.class, shadowOf(splash()).getNextStartedActivity());
            ((EditText) a.findViewById(R.id.etArn)).setText("3350");
            // Proceeding saves the ARN and starts the splash again, which now shows the mobile
            // entry instead of asking for the ARN.
            assertEquals(SplashActivity.class.getName(), tap(a, R.id.rlProceed).getComponent().getClassName());
            assertEquals("3350", session("arn"));
            assertEquals(View.VISIBLE, splash().findViewById(R.id.llLogin).getVisibility());
        } finally {
            Config.IS_COMMON = false;
        }
    }

    @Test
    public void oneInvestorLogsInThroughProfileAndMpinToHome() {
        OTPActivity otp = otpScreen("9000000003");
        // The verification text names the masked email as well as the mobile.
        assertTrue(((TextView) otp.findViewById(R.id.tvVerificationCode)).getText().toString().contains("and email meexxxx@mail.example"));
        // With one investor on the mobile, the correct OTP leads straight to the profile and fills
        // the session keys checked below.
        ProfileActivity profile = start(ProfileActivity.class, otp(otp, server.lastOtp("9000000003")));
        assertEquals("1003", session("investorId"));
        assertEquals("u1003", session("username"));
        assertEquals("Meera Kulkarni (Group Head)", session("current_selected_user"));
        assertEquals("CMKPK2468H", session("pan"));
        assertEquals("9000000003", session("mobile"));
        assertEquals("21-Jan-2004", ((TextView) profile.findViewById(R.id.tvDob)).getText().toString());

        MpinActivity mpin = start(MpinActivity.class, tap(profile, R.id.rlProceed));
        // The first entry creates the MPIN and relabels the button to confirm; a mismatch shows a
        // dialog, and a match saves login_mpin and opens home.
        mpin(mpin, "1234");
        assertEquals("CONFIRM MPIN", ((TextView) mpin.findViewById(R.id.tvProceed)).getText().toString());
        mpin(mpin, "4321");
        assertEquals("MPINs do not match.", dialogMessage());
        HomeActivity home = start(HomeActivity.class, mpin(mpin, "1234"));
        assertEquals("1234", session("login_mpin"));
        // The dashboard fragment is added asynchronously, so the test waits for its tag before
        // checking visibility.
        waitUntil(() -> home.getFragmentManager().findFragmentByTag(AppConstants.Fragment.FRAGMENT_DASHBOARD_V2) != null);
        assertTrue(home.getFragmentManager().findFragmentByTag(AppConstants.Fragment.FRAGMENT_DASHBOARD_V2).isVisible());
        // a member, not the head, of a family: no group, and not greeted as its head
        assertFalse(SessionUtil.hasKey(app, "groupId"));
        // The group-head suffix saved at profile time is gone once home has loaded; trim ignores
        // surrounding spaces in the stored name.
        assertEquals("Meera Kulkarni", session("current_selected_user").trim());
    }

    @Test
    public void twoInvestorsOnOneMobileChooseOneAndTheHeadGetsTheFamily() {
        // This mobile belongs to two investors, so the correct OTP leads to ChooseUserActivity
        // instead of the profile.
        OTPActivity otp = otpScreen("9000000001");
        ChooseUserActivity choose = start(ChooseUserActivity.class, otp(otp, server.lastOtp("9000000001")));
        ListView list = choose.findViewById(R.id.lvUsers);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Ravi Kulkarni", list.getAdapter().getItem(1));
        // Choosing row 0 saves investor 1001 as the current user and opens the profile.
        list.performItemClick(null, 0, 0);
        assertEquals(ProfileActivity.class.getName(), shadowOf(choose).getNextStartedActivity().getComponent().getClassName());
        assertEquals("1001", session("investorId"));
        assertEquals("Asha Kulkarni (Group Head)", session("current_selected_user"));

        // Home is started without an intent; for this group head it saves the group id and the
        // other members as JSON and shows the change-user control.
        HomeActivity home = start(HomeActivity.class, null);
        waitUntil(() -> home.getFragmentManager().findFragmentByTag(AppConstants.Fragment.FRAGMENT_DASHBOARD_V2) != null);
        assertEquals("501", session("groupId"));
        assertEquals("[{\"invid\":\"1002\",\"invname\":\"Ravi Kulkarni\"},{\"invid\":\"1003\",\"invname\":\"Meera Kulkarni\"}]", session("secondaryInvestors"));
        assertEquals(View.VISIBLE, home.findViewById(R.id.llChangeUser).getVisibility());
    }

    @Test
    public void wrongOtpIsToldAndANewOneCanBeSentAfterThirtySeconds() {
        OTPActivity otp = otpScreen("9000000003");
        String sent = server.lastOtp("9000000003");
        // Picking 1111 when the sent OTP is 0000, and 0000 otherwise, always gives a wrong code.
        assertNull(otp(otp, sent.equals("0000") ? "1111" : "0000"));
        assertEquals("The OTP you have entered is incorrect. Please enter the correct OTP and try again.", ShadowToast.getTextOfLatestToast());

        TextView resend = otp.findViewById(R.id.tvResend);
        // Resend starts disabled; idling the main looper 31 seconds runs its timer past thirty,
        // after which it reads RESEND.
        assertFalse(resend.isEnabled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertEquals("RESEND", resend.getText().toString());
        // A successful resend stays on this screen, so submit returns null after the toast; the
        // newest OTP then leads to the profile.
        assertNull(submit(otp, R.id.tvResend));
        assertEquals("OTP is resent successfully.", ShadowToast.getTextOfLatestToast());
        assertEquals(ProfileActivity.class.getName(), otp(otp, server.lastOtp("9000000003")).getComponent().getClassName());
    }

    @Test
    public void resendStaysUsableAfterAFailedResendAndBackLeavesTheOtpScreen() {
        OTPActivity otp = otpScreen("9000000003");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        // Every request now answers 500 with an empty body; the error dialog's message ends with
        // that status.
        reply(r -> true, 500, "");
        otp.findViewById(R.id.tvResend).performClick();
        waitUntil(() -> dialogMessage().endsWith("500"));
        // Clearing the override restores normal replies; the resend must still work after the
        // failed one.
        server.override = null;
        assertNull(submit(otp, R.id.tvResend));
        assertEquals("OTP is resent successfully.", ShadowToast.getTextOfLatestToast());

        // the back key in an OTP field is not taken as a delete
        for (int action : new int[]{KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            // Sends both halves of a back press; the screen finishes instead of clearing an OTP
            // field.
            otp.dispatchKeyEvent(new KeyEvent(action, KeyEvent.KEYCODE_BACK));
        }
        assertTrue(otp.isFinishing());
    }

    @Test
    public void savedLoginIsUnlockedWithTheMpinOnTheNextStart() throws Exception {
        // With a saved login the splash goes straight to the MPIN screen, labelled for unlocking.
        signIn("1003");
        MpinActivity mpin = start(MpinActivity.class, shadowOf(splash()).getNextStartedActivity());
        assertEquals("Enter Login MPIN", ((TextView) mpin.findViewById(R.id.tvCreateMpin)).getText().toString());
        // A wrong MPIN starts nothing and shows a dialog; 1234 opens home.
        assertNull(mpin(mpin, "9999"));
        assertEquals("Incorrect MPIN.", dialogMessage());
        assertEquals(HomeActivity.class.getName(), mpin(mpin, "1234").getComponent().getClassName());
    }

    @Test
    public void homeOpensTheTabAskedForAndTheAccountTabLogsOut() throws Exception {
        signIn("1003");
        // goToHome starts HomeActivity from the application context, so its intent is taken from
        // the application's shadow.
        Utility.goToHome(app, AppConstants.HomeScreens.HOME_ACCOUNT);
        // The controller is kept so the home activity can be destroyed after logout.
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
        HomeActivity home = controller.get();
        waitUntil(() -> home.findViewById(R.id.rlLogout) != null);
        assertEquals("Meera Kulkarni", ((TextView) home.findViewById(R.id.tvName)).getText().toString());

        // Tab clicks switch which fragment, found by tag, is visible.
        home.findViewById(R.id.llDashboard).performClick();
        assertTrue(home.getFragmentManager().findFragmentByTag(AppConstants.Fragment.FRAGMENT_DASHBOARD_V2).isVisible());
        assertFalse(home.getFragmentManager().findFragmentByTag(AppConstants.Fragment.FRAGMENT_ACCOUNT).isVisible());
        home.findViewById(R.id.llAccount).performClick();
        Intent next = tap(home, R.id.rlLogout);
        controller.pause().stop().destroy(); // the splash starts with CLEAR_TASK
        assertEquals(SplashActivity.class.getName(), next.getComponent().getClassName());
        // Logout clears the login, so a new splash shows the mobile entry again.
        assertFalse(SessionUtil.isUserLoggedIn(app));
        assertEquals(View.VISIBLE, splash().findViewById(R.id.llLogin).getVisibility());
    }
}
