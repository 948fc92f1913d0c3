/*
 * Drives the investment checkout screens through Robolectric against a stub server and checks
 * their outcomes: orders recorded on the server, dialog and toast messages, and which cart lines
 * remain. Each test builds the intent the checkout step would send, starts a screen with it,
 * clicks through it, and hands each started intent to the next screen. The gateway page is never
 * rendered, so the page flow is simulated by fetching the loaded URL, following a result link and
 * reporting the page as finished. Tests share the stub server's data: one test's orders and
 * mandates stay visible to its later steps, and an override set by reply stays in force until
 * cleared.
 */
package com.fenvora.finnsys.gateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.fenvora.finnsys.R;
import com.fenvora.finnsys.activity.CreateOtmActivity;
import com.fenvora.finnsys.activity.NetBankingActivity;
import com.fenvora.finnsys.activity.OtmActivity;
import com.fenvora.finnsys.activity.PaymentGatewayActivity;
import com.fenvora.finnsys.activity.PaymentOptionActivity;
import com.fenvora.finnsys.activity.RedeemSwitchActivity;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;

public class NseGatewayTest extends GatewayTestSupport {

    /**
     * The account the stub data serves with an approved mandate and a registered bank, as the
     * tests show: the mandate number and account number shown for it are asserted, and removing
     * "nseBanks" makes it fail. The other IIN used in the tests has no approved mandate.
     */
    private static final String IIN = "5011223344";

    @Before
    public void signInOnNse() throws IOException {
        // Runs before every test, so each screen starts with a signed-in session.
        signInWithGateway();
    }

    /** What CheckoutActivity puts for an NSE order. */
    private Intent checkout(Class<? extends Activity> screen, String type, String iin, JsonObject... lines) {
        // The selected lines are bundled by products(), and subTxnType picks the flow: "N"
        // lumpsum, "S" SIP, "R" redemption, "W" switch, as the tests use them.
        return extras(new Intent(null, null, org.robolectric.RuntimeEnvironment.getApplication(), screen),
                "iin", iin, "iinName", "Asha Kulkarni", "selectedProducts", products(lines), "subTxnType", type);
    }

