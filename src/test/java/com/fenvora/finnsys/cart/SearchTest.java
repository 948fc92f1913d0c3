/*
 * Robolectric tests of the scheme search flow. A signed-in investor picks a fund house and an
 * asset type on SearchActivity, and the chosen ids travel as intent extras to
 * SearchResultsActivity. That screen's list can be narrowed by a name filter, and a tapped row
 * opens SchemeDetailActivity. The static helpers drive list dialogs and read RecyclerView rows by
 * binding them directly through the adapter, so they work whether or not a row is laid out.
 */
package com.fenvora.finnsys.cart;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fenvora.finnsys.AppTestSupport;
import com.fenvora.finnsys.R;
import com.fenvora.finnsys.activity.SchemeDetailActivity;
import com.fenvora.finnsys.activity.SearchActivity;
import com.fenvora.finnsys.activity.SearchResultsActivity;
import com.fenvora.finnsys.common.SessionUtil;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

public class SearchTest extends AppTestSupport {

    @Before
    public void signInOnNse() throws Exception {
        signIn("1001");
        SessionUtil.saveValueForKey(RuntimeEnvironment.getApplication(), "GWNAME", "NSE");
    }

    /** Picks the item with this text in the list dialog on top. */
    static void pick(String item) {
        // Runs queued main-thread work first, so the dialog opened by the preceding click is
        // showing before it is searched.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ListView list = findList(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        for (int i = 0; i < list.getCount(); i++) {
            // Items are matched by String.valueOf, that is by each adapter item's toString, not by
            // the text drawn in its row.
            if (item.equals(String.valueOf(list.getItemAtPosition(i)))) {
                shadowOf(list).performItemClick(i);
                // Idles again so the item-click handler and whatever it posts have run before the
                // caller goes on.
                shadowOf(android.os.Looper.getMainLooper()).idle();
                return;
            }
        }
        // Reached only when no item's text equals the one asked for; a dialog holding no ListView
        // fails before this, since findList then returns null.
        throw new AssertionError("no item " + item);
    }

    /**
     * Depth-first search that checks v itself before its children and returns the first ListView
     * it meets, or null when the tree has none.
     */
    private static ListView findList(View v) {
        if (v instanceof ListView) {
            return (ListView) v;
        }
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                ListView l = findList(((android.view.ViewGroup) v).getChildAt(i));
                if (l != null) {
                    return l;
                }
            }
        }
        return null;
    }

    static List<String> schemeNames(RecyclerView list) {
        List<String> names = new ArrayList<>();
        // Covers every adapter item, not only the rows on screen, because each name is read from a
        // freshly bound row.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            names.add(((TextView) row(list, i).findViewById(R.id.scheme_name)).getText().toString());
        }
        return names;
    }

    /** Row i as the list's adapter makes and binds it. */
    static View row(RecyclerView list, int i) {
        RecyclerView.Adapter adapter = list.getAdapter();
        // The holder is new and never attached to the list, so each call builds a separate view;
        // clicks on it still run whatever listeners the adapter set while binding.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
        adapter.bindViewHolder(holder, i);
        return holder.itemView;
    }

    static SearchResultsActivity results(Intent intent) {
        SearchResultsActivity results = Robolectric.buildActivity(SearchResultsActivity.class, intent).setup().get();
        // The screen counts as loaded once its progress bar is GONE.
        waitUntil(() -> results.findViewById(R.id.progress_bar).getVisibility() == View.GONE);
        return results;
    }

    @Test
    public void fundHouseAndAssetTypeListTheirSchemesAndAFundHouseIsRequired() {
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        waitUntil(() -> search.findViewById(R.id.page_container).getVisibility() == View.VISIBLE);

        // Proceeding with no fund house picked must only toast; no activity may start.
        search.findViewById(R.id.rlProceed).performClick();
        assertEquals("Please select an AMC/ Fund House", ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(search).getNextStartedActivity());

        search.findViewById(R.id.amc_dropdown).performClick();
        pick("Lotus Mutual Fund");
        search.findViewById(R.id.asset_dropdown).performClick();
        pick("Equity");
        search.findViewById(R.id.rlProceed).performClick();
        Intent intent = shadowOf(search).getNextStartedActivity();
        // The picked names reach the results screen as numeric ids; 0 is the default, so a missing
        // extra fails these checks.
        assertEquals(101, intent.getIntExtra("amcId", 0));
        assertEquals(1, intent.getIntExtra("assetTypeId", 0));

        SearchResultsActivity results = results(intent);
        assertEquals(List.of("Lotus Bluechip Fund - Growth", "Lotus Midcap Opportunities Fund - Growth",
                "Lotus Innovation Fund - NFO - Growth"), schemeNames(results.findViewById(R.id.schemes_recycler)));
    }

    @Test
    public void nameFilterNarrowsTheListAndShowsNoSchemesWhenNothingMatches() throws InterruptedException {
        SearchResultsActivity results = results(new Intent(RuntimeEnvironment.getApplication(), SearchResultsActivity.class).putExtra("amcId", 101));
        RecyclerView list = results.findViewById(R.id.schemes_recycler);
        EditText filter = results.findViewById(R.id.name_filter);
        assertEquals(View.VISIBLE, results.findViewById(R.id.name_filter_container).getVisibility());

        // The expected match differs in case from the typed text, so the filter has to compare
        // without regard to case.
        filter.setText("MIDCAP");
        // the filter's timer thread leaves the list's rows alone; the main thread swaps them in
        Thread.sleep(1500);
        // After the sleep the adapter still holds all three rows; the narrowed list appears only
        // in the waitUntil that follows.
        assertEquals(3, list.getAdapter().getItemCount());
        waitUntil(() -> list.getAdapter().getItemCount() == 1);
        assertEquals(List.of("Lotus Midcap Opportunities Fund - Growth"), schemeNames(list));

        filter.setText("zzzz");
        // A filter matching nothing shows the no_schemes view and hides the list itself.
        waitUntil(() -> results.findViewById(R.id.no_schemes).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, list.getVisibility());

        filter.setText("z");
        waitUntil(() -> list.getAdapter().getItemCount() == 3 && list.getVisibility() == View.VISIBLE);
    }

    @Test
    public void aMasterReplyThatDoesNotParseClosesTheSearchWithAnError() {
        // Only the master request with master_typ 2 gets the unparseable reply; returning null
        // leaves every other request answered normally.
        server.override = r -> r.path.endsWith("api.master.php") && "2".equals(r.param("master_typ")) ? "<html>" : null;
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        waitUntil(search::isFinishing);
        assertEquals("Something went wrong. Please try again later.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void schemeDetailsShowTheTappedScheme() {
        SearchResultsActivity results = results(new Intent(RuntimeEnvironment.getApplication(), SearchResultsActivity.class).putExtra("amcId", 102));
        // Clicks the card of the first row as the adapter binds it; the detail screen is then
        // built from the intent that click started.
        row(results.findViewById(R.id.schemes_recycler), 0).findViewById(R.id.scheme_card).performClick();
        SchemeDetailActivity detail = Robolectric.buildActivity(SchemeDetailActivity.class, shadowOf(results).getNextStartedActivity()).setup().get();
        List<String> shown = new ArrayList<>();
        for (int id : new int[]{R.id.tvSchemeName, R.id.tvAssetType, R.id.tvNav, R.id.tvChange, R.id.tvRisk, R.id.tvSchemeObjective}) {
            shown.add(((TextView) detail.findViewById(id)).getText().toString());
        }
        assertEquals(List.of("Banyan Short Term Debt Fund - Growth", "Debt : Short Duration", "31.0550 (as on 12-Dec-2026)",
                "+0.02 since previous NAV", "Moderate", "Income from short-term debt."), shown);
    }
}
