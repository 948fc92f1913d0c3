/*
 * Exercises the purse screens through MyPurseActivity, whose fragment container holds either the
 * folio list or one folio's account details, with the passbook pushed on top. Each test signs in
 * investor 1001 with gateway NSE. Folio, balance and bank data arrive from the test server
 * asynchronously while a progress dialog is shown, so the tests poll with waitUntil and check
 * noDialog before asserting. The helpers top, view and text always read from whichever fragment is
 * in the container now, so they follow replacements and back-stack pops.
 */
package com.fenvora.finnsys.purse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.fenvora.finnsys.AppTestSupport;
import com.fenvora.finnsys.R;
import com.fenvora.finnsys.activity.MyPurseActivity;
import com.fenvora.finnsys.activity.SelectInvestorActivity;
import com.fenvora.finnsys.common.SessionUtil;
import com.fenvora.finnsys.fragment.MyPurseAccountDetailsFragment;
import com.fenvora.finnsys.fragment.MyPursePassbookFragment;
import com.fenvora.finnsys.fragment.MyPurseSelectAccountFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** My Purse for Asha: her purse folios, the account's balance, adding money, withdrawing by OTP, the passbook. */
public class MyPurseTest extends AppTestSupport {

    /**
     * With two folios on the server the select fragment comes first, and proceeding with no folio
     * chosen only toasts.
     */
    @Test
    @Config(qualifiers = "h800dp") // both folios on screen
    public void chooseFolioAndMakeItDefault() throws Exception {
        MyPurseActivity a = open();
        // The row count waits for the RecyclerView to bind both folios from the server, not just
        // for the fragment to attach.
        waitUntil(() -> top(a) instanceof MyPurseSelectAccountFragment && accounts(a).getChildCount() == 2 && noDialog());
        view(a, R.id.rlProceed).performClick();
        assertEquals("Please select Folio", ShadowToast.getTextOfLatestToast());

        // Picking the second folio and proceeding asks for confirmation; accepting writes default
        // Y to that folio on the server before the details open.
        accounts(a).getChildAt(1).findViewById(R.id.rlAccount).performClick();
        view(a, R.id.rlProceed).performClick();
        AlertDialog makeDefault = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Are you sure you want to make this folio default?", shadowOf(makeDefault).getMessage().toString());
        makeDefault.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> top(a) instanceof MyPurseAccountDetailsFragment && noDialog());
        assertEquals("Y", server.find("purseFolios", "actualfolio", "9955021").get("default").getAsString());
        // For this folio the details show the new-folio text in place of a folio number and hide
        // the withdraw action.
        assertEquals("New folio will be created.", text(a, R.id.tvFolioNumber));
        assertEquals(View.GONE, view(a, R.id.rlWithdraw).getVisibility());

        // The first back pops the details fragment; idling the main looper lets the pop finish
        // before the check, and only the second back finishes the activity.
        a.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(top(a) instanceof MyPurseSelectAccountFragment);
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void accountDetailsWithBalanceAndAddMoney() throws Exception {
        // openOnlyFolio leaves one folio, so the details open directly, with the balance in rupees
        // shown with digit grouping and two decimals.
        MyPurseActivity a = openOnlyFolio();
        assertEquals("Folio Number: 9955001", text(a, R.id.tvFolioNumber));
        assertEquals("₹ 12,498.00", text(a, R.id.tvProfitLoss));

        view(a, R.id.rlAdd).performClick();
        Dialog add = ShadowDialog.getLatestDialog();
        // An empty amount is refused with a toast and starts no activity.
        add.findViewById(R.id.tvAddNow).performClick();
        assertEquals("Please enter amount", ShadowToast.getTextOfLatestToast());
        ((EditText) add.findViewById(R.id.etAmount)).setText("500");
        // A valid amount starts SelectInvestorActivity with the purchase as a JSON array of
        // products; five fields of its first entry are joined so one assertion checks them all.
        add.findViewById(R.id.tvAddNow).performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(SelectInvestorActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("N", next.getStringExtra("subTxnType"));
        JSONObject line = new JSONArray(next.getStringExtra("selectedProducts")).getJSONObject(0);
        assertEquals("1565 P 9955001 500 N", line.getString("prod_code") + " " + line.getString("amc_code") + " " + line.getString("folio")
                + " " + line.getString("txn_amount") + " " + line.getString("sub_txn_type"));
    }

    @Test
    public void withdrawWithOtpThenPassbook() throws Exception {
        MyPurseActivity a = openOnlyFolio();
        view(a, R.id.rlWithdraw).performClick();
        Dialog withdraw = ShadowDialog.getLatestDialog();
        // The withdrawable amount, 11,248.20, is below the balance of 12,498.00. The amount is
        // checked in order: empty, a lone dot, then above that limit, each refused with its own
        // toast.
        assertEquals("₹ 11,248.20", ((TextView) withdraw.findViewById(R.id.tvWithdrawableAmount)).getText().toString());
        withdraw.findViewById(R.id.tvWithdrawNow).performClick();
        assertEquals("Please enter amount to withdraw", ShadowToast.getTextOfLatestToast());
        ((EditText) withdraw.findViewById(R.id.etAmount)).setText(".");
        withdraw.findViewById(R.id.tvWithdrawNow).performClick();
        assertEquals("Please enter amount to withdraw", ShadowToast.getTextOfLatestToast());
        ((EditText) withdraw.findViewById(R.id.etAmount)).setText("20000");
        withdraw.findViewById(R.id.tvWithdrawNow).performClick();
        assertEquals("You can only withdraw upto ₹ 11,248.20 today.", ShadowToast.getTextOfLatestToast());
        ((EditText) withdraw.findViewById(R.id.etAmount)).setText("2000");
        // 2000 passes every check; the bank list then loads from the server, so the test waits for
        // the dialog holding that RecyclerView.
        withdraw.findViewById(R.id.tvWithdrawNow).performClick();

        waitUntil(() -> showing(R.id.rvDialogRecyclerView));
        Dialog banks = ShadowDialog.getLatestDialog();
        banks.findViewById(R.id.tvDone).performClick();
        assertEquals("Please select a bank.", ShadowToast.getTextOfLatestToast());
        ((RecyclerView) banks.findViewById(R.id.rvDialogRecyclerView)).getChildAt(1).findViewById(R.id.rlAccount).performClick();
        banks.findViewById(R.id.tvDone).performClick();

        waitUntil(() -> showing(R.id.etOtp));
        Dialog otp = ShadowDialog.getLatestDialog();
        otp.findViewById(R.id.tvDone).performClick();
        assertEquals("Please enter a valid OTP.", ShadowToast.getTextOfLatestToast());
        ((EditText) otp.findViewById(R.id.etOtp)).setText(server.lastOtp("9000000001"));
        otp.findViewById(R.id.tvDone).performClick();

        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog done = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Your withdrawal of Rs. 2000.00 is placed. It will be credited to Sahyadri Bank A/c XX5678 shortly.",
                shadowOf(done).getMessage().toString());
        done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Units drop from 40.0 to 33.599 once the details refresh after the redemption; 40.0 minus
        // 33.599 is the 6.401 units in the passbook line below.
        waitUntil(() -> "33.599".equals(text(a, R.id.tvUnits)) && noDialog());

        view(a, R.id.cvPassbook).performClick();
        // Passbook rows are added to a LinearLayout as data arrives; two rows are expected, and
        // the newest, the redemption, comes first.
        waitUntil(() -> top(a) instanceof MyPursePassbookFragment && ((LinearLayout) view(a, R.id.llTransactions)).getChildCount() == 2);
        View latest = ((LinearLayout) view(a, R.id.llTransactions)).getChildAt(0);
        assertEquals("Redemption ₹ 2,000.00 6.401 units, balance 33.599", ((TextView) latest.findViewById(R.id.tvType)).getText() + " "
                + ((TextView) latest.findViewById(R.id.tvAmount)).getText() + " " + ((TextView) latest.findViewById(R.id.tvUnits)).getText());
    }

