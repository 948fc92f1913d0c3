/*
 * Drives HomeActivity and the screens it starts under Robolectric against the test server
 * inherited from AppTestSupport. It checks what they show against figures worked out separately
 * from the same seed records in server.data. The helpers in the first half compute the expected
 * values (holdings, records, amounts, money) and drive the app (home, open, started, tap, rows).
 * Each test signs in, often edits the seed first so the app reads the changed data, builds the
 * activity, then polls with waitUntil until the asynchronous replies have filled the views before
 * comparing. Tests that set server.override or a system property do so before the activity is
 * built, because its requests go out during setup.
 */
package com.fenvora.finnsys.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.fenvora.finnsys.AppTestSupport;
import com.fenvora.finnsys.R;
import com.fenvora.finnsys.activity.ArticleDetailsActivity;
import com.fenvora.finnsys.activity.AssetAllocationActivity;
import com.fenvora.finnsys.activity.CalculatorActivity;
import com.fenvora.finnsys.activity.FSChangeUserActivityV2;
import com.fenvora.finnsys.activity.FSConsolidatePortfolioActivity;
import com.fenvora.finnsys.activity.HomeActivity;
import com.fenvora.finnsys.activity.LatestTransactionsActivity;
import com.fenvora.finnsys.activity.MySipActivityV2;
import com.fenvora.finnsys.common.AppConstants;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.net.URI;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.CountDownLatch;

/** The home tabs and the portfolio screens they open, as HomeActivity shows them. */
public class HomeTabsTest extends AppTestSupport {

    /**
     * Tag under which the current dashboard fragment is added; tab(home, DASHBOARD) looks it up
     * and gets null until that fragment has been added.
     */
    private static final String DASHBOARD = AppConstants.Fragment.FRAGMENT_DASHBOARD_V2;

    // ---- expected values, from the seed

    /** Value and cost of the investors' holdings at the seed's NAVs, in all ("") and per asset type. */
    private Map<String, double[]> holdings(String... invids) {
        // Key "" collects the whole portfolio and each ASSET_TYPE key its own share, so every
        // holding is counted twice, once in the total and once in its type; the map therefore has
        // one entry more than there are asset types, which the tests rely on with expected.size()
        // - 1.
        Map<String, double[]> totals = new HashMap<>();
        for (JsonObject h : records("holdings", invids)) {
            JsonObject scheme = server.find("schemes", "SCHM_ID", h.get("schemeid").getAsString());
            // Value is units times the scheme's NAV and cost is the recorded purchase cost; for
            // example 10 units at NAV 20 with purcost 150 adds value 200 and cost 150 to both
            // keys.
            double value = num(h, "units") * num(scheme, "NAV"), cost = num(h, "purcost");
            for (String key : new String[]{"", scheme.get("ASSET_TYPE").getAsString()}) {
                // Each array is [value, cost], created at zero the first time a key is seen.
                double[] t = totals.computeIfAbsent(key, k -> new double[2]);
                t[0] += value;
                t[1] += cost;
            }
        }
        return totals;
    }

    private List<JsonObject> records(String key, String... invids) {
        List<JsonObject> out = new ArrayList<>();
        // Keeps, in seed order, the entries of the named seed array whose invid is one of the
        // given ids; passing several ids gathers a whole family's records.
        for (JsonElement e : server.data.getAsJsonArray(key)) {
            if (Arrays.asList(invids).contains(e.getAsJsonObject().get("invid").getAsString())) {
                out.add(e.getAsJsonObject());
            }
        }
        return out;
    }

    private double amounts(String invid, String trxtype) {
        // Sums the amount of the investor's transactions of one trxtype, such as all Purchase rows
        // for the consolidated totals.
        return records("transactions", invid).stream().filter(t -> t.get("trxtype").getAsString().equals(trxtype)).mapToDouble(t -> num(t, "amount")).sum();
    }

    private static double num(JsonObject o, String field) {
        // Seed numbers are stored as strings, so each is parsed; a field holding an empty or
        // non-numeric string makes Double.parseDouble throw.
        return Double.parseDouble(o.get(field).getAsString());
    }

    private static String money(double v) {
        // Matches the app's money labels: rupee sign, then US grouping with two decimals, so
        // 1234567.5 becomes ₹1,234,567.50 and a loss of 12 becomes ₹-12.00, with the minus after
        // the sign.
        return "₹" + String.format(Locale.US, "%,.2f", v);
    }

    // ---- driving the app

    private HomeActivity home(String invid) throws Exception {
        signIn(invid);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // The wait ends only when the dashboard fragment exists and its current value is
        // non-empty, so callers can read the dashboard as soon as this returns.
        waitUntil(() -> tab(home, DASHBOARD) != null && !text(tab(home, DASHBOARD).getView(), R.id.tvCurrentValue).isEmpty());
        return home;
    }

