/*
 * Robolectric tests of the MFU gateway screens. Checkout intents carry cart lines together with
 * the first CAN's banks and mandates, and each screen starts the next. The gateway screen's
 * WebView is driven by fetching its approval link and reporting the reached page to its
 * WebViewClient. Helpers replace the server's override to count or fail requests, move
 * Robolectric's clock so the screens' 5 s timers fire, and simulate picking a proof image. Orders,
 * cart lines and CAN entries are read back from the server's data to check what each step left.
 */
package com.fenvora.finnsys.gateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fenvora.finnsys.R;
import com.fenvora.finnsys.activity.MfuCreateCanActivity;
import com.fenvora.finnsys.activity.MfuCreateOtmActivity;
import com.fenvora.finnsys.activity.MfuNetBankingActivity;
import com.fenvora.finnsys.activity.MfuOtmActivity;
import com.fenvora.finnsys.activity.MfuPaymentGatewayActivity;
import com.fenvora.finnsys.activity.MfuPaymentOptionActivity;
import com.fenvora.finnsys.activity.MfuRedeemSwitchActivity;
import com.fenvora.finnsys.common.ConversionHelper;
import com.fenvora.finnsys.common.SessionUtil;
import com.fenvora.finnsys.model.InvestorIinBean;
import com.google.gson.JsonObject;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

public class MfuGatewayTest extends GatewayTestSupport {

    /**
     * First CAN of the gateway record's INV_CAN_LIST, set before each test; its id serves as both
     * can and iin.
     */
    private InvestorIinBean account;

    @Before
    public void signInOnMfu() throws Exception {
        // Marks the first advisor's gateway as MFU in the server data before signing in, so the
        // record fetched next carries that name.
        server.data.getAsJsonArray("advisors").get(0).getAsJsonObject().getAsJsonObject("gateway").addProperty("GWNAME", "MFU");
        JsonObject gw = signInWithGateway();
        assertEquals("MFU", gw.get("GWNAME").getAsString());
        // The list arrives as Gson, so it is serialized again into the org.json JSONArray that
        // ConversionHelper takes.
        account = ConversionHelper.convertToInvestorIinList("MFU", new JSONArray(gw.getAsJsonArray("INV_CAN_LIST").toString())).get(0);
    }

    /** What SelectInvestorActivity and CheckoutActivity put for an MFU order of Asha's CAN. */
    private Intent checkout(Class<? extends Activity> screen, String type, JsonObject... lines) {
        // Both can and iin carry the same CAN id; subTxnType is the order type the screen is
        // opened for.
        Intent intent = extras(new Intent(RuntimeEnvironment.getApplication(), screen), "can", account.getIin(), "iin", account.getIin(),
                "iinName", "Asha Kulkarni", "jointHolderFlag", "N", "selectedProducts", products(lines), "subTxnType", type);
        // The cast throws ClassCastException unless the list objects are Serializable at run time.
        intent.putExtra("bankList", (Serializable) account.getBankList());
        return intent.putExtra("otmList", (Serializable) account.getOtmList());
    }

    private static <T extends Activity> T start(Class<T> screen, Intent intent) {
        // setup takes the activity through create, start and resume before it is returned.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private static Intent next(Activity from) {
        // peek leaves the intent queued, so the wait does not consume it; getNext then takes it,
        // and a later call sees only the next start.
        waitUntil(() -> shadowOf(from).peekNextStartedActivity() != null);
        return shadowOf(from).getNextStartedActivity();
    }

    /** Like waitUntil, letting the screens' 5 s timers run. */
    private static void pollUntil(BooleanSupplier condition) {
        waitUntil(() -> {
            // Each check first moves the main looper's clock by 500 ms, so a 5 s timer fires after
            // about ten checks.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            return condition.getAsBoolean();
        });
    }

