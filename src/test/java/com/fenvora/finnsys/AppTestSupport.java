/*
 * Gives every test a shared stub server reset before it runs, a way to make that server answer
 * chosen requests differently, a session like the one the app's login leaves, and helpers that
 * fetch from the server and wait on the main looper. reply and direct assignments to
 * server.override write the same field, so only the last one set applies. Tests normally call
 * signIn, build activities, and then poll with waitUntil, because replies come back on other
 * threads.
 */
package com.fenvora.finnsys;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.widget.TextView;

import com.fenvora.finnsys.common.SessionUtil;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import stubserver.StubServer;

/**
 * Base of the app's tests: the stand-in server runs on this machine, starts each test from its seed
 * data, and the finnsys.server setting points every request of the app at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestSupport {

    static {
        // Retrofit hands replies to the main thread only on Android's VM, which it tells by this name.
        System.setProperty("java.vm.name", "Dalvik");
    }

    /**
     * The same server object serves all tests; this field is reassigned before each one.
     */
    protected StubServer server;

    /** The stand-in answers the requests that match with this status and body (500 and "" for a refusal). */
    protected void reply(Predicate<StubServer.Request> match, int status, String body) {
        // Returning null for a request that does not match means no override for it, and the
        // server handles it as usual.
        server.override = r -> {
            if (!match.test(r)) {
                return null;
            }
            // The status is set on the request before the body is returned, which is how a non-200
            // reply such as 500 with an empty body is produced.
            r.status = status;
            return body;
        };
    }

    @Before
    public void startServer() throws Exception {
        server = StubServer.shared();
        server.reset();
        // The app takes its base address from this property, so it must be set before any activity
        // under test sends a request.
        System.setProperty("finnsys.server", server.url());
    }

    /**
     * Signs in as one investor the way the app's login leaves the session: the advisor's details,
     * the login the server hands out for the OTP it sends, the keys OTPActivity saves for a single
     * investor (the investor shown first among them) and an MPIN.
     */
    protected void signIn(String invid) throws IOException {
        Context c = RuntimeEnvironment.getApplication();
        // An empty form makes this a GET. Five of the advisor's values are copied into the session
        // under the keys the app reads.
        JsonObject advisor = post("/wrapper/getArnInfo.php?arn=3350", "").getAsJsonObject("result");
        save(c, "COMPANY_WEBSITE", advisor.get("COMPANY_WEBSITE").getAsString());
        save(c, "advisor_name", advisor.get("Name").getAsString());
        save(c, "advisor_email", advisor.get("Email").getAsString());
        save(c, "advisor_website", advisor.get("Website").getAsString());
        save(c, "advisor_mobile", advisor.get("Mobile").getAsString());
        // The mobile comes from the server's seeded investors, so signIn works for any invid
        // seeded there.
        String mobile = server.find("investors", "invid", invid).get("mobile").getAsString();
        // The order matters: the first call, with the mobile only, makes the server issue an OTP.
        // The second call sends that OTP back, read with lastOtp, and its reply lists the
        // investors for that mobile.
        post("/finnsys/app/master.login.asp", "mob=" + mobile);
        JsonObject reply = post("/finnsys/app/master.login.asp", "mob=" + mobile + "&otp=" + server.lastOtp(mobile));
        // Only the entry whose invid matches is saved. If none matches, the advisor keys are saved
        // but no investor keys are, and no error is raised.
        for (JsonElement e : reply.getAsJsonArray("results")) {
            JsonObject inv = e.getAsJsonObject();
            if (invid.equals(inv.get("invid").getAsString())) {
                save(c, "individualPortfolioView", "true");
                save(c, "investorId", invid);
                save(c, "currentInvestorId", invid);
                save(c, "username", inv.get("usr").getAsString());
                save(c, "password", inv.get("pwd").getAsString());
                // The session keeps OK where the login reply says ACCEPTED, so kycstat ACCEPTED
                // becomes kyc_stat OK; any other status is stored as sent.
                save(c, "kyc_stat", inv.get("kycstat").getAsString().replace("ACCEPTED", "OK"));
                save(c, "investorName", inv.get("invname").getAsString());
                save(c, "current_selected_user", inv.get("invname").getAsString() + " (Group Head)");
                save(c, "investorEmail", inv.get("invemail").getAsString());
                save(c, "investorDob", inv.get("invdob").getAsString());
                save(c, "pan", inv.get("invpan").getAsString());
                save(c, "mobile", mobile);
                save(c, "login_mpin", "1234");
            }
        }
    }

    private static void save(Context c, String key, String value) {
        SessionUtil.saveValueForKey(c, key, value);
    }

    /** A form POST (a GET when the body is empty) to the stand-in server, its JSON reply. */
    protected JsonObject post(String path, String form) throws IOException {
        // Throws if the reply is not a JSON object, for example an array or a page.
        return JsonParser.parseString(fetch(server.url() + path, form)).getAsJsonObject();
    }

    /** A page or reply of the stand-in server, as a browser would fetch it: a form POST, a GET when the form is empty. */
    protected static String fetch(String url, String form) throws IOException {
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        // With no body written, HttpURLConnection stays a GET; writing a body switches the request
        // to POST.
        if (!form.isEmpty()) {
            con.setDoOutput(true);
            con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = con.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        // getInputStream throws IOException on an error status such as 500, so fetch returns only
        // the bodies of successful replies.
        return new String(con.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** The message of the dialog showing, "" when none shows one. */
    protected static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dismissed dialog can still be the latest one, so isShowing is checked. A dialog
        // without android.R.id.message counts as having no message.
        TextView message = dialog == null || !dialog.isShowing() ? null : dialog.findViewById(android.R.id.message);
        return message == null ? "" : message.getText().toString();
    }

    /** Runs the main looper until the condition holds (replies arrive on other threads). */
    protected static void waitUntil(BooleanSupplier condition) {
        // Polls for at most 15 seconds. Each round idles the main looper first, so posted
        // callbacks run before the condition is tested; a condition that is already true returns
        // after a single idle.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            try {
                // The short sleep lets other threads deliver replies between polls.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
