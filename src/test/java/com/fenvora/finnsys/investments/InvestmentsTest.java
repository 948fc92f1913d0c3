/*
 * Drives the holdings screen and the screens it leads to under Robolectric against the inherited
 * test server: scheme details, sell and switch into the cart, target mapping, the target list and
 * emergency funds. It checks the text shown, the intents started and the records the app writes to
 * the server. Every test starts signed in as investor 1001 with a GWNAME session value saved.
 * Screens are built from an intent with start(), holdings rows are read by binding the adapter
 * into fresh holders, and next() waits for a click whose action needs a server reply before it
 * takes the started intent.
 */
package com.fenvora.finnsys.investments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.fenvora.finnsys.AppTestSupport;
import com.fenvora.finnsys.R;
import com.fenvora.finnsys.activity.AddToCartActivity;
import com.fenvora.finnsys.activity.AddToRedeemSwitchCartActivity;
import com.fenvora.finnsys.activity.CartActivity;
import com.fenvora.finnsys.activity.GoalsActivity;
import com.fenvora.finnsys.activity.InvestForEmergencyFundsActivity;
import com.fenvora.finnsys.activity.MyInvestmentsActivityV2;
import com.fenvora.finnsys.activity.SchemeDetailActivity;
import com.fenvora.finnsys.activity.SearchResultsActivity;
import com.fenvora.finnsys.common.SessionUtil;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** My investments (holdings, redeemed, scheme details, sell and switch into the cart), targets and emergency funds. */
public class InvestmentsTest extends AppTestSupport {

    /**
     * Runs before each test, so the sign-in and the GWNAME value stored with SessionUtil are in
     * place before any activity is built.
     */
    @Before
    public void signInAsAsha() throws Exception {
        signIn("1001");
        SessionUtil.saveValueForKey(RuntimeEnvironment.getApplication(), "GWNAME", "NSE");
    }

    private static <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup() takes the activity through create, start and resume; mapAHoldingToATarget passes
        // a null intent here.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The holdings screen once its page shows the server's holdings. */
    private static MyInvestmentsActivityV2 holdings(Intent intent) {
        // setClass changes the caller's intent in place, so afterwards it targets
        // MyInvestmentsActivityV2; the wait ends once the list view exists.
        MyInvestmentsActivityV2 a = start(MyInvestmentsActivityV2.class, intent.setClass(RuntimeEnvironment.getApplication(), MyInvestmentsActivityV2.class));
        waitUntil(() -> a.findViewById(R.id.investments_recycler) != null);
        return a;
    }

    /** Row n of the holdings page (0 header, then holdings, then the redeemed footer), bound afresh. */
    private static View row(Activity a, int position) {
        RecyclerView rv = a.findViewById(R.id.investments_recycler);
        RecyclerView.Adapter adapter = rv.getAdapter();
        // Each call binds into a new holder of that position's view type, so the row reflects the
        // adapter's current data and needs no layout.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(rv, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return holder.itemView;
    }

