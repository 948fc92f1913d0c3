/*
 * Drives the app's BSE gateway screens under Robolectric against StubServer, whose JSON lists of
 * orders and mandates the assertions read back. Each test first calls bseSession to point the
 * first advisor at BSE, sign in and copy the gateway keys into the session. It then builds an
 * activity from the extras that checkout assembles out of cart lines, which line also adds to the
 * server's cart. Progress is followed through the latest dialog's message with waitUntil, and
 * clickDialogButton presses the positive button and drains the main looper so the next step runs.
 * visitPage stands in for the WebView's round trip: it fetches the loaded page and reports its
 * redirect target to the screen's WebViewClient.
 */
package com.fenvora.finnsys.bse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.fenvora.finnsys.AppTestSupport;
import com.fenvora.finnsys.R;
import com.fenvora.finnsys.activity.BSEActivity;
import com.fenvora.finnsys.activity.BseCreateMandateActivity;
import com.fenvora.finnsys.activity.BseMandateActivity;
import com.fenvora.finnsys.common.SessionUtil;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubserver.StubServer;

/** The BSE gateway: orders with 2FA and payment, the mandate list and a new mandate, against the stand-in server. */
public class BseGatewayTest extends AppTestSupport {

    /**
     * The application context is the one SessionUtil reads and writes, so values saved through it
     * here are the ones the activities later see.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The URL visitPage handled last. It starts null, so the first visit accepts any loaded URL,
     * and later visits wait for a different one.
     */
    private String lastPage;

    /** Asha signed in with an advisor on BSE, and the gateway keys SelectInvestorActivity saves from gettxngw. */
    private void bseSession() throws IOException {
        // Edits the server's advisor data in place before signIn, so every later request for this
        // advisor sees BSE as its gateway.
        server.data.getAsJsonArray("advisors").get(0).getAsJsonObject().getAsJsonObject("gateway").addProperty("GWNAME", "BSE");
        signIn("1001");
        // Calls gettxngw directly with the credentials signIn left in the session and keeps only
        // the first result. An empty results array would throw here.
        JsonObject gw = post("/finnsys/app/master.service.asp", "svc=gettxngw&invid=1001&log=" + SessionUtil.getValueForKey(context, "username")
                + "&pwd=" + SessionUtil.getValueForKey(context, "password")).getAsJsonArray("results").get(0).getAsJsonObject();
        // Only these four keys are copied. A key missing from the record makes gw.get return null,
        // and getAsString then throws a NullPointerException.
        for (String key : new String[]{"BSE_USER_ID", "BSE_MEMBER_ID", "BSE_PWD", "BSE_EUIN"}) {
            SessionUtil.saveValueForKey(context, key, gw.get(key).getAsString());
        }
    }

    /** A cart line of Asha's in the server's cart, in the shape getcart gives, with the given fields. */
    private JsonObject line(String id, String type, String... fields) {
        // Every field getcart returns is present, so the screen never meets a missing key. The
        // defaults are empty strings or fixed values, and the varargs overwrite them.
        JsonObject l = StubServer.obj("invid", "1001", "id", id, "sub_txn_type", type, "prod_code", "LTBCG-GR", "prod_name", "Lotus Bluechip Fund - Growth",
                "tgt_prod_code", "", "tgt_prod_name", "", "amc_code", "L", "folio", "", "txn_amount", "", "txn_units", "", "all_units", "N",
                "reinv_flag", "Z", "tgt_reinv_flag", "", "pur_type", "F", "sip_st_date", "", "sip_en_date", "", "sip_freq", "", "sip_day", "");
        // fields is read as name/value pairs: ("txn_amount", "5000") sets txn_amount to 5000. A
        // repeated name keeps the later value because addProperty replaces it. An odd count throws
        // ArrayIndexOutOfBoundsException on the last name.
        for (int i = 0; i < fields.length; i += 2) {
            l.addProperty(fields[i], fields[i + 1]);
        }
        // The same object goes into the server's cart and back to the caller. checkout therefore
        // sends exactly what the server holds, and reusing it, as the redemption test does, sends
        // the identical line twice.
        server.list("cart").add(l);
        return l;
    }