    /** Opens the gateway screen's link as the investor would, and tells the screen which page it reached. */
    private static void approve(Activity gateway, boolean toResponsePage) throws IOException {
        WebView webView = gateway.findViewById(R.id.gateway_webview);
        // The approval link is the last address the screen loaded; fetching it plays the
        // investor's approval on the server.
        String approval = shadowOf(webView).getLastLoadedUrl();
        String page = fetch(approval, "");
        // true reports the page's first .do link as the finished page; false reports the approval
        // address itself, after which the tests wait with pollUntil.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, toResponsePage ? link(page, ".do") : approval);
    }

    private static void pageFinished(Activity screen, String url) {
        WebView webView = screen.findViewById(R.id.gateway_webview);
        // Calls the client directly; nothing is loaded, so only the screen's own handling of that
        // address runs.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
    }

    /** Counts the stand-in's requests whose path ends with the word (in any case) or whose svc is it; it answers them as ever. */
    private AtomicInteger counted(String word) {
        AtomicInteger n = new AtomicInteger();
        // Assigning override drops whatever override was set before; returning null keeps the
        // normal answer.
        server.override = r -> {
            // Only the path is lowered, so word must be given in lower case to match by path; the
            // svc comparison is exact.
            if (r.path.toLowerCase().endsWith(word) || word.equals(r.param("svc"))) {
                n.incrementAndGet();
            }
            return null;
        };
        return n;
    }

    /** Makes the stand-in answer 500, with no body, the requests whose path ends with the word. */
    private void failing(String word) {
        // The path suffix is matched with case.
        reply(r -> r.path.endsWith(word), 500, "");
    }

    /** Waits for the error dialog of a 500 reply, and closes it. */
    private static void error500() {
        waitUntil(() -> dialogMessage().contains("500"));
        // Closed so it does not stay over the screens the test opens next.
        ShadowDialog.getLatestDialog().dismiss();
    }

    /** Fills in and sends the new-mandate form for Asha's first bank. */
    private MfuCreateOtmActivity createMandate() {
        MfuCreateOtmActivity create = start(MfuCreateOtmActivity.class, new Intent(RuntimeEnvironment.getApplication(), MfuCreateOtmActivity.class)
                .putExtra("can", account.getIin()).putExtra("AC_NO", "001234567890"));
        create.findViewById(R.id.channel_type_dropdown).performClick();
        // Item 0 of the verification-mode dialog; without a choice the form only toasts, as
        // eachScreenRefusesWhatItChecks shows.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ((EditText) create.findViewById(R.id.amount)).setText("1000");
        create.findViewById(R.id.create_otm).performClick();
        return create;
    }

    /** Lets 6 s of the screens' timers pass, then a second and a half for what they send. */
    private static void settle() {
        // Moves the simulated clock past the 5 s timers, then waits real time for the requests
        // those timers start to reach the server.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        long end = System.currentTimeMillis() + 1500;
        waitUntil(() -> System.currentTimeMillis() > end);
    }