    private static List<String> schemes(Activity a) {
        List<String> names = new ArrayList<>();
        // Positions 1 to count − 2 are holdings, since position 0 is the header and the last is
        // the redeemed footer.
        for (int i = 1; i < ((RecyclerView) a.findViewById(R.id.investments_recycler)).getAdapter().getItemCount() - 1; i++) {
            names.add(text(row(a, i), R.id.scheme_name));
        }
        return names;
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** Clicks a view whose action asks the server; the next screen's intent. */
    private static Intent next(Activity a, View v) {
        v.performClick();
        // peek leaves the intent queued while waiting and get then takes it, so the click's
        // asynchronous reply has time to start the screen.
        waitUntil(() -> shadowOf(a).peekNextStartedActivity() != null);
        return shadowOf(a).getNextStartedActivity();
    }

    /** Picks an option of the open list dialog (ListDialogFragment). */
    private static void pick(Activity a, String option) {
        // The list dialog is shown by a fragment transaction; running the pending transactions
        // attaches it before it is looked up.
        a.getFragmentManager().executePendingTransactions();
        DialogFragment f = (DialogFragment) a.getFragmentManager().findFragmentByTag("ListDialog");
        ListView list = find(f.getDialog().getWindow().getDecorView());
        for (int i = 0; i < list.getCount(); i++) {
            // Options are matched by an adapter item equal to the label; every match is clicked,
            // and a label with no match clicks nothing.
            if (option.equals(list.getItemAtPosition(i))) {
                // The option's own row view is passed, so item listeners that read the view get
                // one.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
            }
        }
    }

    private static ListView find(View v) {
        // Depth-first search for the first ListView under v; null when there is none.
        if (v instanceof ListView) {
            return (ListView) v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            ListView found = find(((ViewGroup) v).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private JsonObject cartLine(String type) {
        // The cart record the app sent with the given sub_txn_type.
        return server.find("cart", "sub_txn_type", type);
    }

    @Test
    public void holdingsListAndAssetFilter() {
        MyInvestmentsActivityV2 a = holdings(new Intent());
        // Holdings must appear in this order, and the folio label of a SIP holding carries (SIP).
        assertEquals(Arrays.asList("Lotus Bluechip Fund - Growth", "Banyan Short Term Debt Fund - Growth",
                "Banyan Balanced Advantage Fund - Growth", "Peacock Liquid Fund - Growth (My Purse)"), schemes(a));
        View bluechip = row(a, 1);
        assertEquals("Folio # 71234567/12 (SIP)", text(bluechip, R.id.folio_number));
        assertEquals("₹49,657.85", text(bluechip, R.id.current_value));
        assertEquals("₹12,657.85", text(bluechip, R.id.tvNetGainLoss));
        assertEquals("NA", text(bluechip, R.id.goal_name));
        // The investor's name and the 52-week range fill in later than the rest, so row 1 is
        // rebound until both appear.
        waitUntil(() -> "Asha Kulkarni".equals(text(row(a, 1), R.id.tvUserName)) && "₹61.25".equals(text(row(a, 1), R.id.high52)));
        assertEquals("₹49.80", text(row(a, 1), R.id.low52));

        // assetFilterType limits the page to one asset type.
        MyInvestmentsActivityV2 debt = holdings(new Intent().putExtra("assetFilterType", "Debt"));
        assertEquals(Arrays.asList("Banyan Short Term Debt Fund - Growth", "Peacock Liquid Fund - Growth (My Purse)"), schemes(debt));
    }

    @Test
    public void viewRedeemed() {
        MyInvestmentsActivityV2 a = holdings(new Intent());
        // Row 5 is the footer after the header and four holdings; its link starts a new holdings
        // screen flagged view_redeemed.
        Intent redeemed = next(a, row(a, 5).findViewById(R.id.tvRedeemedTransactions));
        assertTrue(redeemed.getBooleanExtra("view_redeemed", false));

        // The started intent itself is reused to build the redeemed list.
        MyInvestmentsActivityV2 b = holdings(redeemed);
        assertEquals(Arrays.asList("Peacock Flexi Cap Fund - Growth"), schemes(b));
        // A redeemed holding shows - for its return, and that page's footer no longer offers the
        // redeemed link.
        assertEquals("-", text(row(b, 1), R.id.tvCagr));
        assertEquals(View.GONE, row(b, 2).findViewById(R.id.tvRedeemedTransactions).getVisibility());
    }

    @Test
    public void schemeDetailsFromAHolding() {
        MyInvestmentsActivityV2 a = holdings(new Intent());
        // Row 2 is the second holding; its details area opens SchemeDetailActivity with that
        // scheme's id, NAV, risk and AMC as extras.
        Intent details = next(a, row(a, 2).findViewById(R.id.rlDetails));
        assertEquals(SchemeDetailActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("Banyan Short Term Debt Fund - Growth", details.getStringExtra("schemeName"));
        assertEquals("13001", details.getStringExtra("sid"));
        assertEquals("31.0550", details.getStringExtra("nav"));
        assertEquals("Moderate", details.getStringExtra("riskName"));
        assertEquals("102", details.getStringExtra("amcId"));
    }

    @Test
    public void sellAndSwitchAddCartLines() {
        MyInvestmentsActivityV2 a = holdings(new Intent());
        // rlTransact opens the list dialog of transaction types that pick() chooses from.
        row(a, 1).findViewById(R.id.rlTransact).performClick();
        pick(a, "Sell");
        Intent sellIntent = shadowOf(a).getNextStartedActivity();
        assertEquals("R", sellIntent.getStringExtra("sub_txn_type"));
        AddToRedeemSwitchCartActivity sell = start(AddToRedeemSwitchCartActivity.class, sellIntent);
        waitUntil(() -> !text(sell.getWindow().getDecorView(), R.id.tvSchemeName).isEmpty());

        // Checks run in order: an empty amount first, then an amount above the holding's current
        // value (the ₹49,657.85 on row 1); 10000 is then accepted.
        sell.findViewById(R.id.tvAddToCart).performClick();
        assertEquals("Please enter amount", ShadowToast.getTextOfLatestToast());
        ((EditText) sell.findViewById(R.id.etAmount)).setText("60000");
        sell.findViewById(R.id.tvAddToCart).performClick();
        assertEquals("You can enter at most ₹49,657.85", ShadowToast.getTextOfLatestToast());
        ((EditText) sell.findViewById(R.id.etAmount)).setText("10000");
        Intent cart = next(sell, sell.findViewById(R.id.tvAddToCart));
        assertEquals(CartActivity.class.getName(), cart.getComponent().getClassName());
        // selectedTab 2 is expected after a sell and 3 after a switch.
        assertEquals(2, cart.getIntExtra("selectedTab", 0));
        JsonObject line = cartLine("R");
        // Fields are joined by single spaces, so an empty txn_units gives the double space before
        // N.
        assertEquals("1001 LTBCG 71234567/12 10000  N", line.get("invid").getAsString() + " " + line.get("prod_code").getAsString() + " "
                + line.get("folio").getAsString() + " " + line.get("txn_amount").getAsString() + " " + line.get("txn_units").getAsString()
                + " " + line.get("all_units").getAsString());

        row(a, 1).findViewById(R.id.rlTransact).performClick();
        pick(a, "Switch");
        AddToRedeemSwitchCartActivity sw = start(AddToRedeemSwitchCartActivity.class, shadowOf(a).getNextStartedActivity());
        waitUntil(() -> !text(sw.getWindow().getDecorView(), R.id.tvSchemeName).isEmpty());
        // All units is chosen, so no amount is needed; the missing target scheme is then the only
        // thing refused.
        sw.findViewById(R.id.rbAllUnits).performClick();
        sw.findViewById(R.id.tvAddToCart).performClick();
        assertEquals("Please select the scheme to switch to", ShadowToast.getTextOfLatestToast());
        Intent search = next(sw, sw.findViewById(R.id.tvTargetScheme));
        assertEquals(SearchResultsActivity.class.getName(), search.getComponent().getClassName());
        assertEquals("switch", search.getStringExtra("from"));
        // The search is told it comes from a switch and is limited to the holding's AMC, 101.
        assertEquals(101, search.getIntExtra("amcId", 0));
        // The chosen scheme is handed back as the search's result with the intent the switch
        // screen started.
        shadowOf(sw).receiveResult(search, Activity.RESULT_OK, new Intent().putExtra("productCode", "LTMOG")
                .putExtra("productName", "Lotus Midcap Opportunities Fund - Growth").putExtra("reinvFlag", "Z"));
        assertEquals(3, next(sw, sw.findViewById(R.id.tvAddToCart)).getIntExtra("selectedTab", 0));
        line = cartLine("W");
        // The trailing space stands for an empty txn_amount, since all units were chosen.
        assertEquals("LTBCG LTMOG Y ", line.get("prod_code").getAsString() + " " + line.get("tgt_prod_code").getAsString() + " "
                + line.get("all_units").getAsString() + " " + line.get("txn_amount").getAsString());
    }

    @Test
    public void aRowReboundFromASipHoldingSellsThePlainOneWithoutTheSipMark() {
        MyInvestmentsActivityV2 a = holdings(new Intent());
        RecyclerView rv = a.findViewById(R.id.investments_recycler);
        // One holder is bound to row 1 and then to row 4, as a recycled row would be; the folio
        // label must lose (SIP) and the sell intent must carry no sipStp extra, so nothing from
        // the earlier binding may survive.
        RecyclerView.ViewHolder holder = rv.getAdapter().createViewHolder(rv, rv.getAdapter().getItemViewType(1));
        rv.getAdapter().bindViewHolder(holder, 1);
        rv.getAdapter().bindViewHolder(holder, 4);
        assertEquals("Folio # 9955001", text(holder.itemView, R.id.folio_number));
        holder.itemView.findViewById(R.id.rlTransact).performClick();
        pick(a, "Sell");
        assertNull(shadowOf(a).getNextStartedActivity().getStringExtra("sipStp"));
    }

    @Test
    public void mapAHoldingToATarget() {
        // Built with a null intent, the target list shows the one seeded target.
        GoalsActivity goals = start(GoalsActivity.class, null);
        waitUntil(() -> ((LinearLayout) goals.findViewById(R.id.llGoals)).getChildCount() == 1);
        View retirement = ((LinearLayout) goals.findViewById(R.id.llGoals)).getChildAt(0);
        // Its map link opens the holdings screen for goal_id 1.
        Intent map = next(goals, retirement.findViewById(R.id.tvMapInvestments));
        assertEquals("1", map.getStringExtra("goal_id"));

        MyInvestmentsActivityV2 a = holdings(map);
        View bluechip = row(a, 1);
        // In mapping mode the transact button reads MAP TO TARGET and the redeemed footer link is
        // hidden.
        assertEquals("MAP TO TARGET", text(bluechip, R.id.tvTransact));
        assertEquals(View.GONE, row(a, 5).findViewById(R.id.tvRedeemedTransactions).getVisibility());
        bluechip.findViewById(R.id.rlTransact).performClick();
        // Mapping finishes the screen once the server has answered; a fresh holdings screen for
        // the same target then marks the holding as already mapped.
        waitUntil(a::isFinishing);
        assertEquals("ALREADY MAPPED", text(row(holdings(map), 1), R.id.tvTransact));

        GoalsActivity again = start(GoalsActivity.class, null);
        waitUntil(() -> ((LinearLayout) again.findViewById(R.id.llGoals)).getChildCount() == 1);
        ((LinearLayout) again.findViewById(R.id.llGoals)).getChildAt(0).performClick();
        // Clicking the target opens its details, which list the mapped holding with folio and
        // value and fill in the name field.
        waitUntil(() -> ((LinearLayout) again.findViewById(R.id.llGoalInvestments)).getChildCount() == 1);
        assertEquals("Lotus Bluechip Fund - Growth (Folio # 71234567/12): ₹49,657.85",
                ((TextView) ((LinearLayout) again.findViewById(R.id.llGoalInvestments)).getChildAt(0)).getText().toString());
        assertEquals("Retirement", ((EditText) again.findViewById(R.id.etGoalName)).getText().toString());
    }

    @Test
    public void createListAndDeleteATarget() {
        // goalType 1 opens the form with a target name already filled in.
        GoalsActivity g = start(GoalsActivity.class, new Intent().putExtra("goalType", 1));
        LinearLayout list = g.findViewById(R.id.llGoals);
        waitUntil(() -> list.getChildCount() == 1);
        assertEquals("Child's Education", ((EditText) g.findViewById(R.id.etGoalName)).getText().toString());
        g.findViewById(R.id.tvSaveGoal).performClick();
        // Saving without a target amount is refused with a toast.
        assertEquals("Please enter target amount", ShadowToast.getTextOfLatestToast());
        ((EditText) g.findViewById(R.id.etGoalAmount)).setText("2500000");
        ((EditText) g.findViewById(R.id.etGoalYear)).setText("2035");
        g.findViewById(R.id.tvSaveGoal).performClick();
        // After saving, the list gains a row and the form is hidden; the amount is shown as
        // entered, without grouping, with nothing mapped yet.
        waitUntil(() -> list.getChildCount() == 2);
        assertEquals(View.GONE, g.findViewById(R.id.llGoalForm).getVisibility());
        assertEquals("₹2500000 by 2035 · mapped ₹0.00", text(list.getChildAt(1), R.id.tvGoalDetails));

        list.getChildAt(1).findViewById(R.id.tvDeleteGoal).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming on the alert removes the new row and its server record, leaving only the
        // seeded target.
        waitUntil(() -> list.getChildCount() == 1);
        assertEquals("Retirement", text(list.getChildAt(0), R.id.tvGoalName));
        assertEquals(1, server.list("goals").size());
    }

    @Test
    public void emergencyFunds() {
        // assetId 7 selects the schemes listed here; exactly one is expected.
        InvestForEmergencyFundsActivity a = start(InvestForEmergencyFundsActivity.class, new Intent().putExtra("assetId", 7));
        LinearLayout list = a.findViewById(R.id.llSchemes);
        waitUntil(() -> list.getChildCount() > 0);
        assertEquals(1, list.getChildCount());
        assertEquals("Banyan Overnight Fund - Growth", text(list.getChildAt(0), R.id.tvSchemeName));
        // Invest opens AddToCartActivity for a purchase and passes the scheme id as an int extra.
        Intent buy = next(a, list.getChildAt(0).findViewById(R.id.tvInvest));
        assertEquals(AddToCartActivity.class.getName(), buy.getComponent().getClassName());
        assertEquals("N", buy.getStringExtra("sub_txn_type"));
        assertEquals(16001, buy.getIntExtra("sid", 0));
    }
}