    /** The extras CheckoutActivity puts for the BSE gateway. */
    private Intent checkout(Class<?> screen, String type, String bankAccountNo, JsonObject... lines) {
        // Each line is serialized into the selectedProducts JSON array string that the screen
        // parses.
        JsonArray products = new JsonArray();
        for (JsonObject l : lines) {
            products.add(l);
        }
        // The iin is the BSE client code the orders are filed under. bankAccountNo is the account
        // the screen passes on with the order.
        return new Intent(context, screen).putExtra("iin", "AK1001").putExtra("selectedProducts", products.toString())
                .putExtra("subTxnType", type).putExtra("bankAccountNo", bankAccountNo);
    }

    private static void clickDialogButton() {
        // android.R.id.button1 is the dialog's positive button. With no dialog shown,
        // getLatestDialog gives null and this line throws.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        // Idling runs what the click posted, such as the next request or the next dialog, before
        // the caller starts waiting.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The cast assumes the view with this id is a TextView.
     */
    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Visits the page the screen's WebView was given, then tells its WebViewClient of the page it leads to. */
    private void visitPage(BSEActivity a, String leadsTo) throws IOException {
        WebView web = a.findViewById(R.id.gateway_webview);
        // The URL must differ from lastPage, so a second visit waits for the screen's next load
        // instead of rereading the page just handled.
        waitUntil(() -> shadowOf(web).getLastLoadedUrl() != null && !shadowOf(web).getLastLoadedUrl().equals(lastPage));
        lastPage = shadowOf(web).getLastLoadedUrl();
        // The page is fetched over HTTP from the server at that URL and decoded as UTF-8 in full.
        String page = new String(new URL(lastPage).openStream().readAllBytes(), StandardCharsets.UTF_8);
        Matcher next = Pattern.compile("url=([^\"]+)\"").matcher(page);
        // The whole page is the failure message, so a mismatch shows what the server sent.
        assertTrue(page, next.find() && next.group(1).contains(leadsTo));
        // Only onPageFinished is called, with the target URL, as if the WebView had followed the
        // redirect. The target itself is never loaded.
        shadowOf(web).getWebViewClient().onPageFinished(web, next.group(1));
    }

    /** The stand-in answers HTTP 500 with no body to the requests whose path or body holds part. */
    private void fail500(String part) {
        // Matches on the path and body joined together, so part can be a path segment or a form
        // parameter. The reply has status 500 and an empty body.
        reply(r -> (r.path + r.body).contains(part), 500, "");
    }

    private JsonObject order() {
        // Each assertion reads whichever record find returns for client code AK1001.
        return server.find("bseorders", "CLIENT_CODE", "AK1001");
    }

    @Test
    public void lumpsumIsOrderedAuthenticatedAndPaid() throws Exception {
        // Signs in first; the activity reads the gateway keys from the session.
        bseSession();
        BSEActivity a = Robolectric.buildActivity(BSEActivity.class, checkout(BSEActivity.class, "N", "001234567890",
                line("71", "N", "txn_amount", "5000"))).setup().get();
        // The order step runs as soon as setup ends and reports request and success counts. Until
        // the two-factor page has run, the order stays unauthenticated.
        waitUntil(() -> dialogMessage().startsWith("1 orders requested.\n1 orders successful."));
        assertEquals("N", StubServer.str(order(), "AUTH"));

        clickDialogButton(); // Proceed: two-factor authentication
        // Handling the two-factor redirect page is what makes the server mark the order
        // authenticated.
        visitPage(a, "PurchaseRedirectPage.aspx");
        waitUntil(() -> dialogMessage().contains("Please proceed to payment."));
        assertEquals("Y", StubServer.str(order(), "AUTH"));

        clickDialogButton(); // Proceed to Payment
        // The payment page leads to the app's own return page, which the screen takes as the end
        // of payment.
        visitPage(a, "/finnsys/app/txn.return.html");
        waitUntil(() -> dialogMessage().equals("Congratulations! you have successfully completed the purchase."));
        assertEquals("PAID", StubServer.str(order(), "PAYMENT"));
    }

    @Test
    public void failedOrderCallsShowTheErrorDialog() throws Exception {
        bseSession();
        // Each round fails one order call with 500 on a fresh activity. Both the password call and
        // the order call must end in the same error dialog.
        for (String call : new String[]{"MFOrderEntry/getPassword", "MFOrderEntry/orderEntryParam"}) {
            fail500(call);
            Robolectric.buildActivity(BSEActivity.class, checkout(BSEActivity.class, "N", "001234567890", line("77", "N", "txn_amount", "5000"))).setup();
            waitUntil(() -> dialogMessage().startsWith("Something went wrong. Error: HTTP 500"));
            // Dismissing the dialog keeps the next round's waitUntil from matching this round's
            // message.
            clickDialogButton();
        }
    }

    @Test
    public void twoFactorAuthEndsInTheErrorDialogWhenItCannotGoOn() throws Exception {
        bseSession();
        // In the first round the expected error text is the server's answer itself. In the second
        // round it is the status 500.
        for (String reply : new String[]{"AUTHENTICATION IS ALREADY DONE", "500"}) {
            Robolectric.buildActivity(BSEActivity.class, checkout(BSEActivity.class, "N", "001234567890", line("78", "N", "txn_amount", "5000"))).setup();
            waitUntil(() -> dialogMessage().startsWith("1 orders requested.\n1 orders successful."));
            // Marks every order of the client authenticated before Proceed, so the two-factor
            // request meets orders that need no more authentication.
            server.where("bseorders", "CLIENT_CODE", "AK1001").forEach(o -> o.addProperty("AUTH", "Y"));
            if (reply.equals("500")) {
                fail500("_2FA_Authentication");
            }
            clickDialogButton(); // Proceed: the app asks again every 5 s, 12 times at most
            // Each poll moves the looper clock 5 s, so the app's repeated requests run without
            // real waiting. The message must match exactly once the app gives up.
            waitUntil(() -> {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
                return dialogMessage().equals("Something went wrong. Error: " + reply);
            });
        }
    }

    @Test
    public void failedPaymentCallsShowTheErrorDialog() throws Exception {
        bseSession();
        // Each fault is applied after authentication and pairs by index with the message in shown.
        // The third marks the orders paid, so no authenticated order is left pending payment.
        Runnable[] faults = {() -> fail500("IStarMFWebService/getPassword"), () -> fail500("IStarMFWebService/MFAPI"),
                () -> server.where("bseorders", "CLIENT_CODE", "AK1001").forEach(o -> o.addProperty("PAYMENT", "PAID"))};
        String[] shown = {"Something went wrong. Error: 500", "Something went wrong. Error: 500", "NO AUTHENTICATED ORDERS PENDING PAYMENT"};
        for (int i = 0; i < faults.length; i++) {
            // Clears the reply set in the previous round, so ordering and two-factor
            // authentication succeed before this round's fault.
            server.override = null;
            BSEActivity a = Robolectric.buildActivity(BSEActivity.class, checkout(BSEActivity.class, "N", "001234567890",
                    line("79", "N", "txn_amount", "5000"))).setup().get();
            waitUntil(() -> dialogMessage().startsWith("1 orders requested."));
            clickDialogButton();
            visitPage(a, "PurchaseRedirectPage.aspx");
            waitUntil(() -> dialogMessage().contains("Please proceed to payment."));
            faults[i].run();
            clickDialogButton(); // Proceed to Payment
            // Copied into a local so the lambda captures an effectively final value.
            String message = shown[i];
            waitUntil(() -> dialogMessage().equals(message));
        }
    }

    @Test
    public void sipIsRegisteredOnTheFirstMandateWithinItsLimit() throws Exception {
        bseSession();
        // SIP schedule fields as name/value pairs, shared by both lines.
        String[] sip = {"sip_st_date", "10-Jan-2027", "sip_en_date", "10-Jan-2030", "sip_freq", "OM"};
        // Two SIP lines: 2000 fits the first mandate's limit, while 30000 is expected to exceed it
        // and fail alone.
        BseMandateActivity m = Robolectric.buildActivity(BseMandateActivity.class, checkout(BseMandateActivity.class, "S", "001234567890",
                line("72", "S", sip[0], sip[1], sip[2], sip[3], sip[4], sip[5], "txn_amount", "2000"),
                line("73", "S", sip[0], sip[1], sip[2], sip[3], sip[4], sip[5], "txn_amount", "30000", "prod_code", "LTMOG-GR",
                        "prod_name", "Lotus Midcap Opportunities Fund - Growth"))).setup().get();
        waitUntil(() -> m.findViewById(R.id.page_container).getVisibility() == View.VISIBLE);
        // The first mandate of the client is selected when the page shows.
        assertEquals("2210001", text(m, R.id.umrn_num));

        m.findViewById(R.id.btn_purchase).performClick();
        // Robolectric does not launch the started intent, so the test builds BSEActivity from it.
        // The mandate chosen here travels in its extras.
        Robolectric.buildActivity(BSEActivity.class, shadowOf(m).getNextStartedActivity()).setup();
        waitUntil(() -> dialogMessage().contains("booked 1 SIP"));
        assertTrue(dialogMessage(), dialogMessage().contains("1  SIP requests failed due to following errors:\n"
                + "Lotus Midcap Opportunities Fund - Growth - FAILED: INSTALLMENT AMOUNT EXCEEDS MANDATE LIMIT"));
        JsonObject o = order();
        // Five fields are joined so one assertion shows them all. A monthly SIP over three years
        // gives 36 installments, and the start date is re-formatted as dd/MM/yyyy.
        assertEquals("2210001 MONTHLY 36 10/01/2027 2000", StubServer.str(o, "MANDATE_ID") + " " + StubServer.str(o, "FREQUENCY") + " "
                + StubServer.str(o, "INSTALLMENTS") + " " + StubServer.str(o, "START_DATE") + " " + StubServer.str(o, "AMOUNT"));
    }

    @Test
    public void redemptionGoesOnlyToTheClientsBankAndIsAuthenticated() throws Exception {
        bseSession();
        JsonObject redeem = line("74", "R", "folio", "1234567/89", "txn_units", "10.5");
        // An account number the client has not registered makes the server fail the redemption
        // line, and dismissing the dialog finishes the screen.
        BSEActivity wrongBank = Robolectric.buildActivity(BSEActivity.class, checkout(BSEActivity.class, "R", "999999999999", redeem)).setup().get();
        waitUntil(() -> dialogMessage().endsWith("Lotus Bluechip Fund - Growth - FAILED: BANK ACCOUNT NOT REGISTERED FOR THIS CLIENT\n"));
        clickDialogButton();
        assertTrue(wrongBank.isFinishing());

        // The same line object is sent again, this time with the registered account.
        BSEActivity a = Robolectric.buildActivity(BSEActivity.class, checkout(BSEActivity.class, "R", "001234567890", redeem)).setup().get();
        waitUntil(() -> dialogMessage().contains("completed 1 redemption transactions."));
        // Redemptions carry units and no payment, so PAYMENT stays NONE.
        assertEquals("R 10.5 NONE", StubServer.str(order(), "TYPE") + " " + StubServer.str(order(), "UNITS") + " " + StubServer.str(order(), "PAYMENT"));
        clickDialogButton();
        // Redemptions still go through the two-factor redirect page, but without a payment step
        // afterwards.
        visitPage(a, "PurchaseRedirectPage.aspx");
        waitUntil(() -> dialogMessage().equals("Congratulations you have successfully authenticated your redemption requests."));
        assertEquals("Y", StubServer.str(order(), "AUTH"));
    }

    @Test
    public void switchOfAllUnitsIsOrdered() throws Exception {
        bseSession();
        // all_units Y sends no amount or units. The switch names only the source and target
        // schemes.
        Robolectric.buildActivity(BSEActivity.class, checkout(BSEActivity.class, "W", "001234567890", line("75", "W", "folio", "1234567/89",
                "all_units", "Y", "tgt_prod_code", "BNSTG-GR", "tgt_prod_name", "Banyan Short Term Debt Fund - Growth"))).setup();
        waitUntil(() -> dialogMessage().contains("completed 1 switch transactions."));
        // The server files the switch as type SO, with the source and target scheme codes and the
        // all-units flag.
        assertEquals("SO LTBCG-GR BNSTG-GR Y", StubServer.str(order(), "TYPE") + " " + StubServer.str(order(), "SCHEME") + " "
                + StubServer.str(order(), "TO_SCHEME") + " " + StubServer.str(order(), "ALL_UNITS"));
    }

    @Test
    public void mandateListShowsTheClientsMandatesAndTheOneChosen() throws IOException {
        bseSession();
        // viewOnly shows the mandates without the purchase path, so btn_purchase is hidden.
        BseMandateActivity m = Robolectric.buildActivity(BseMandateActivity.class,
                new Intent(context, BseMandateActivity.class).putExtra("iin", "AK1001").putExtra("viewOnly", true)).setup().get();
        waitUntil(() -> m.findViewById(R.id.page_container).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, m.findViewById(R.id.btn_purchase).getVisibility());
        assertEquals("2210001 APPROVED Fictional Bank 001234567890", text(m, R.id.umrn_num) + " " + text(m, R.id.mandate_status) + " "
                + text(m, R.id.bankName) + " " + text(m, R.id.ac_num));

        // The dropdown lists the client's two mandates. Picking index 1 fills the page with the
        // second mandate's number and status.
        m.findViewById(R.id.otm_dropdown).performClick();
        AlertDialog select = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(2, select.getListView().getAdapter().getCount());
        shadowOf(select).clickOnItem(1);
        assertEquals("2210002 REGISTERED BY MEMBER", text(m, R.id.umrn_num) + " " + text(m, R.id.mandate_status));
    }

    @Test
    public void newMandateIsCheckedRegisteredAndLeadsToTheSip() throws IOException {
        bseSession();
        BseMandateActivity m = Robolectric.buildActivity(BseMandateActivity.class, checkout(BseMandateActivity.class, "S", "001234567890",
                line("76", "S", "txn_amount", "2000"))).setup().get();
        // Opens the create-mandate form, and its intent carries the cart lines on.
        m.findViewById(R.id.create_otm).performClick();
        BseCreateMandateActivity c = Robolectric.buildActivity(BseCreateMandateActivity.class, shadowOf(m).getNextStartedActivity()).setup().get();
        ((EditText) c.findViewById(R.id.acc_no)).setText("001234567890");
        ((EditText) c.findViewById(R.id.ifsc)).setText("fict0000123");
        // A lower-case IFSC is refused. The checks run in order (IFSC, account type, amount
        // against the cart total, amount format), so each toast shows the first check that fails.
        c.findViewById(R.id.create_otm).performClick();
        assertEquals("Please enter a valid IFSC Code.", ShadowToast.getTextOfLatestToast());
        ((EditText) c.findViewById(R.id.ifsc)).setText("FICT0AB0123"); // letters after the 0 are allowed
        c.findViewById(R.id.create_otm).performClick();
        // The IFSC with letters after the 0 passed, so the account type check is the one that
        // fails.
        assertEquals("Account Type is required.", ShadowToast.getTextOfLatestToast());

        ((EditText) c.findViewById(R.id.ifsc)).setText("FICT0000123");
        c.findViewById(R.id.account_type_dropdown).performClick();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        c.findViewById(R.id.mandate_type_dropdown).performClick();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        ((EditText) c.findViewById(R.id.amount)).setText("1500");
        c.findViewById(R.id.create_otm).performClick();
        // 1500 is below the 2000 total of the cart line, so the amount is refused before its
        // format is checked.
        assertEquals("Mandate amount must be more than total amount.", ShadowToast.getTextOfLatestToast());
        ((EditText) c.findViewById(R.id.amount)).setText(".");
        c.findViewById(R.id.create_otm).performClick();
        // "." passes the total check but is not a valid amount.
        assertEquals("Please enter a valid amount.", ShadowToast.getTextOfLatestToast());

        ((EditText) c.findViewById(R.id.amount)).setText("20000");
        c.findViewById(R.id.create_otm).performClick();
        waitUntil(() -> dialogMessage().startsWith("Your E-Mandate is created successfully"));
        // Reads the mandate the server stored under the id the test expects for a new mandate.
        JsonObject mandate = server.find("bsemandates", "MANDATE_ID", "2210004");
        assertEquals("AK1001 20000 N SB Fictional Bank", StubServer.str(mandate, "CLIENT_CODE") + " " + StubServer.str(mandate, "AMOUNT") + " "
                + StubServer.str(mandate, "MANDATE_TYPE") + " " + StubServer.str(mandate, "AC_TYPE") + " " + StubServer.str(mandate, "BANK_NAME"));
        clickDialogButton(); // Proceed to Register SIP
        Intent sip = shadowOf(c).getNextStartedActivity();
        // The regex strips everything through the last dot, leaving the simple class name. The new
        // mandate's id, type and status go on to the SIP screen.
        assertEquals("BSEActivity 2210004 N NEW", sip.getComponent().getShortClassName().replaceAll(".*\\.", "") + " " + sip.getStringExtra("mandate_id")
                + " " + sip.getStringExtra("mandateType") + " " + sip.getStringExtra("mandateStatus"));
        assertTrue(c.isFinishing());
    }

    @Test
    public void failedMandateCallsShowTheErrorAndTheFormAgain() throws IOException {
        bseSession();
        // Without cart lines there is no total to compare, so only the form fields are filled.
        BseCreateMandateActivity c = Robolectric.buildActivity(BseCreateMandateActivity.class,
                new Intent(context, BseCreateMandateActivity.class).putExtra("iin", "AK1001").putExtra("viewOnly", true)).setup().get();
        ((EditText) c.findViewById(R.id.acc_no)).setText("001234567890");
        ((EditText) c.findViewById(R.id.ifsc)).setText("FICT0000123");
        ((EditText) c.findViewById(R.id.amount)).setText("20000");
        c.findViewById(R.id.account_type_dropdown).performClick();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        c.findViewById(R.id.mandate_type_dropdown).performClick();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        // Each round fails one mandate call. The form must come back usable, with the create
        // button shown and the progress bar hidden, so the user can retry.
        for (String call : new String[]{"IStarMFWebService/getPassword", "IStarMFWebService/MFAPI"}) {
            fail500(call);
            c.findViewById(R.id.create_otm).performClick();
            waitUntil(() -> dialogMessage().equals("Something went wrong. Error: 500"));
            assertEquals(View.VISIBLE, c.findViewById(R.id.create_otm).getVisibility());
            assertEquals(View.GONE, c.findViewById(R.id.progress_bar).getVisibility());
            clickDialogButton();
        }
    }
}