    /** The CAN screen once its web form has created the CAN, with one bank. */
    private ActivityController<MfuCreateCanActivity> canScreen(String can) {
        // The controller is returned rather than the activity, so a test can pause, stop and
        // destroy the screen.
        ActivityController<MfuCreateCanActivity> c = Robolectric.buildActivity(MfuCreateCanActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MfuCreateCanActivity.class)).setup();
        // Reporting the success address with bankCount=1 makes the screen show its proof section
        // for a single bank without running the web form.
        pageFinished(c.get(), server.url() + "/can-creation-success?can=" + can + "&bankCount=1");
        // Granted before uploadProof, which picks from external storage.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return c;
    }

    /** Picks an image from the gallery as the first bank's proof, which the screen uploads. */
    private static void uploadProof(Activity screen) {
        screen.findViewById(R.id.rlFirstBank).performClick();
        // Item 1 of the source dialog is the gallery choice.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Uri picked = Uri.parse("content://media/external/images/media/7");
        // The picked address reads as an empty stream, so the upload carries no image bytes.
        shadowOf(screen.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(new byte[0]));
        // Answers the activity the screen started for a result with RESULT_OK and the picked
        // address, as the gallery would; it throws if the click started none.
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(picked));
    }

    /** Robolectric's WebView keeps nothing of postUrl: this one loads the address and keeps the body. */
    @Implements(WebView.class)
    public static class PostingWebView extends ShadowWebView {
        /**
         * Body of the last postUrl call, decoded with the platform's default charset; null until a
         * call is made.
         */
        String posted;

        @Implementation
        protected void postUrl(String url, byte[] postData) {
            // Loading the address lets getLastLoadedUrl report the page that was posted to.
            loadUrl(url);
            posted = new String(postData);
        }
    }

    /**
     * Success text the tests wait for in the screens' dialogs.
     */
    private static final String SUCCESS = "Congratulations! you have successfully completed the Transaction.";

    @Test
    public void lumpsumByNetBankingAndByUpiIsApprovedPaidAndLeavesTheCart() throws IOException {
        for (int option : new int[]{R.id.net_banking_container, R.id.upi_container}) {
            // Each pass has its own cart line id, so the removal checked in one pass is
            // independent of the other.
            JsonObject line = line(option == R.id.upi_container ? "92" : "91", "N", "LTBCG", "4000");
            MfuPaymentOptionActivity options = start(MfuPaymentOptionActivity.class, checkout(MfuPaymentOptionActivity.class, "N", line));
            options.findViewById(option).performClick();
            MfuNetBankingActivity banks = start(MfuNetBankingActivity.class, next(options));
            RecyclerView list = banks.findViewById(R.id.rvBank);
            // Waits for the list to render its single row from the CAN's bank list.
            waitUntil(() -> list.getChildCount() == 1);
            assertEquals("SB 001234567890", ((TextView) list.getChildAt(0).findViewById(R.id.tvBankAccount)).getText().toString());
            list.getChildAt(0).findViewById(R.id.rlPayNow).performClick();
            MfuPaymentGatewayActivity gateway = start(MfuPaymentGatewayActivity.class, next(banks));
            assertEquals(option == R.id.upi_container ? "UPI" : "Net Banking", gateway.getSupportActionBar().getTitle());
            // The order recorded last is still Pending before the approval link is fetched.
            assertEquals("Pending", server.list("mfuOrders").get(server.list("mfuOrders").size() - 1).getAsJsonObject().get("status").getAsString());
            approve(gateway, true);
            waitUntil(() -> dialogMessage().equals(SUCCESS));
            assertFalse(inCart(line.get("id").getAsString()));
            // Closed before the next pass opens its screens.
            ShadowDialog.getLatestDialog().dismiss();
        }
    }

    @Test
    public void lumpsumAndSipPaidByMandateAreApproved() throws IOException {
        JsonObject lumpsum = line("93", "N", "LTBCG", "6000");
        MfuPaymentOptionActivity options = start(MfuPaymentOptionActivity.class, checkout(MfuPaymentOptionActivity.class, "N", lumpsum));
        // Paying by mandate leads to MfuOtmActivity, which shows the CAN's registered mandate.
        options.findViewById(R.id.otm_container).performClick();
        MfuOtmActivity otm = start(MfuOtmActivity.class, next(options));
        assertEquals("MMRN0001001", ((TextView) otm.findViewById(R.id.umrn_num)).getText().toString());
        otm.findViewById(R.id.btn_purchase).performClick();
        MfuPaymentGatewayActivity gateway = start(MfuPaymentGatewayActivity.class, next(otm));
        assertEquals("Approve Transaction", gateway.getSupportActionBar().getTitle());
        // false: the outcome comes from the screen's timed status checks, hence pollUntil rather
        // than waitUntil.
        approve(gateway, false);
        pollUntil(() -> dialogMessage().equals(SUCCESS));
        assertFalse(inCart("93"));
        ShadowDialog.getLatestDialog().dismiss();

        JsonObject sip = line("94", "S", "LTMOG", "2500");
        // The SIP fields are set on the line before checkout, so products carries them.
        sip.addProperty("sip_st_date", "10-Jan-2027");
        sip.addProperty("sip_en_date", "10-Dec-2031");
        sip.addProperty("sip_freq", "OM");
        sip.addProperty("sip_day", "10");
        MfuOtmActivity sipOtm = start(MfuOtmActivity.class, checkout(MfuOtmActivity.class, "S", sip));
        sipOtm.findViewById(R.id.btn_purchase).performClick();
        MfuPaymentGatewayActivity sipGateway = start(MfuPaymentGatewayActivity.class, next(sipOtm));
        approve(sipGateway, false);
        pollUntil(() -> dialogMessage().equals(SUCCESS) && !inCart("94"));
        // The second order recorded is the SIP, typed S.
        assertEquals("S", server.list("mfuOrders").get(1).getAsJsonObject().get("type").getAsString());
    }

    @Test
    public void aNewMandateIsApprovedAndItsStatusSaysSo() throws IOException {
        // viewOnly opens the mandate list for managing rather than paying; no cart lines are
        // given.
        Intent view = new Intent(RuntimeEnvironment.getApplication(), MfuOtmActivity.class).putExtra("can", account.getIin()).putExtra("viewOnly", true)
                .putExtra("bankList", (Serializable) account.getBankList()).putExtra("otmList", (Serializable) account.getOtmList());
        MfuOtmActivity otm = start(MfuOtmActivity.class, view);
        otm.findViewById(R.id.create_otm).performClick();
        // Item 0 of the bank dialog is the account shown in acc_no below.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        MfuCreateOtmActivity create = start(MfuCreateOtmActivity.class, next(otm));
        assertEquals("001234567890", ((TextView) create.findViewById(R.id.acc_no)).getText().toString());
        create.findViewById(R.id.channel_type_dropdown).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ((EditText) create.findViewById(R.id.amount)).setText("30000");
        create.findViewById(R.id.create_otm).performClick();
        Intent approval = next(create);
        // isOtmRequest marks the approval as a mandate one, which titles the gateway screen
        // Approve OTM.
        assertTrue(approval.getBooleanExtra("isOtmRequest", false));
        MfuPaymentGatewayActivity gateway = start(MfuPaymentGatewayActivity.class, approval);
        assertEquals("Approve OTM", gateway.getSupportActionBar().getTitle());
        approve(gateway, true);
        waitUntil(() -> dialogMessage().contains("successfully submitted to the bank"));
        JsonObject can = server.find("cans", "CAN_ID", account.getIin());
        // Index 1: the new mandate follows the CAN's existing one in OTMLIST.
        JsonObject created = can.getAsJsonArray("OTMLIST").get(1).getAsJsonObject();
        assertEquals("30000", created.get("MAX_AMT").getAsString());
        assertEquals("1", created.get("ACT_STATUS").getAsString());
    }

    @Test
    public void redemptionIsApprovedAndSwitchGoesForApproval() throws IOException {
        JsonObject redeem = line("95", "R", "LTBCG", "1200");
        // This screen starts its gateway by itself; no button is pressed.
        MfuRedeemSwitchActivity screen = start(MfuRedeemSwitchActivity.class, checkout(MfuRedeemSwitchActivity.class, "R", redeem));
        assertEquals("Redemption in progress", screen.getSupportActionBar().getTitle());
        MfuPaymentGatewayActivity gateway = start(MfuPaymentGatewayActivity.class, next(screen));
        approve(gateway, false);
        pollUntil(() -> dialogMessage().equals(SUCCESS));
        assertFalse(inCart("95"));

        // A switch of all units: the amount is empty, all_units is Y and a target scheme is set.
        JsonObject change = line("96", "W", "LTBCG", "");
        change.addProperty("all_units", "Y");
        change.addProperty("tgt_prod_code", "LTMOG");
        change.addProperty("tgt_reinv_flag", "Z");
        MfuRedeemSwitchActivity switching = start(MfuRedeemSwitchActivity.class, checkout(MfuRedeemSwitchActivity.class, "W", change));
        assertEquals("Switch in progress", switching.getSupportActionBar().getTitle());
        // The switch is only sent for approval, so its order stays Pending.
        assertEquals("Approve Transaction", next(switching).getStringExtra("title"));
        JsonObject order = server.list("mfuOrders").get(1).getAsJsonObject();
        assertEquals("W", order.get("type").getAsString());
        assertEquals("Pending", order.get("status").getAsString());
    }

    @Test
    @Config(shadows = PostingWebView.class)
    public void aNewCanUploadsItsBankProofAndPollsUntilItsNomineeIsVerified() throws IOException {
        Activity screen = start(MfuCreateCanActivity.class, new Intent(RuntimeEnvironment.getApplication(), MfuCreateCanActivity.class));
        WebView webView = screen.findViewById(R.id.gateway_webview);
        // With PostingWebView both the form address and the posted login body can be read back.
        String form = shadowOf(webView).getLastLoadedUrl();
        String login = ((PostingWebView) Shadow.extract(webView)).posted;
        // The password travels only in the posted body, never in the form address.
        assertTrue(form, form.contains("/can-criteria?") && !form.contains("password"));
        assertTrue(login, login.startsWith("userName=" + SessionUtil.getValueForKey(screen, "username") + "&password="));
        // Plays the investor filling the CAN form: the form's query, the login body and the
        // applicant fields go to the create endpoint, whose page links to the success address.
        String created = fetch(server.url() + "/can-criteria/create" + form.substring(form.indexOf('?')), login + "&name=Asha+Kulkarni&pan=AKXPK1234F&bankName1=Fictional+Bank&acNo1=009988776655&ifsc1=FICT0000123&micr1=400999001&acType1=SB");
        String success = server.url() + link(created, "can-creation-success");
        shadowOf(webView).getWebViewClient().onPageFinished(webView, success);
        // One bank was entered, so only the first bank's proof row shows.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.rlProofSection).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.rlSecondBank).getVisibility());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        uploadProof(screen);
        waitUntil(() -> screen.findViewById(R.id.rlNomineeSection).getVisibility() == View.VISIBLE);
        assertEquals("FIRST BANK PROOF UPLOADED", ((TextView) screen.findViewById(R.id.tvFirstBank)).getText().toString());
        // Captures the CAN id from the success address: ...?can=X&bankCount=1 gives X.
        String id = success.replaceAll(".*can=([^&]*).*", "$1");
        // The server counts one proof received for the new CAN.
        assertEquals(1, server.find("cans", "CAN_ID", id).get("proofs").getAsInt());

        screen.findViewById(R.id.rlPrimaryHolder).performClick();
        // The holder row opens an outside link; fetching it plays the verification, after which
        // the screen's polling reports the provisional CAN.
        fetch(shadowOf(screen).getNextStartedActivity().getData().toString(), "");
        pollUntil(() -> dialogMessage().contains("provisional CAN \"" + id + "\""));
    }

    @Test
    public void eachScreenRefusesWhatItChecks() {
        // paying online needs a bank of the CAN
        Intent noBank = checkout(MfuNetBankingActivity.class, "N", line("97", "N", "LTBCG", "100")).putExtra("paymentMode", "OT");
        // An empty bank list makes the screen finish as soon as it starts.
        noBank.putExtra("bankList", new ArrayList<>());
        MfuNetBankingActivity banks = start(MfuNetBankingActivity.class, noBank);
        assertTrue(banks.isFinishing());
        assertEquals("You do not have any supported bank associated with your account.", ShadowToast.getTextOfLatestToast());

        // paying by mandate needs an approved one
        Intent noOtm = checkout(MfuOtmActivity.class, "N", line("98", "N", "LTBCG", "100"));
        noOtm.putExtra("otmList", new ArrayList<>());
        assertTrue(start(MfuOtmActivity.class, noOtm).isFinishing());
        assertEquals("You do not have any supported OTMs associated with your account.", ShadowToast.getTextOfLatestToast());

        // and stays within its limit
        MfuOtmActivity over = start(MfuOtmActivity.class, checkout(MfuOtmActivity.class, "N", line("99", "N", "LTBCG", "75000")));
        over.findViewById(R.id.btn_purchase).performClick();
        waitUntil(() -> dialogMessage().contains("- Amount exceeds the OTM limit"));
        assertTrue(inCart("99"));

        // a new mandate needs its verification mode
        MfuCreateOtmActivity create = start(MfuCreateOtmActivity.class, new Intent(RuntimeEnvironment.getApplication(), MfuCreateOtmActivity.class)
                .putExtra("can", account.getIin()).putExtra("AC_NO", "001234567890"));
        ((EditText) create.findViewById(R.id.amount)).setText("1000");
        create.findViewById(R.id.create_otm).performClick();
        assertEquals("Please select a Verification Mode.", ShadowToast.getTextOfLatestToast());

        // a redemption needs its folio
        JsonObject noFolio = line("100", "R", "LTBCG", "100");
        // Clearing folio after line() removes the value every type R line gets.
        noFolio.addProperty("folio", "");
        start(MfuRedeemSwitchActivity.class, checkout(MfuRedeemSwitchActivity.class, "R", noFolio));
        waitUntil(() -> dialogMessage().contains("- Folio is required for LTBCG"));
    }

    @Test
    public void aFailedReplyShowsAnErrorOnEachScreen() {
        // Fails the requests of all the screens below; each must show the 500 error dialog.
        failing("");
        MfuOtmActivity otm = start(MfuOtmActivity.class, checkout(MfuOtmActivity.class, "N", line("93", "N", "LTBCG", "6000")));
        otm.findViewById(R.id.btn_purchase).performClick();
        error500();
        // The screen stays on its page after the error, so the order can be tried again.
        assertEquals(View.VISIBLE, otm.findViewById(R.id.page_container).getVisibility());
        start(MfuOtmActivity.class, checkout(MfuOtmActivity.class, "S", line("94", "S", "LTMOG", "2500"))).findViewById(R.id.btn_purchase).performClick();
        error500();
        start(MfuRedeemSwitchActivity.class, checkout(MfuRedeemSwitchActivity.class, "R", line("95", "R", "LTBCG", "1200")));
        error500();
        createMandate();
        error500();

        // the order's and the mandate's status, as their return pages ask for it
        Intent status = new Intent(RuntimeEnvironment.getApplication(), MfuPaymentGatewayActivity.class).putExtra("can", account.getIin()).putExtra("mmrn", "MMRN0001001");
        // Each return page makes the gateway screen ask for a status; the same intent is reused
        // for both.
        pageFinished(start(MfuPaymentGatewayActivity.class, status), server.url() + "/mfu/v1/CalinMFUPGResponseHandler.do");
        error500();
        // putExtra changes the shared intent, so this second screen is the mandate case.
        pageFinished(start(MfuPaymentGatewayActivity.class, status.putExtra("isOtmRequest", true)), server.url() + "/mfu/v1/EPayeezNetResHandler.do");
        error500();
    }

    @Test
    public void aProofUploadThatFailsCanBeTriedAgainAndAFailedCanStatusShowsItsError() {
        // The server has no CAN with this id, so the upload's reply is CAN not found.
        MfuCreateCanActivity unknown = canScreen("15CN9999").get();
        uploadProof(unknown);
        waitUntil(() -> dialogMessage().equals("CAN not found"));
        // After a refused upload the proof section stays visible for another try.
        assertEquals(View.VISIBLE, unknown.findViewById(R.id.rlProofSection).getVisibility());
        ShadowDialog.getLatestDialog().dismiss();
        // Uploads from here on get 500 from the proof request.
        failing("/proof");
        uploadProof(unknown);
        error500();
        assertEquals(View.VISIBLE, unknown.findViewById(R.id.rlProofSection).getVisibility());
        // The progress bar is hidden again after the failure.
        assertEquals(View.GONE, unknown.findViewById(R.id.progress_bar).getVisibility());

        // With status requests failing, an upload for the real CAN goes through but the status
        // check that follows errors.
        failing("/status");
        uploadProof(canScreen(account.getIin()).get());
        error500();
    }

    @Test
    public void sipAndMandateDatesAreSentInEnglishWhateverTheDevicesLanguage() {
        Locale before = Locale.getDefault();
        // A non-English default locale, restored in finally so later tests run with the usual one.
        Locale.setDefault(Locale.forLanguageTag("mr"));
        try {
            String[] sent = new String[1];
            server.override = r -> {
                // Keeps the body of the latest request to a path ending /sip; null lets the server
                // answer as usual.
                sent[0] = r.path.endsWith("/sip") ? r.body : sent[0];
                return null;
            };
            JsonObject sip = line("94", "S", "LTMOG", "2500");
            sip.addProperty("sip_st_date", "10-Jan-2027");
            sip.addProperty("sip_en_date", "10-Dec-2031");
            MfuOtmActivity otm = start(MfuOtmActivity.class, checkout(MfuOtmActivity.class, "S", sip));
            otm.findViewById(R.id.btn_purchase).performClick();
            next(otm);
            // The date fields are checked as plain digits in a fixed layout, not as the default
            // locale would format them.
            assertTrue(sent[0], sent[0].contains("\"otmStartDate\":\"2024-04-01\"") && sent[0].contains("\"startMonth\":\"01\""));

            // The new-mandate request must also work under this locale and yield an approval link
            // carrying an mmrn.
            assertTrue(next(createMandate()).getStringExtra("approveLink").contains("mmrn="));
        } finally {
            Locale.setDefault(before);
        }
    }

    @Test
    public void theGatewayChecksOnceHoweverManyPagesItLoads() throws IOException {
        MfuOtmActivity otm = start(MfuOtmActivity.class, checkout(MfuOtmActivity.class, "N", line("93", "N", "LTBCG", "6000")).putExtra("paymentMode", "DM"));
        otm.findViewById(R.id.btn_purchase).performClick();
        MfuPaymentGatewayActivity gateway = start(MfuPaymentGatewayActivity.class, next(otm));
        // Counting starts only now, so requests made before approval are not counted.
        AtomicInteger cleared = counted("deletecart");
        approve(gateway, false);
        // A further page after approval must not start a second check.
        pageFinished(gateway, server.url() + "/mfu/v1/confirm");
        pollUntil(() -> dialogMessage().equals(SUCCESS));
        // Lets any remaining timers run before the count is read, so a late duplicate would be
        // caught.
        settle();
        assertEquals(1, cleared.get());
    }

    @Test
    public void aScreenLeftWhileItPollsAsksNoMore() {
        // A PENDING nominee keeps the CAN screen polling after the upload.
        server.find("cans", "CAN_ID", account.getIin()).addProperty("nominee", "PENDING");
        ActivityController<MfuCreateCanActivity> can = canScreen(account.getIin());
        uploadProof(can.get());
        waitUntil(() -> can.get().findViewById(R.id.rlNomineeSection).getVisibility() == View.VISIBLE);
        ActivityController<MfuPaymentGatewayActivity> gateway = Robolectric.buildActivity(MfuPaymentGatewayActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MfuPaymentGatewayActivity.class).putExtra("can", account.getIin())).setup();
        // The approval page sets the gateway screen polling for its status.
        pageFinished(gateway.get(), server.url() + "/mfu/v1/approve");
        // Counted only once both screens are polling, so earlier checks are ignored.
        AtomicInteger polls = counted("status");
        // Destroying each screen must stop its timers.
        can.pause().stop().destroy();
        gateway.pause().stop().destroy();
        settle();
        // No status request may reach the server once both screens are gone.
        assertEquals(0, polls.get());
    }
}
