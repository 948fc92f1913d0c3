/*
 * Follows an order from the cart to the gateway screen under Robolectric: adding lines, the cart's
 * tabs and deletion, the investor's accounts, the order review, and the screen each gateway leads
 * to. Before every test, signInAsAsha signs investor 1001 in and sets the gateway to NSE both in
 * the server data and in the session. gateway switches it the same way mid-test. Lines are added
 * through AddToCartActivity or posted straight to the server, and cart() reads the server's copy
 * back. lines and rows measure and lay out a RecyclerView at a fixed size so that its row views
 * exist when the test reads them.
 */
package com.fenvora.finnsys.cart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fenvora.finnsys.AppTestSupport;
import com.fenvora.finnsys.R;
import com.fenvora.finnsys.activity.AddToCartActivity;
import com.fenvora.finnsys.activity.BSEActivity;
import com.fenvora.finnsys.activity.CartActivity;
import com.fenvora.finnsys.activity.CheckoutActivity;
import com.fenvora.finnsys.activity.MfuPaymentOptionActivity;
import com.fenvora.finnsys.activity.OtmActivity;
import com.fenvora.finnsys.activity.PaymentOptionActivity;
import com.fenvora.finnsys.activity.SelectInvestorActivity;
import com.fenvora.finnsys.common.DateUtils;
import com.fenvora.finnsys.common.SessionUtil;
import com.fenvora.finnsys.fragment.CartFragment;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CartTest extends AppTestSupport {

    /**
     * The application context shared with SessionUtil and the screens.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void signInAsAsha() throws Exception {
        signIn("1001");
        gateway("NSE");
    }

    /** The advisor's gateway, on the server and as the dashboard leaves it in the session. */
    private void gateway(String name) {
        // The server record and the session are set together, so the server's answers and the
        // screens agree on the gateway.
        server.find("advisors", "ARN", "3350").getAsJsonObject("gateway").addProperty("GWNAME", name);
        SessionUtil.saveValueForKey(app, "GWNAME", name);
    }

    private void addLine(String svc, String sid, String amount, String sip) throws Exception {
        // sip is appended unchanged, so it must begin with & and is empty for lump sums. The
        // credentials come from the session signIn filled.
        post("/finnsys/app/master.service.asp", "svc=" + svc + "&log=" + SessionUtil.getValueForKey(app, "username") + "&pwd="
                + SessionUtil.getValueForKey(app, "password") + "&invid=1001&sid=" + sid + "&amount=" + amount + sip);
    }

    private List<JsonObject> cart() {
        // Lines whose invid is 1001, in the server's order. The tests index into this list.
        return server.where("cart", "invid", "1001");
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private AddToCartActivity addToCart(String type, int sid) {
        AddToCartActivity add = Robolectric.buildActivity(AddToCartActivity.class,
                new Intent(app, AddToCartActivity.class).putExtra("sub_txn_type", type).putExtra("sid", sid)).setup().get();
        // Waits for either the form or a dialog. A scheme that is refused shows a dialog and never
        // the form, so the test stops waiting either way.
        waitUntil(() -> add.findViewById(R.id.page_container).getVisibility() == View.VISIBLE || !dialogMessage().isEmpty());
        return add;
    }

    @Test
    public void lumpsumAndSipLinesGoIntoTheCartOnTheAdvisorsGateway() {
        AddToCartActivity lumpsum = addToCart("N", 12001);
        assertEquals("Lotus Bluechip Fund - Growth", text(lumpsum.getWindow().getDecorView(), R.id.tvSchemeName));
        lumpsum.findViewById(R.id.btnAddToCart).performClick();
        // With no amount typed, the toast is the only result and nothing is added.
        assertEquals("Please enter amount", ShadowToast.getTextOfLatestToast());
        ((EditText) lumpsum.findViewById(R.id.etAmount)).setText("5000");
        lumpsum.findViewById(R.id.btnAddToCart).performClick();
        waitUntil(lumpsum::isFinishing);
        Intent cart = shadowOf(lumpsum).getNextStartedActivity();
        assertEquals(CartActivity.class.getName(), cart.getComponent().getClassName());
        // The cart opens on the tab of the line just added: 0 for lump sums, 1 for SIPs.
        assertEquals(0, cart.getIntExtra("selectedTab", -1));

        AddToCartActivity sip = addToCart("S", 12002);
        ((EditText) sip.findViewById(R.id.etAmount)).setText("1000");
        ((EditText) sip.findViewById(R.id.etInstallments)).setText("12");
        // on a small screen the SIP form scrolls to its button
        View add = sip.findViewById(R.id.btnAddToCart);
        // The button has a height only after layout. The rectangle request then scrolls with the
        // immediate flag, and the whole button must end up visible.
        waitUntil(() -> add.getHeight() > 0);
        add.requestRectangleOnScreen(new Rect(0, 0, add.getWidth(), add.getHeight()), true);
        Rect shown = new Rect();
        assertTrue(add.getGlobalVisibleRect(shown) && shown.height() == add.getHeight());
        add.performClick();
        waitUntil(sip::isFinishing);
        assertEquals(1, shadowOf(sip).getNextStartedActivity().getIntExtra("selectedTab", -1));

        // The lump sum was added first, so it is the first line of the server's cart.
        JsonObject n = cart().get(0), s = cart().get(1);
        assertEquals("N LTBCG 5000 F L", n.get("sub_txn_type").getAsString() + " " + n.get("prod_code").getAsString() + " "
                + n.get("txn_amount").getAsString() + " " + n.get("pur_type").getAsString() + " " + n.get("amc_code").getAsString());
        assertEquals("S LTMOG 1000 OM 1", s.get("sub_txn_type").getAsString() + " " + s.get("prod_code").getAsString() + " "
                + s.get("txn_amount").getAsString() + " " + s.get("sip_freq").getAsString() + " " + s.get("sip_day").getAsString());
        // The start date the form chose is parsed as dd-MMM-yyyy and must lie after the current
        // time.
        assertTrue(DateUtils.getDateFromString(s.get("sip_st_date").getAsString(), "dd-MMM-yyyy").after(new Date()));

        // a scheme that takes no SIP says what it does take, and adds nothing
        addToCart("S", 14001);
        assertEquals("Only Lumpsum Purchase,Redemption,Switch is allowed for scheme : \nPeacock Flexi Cap Fund - Growth", dialogMessage());
        // The refused SIP left the cart at the two earlier lines.
        assertEquals(2, cart().size());
    }

    private CartActivity openCart() {
        CartActivity cart = Robolectric.buildActivity(CartActivity.class).setup().get();
        // Once the tabs show, idling lets the fragments attach their lists before lines looks them
        // up.
        waitUntil(() -> cart.findViewById(R.id.cart_tabs).getVisibility() == View.VISIBLE);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return cart;
    }

    private static RecyclerView lines(CartActivity cart, String subTxnType) {
        for (androidx.fragment.app.Fragment f : cart.getSupportFragmentManager().getFragments()) {
            // A tab is found by the subTxnType argument of its CartFragment. A missing tab ends in
            // an AssertionError rather than a null list.
            if (f instanceof CartFragment && subTxnType.equals(f.getArguments().getString("subTxnType"))) {
                RecyclerView list = f.getView().findViewById(R.id.rvCart);
                // The list is laid out at 480x2000 so its rows are bound and getChildAt returns
                // them.
                list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
                list.layout(0, 0, 480, 2000);
                return list;
            }
        }
        throw new AssertionError("no tab " + subTxnType);
    }

    @Test
    public void cartTabsCountTheirLinesAndTheTickedLineIsDeleted() throws Exception {
        addLine("addcartlumpsum", "12001", "5000", "");
        addLine("addcartlumpsum", "13001", "2500", "");
        addLine("addcartsip", "12002", "1000", "&sip_freq=OM&sip_day=5&sip_st_date=05-Jan-2027&sip_en_date=05-Dec-2027");
        CartActivity cart = openCart();
        TabLayout tabs = cart.findViewById(R.id.cart_tabs);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            titles.add(String.valueOf(tabs.getTabAt(i).getText()));
        }
        // Only the tabs that hold lines show a count: two lump sums and one SIP.
        assertEquals(List.of("Lumpsum (2)", "SIP (1)", "Sell", "Switch"), titles);

        RecyclerView lumpsums = lines(cart, "N");
        assertEquals(2, lumpsums.getChildCount());
        // Rows follow the order the lines were added. 2500 is shown with a thousands separator and
        // two decimals.
        assertEquals("Rs 2,500.00", text(lumpsums.getChildAt(1), R.id.tvAmount));
        ((CheckBox) lumpsums.getChildAt(1).findViewById(R.id.cbSelect)).performClick();
        shadowOf(cart).clickMenuItem(R.id.action_delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After deleting, the cart finishes and starts itself again on the lump-sum tab.
        waitUntil(cart::isFinishing);
        assertEquals(List.of("Lotus Bluechip Fund - Growth", "Lotus Midcap Opportunities Fund - Growth"),
                List.of(cart().get(0).get("prod_name").getAsString(), cart().get(1).get("prod_name").getAsString()));
        Intent again = shadowOf(cart).getNextStartedActivity();
        assertEquals(CartActivity.class.getName(), again.getComponent().getClassName());
        assertEquals(0, again.getIntExtra("selectedTab", -1));
    }

    @Test
    public void deleteBeforeTheTabsAreSetUpDoesNothingAndARecreatedCartShowsTheCart() throws Exception {
        // offline, the cart never loads and no tab is shown
        android.net.ConnectivityManager network = (android.net.ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network is kept so it can be restored for the second half.
        android.net.NetworkInfo online = network.getActiveNetworkInfo();
        // A null active network makes the app treat the device as offline.
        shadowOf(network).setActiveNetworkInfo(null);
        CartActivity offline = Robolectric.buildActivity(CartActivity.class).setup().get();
        // With no tabs built, deleting must change nothing and must not crash.
        shadowOf(offline).clickMenuItem(R.id.action_delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(View.GONE, offline.findViewById(R.id.cart_tabs).getVisibility());

        // the tabs the fragment manager restores after a rotation get the cart as it now is
        shadowOf(network).setActiveNetworkInfo(online);
        addLine("addcartlumpsum", "12001", "5000", "");
        // The controller is kept so that recreate can rebuild the same activity.
        org.robolectric.android.controller.ActivityController<CartActivity> cart = Robolectric.buildActivity(CartActivity.class).setup();
        waitUntil(() -> cart.get().findViewById(R.id.cart_tabs).getVisibility() == View.VISIBLE);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // A second line is added after the first load. The recreated cart must fetch again, so it
        // shows two lines, not the one it had.
        addLine("addcartlumpsum", "13001", "2500", "");
        cart.recreate();
        waitUntil(() -> cart.get().findViewById(R.id.cart_tabs).getVisibility() == View.VISIBLE);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(2, lines(cart.get(), "N").getChildCount());
    }

    @Test
    public void groupViewMayNotOpenTheCart() {
        // With the group view flag off, the cart refuses to open, and confirming the dialog
        // finishes the screen.
        SessionUtil.saveValueForKey(app, "individualPortfolioView", "false");
        CartActivity cart = Robolectric.buildActivity(CartActivity.class).setup().get();
        assertEquals("You are trying to view the cart for complete group. Please select individual investor to view their cart.", dialogMessage());
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(cart.isFinishing());
    }

    /** The list's rows after a layout pass. */
    private static List<View> rows(RecyclerView list) {
        // The 4000-pixel height fits every account row, so none are left unbound.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(list.getChildAt(i));
        }
        return rows;
    }

    private SelectInvestorActivity accounts(String subTxnType, String products) {
        SelectInvestorActivity accounts = Robolectric.buildActivity(SelectInvestorActivity.class, new Intent(app, SelectInvestorActivity.class)
                .putExtra("selectedProducts", products).putExtra("subTxnType", subTxnType)).setup().get();
        // Waits until the account list has at least one row.
        waitUntil(() -> !rows(accounts.findViewById(R.id.investor_recycler)).isEmpty());
        return accounts;
    }

    /**
     * Two lump-sum lines totalling 7500.50 (5000 + 2500.50).
     */
    private static final String LUMPSUMS = "[{\"id\":\"1\",\"sub_txn_type\":\"N\",\"prod_code\":\"LTBCG\",\"prod_name\":\"Lotus Bluechip Fund - Growth\",\"txn_amount\":\"5000\"},"
            + "{\"id\":\"2\",\"sub_txn_type\":\"N\",\"prod_code\":\"BNSTG\",\"prod_name\":\"Banyan Short Term Debt Fund - Growth\",\"txn_amount\":\"2500.50\"}]";

    @Test
    public void transactionAccountsAreTheInvestorsAccountsOnTheAdvisorsGateway() {
        SelectInvestorActivity nse = accounts("N", LUMPSUMS);
        RecyclerView list = nse.findViewById(R.id.investor_recycler);
        // the first account opens by itself and its details come from NSE
        waitUntil(() -> "SINGLE".equals(text(rows(list).get(0), R.id.holding)));
        assertEquals(List.of("Asha Kulkarni", "Asha Kulkarni + Ravi Kulkarni"), List.of(text(rows(list).get(0), R.id.investor_name), text(rows(list).get(1), R.id.investor_name)));
        assertEquals("AKXPK1234F INDIVIDUAL xxxx7890 Ravi Kulkarni", text(rows(list).get(0), R.id.pan) + " " + text(rows(list).get(0), R.id.tax_status)
                + " " + text(rows(list).get(0), R.id.bank_account) + " " + text(rows(list).get(0), R.id.nominee));
        // Opening the accounts on NSE stores the advisor's broker code, the ARN prefixed by
        // "ARN-", in the session.
        assertEquals("ARN-3350", SessionUtil.getValueForKey(app, "NSE_BROK_CODE"));

        // On MFU the same investor's account shows its transaction id and a short holding code.
        gateway("MFU");
        View can = rows(accounts("N", LUMPSUMS).findViewById(R.id.investor_recycler)).get(0);
        assertEquals("Transaction Id - 15AK001001 SI xxxx7890 Ravi Kulkarni", text(can, R.id.investor_iin) + " " + text(can, R.id.holding)
                + " " + text(can, R.id.bank_account) + " " + text(can, R.id.nominee));

        gateway("BSE");
        // On BSE one row is shown, with the client code and its bank account.
        List<View> codes = rows(accounts("N", LUMPSUMS).findViewById(R.id.investor_recycler));
        assertEquals(1, codes.size());
        assertEquals("Transaction Id - AK1001 001234567890", text(codes.get(0), R.id.investor_iin) + " " + text(codes.get(0), R.id.bank_account));
    }

    @Test
    public void anAccountRecordWithoutARequiredKeyIsLeftOutAndRefusedDetailsShowTheirError() {
        // One of the investor's account records loses a required key, and the details request
        // answers 500.
        server.find("iins", "IIN", "5011223355").remove("IS_IIN_ACTIVE");
        reply(r -> "IIN_DETAILS".equals(r.param("apiName")), 500, "");
        SelectInvestorActivity nse = accounts("N", LUMPSUMS);
        // The record without the key is left out, so one row remains, and the failed details call
        // shows its error.
        assertEquals(1, rows(nse.findViewById(R.id.investor_recycler)).size());
        waitUntil(() -> dialogMessage().equals("Something went wrong. Error: 500"));
    }

    @Test
    public void orderReviewTotalsTheLinesAndWantsTheConfirmation() {
        CheckoutActivity review = Robolectric.buildActivity(CheckoutActivity.class, new Intent(app, CheckoutActivity.class)
                .putExtra("iin", "5011223344").putExtra("selectedProducts", LUMPSUMS).putExtra("subTxnType", "N")).setup().get();
        // The review adds the amounts of the lines: 5000 + 2500.50 gives Rs 7,500.50.
        assertEquals("Rs 7,500.50", text(review.getWindow().getDecorView(), R.id.total_amount));
        assertEquals("Selected Schemes (2)", text(review.getWindow().getDecorView(), R.id.scheme_count));
        assertEquals("Order Review - Buy - Lumpsum", review.getSupportActionBar().getTitle());
        review.findViewById(R.id.review_proceed_btn).performClick();
        assertEquals("Please select confirmation radio button", ShadowToast.getTextOfLatestToast());
        // Without the confirmation ticked, no screen is started.
        assertEquals(null, shadowOf(review).getNextStartedActivity());
    }

    /** From the cart's ticked line to the account's proceed and the order review's: the screen that comes next. */
    private Intent order(String subTxnType) {
        CartActivity cart = openCart();
        // Ticks the first line of the tab and presses that tab's proceed button, which sits in the
        // list's parent.
        RecyclerView tab = lines(cart, subTxnType);
        ((CheckBox) tab.getChildAt(0).findViewById(R.id.cbSelect)).performClick();
        ((View) tab.getParent()).findViewById(R.id.btnProceed).performClick();
        Intent next = shadowOf(cart).getNextStartedActivity();
        assertEquals(subTxnType, next.getStringExtra("subTxnType"));
        // The accounts screen is built from the extras the cart sent, and the first account's
        // proceed leads to the review.
        SelectInvestorActivity accounts = accounts(subTxnType, next.getStringExtra("selectedProducts"));
        rows(accounts.findViewById(R.id.investor_recycler)).get(0).findViewById(R.id.rlProceed).performClick();
        CheckoutActivity review = Robolectric.buildActivity(CheckoutActivity.class, shadowOf(accounts).getNextStartedActivity()).setup().get();
        // Tapping the disclaimer ticks the confirmation, so proceeding now starts the gateway
        // screen.
        review.findViewById(R.id.disclaimer_container).performClick();
        review.findViewById(R.id.review_proceed_btn).performClick();
        return shadowOf(review).getNextStartedActivity();
    }

    @Test
    public void anOrderGoesOnToTheScreenOfTheAdvisorsGateway() throws Exception {
        addLine("addcartlumpsum", "12001", "5000", "");
        addLine("addcartsip", "12002", "1000", "&sip_freq=OM&sip_day=5&sip_st_date=05-Jan-2027&sip_en_date=31-Dec-2099");
        Intent nse = order("N");
        // On NSE a lump sum goes to the payment options, carrying the account's iin and the ticked
        // lines.
        assertEquals(PaymentOptionActivity.class.getName(), nse.getComponent().getClassName());
        assertEquals("5011223344", nse.getStringExtra("iin"));
        assertTrue(nse.getStringExtra("selectedProducts").contains("\"prod_code\":\"LTBCG\""));
        // On NSE a SIP goes to OtmActivity instead of the payment options.
        assertEquals(OtmActivity.class.getName(), order("S").getComponent().getClassName());

        gateway("MFU");
        Intent mfu = order("N");
        assertEquals(MfuPaymentOptionActivity.class.getName(), mfu.getComponent().getClassName());
        // On MFU the account's CAN and joint-holder flag are passed on.
        assertEquals("15AK001001 N", mfu.getStringExtra("can") + " " + mfu.getStringExtra("jointHolderFlag"));

        gateway("BSE");
        Intent bse = order("N");
        assertEquals(BSEActivity.class.getName(), bse.getComponent().getClassName());
        // On BSE the client code and the bank account go to BSEActivity.
        assertEquals("AK1001 001234567890", bse.getStringExtra("iin") + " " + bse.getStringExtra("bankAccountNo"));
    }
}