    @Test
    public void aBalanceCallFailingAfterTheAccountIsLeftIsIgnored() throws Exception {
        // the account's balance (the second checkImpsAllowed, after the folio list's) fails once the account is left
        AtomicInteger calls = new AtomicInteger();
        // The latch holds the second checkImpsAllowed reply until the test has left the account,
        // so the failure arrives after the fragment is gone.
        CountDownLatch left = new CountDownLatch(1);
        // Because && short-circuits, only checkImpsAllowed requests are counted and only the
        // second one waits, up to 15 seconds, before getting the malformed body; every other
        // request yields null.
        server.override = r -> r.path.endsWith("/checkImpsAllowed") && calls.incrementAndGet() == 2 && left.await(15, TimeUnit.SECONDS) ? "{" : null;
        server.list("purseFolios").remove(1);
        MyPurseActivity a = open();
        waitUntil(() -> top(a) instanceof MyPurseAccountDetailsFragment && calls.get() == 2);
        // Leaves the details fragment while its balance request is still held open.
        a.getSupportFragmentManager().popBackStackImmediate();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // its fade out ends
        // Releasing the latch delivers the failing reply to a fragment that is no longer shown.
        left.countDown();
        waitUntil(MyPurseTest::noDialog); // the progress is dismissed, and nothing else is shown
    }

    /** Asha opens My Purse as the dashboard's card starts it. */
    private MyPurseActivity open() throws Exception {
        // The sign-in and the GWNAME key are saved before the activity is built, so they are
        // present from its first lifecycle call.
        signIn("1001");
        SessionUtil.saveValueForKey(RuntimeEnvironment.getApplication(), "GWNAME", "NSE");
        return Robolectric.buildActivity(MyPurseActivity.class, new Intent(RuntimeEnvironment.getApplication(), MyPurseActivity.class)).setup().get();
    }

    /** With one purse folio the account details open at once; waits for its balance. */
    private MyPurseActivity openOnlyFolio() throws Exception {
        // Must run before open(), since the activity reads the folio list as it starts.
        server.list("purseFolios").remove(1);
        MyPurseActivity a = open();
        // Units of 40.0 mean the balance reply has been shown; noDialog waits for the progress
        // dialog to close.
        waitUntil(() -> top(a) instanceof MyPurseAccountDetailsFragment && "40.0".equals(text(a, R.id.tvUnits)) && noDialog());
        return a;
    }

    private static Fragment top(MyPurseActivity a) {
        // Resolved on every call, so results change as fragments are replaced or popped.
        return a.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private static View view(MyPurseActivity a, int id) {
        // Throws NullPointerException if the top fragment has no view yet, so callers wait for the
        // fragment first.
        return top(a).getView().findViewById(id);
    }

    private static String text(MyPurseActivity a, int id) {
        return ((TextView) view(a, id)).getText().toString();
    }

    private static RecyclerView accounts(MyPurseActivity a) {
        return (RecyclerView) view(a, R.id.rvAccount);
    }

    private static boolean showing(int viewId) {
        Dialog d = ShadowDialog.getLatestDialog();
        // True only when the newest dialog is showing and contains the view, which tells apart the
        // successive dialogs of the withdrawal flow.
        return d != null && d.isShowing() && d.findViewById(viewId) != null;
    }

    private static boolean noDialog() {
        // Checks every dialog ever shown, not just the latest, since an older progress dialog may
        // still be showing under a newer one.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing()) {
                return false;
            }
        }
        return true;
    }
}