    private static Fragment tab(HomeActivity home, String tag) {
        // Looks the fragment up by tag in the framework FragmentManager; null while that tab has
        // not been added.
        return home.getFragmentManager().findFragmentByTag(tag);
    }

    private static String text(View root, int id) {
        // A missing id gives a NullPointerException and a view that is not a TextView a
        // ClassCastException, and either fails the test.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Clicks a view and opens the activity it starts. */
    private static <T extends Activity> T open(Class<T> type, Activity from, View clicked) {
        // performClick only runs the click listener; started() then takes the intent the app sent
        // from the shadow's queue.
        clicked.performClick();
        return started(type, from);
    }

    private static <T extends Activity> T started(Class<T> type, Activity from) {
        // getNextStartedActivity removes the intent from the queue, so each started screen is
        // consumed once; checking its class first turns a wrong target into a clear failure
        // instead of building the wrong screen.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        // The screen is built from the very intent the app sent, so its extras reach it, and
        // setup() takes it through create, start and resume.
        return Robolectric.buildActivity(type, next).setup().get();
    }

    /** A finger's tap on a view in a card: the touch reaches the card through the view, as on a phone. */
    private static void tap(View card, View target) {
        // Coordinates are made relative to the card, since the events go to the card: the target's
        // window position minus the card's, plus half the target's size. A target at (100, 300)
        // sized 80x40 in a card at (20, 200) gives x = 120, y = 120.
        int[] at = new int[2], from = new int[2];
        target.getLocationInWindow(at);
        card.getLocationInWindow(from);
        float x = at[0] - from[0] + target.getWidth() / 2f, y = at[1] - from[1] + target.getHeight() / 2f;
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // A DOWN and then an UP at the same point let the card's own touch handling route the
            // tap, which a performClick on the target would bypass.
            card.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
        }
        // A click that comes from a touch is posted to the main looper, so the looper is idled
        // before callers look for the started activity.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper for a second: the replies on their way reach their callbacks. */
    private static void settle() {
        // The condition only turns true after a second of wall-clock time, so the waiting itself
        // is what lets pending work run.
        long end = System.currentTimeMillis() + 1000;
        waitUntil(() -> System.currentTimeMillis() > end);
    }

    /** Each row of a list as its adapter binds it. */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private static List<View> rows(RecyclerView rv) {
        // Binding into fresh holders does not depend on layout: an unmeasured RecyclerView has no
        // child views, but its adapter can still bind every position. Each call rebinds, so
        // polling rows() inside waitUntil sees the data as it is at that moment.
        List<View> rows = new ArrayList<>();
        RecyclerView.Adapter adapter = rv.getAdapter();
        // A null adapter, before the screen has set one, yields an empty list instead of throwing.
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            // Each position's own view type is used, so header and footer rows get their own
            // layouts.
            RecyclerView.ViewHolder holder = adapter.createViewHolder(rv, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            rows.add(holder.itemView);
        }
        return rows;
    }

    // ---- the jobs

    @Test
    public void dashboardShowsValuesAndAssetRowsFromTheHoldings() throws Exception {
        HomeActivity home = home("1001");
        View dashboard = tab(home, DASHBOARD).getView();
        // Expected figures come from the seed rather than fixed literals, so they follow any edit
        // a test makes to the seed before loading.
        Map<String, double[]> expected = holdings("1001");
        double[] all = expected.get("");
        assertEquals(money(all[0]), text(dashboard, R.id.tvCurrentValue));
        assertEquals(money(all[1]), text(dashboard, R.id.tvInvestedValue));
        assertEquals(money(all[0] - all[1]), text(dashboard, R.id.tvProfitLoss));
        // Absolute return is gain over cost as a percentage: a value of 120,000 on a cost of
        // 100,000 expects 20.00%.
        assertEquals(String.format(Locale.US, "%.2f%%", (all[0] - all[1]) / all[1] * 100), text(dashboard, R.id.tvAbsReturns));

        // one row per asset type: its share of the cost, value and cost; then its XIRR
        RecyclerView rv = dashboard.findViewById(R.id.rvAssetAllocation);
        // There is one row per asset type, hence the map's size less the "" total; the XIRR text
        // arrives after the rows, so the wait also needs the first row's XIRR.
        waitUntil(() -> rows(rv).size() == expected.size() - 1 && !text(rows(rv).get(0), R.id.xirr).isEmpty());
        for (View row : rows(rv)) {
            String name = text(row, R.id.asset_name);
            // The row name is the asset type followed by its share in brackets; a name such as
            // Equity(60.00%) splits into the key Equity and (60.00%), where the share is the
            // type's cost over the total cost.
            double[] asset = expected.get(name.substring(0, name.indexOf('(')));
            assertEquals(String.format(Locale.US, "(%.2f%%)", asset[1] / all[1] * 100), name.substring(name.indexOf('(')));
            assertEquals(money(asset[0]), text(row, R.id.tvCurrentValue));
            assertEquals(money(asset[1]), text(row, R.id.tvInvestedValue));
            assertTrue(text(row, R.id.xirr).endsWith("%"));
        }

        // SIP, STP and SWP counts: the investor's active registrations
        waitUntil(() -> !text(dashboard, R.id.tvSWPCount).isEmpty() && !text(dashboard, R.id.tvSTPCount).isEmpty());
        // The STP and SWP counts fill in later than the rest, so the wait above covers them before
        // any count is compared.
        int[] ids = {R.id.tvSIPCount, R.id.tvSTPCount, R.id.tvSWPCount};
        String[] types = {"SIP", "STP", "SWP"};
        for (int i = 0; i < 3; i++) {
            String type = types[i];
            // Only registrations whose active field is "1" count; the type is the assertion
            // message, so a failure names the wrong tile.
            long count = records("sips", "1001").stream().filter(r -> type.equals(r.get("type").getAsString()) && "1".equals(r.get("active").getAsString())).count();
            assertEquals(type, String.valueOf(count), text(dashboard, ids[i]));
        }
    }

    @Test
    public void aPortfolioAtALossShowsItsNegativeReturnInRed() throws Exception {
        // Every held scheme's NAV is set to 1.0000 in the seed before the activity loads, so each
        // holding's value drops to its unit count.
        for (JsonObject h : records("holdings", "1001")) {
            server.find("schemes", "SCHM_ID", h.get("schemeid").getAsString()).addProperty("NAV", "1.0000");
        }
        HomeActivity home = home("1001");
        View dashboard = tab(home, DASHBOARD).getView();
        // The return's progress indicator must already be hidden once the dashboard has loaded.
        assertEquals(View.GONE, dashboard.findViewById(R.id.progressCagr).getVisibility());
        // setFragment adds the first-version dashboard, so the loop below can find it under its
        // own tag.
        home.setFragment(AppConstants.Fragment.FRAGMENT_DASHBOARD);
        // the dashboard, then the first-version dashboard from the saved return
        for (View shown : new View[]{dashboard, tab(home, AppConstants.Fragment.FRAGMENT_DASHBOARD).getView()}) {
            TextView cagr = shown.findViewById(R.id.tvCagr);
            // The text must look like -12.34% P.A.; it is also the assertion message, so a
            // mismatch shows what was displayed.
            assertTrue(cagr.getText().toString(), cagr.getText().toString().matches("-\\d+\\.\\d\\d% P\\.A\\."));
            assertEquals(ContextCompat.getColor(home, R.color.app_red), cagr.getCurrentTextColor());
        }
        // Lets the replies still on their way reach their callbacks before the test ends.
        settle();
    }

    @Test
    public void investAndGoalsShowTheValueWhenTheReturnIsNoNumber() throws Exception {
        signIn("1001");
        // Set after sign-in and before any activity is built: requests whose svc parameter is
        // pandl get a fixed current value with a cagr of N/A, and every other request gets null
        // from the override.
        server.override = r -> "pandl".equals(r.param("svc")) ? "{\"code\":1,\"results\":[{\"currval\":\"1,000.00\"}],\"cagr\":\"N/A\"}" : null;
        String[][] tabs = {{AppConstants.HomeScreens.HOME_INVEST, AppConstants.Fragment.FRAGMENT_INVEST}, {AppConstants.HomeScreens.HOME_GOALS, AppConstants.Fragment.FRAGMENT_GOALS}};
        for (String[] t : tabs) {
            // HOME_SELECTED_SCREEN picks the tab HomeActivity opens on; each pass builds a new
            // activity for one tab.
            HomeActivity home = Robolectric.buildActivity(HomeActivity.class, new Intent().putExtra(AppConstants.IntentParams.HOME_SELECTED_SCREEN, t[0])).setup().get();
            // The wait ends when the tab exists and its return text starts with N/A; the value
            // from the same reply must still be shown in full.
            waitUntil(() -> tab(home, t[1]) != null && text(tab(home, t[1]).getView(), R.id.tvCagr).startsWith("N/A"));
            assertEquals("₹1,000.00", text(tab(home, t[1]).getView(), R.id.tvCurrentValue));
        }
    }

    @Test
    public void changingTheMemberReloadsTheDashboardForThatMember() throws Exception {
        HomeActivity home = home("1001");
        View dashboard = tab(home, DASHBOARD).getView();
        // rlTop opens the member picker for a result; checking the request code ties the picker to
        // the result delivered back later.
        dashboard.findViewById(R.id.rlTop).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(104, pick.requestCode);
        FSChangeUserActivityV2 members = Robolectric.buildActivity(FSChangeUserActivityV2.class, pick.intent).setup().get();

        // family total, the head, then the members; each with the value of its holdings
        RecyclerView rv = members.findViewById(R.id.rvUserList);
        // group is the value of all three family members' holdings together; the member row
        // checked is investor 1002's.
        double group = holdings("1001", "1002", "1003").get("")[0], ravi = holdings("1002").get("")[0];
        // Rows come as total, head, then members, so index 2 is investor 1002; the amounts load
        // after the names, hence the wait on both.
        waitUntil(() -> rows(rv).size() == 4 && text(rows(rv).get(0), R.id.tvAmount).equals(money(group))
                && text(rows(rv).get(2), R.id.tvAmount).equals(money(ravi)));
        assertEquals("Family Total", text(rows(rv).get(0), R.id.tvName));
        View raviRow = rows(rv).get(2);
        assertEquals("Ravi Kulkarni", text(raviRow, R.id.tvName));
        assertEquals(money(holdings("1002").get("")[1]), text(raviRow, R.id.tvPurchaseCost));

        // Clicking the row's details area gives the picker RESULT_OK and a result intent.
        raviRow.findViewById(R.id.llDetails).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(members).getResultCode());
        // The picker's result is handed back to home with the original request intent, since the
        // two activities were built separately.
        shadowOf(home).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(members).getResultIntent());
        // The dashboard reloads for the chosen member; the wait ends when its value equals that
        // member's holdings alone.
        waitUntil(() -> text(dashboard, R.id.tvCurrentValue).equals(money(ravi)));
        assertEquals("Hi Ravi Kulkarni", text(dashboard, R.id.tvInvestorName));
        assertEquals(money(holdings("1002").get("")[1]), text(dashboard, R.id.tvInvestedValue));
    }

    @Test
    public void changeMemberWithoutAGroupClosesItsProgress() throws Exception {
        signIn("1002");
        // Investor 1002 is signed in directly and the picker is built without an intent, so it
        // lists only that investor's own row.
        FSChangeUserActivityV2 members = Robolectric.buildActivity(FSChangeUserActivityV2.class).setup().get();
        RecyclerView rv = members.findViewById(R.id.rvUserList);
        waitUntil(() -> rows(rv).size() == 1 && text(rows(rv).get(0), R.id.tvAmount).equals(money(holdings("1002").get("")[0])));
        // Once the list has loaded, no dialog may still be showing, so the progress dialog was
        // dismissed even with no group to load.
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
    }

    @Test
    public void consolidatedPortfolioAndAssetAllocationTotals() throws Exception {
        HomeActivity home = home("1001");
        // open() both clicks the consolidated tile and builds the screen from the intent it
        // started.
        FSConsolidatePortfolioActivity consolidated = open(FSConsolidatePortfolioActivity.class, home, tab(home, DASHBOARD).getView().findViewById(R.id.llConsolidated));
        // fullView turns visible once the consolidated figures have loaded.
        waitUntil(() -> consolidated.findViewById(R.id.fullView).getVisibility() == View.VISIBLE);
        // Expected totals: the value at the seed's NAVs and the sums of Purchase and Redemption
        // transactions.
        double value = holdings("1001").get("")[0], bought = amounts("1001", "Purchase"), redeemed = amounts("1001", "Redemption");
        View root = consolidated.getWindow().getDecorView();
        assertEquals(money(value), text(root, R.id.tvMarketVal));
        assertEquals(money(bought), text(root, R.id.tvPurchases));
        assertEquals(money(redeemed), text(root, R.id.tvRedemption));
        assertEquals(money(bought - redeemed), text(root, R.id.tvNetInv));
        // Net gain counts redemptions as money already returned: bought 100,000, redeemed 20,000
        // and value 95,000 give a net investment of 80,000, a gain of 15,000 and a return of
        // 18.75%.
        assertEquals(money(value + redeemed - bought), text(root, R.id.tvNetGain));
        assertEquals(String.format(Locale.US, "%.2f%%", (value + redeemed - bought) / (bought - redeemed) * 100), text(root, R.id.tvActualAbsolueReturns));

        // VIEW PORTFOLIO on the Invest tab's header opens the portfolio summary: totals, then a row per asset type
        home.findViewById(R.id.llInvest).performClick();
        View invest = tab(home, AppConstants.Fragment.FRAGMENT_INVEST).getView();
        View viewPortfolio = invest.findViewById(R.id.rlProceed);
        // tap() reads on-screen positions, so the button must be shown and laid out with a height
        // first.
        waitUntil(() -> viewPortfolio.isShown() && viewPortfolio.getHeight() > 0);
        // The tap is delivered through the header card, the way a finger reaches the button.
        tap(invest.findViewById(R.id.cvHeader), viewPortfolio);
        // The summary is started from HomeActivity, so its intent is taken from home's queue.
        AssetAllocationActivity summary = started(AssetAllocationActivity.class, home);
        RecyclerView rv = summary.findViewById(R.id.asset_recycler);
        Map<String, double[]> expected = holdings("1001");
        // Here the adapter includes the header row, so the row count equals the map's size: one
        // for the "" total plus one per asset type.
        waitUntil(() -> rows(rv).size() == expected.size() && text(rows(rv).get(0), R.id.tvXIRR).endsWith("P.A."));
        View header = rows(rv).get(0);
        double[] all = expected.get("");
        assertEquals(money(all[0]), text(header, R.id.tvCurrentValue));
        assertEquals(money(all[1]), text(header, R.id.tvCost));
        assertEquals(money(all[0] - all[1]), text(header, R.id.tvProfitLossAmount));
        assertEquals("Net Gain in the Portfolio", text(header, R.id.tvProfitLoss));
        // The rows after the header are matched to asset types by name, in whatever order the
        // screen lists them.
        for (View row : rows(rv).subList(1, expected.size())) {
            assertEquals(money(expected.get(text(row, R.id.asset_name))[0]), text(row, R.id.asset_value));
        }
    }

    @Test
    public void sipStpAndSwpListsShowTheActiveRegistrations() throws Exception {
        HomeActivity home = home("1001");
        View dashboard = tab(home, DASHBOARD).getView();
        int[] tiles = {R.id.sipLL, R.id.stpLL, R.id.swpLL};
        String[] types = {"SIP", "STP", "SWP"};
        for (int i = 0; i < 3; i++) {
            String type = types[i];
            // Each tile opens its own list screen from the same dashboard; earlier ones are not
            // reused.
            MySipActivityV2 list = open(MySipActivityV2.class, home, dashboard.findViewById(tiles[i]));
            waitUntil(() -> list.findViewById(R.id.cardRecyclerView).getVisibility() == View.VISIBLE);
            // A TreeSet sorts the active registrations' scheme names and merges duplicates, giving
            // one row per scheme with the alphabetically first name in row 0.
            TreeSet<String> schemes = new TreeSet<>();
            double total = 0;
            for (JsonObject r : records("sips", "1001")) {
                if (type.equals(r.get("type").getAsString()) && "1".equals(r.get("active").getAsString())) {
                    schemes.add(server.find("schemes", "SCHM_ID", r.get("schemeid").getAsString()).get("SCHEME_NAME").getAsString());
                    total += num(r, "amount");
                }
            }
            // This total has an Rs prefix rather than the rupee sign, with the same grouping and
            // decimals.
            assertEquals(type, "Rs " + String.format(Locale.US, "%,.2f", total), text(list.getWindow().getDecorView(), R.id.tvTotalAmt));
            List<View> rows = rows(list.findViewById(R.id.rvSips));
            assertEquals(type, schemes.size(), rows.size());
            // STP rows show the source scheme in fromSchemeText, while SIP and SWP rows use
            // schemeText.
            assertEquals(type, schemes.first(), text(rows.get(0), type.equals("STP") ? R.id.fromSchemeText : R.id.schemeText));
            if (type.equals("SIP")) {
                // two SIPs in one scheme share a row
                assertEquals("5th, 20th", text(rows.get(1), R.id.tvDay));
                assertEquals("Rs 2,000.00, Rs 3,000.00", text(rows.get(1), R.id.tvAmount));
            }
        }
    }

    @Test
    public void aSipWithoutAnAmountLeavesTheOthersInTheTotal() throws Exception {
        // The amount of the investor's first SIP record is blanked before the screen loads; the
        // total must still sum the other registrations instead of failing, to the fixed 4,500.00
        // below.
        records("sips", "1001").get(0).addProperty("amount", "");
        HomeActivity home = home("1001");
        MySipActivityV2 list = open(MySipActivityV2.class, home, tab(home, DASHBOARD).getView().findViewById(R.id.sipLL));
        waitUntil(() -> list.findViewById(R.id.cardRecyclerView).getVisibility() == View.VISIBLE);
        assertEquals("Rs 4,500.00", text(list.getWindow().getDecorView(), R.id.tvTotalAmt));
    }

    @Test
    public void calculatorsComputeTheirResultsAndAskForEmptyFields() throws Exception {
        HomeActivity home = home("1001");
        View dashboard = tab(home, DASHBOARD).getView();
        // SIP 5,000 a month at 12% for 10 years; 1,00,000 at 10% for 5 years; a loan of 5,00,000 at 9% for 5 years
        int[] cards = {R.id.cvSIPCalculator, R.id.cvLumpsumCalculator, R.id.cvEmiCalculator};
        String[][] inputs = {{"5000", "12", "10"}, {"100000", "10", "5"}, {"500000", "9", "5"}};
        // Results are invested, gain and total, or for the loan EMI, interest and total paid. They
        // match the usual formulas: 1,00,000 × 1.1^5 = 1,61,051; 5,000 × ((1.01^120 − 1) / 0.01) ×
        // 1.01 ≈ 11,61,695; and 5,00,000 × r(1+r)^60 / ((1+r)^60 − 1) with r = 0.75% a month gives
        // an EMI of 10,379.18.
        String[][] results = {{"₹600,000.00", "₹561,695.38", "₹1,161,695.38"}, {"₹100,000.00", "₹61,051.00", "₹161,051.00"},
                {"₹10,379.18", "₹122,750.66", "₹622,750.66"}};
        for (int i = 0; i < 3; i++) {
            // Each card opens a fresh CalculatorActivity whose three fields are filled in the
            // order amount, rate, years.
            CalculatorActivity calculator = open(CalculatorActivity.class, home, dashboard.findViewById(cards[i]));
            int[] fields = {R.id.etAmount, R.id.etRate, R.id.etYears};
            for (int f = 0; f < 3; f++) {
                ((EditText) calculator.findViewById(fields[f])).setText(inputs[i][f]);
            }
            calculator.findViewById(R.id.btnCalculate).performClick();
            View root = calculator.getWindow().getDecorView();
            assertEquals(Arrays.asList(results[i]), Arrays.asList(text(root, R.id.tvResult1), text(root, R.id.tvResult2), text(root, R.id.tvResult3)));
            if (i == 2) {
                ((EditText) calculator.findViewById(R.id.etYears)).setText("");
                // The result area is hidden by hand first, so its staying GONE shows that the
                // failed validation did not reveal it again.
                calculator.findViewById(R.id.llResult).setVisibility(View.GONE);
                calculator.findViewById(R.id.btnCalculate).performClick();
                assertEquals("Please enter Loan tenure (years)", ShadowToast.getTextOfLatestToast());
                assertEquals(View.GONE, calculator.findViewById(R.id.llResult).getVisibility());
            }
        }
    }

    @Test
    public void learnListsThePostsNewestFirstFiltersThemAndOpensOne() throws Exception {
        HomeActivity home = home("1001");
        // llLearn switches HomeActivity to the Learn tab, whose fragment is then read by its tag.
        home.findViewById(R.id.llLearn).performClick();
        View learn = tab(home, AppConstants.Fragment.FRAGMENT_LEARN).getView();
        RecyclerView rv = learn.findViewById(R.id.rvNewsAndArticles);
        List<JsonObject> posts = new ArrayList<>();
        server.data.getAsJsonArray("articles").forEach(e -> posts.add(e.getAsJsonObject()));
        DateTimeFormatter date = DateTimeFormatter.ofPattern("dd-MMM-yyyy", Locale.ENGLISH);
        // Posts are sorted by their dd-MMM-yyyy date, newest first, to give the order the list
        // must show.
        posts.sort(Comparator.comparing((JsonObject p) -> LocalDate.parse(p.get("date").getAsString(), date)).reversed());
        waitUntil(() -> rows(rv).size() == posts.size());
        for (int i = 0; i < posts.size(); i++) {
            assertEquals(posts.get(i).get("title").getAsString(), text(rows(rv).get(i), R.id.tvTitle));
        }

        // an article's details: the whole post, then the others to read next
        ArticleDetailsActivity details = open(ArticleDetailsActivity.class, home, rows(rv).get(0).findViewById(R.id.cvArticle));
        // Child 0 is the full post and the rest are the posts to read next, one per post, hence a
        // count of posts.size() + 1.
        ViewGroup articles = details.findViewById(R.id.llArticles);
        assertEquals(posts.get(0).get("title").getAsString(), text(articles.getChildAt(0), R.id.tvTitle));
        assertEquals(posts.get(0).get("desc").getAsString(), text(articles.getChildAt(0), R.id.tvDescription));
        assertEquals("Announcement", text(articles.getChildAt(0), R.id.tvPostType));
        assertEquals(posts.size() + 1, articles.getChildCount());
        // Child 2 stands for the second post; clicking it replaces the full post shown in child 0.
        articles.getChildAt(2).performClick();
        assertEquals(posts.get(1).get("desc").getAsString(), text(articles.getChildAt(0), R.id.tvDescription));

        // the filter: News alone
        learn.findViewById(R.id.imgFilter).performClick();
        // The filter dialog is added by a fragment transaction, so the test waits until it is
        // attached under the ListDialog tag.
        waitUntil(() -> home.getFragmentManager().findFragmentByTag("ListDialog") != null);
        DialogFragment filter = (DialogFragment) home.getFragmentManager().findFragmentByTag("ListDialog");
        ListView options = find(filter.getDialog().getWindow().getDecorView(), ListView.class);
        // ListView positions include header views, so the header count is added to reach the
        // second option; performItemClick accepts a null view.
        options.performItemClick(null, 1 + options.getHeaderViewsCount(), 1);
        // The posts with post_type_id 2 are the ones expected under that option.
        long news = posts.stream().filter(p -> p.get("post_type_id").getAsInt() == 2).count();
        waitUntil(() -> rows(rv).size() == news);
        assertEquals("News", text(rows(rv).get(0), R.id.tvPostType));
    }

    @Test
    public void learnRowsShowWholeDescriptionsAndAFilterWithNoPostsEmptiesTheList() throws Exception {
        JsonArray articles = server.data.getAsJsonArray("articles");
        articles.remove(2); // no Tips
        // The post at index 3 of the shortened array gets a short description, so that rebinding a
        // row to it can be checked.
        articles.get(3).getAsJsonObject().addProperty("desc", "Spread your money.");
        HomeActivity home = home("1001");
        home.findViewById(R.id.llLearn).performClick();
        View learn = tab(home, AppConstants.Fragment.FRAGMENT_LEARN).getView();
        RecyclerView rv = learn.findViewById(R.id.rvNewsAndArticles);
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = rv.getAdapter();
        // Four posts remain once one has been removed.
        waitUntil(() -> adapter.getItemCount() == 4);
        // a long description goes on whole in the second line, which a short one rebound to the row empties
        RecyclerView.ViewHolder holder = adapter.createViewHolder(rv, 0);
        adapter.bindViewHolder(holder, 2);
        View row = holder.itemView;
        String desc = server.find("articles", "title", text(row, R.id.tvTitle)).get("desc").getAsString();
        // The description can be split over two views, so the two texts joined must equal the
        // whole description.
        assertEquals(desc, text(row, R.id.tvDescription) + text(row, R.id.tvDescription2));
        adapter.bindViewHolder(holder, 3);
        assertEquals("Spread your money.", text(row, R.id.tvDescription) + text(row, R.id.tvDescription2));

        boolean[] told = {false};
        // The observer is registered before the filter is chosen, so the notice of the emptied
        // list is not missed; onChanged is what notifyDataSetChanged triggers.
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                told[0] = true;
            }
        });
        learn.findViewById(R.id.imgFilter).performClick();
        // executePendingTransactions attaches the dialog fragment at once instead of waiting for
        // it.
        home.getFragmentManager().executePendingTransactions();
        DialogFragment filter = (DialogFragment) home.getFragmentManager().findFragmentByTag("ListDialog");
        ListView options = find(filter.getDialog().getWindow().getDecorView(), ListView.class);
        // Option 2 is chosen because, with its posts removed, it matches none.
        options.performItemClick(null, 2 + options.getHeaderViewsCount(), 2);
        waitUntil(() -> told[0]);
        assertEquals(0, adapter.getItemCount());
    }

    /**
     * Depth-first search that returns root itself when it matches, otherwise the first match in
     * child order, and null when nothing matches.
     */
    private static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T found = find(((ViewGroup) root).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void v1DashboardRecommendsTheFundsOfTheInvestorsRiskProfile() throws Exception {
        HomeActivity home = home("1001");
        // The first-version dashboard is put in place, then read under its own tag.
        home.setFragment(AppConstants.Fragment.FRAGMENT_DASHBOARD);
        View dashboard = tab(home, AppConstants.Fragment.FRAGMENT_DASHBOARD).getView();
        // The recommended funds strip turns visible once the investor's data has loaded.
        waitUntil(() -> dashboard.findViewById(R.id.scrollRecommendedFunds).getVisibility() == View.VISIBLE);
        // Asha's profile is Moderate: fixed-income funds are recommended to her
        dashboard.findViewById(R.id.cvInvestFD).performClick();
        // The click starts an activity whose scheme_ids extra lists the recommended schemes as
        // text.
        assertEquals("[13001]", shadowOf(home).getNextStartedActivity().getStringExtra("scheme_ids"));
    }

    @Test
    public void v1DashboardHidesTheAccountCardOfAMemberAndClosesTheProgressOffline() throws Exception {
        // Asha, the group head, has no transaction account yet
        for (String key : new String[]{"iins", "bsecodes"}) {
            // An explicit iterator lets entries be removed while walking the array; the investor's
            // rows go from both arrays before the dashboard loads.
            for (Iterator<JsonElement> it = server.data.getAsJsonArray(key).iterator(); it.hasNext(); ) {
                if (it.next().getAsJsonObject().get("INV_ID").getAsString().equals("1001")) {
                    it.remove();
                }
            }
        }
        HomeActivity home = home("1001");
        home.setFragment(AppConstants.Fragment.FRAGMENT_DASHBOARD);
        View card = tab(home, AppConstants.Fragment.FRAGMENT_DASHBOARD).getView().findViewById(R.id.cvAccountStatus);
        // settle lets the pending replies arrive before the card is checked.
        settle();
        assertEquals(View.VISIBLE, card.getVisibility());
        pickMember(home, 2); // Meera
        settle();
        // After switching to that member the account card must be GONE.
        assertEquals(View.GONE, card.getVisibility());

        // back to Asha while offline
        shadowOf((ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        pickMember(home, 0);
        // No progress dialog may be left showing after the switch made while offline.
        assertTrue(!ShadowDialog.getLatestDialog().isShowing());
        settle();
    }

    /**
     * Opens the member list from rlTop and clicks the entry at position, counted from the list's
     * first item and offset by its header views.
     */
    private static void pickMember(HomeActivity home, int position) {
        tab(home, AppConstants.Fragment.FRAGMENT_DASHBOARD).getView().findViewById(R.id.rlTop).performClick();
        waitUntil(() -> home.getFragmentManager().findFragmentByTag("ListDialog") != null);
        ListView options = find(((DialogFragment) home.getFragmentManager().findFragmentByTag("ListDialog")).getDialog().getWindow().getDecorView(), ListView.class);
        options.performItemClick(null, position + options.getHeaderViewsCount(), position);
    }

    @Test
    public void latestTransactionsNewestFirst() throws Exception {
        HomeActivity home = home("1001");
        // the tile is hidden by Config; its click still opens the screen
        LatestTransactionsActivity latest = open(LatestTransactionsActivity.class, home, tab(home, DASHBOARD).getView().findViewById(R.id.llviewTrxLayout));
        RecyclerView rv = latest.findViewById(R.id.rvTransactions);
        // Expected rows are the investor's transactions sorted by trxdate, newest first.
        List<JsonObject> txns = records("transactions", "1001");
        DateTimeFormatter date = DateTimeFormatter.ofPattern("dd-MMM-yyyy", Locale.ENGLISH);
        txns.sort(Comparator.comparing((JsonObject t) -> LocalDate.parse(t.get("trxdate").getAsString(), date)).reversed());
        waitUntil(() -> rows(rv).size() == txns.size());
        for (int i = 0; i < txns.size(); i++) {
            JsonObject t = txns.get(i);
            View row = rows(rv).get(i);
            assertEquals(server.find("schemes", "SCHM_ID", t.get("schemeid").getAsString()).get("SCHEME_NAME").getAsString(), text(row, R.id.tvSchemeName));
            // Date and type, and amount with units and NAV, are joined by two spaces in the row
            // texts.
            assertEquals(t.get("trxdate").getAsString() + "  " + t.get("trxtype").getAsString(), text(row, R.id.tvTxnDetails));
            assertEquals(money(num(t, "amount")) + "  " + t.get("units").getAsString() + " units @ ₹" + t.get("nav").getAsString(), text(row, R.id.tvTxnAmount));
        }
    }

    @Test
    public void leavingHomeBeforeTheCurrentValueArrives() throws Exception {
        signIn("1001");
        // "" is the default screen; the other two open the Invest and Goals tabs, and each of the
        // three is expected to request pandl.
        for (String screen : new String[]{"", AppConstants.HomeScreens.HOME_INVEST, AppConstants.HomeScreens.HOME_GOALS}) {
            // New latches on each pass, because a CountDownLatch cannot be reset: asked opens when
            // the pandl request arrives, and held keeps that request waiting.
            CountDownLatch asked = new CountDownLatch(1), held = new CountDownLatch(1);
            // The override blocks on held while handling the request, so the reply stays
            // outstanding while the activity is torn down; it returns null in every case.
            server.override = r -> {
                if ("pandl".equals(r.param("svc"))) {
                    asked.countDown();
                    held.await();
                }
                return null;
            };
            ActivityController<HomeActivity> c = Robolectric.buildActivity(HomeActivity.class, new Intent().putExtra(AppConstants.IntentParams.HOME_SELECTED_SCREEN, screen)).setup();
            waitUntil(() -> asked.getCount() == 0);
            // finish, then pause, stop and destroy, take the activity through its whole teardown
            // while the request is still unanswered.
            c.get().finish();
            c.pause().stop().destroy();
            // Releasing the request afterwards lets its reply reach a destroyed activity; settle
            // runs that callback, and the test passes when nothing throws.
            held.countDown();
            settle();
        }
    }

    @Test
    public void aFailedPandlCallShowsTheErrorDialog() throws Exception {
        signIn("1001");
        int closed;
        // Binding port 0 gets a free port from the OS; closing the socket at once leaves nothing
        // listening there, so connections to it are refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        // finnsys.server points at the same host on the closed port, and is set before the
        // activity is built.
        System.setProperty("finnsys.server", "http://" + URI.create(server.url()).getHost() + ":" + closed);
        Robolectric.buildActivity(HomeActivity.class).setup();
        waitUntil(() -> !dialogMessage().isEmpty());
        String message = dialogMessage();
        // The message is also the assertion message, so a mismatch shows the dialog's actual text.
        assertTrue(message, message.startsWith("Could not load the current value. Error: "));
        // the progress dialog is gone: only error dialogs (one per pandl call) are up
        assertTrue(ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing).allMatch(d -> d.findViewById(android.R.id.message) != null));
    }
}