    private static <T extends Activity> T start(Class<T> screen, Intent intent) {
        // setup() drives the activity through create, start and resume, so its first requests are
        // already sent when this returns.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Clicks a dialog's button; its listener runs from the main looper. */
    private static void press(int button) {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(button).performClick();
        // performClick only posts the listener, so idling the main looper runs it before the test
        // reads the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent next(Activity from) {
        // peek does not consume the recorded intent, so the wait can poll it. get then removes it,
        // so calling next twice on one screen returns successive intents.
        waitUntil(() -> shadowOf(from).peekNextStartedActivity() != null);
        return shadowOf(from).getNextStartedActivity();
    }

    /** From the payment options to the gateway's payment page, by net banking or UPI. */
    private PaymentGatewayActivity payOnline(int option, JsonObject... lines) {
        // Every online payment goes through the same lumpsum checkout, and the option id decides
        // whether net banking or UPI is chosen.
        PaymentOptionActivity options = start(PaymentOptionActivity.class, checkout(PaymentOptionActivity.class, "N", IIN, lines));
        options.findViewById(option).performClick();
        NetBankingActivity bank = start(NetBankingActivity.class, next(options));
        // The page appears only after the bank details arrive, so reading the account number
        // before this wait would read an empty field.
        waitUntil(() -> bank.findViewById(R.id.page_container).getVisibility() == View.VISIBLE);
        assertEquals("001234567890", ((TextView) bank.findViewById(R.id.ac_num)).getText().toString());
        bank.findViewById(R.id.btn_purchase).performClick();
        return start(PaymentGatewayActivity.class, next(bank));
    }

    /** Visits the page the gateway screen loaded, follows its link with the word, and tells the screen it got there. */
    private static void follow(Activity screen, int webViewId, String word) throws IOException {
        WebView webView = screen.findViewById(webViewId);
        // Robolectric's WebView never loads a page. The test fetches the URL the screen asked for,
        // then picks from that response the link carrying the word, for example SUCCESS or FAILED.
        String back = link(fetch(shadowOf(webView).getLastLoadedUrl(), ""), word);
        fetch(back, "");
        // Fetching the link lets the stub server record the result. onPageFinished is then called
        // by hand with that URL, because the screen reacts to the finished URL rather than to the
        // fetch.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, back);
    }

    @Test
    public void lumpsumPaidByNetBankingClearsTheCartAndAFailedUpiPaymentKeepsIt() throws IOException {
        // Two lines are paid in one order, and both must leave the cart on success.
        PaymentGatewayActivity gateway = payOnline(R.id.net_banking_container, line("71", "N", "LTBCG", "5000"), line("72", "N", "BNSTG", "2500"));
        assertEquals("Net Banking", gateway.getSupportActionBar().getTitle());
        follow(gateway, R.id.gateway_webview, "SUCCESS");
        waitUntil(() -> dialogMessage().contains("successfully completed the purchase"));
        assertFalse(inCart("71") || inCart("72"));

        // A second payment in the same test, so the cart and server state are the ones left by the
        // first.
        gateway = payOnline(R.id.upi_container, line("73", "N", "LTBCG", "1000"));
        assertEquals("UPI", gateway.getSupportActionBar().getTitle());
        follow(gateway, R.id.gateway_webview, "FAILED");
        waitUntil(() -> dialogMessage().contains("payment failed"));
        // A failed payment must keep the line in the cart so it can be retried.
        assertTrue(inCart("73"));
    }

    @Test
    public void sipPaidByAnAcceptedMandateWaitsForApproval() {
        JsonObject sip = line("74", "S", "LTMOG", "2000");
        sip.addProperty("sip_st_date", "05-Jan-2027");
        sip.addProperty("sip_en_date", "31-Dec-2099");
        sip.addProperty("sip_freq", "OM");
        sip.addProperty("sip_day", "5");
        OtmActivity otm = start(OtmActivity.class, checkout(OtmActivity.class, "S", IIN, sip));
        waitUntil(() -> otm.findViewById(R.id.page_container).getVisibility() == View.VISIBLE);
        // The screen fills in the approved mandate of the default IIN before purchase is enabled.
        assertEquals("UMRN10015011223344", ((TextView) otm.findViewById(R.id.umrn_num)).getText().toString());
        otm.findViewById(R.id.btn_purchase).performClick();
        waitUntil(() -> dialogMessage().contains("awaiting your final approval"));
        // The SIP order is looked up by its type "S". Its status and its single line id show that
        // the mandate path placed the order without a payment page.
        JsonObject order = server.find("nseOrders", "type", "S");
        assertEquals("APPROVAL_PENDING", order.get("status").getAsString());
        assertEquals("74", order.getAsJsonArray("lines").get(0).getAsString());
        assertFalse(inCart("74"));
    }

    @Test
    public void aRegisteredMandateIsAuthorisedAndItsFirstSipInstalmentGoesToThePaymentPage() throws IOException {
        JsonObject sip = line("75", "S", "LTMOG", "3000");
        sip.addProperty("sip_st_date", "05-Jan-2027");
        sip.addProperty("sip_en_date", "05-Dec-2030");
        sip.addProperty("sip_freq", "OM");
        sip.addProperty("sip_day", "5");
        // This IIN has no approved mandate, so the screen offers create_otm instead of a purchase
        // page.
        OtmActivity otm = start(OtmActivity.class, checkout(OtmActivity.class, "S", "5011223355", sip));
        waitUntil(() -> otm.findViewById(R.id.create_otm).getVisibility() == View.VISIBLE);
        otm.findViewById(R.id.create_otm).performClick();
        // Picks the first entry of the list dialog that create_otm opens; the started intent then
        // goes to the mandate form.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        CreateOtmActivity create = start(CreateOtmActivity.class, next(otm));
        assertEquals("Asha Kulkarni", ((EditText) create.findViewById(R.id.holder1)).getText().toString());
        create.findViewById(R.id.account_type_dropdown).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        create.findViewById(R.id.mandate_type_dropdown).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        create.findViewById(R.id.channel_type_dropdown).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ((EditText) create.findViewById(R.id.amount)).setText("2000");
        create.findViewById(R.id.create_otm).performClick();
        // The ACH amount must be above the SIP line's amount. The line is 3000, so 2000 is refused
        // with this toast, and 25000 passes on the next click.
        assertEquals("ACH amount must be greator than '3000.0'.", ShadowToast.getTextOfLatestToast());
        ((EditText) create.findViewById(R.id.amount)).setText("25000");
        create.findViewById(R.id.create_otm).performClick();
        waitUntil(() -> dialogMessage().contains("proceed to verify"));
        // Confirming the dialog opens the verification page in the form's own WebView, which
        // follow then completes.
        press(AlertDialog.BUTTON_POSITIVE);
        follow(create, R.id.gateway_webview, "SUCCESS");
        waitUntil(() -> dialogMessage().contains("verified successfully"));
        // The mandate is found by its UNIQUE_REF_NO, and its status shows that the server recorded
        // the successful verification.
        JsonObject mandate = server.find("nseMandates", "UNIQUE_REF_NO", "ACH1002");
        assertEquals("ACCEPTED", mandate.get("ACH_MANDATE_STATUS").getAsString());
        // Confirming the success dialog is what starts the first instalment's screen.
        press(AlertDialog.BUTTON_POSITIVE);

        Intent firstInstalment = next(create);
        // to_date carries this value rather than the line's own sip_en_date, so it does not come
        // straight from the cart line.
        assertEquals("31-Dec-2099", firstInstalment.getStringExtra("to_date"));
        NetBankingActivity bank = start(NetBankingActivity.class, firstInstalment);
        waitUntil(() -> bank.findViewById(R.id.page_container).getVisibility() == View.VISIBLE);
        bank.findViewById(R.id.btn_purchase).performClick();
        Intent payment = next(bank);
        assertEquals(PaymentGatewayActivity.class.getName(), payment.getComponent().getClassName());
        // The test only checks that the payment screen is started with a pay URL; the payment
        // itself is not followed here.
        assertTrue(payment.getStringExtra("payment_url").contains("/nse/v1/pay?trxn="));
    }

    @Test
    public void redemptionAndSwitchAreOrderedAndLeaveTheCart() {
        JsonObject redeem = line("76", "R", "LTBCG", "1500");
        RedeemSwitchActivity screen = start(RedeemSwitchActivity.class, checkout(RedeemSwitchActivity.class, "R", IIN, redeem));
        // The action bar title shows which kind of order the screen is handling.
        assertEquals("Redemption in progress", screen.getSupportActionBar().getTitle());
        waitUntil(() -> dialogMessage().contains("awaiting your final approval"));
        // Index 0 is the first order the server received in this test.
        assertEquals("R", server.list("nseOrders").get(0).getAsJsonObject().get("type").getAsString());
        assertFalse(inCart("76"));
        // Dismissing clears the redemption's dialog before the switch runs.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        JsonObject change = line("77", "W", "LTBCG", "");
        change.addProperty("all_units", "Y");
        change.addProperty("txn_units", "120.5");
        change.addProperty("tgt_prod_code", "LTMOG");
        // A switch sends all units, a unit count, a target product and a reinvestment flag instead
        // of an amount, which is why the amount is left empty.
        change.addProperty("tgt_reinv_flag", "Z");
        RedeemSwitchActivity switching = start(RedeemSwitchActivity.class, checkout(RedeemSwitchActivity.class, "W", IIN, change));
        assertEquals("Switch in progress", switching.getSupportActionBar().getTitle());
        // The wait also requires a second order, because the first order's message could still
        // satisfy dialogMessage and end the wait before the switch is placed.
        waitUntil(() -> server.list("nseOrders").size() == 2 && dialogMessage().contains("awaiting your final approval"));
        assertEquals("W", server.list("nseOrders").get(1).getAsJsonObject().get("type").getAsString());
        assertFalse(inCart("77"));
    }

    @Test
    public void eachScreenRefusesWhatItChecks() {
        // a lumpsum by mandate needs an approved one
        OtmActivity none = start(OtmActivity.class, checkout(OtmActivity.class, "N", "5011223355", line("79", "N", "LTBCG", "500")));
        // With no approved mandate the screen finishes itself, and the reason is only visible as a
        // toast.
        waitUntil(none::isFinishing);
        assertEquals("You do not have any approved OTMs for this account.", ShadowToast.getTextOfLatestToast());

        // the mandate's limit bounds the order
        OtmActivity over = start(OtmActivity.class, checkout(OtmActivity.class, "N", IIN, line("80", "N", "LTBCG", "60000")));
        waitUntil(() -> over.findViewById(R.id.page_container).getVisibility() == View.VISIBLE);
        over.findViewById(R.id.btn_purchase).performClick();
        // 60000 is refused because of the mandate limit, and the message is one "- " item of a
        // list of errors.
        waitUntil(() -> dialogMessage().contains("- Amount exceeds the mandate limit"));
        // A refusal keeps the page open, so the user can change the order.
        assertEquals(View.VISIBLE, over.findViewById(R.id.page_container).getVisibility());

        // a mandate needs its type
        CreateOtmActivity create = start(CreateOtmActivity.class, extras(new Intent(null, null, org.robolectric.RuntimeEnvironment.getApplication(), CreateOtmActivity.class),
                "iin", IIN, "iinName", "Asha Kulkarni", "AC_NO", "001234567890", "BANK_CODE", "FIC", "IFSC_CODE", "FICT0000123"));
        create.findViewById(R.id.account_type_dropdown).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // Only the account type is chosen, so the first missing field reported is the mandate
        // type.
        create.findViewById(R.id.create_otm).performClick();
        assertEquals("Please select a Mandate Type.", ShadowToast.getTextOfLatestToast());
        // and an amount that is a number
        create.findViewById(R.id.mandate_type_dropdown).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        create.findViewById(R.id.channel_type_dropdown).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ((EditText) create.findViewById(R.id.amount)).setText(".");
        create.findViewById(R.id.create_otm).performClick();
        assertEquals("Please enter a valid ACH amount.", ShadowToast.getTextOfLatestToast());

        // a redemption needs the folio it comes from
        JsonObject noFolio = line("81", "R", "LTBCG", "100");
        noFolio.addProperty("folio", "");
        // The empty folio is refused by the screen itself, and the product code is named in the
        // message.
        start(RedeemSwitchActivity.class, checkout(RedeemSwitchActivity.class, "R", IIN, noFolio));
        waitUntil(() -> dialogMessage().contains("- Folio is required for LTBCG"));
        // A refused line stays in the cart.
        assertTrue(inCart("81"));

        // an online payment needs a bank registered with the IIN
        server.data.remove("nseBanks");
        PaymentOptionActivity options = start(PaymentOptionActivity.class, checkout(PaymentOptionActivity.class, "N", IIN, line("78", "N", "LTBCG", "500")));
        options.findViewById(R.id.net_banking_container).performClick();
        NetBankingActivity bank = start(NetBankingActivity.class, next(options));
        waitUntil(bank::isFinishing);
        assertEquals("You do not have any supported bank associated with your account.", ShadowToast.getTextOfLatestToast());
    }

    private void reply(String apiName, int status, String body) {
        // Matches a request by its apiName parameter and answers it with the given status and
        // body, so a single server call can fail while the rest work.
        reply(r -> apiName.equals(r.param("apiName")), status, body);
    }

    private OtmActivity otm(String type, JsonObject line) {
        OtmActivity otm = start(OtmActivity.class, checkout(OtmActivity.class, type, IIN, line));
        // A screen either shows its content or finishes when a request fails, so the wait stops at
        // whichever comes first.
        waitUntil(() -> otm.findViewById(R.id.progress_bar).getVisibility() == View.GONE || otm.isFinishing());
        return otm;
    }

    @Test
    public void mandateListsTheScreenCannotUseEndInAMessageOrTheEmptyState() {
        // A 500 on the mandate report makes the lumpsum screen close with the generic error.
        reply("ACH_MANDATE_REPORT", 500, "");
        assertTrue(otm("N", line("84", "N", "LTBCG", "500")).isFinishing());
        assertEquals("Something went wrong. Please try again later.", ShadowToast.getTextOfLatestToast());

        // A reply that is not JSON for the mandate list leaves the SIP screen open on its empty
        // state instead of closing.
        reply("ADDL_BANK_MANDATE", 200, "<html>");
        OtmActivity sip = otm("S", line("85", "S", "LTMOG", "500"));
        assertEquals(View.VISIBLE, sip.findViewById(R.id.no_otm).getVisibility());
        assertFalse(sip.isFinishing());

        // Clearing the override lets the stub answer from its data again, so the rejected status
        // set next is what the screen reads.
        server.override = null;
        server.find("nseMandates", "IIN", IIN).addProperty("ACH_MANDATE_STATUS", "REJECTED");
        // A mandate that is no longer accepted counts as none, so the empty state is shown.
        assertEquals(View.VISIBLE, otm("N", line("86", "N", "LTBCG", "500")).findViewById(R.id.no_otm).getVisibility());
    }

    @Test
    public void aMandateWhoseBankIsNotListedIsNotPaidWithTheBankOfTheOneBefore() {
        // A second accepted mandate whose bank is not among the stub's banks.
        server.list("nseMandates").add(stubserver.StubServer.obj("IIN", IIN, "ACH_MANDATE_STATUS", "ACCEPTED", "UMRN_NO", "UMRN2", "TO_DATE", "31-Dec-2099",
                "AMOUNT", "50000", "BANK_NAME", "Other Bank", "ACCOUNT_NO", "0099", "IFSC_CODE", "OTHR0000001"));
        OtmActivity otm = otm("N", line("87", "N", "LTBCG", "500"));
        otm.findViewById(R.id.otm_dropdown).performClick();
        // Item 1 selects the added mandate; the shown bank name confirms that the selection took
        // effect.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals("Other Bank", ((TextView) otm.findViewById(R.id.bankName)).getText().toString());
        otm.findViewById(R.id.btn_purchase).performClick();
        // The wait ends either when the page comes back or when an order appears, so the assertion
        // after it decides which one happened.
        waitUntil(() -> otm.findViewById(R.id.page_container).getVisibility() == View.VISIBLE || !server.list("nseOrders").isEmpty());
        assertTrue(server.list("nseOrders").isEmpty());
    }

    @Test
    public void repliesThatDoNotParseGiveThePageBackWithAnError() {
        // A purchase reply that is not JSON must bring back the page with the generic error, and
        // the user stays on the order.
        reply("PURCHASE_TRXN", 200, "<html>");
        OtmActivity otm = otm("N", line("88", "N", "LTBCG", "500"));
        otm.findViewById(R.id.btn_purchase).performClick();
        waitUntil(() -> otm.findViewById(R.id.page_container).getVisibility() == View.VISIBLE);
        assertEquals("Something went wrong. Please try again later.", ShadowToast.getTextOfLatestToast());

        reply("ACH_MANDATE_REGISTRATIONS", 200, "<html>");
        CreateOtmActivity create = start(CreateOtmActivity.class, extras(new Intent(null, null, RuntimeEnvironment.getApplication(), CreateOtmActivity.class),
                "iin", IIN, "iinName", "Asha Kulkarni", "AC_NO", "001234567890", "BANK_CODE", "FIC", "IFSC_CODE", "FICT0000123", "BRANCH_CITY", "Mumbai"));
        // Chooses the first entry of each dropdown the form requires.
        for (int id : new int[]{R.id.account_type_dropdown, R.id.mandate_type_dropdown, R.id.channel_type_dropdown}) {
            create.findViewById(id).performClick();
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        }
        ((EditText) create.findViewById(R.id.amount)).setText("25000");
        create.findViewById(R.id.create_otm).performClick();
        // The form's page comes back visible after the failed registration, with the generic
        // toast.
        waitUntil(() -> create.findViewById(R.id.page_container).getVisibility() == View.VISIBLE);
        assertEquals("Something went wrong. Please try again later.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aPlacedOrderIsToldWhenTheConnectionCheckSaysOffline() throws IOException {
        ConnectivityManager network = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is kept so it can be restored for the second half.
        NetworkInfo online = network.getActiveNetworkInfo();
        PaymentGatewayActivity gateway = payOnline(R.id.net_banking_container, line("89", "N", "LTBCG", "5000"));
        // Going offline after the payment page opens must not stop the finished page from being
        // reported as a success.
        shadowOf(network).setActiveNetworkInfo(null);
        follow(gateway, R.id.gateway_webview, "SUCCESS");
        waitUntil(() -> dialogMessage().contains("successfully completed the purchase"));
        ShadowDialog.getLatestDialog().dismiss();

        shadowOf(network).setActiveNetworkInfo(online);
        OtmActivity otm = otm("N", line("90", "N", "LTBCG", "500"));
        otm.findViewById(R.id.btn_purchase).performClick();
        // Going offline right after the purchase click must still end in the placed-order dialog,
        // since the request is already under way.
        shadowOf(network).setActiveNetworkInfo(null);
        waitUntil(() -> dialogMessage().contains("awaiting your final approval"));
    }
}
