/*
 * Shows the current investor's cart as tabs, one tab per sub-transaction type, and fills them from
 * a single getcart request. onCreate builds the title, pager and tabs only when the session is in
 * individual-portfolio view, then fetchMyCart posts the request. On success the shared results
 * array is replaced and pushed to every CartFragment held in reloadListeners. The pager adapter
 * registers each fragment both when getItem creates it and when the fragment manager restores it,
 * so every page gets the same array. Tab titles count the entries in results by sub_txn_type, and
 * the delete menu action is passed on to the fragment behind the selected tab.
 */
package com.fenvora.finnsys.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.fenvora.finnsys.R;
import com.fenvora.finnsys.api.GenericCallBackWrapper;
import com.fenvora.finnsys.api.GenericResponseInterface;
import com.fenvora.finnsys.api.RestClient;
import com.fenvora.finnsys.common.Config;
import com.fenvora.finnsys.common.DialogUtil;
import com.fenvora.finnsys.common.NetworkUtil;
import com.fenvora.finnsys.common.SessionUtil;
import com.fenvora.finnsys.common.Utility;
import com.fenvora.finnsys.fragment.CartFragment;
import com.fenvora.finnsys.listener.OnCartFragmentReloadListener;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

public class CartActivity extends AppCompatActivity {

    /**
     * Created only on the individual-portfolio path, so it stays null in group view;
     * deleteSelectedItems checks for that before using it.
     */
    private CartPagerAdapter mCartPagerAdapter;
    private ViewPager mViewPager;
    private TabLayout tabLayout;
    /**
     * Reassigned on every confirmed delete to the fragment behind the selected tab; nothing else
     * in this class reads it.
     */
    private CartFragment cartFragment;

    /**
     * Cart entries from the last successful getcart reply, in the order the server sent them. It
     * starts empty, so fragments built before the reply arrives get an empty array, not null.
     * getItemCount reads it for tab titles.
     */
    private JSONArray results;
    /**
     * Every CartFragment the adapter has created or reattached. reloadAllFragments pushes new
     * results to each one, so a page never keeps stale data after a reload.
     */
    private List<OnCartFragmentReloadListener> reloadListeners;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both flags pick the shared layout; any other configuration uses the custom layout. The
        // custom layout must still define the same view ids used below.
        if (Config.IS_COMMON || Config.IS_CUSTOM_WITH_COMMON_UI) {
            setContentView(R.layout.activity_cart);
        } else {
            setContentView(R.layout.custom_activity_cart);
        }

        setSupportActionBar(findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(ContextCompat.getDrawable(CartActivity.this, R.drawable.ic_back_arrow_white));


        // Session values are strings, so the flag is parsed. A missing value or anything other
        // than "true" (case ignored) goes to the error dialog, and no pager or adapter is built.
        if (Boolean.parseBoolean(SessionUtil.getValueForKey(CartActivity.this, "individualPortfolioView"))) {

            try {
                // Compares the logged-in investor with the investor being viewed. A missing or
                // non-numeric id throws, is caught below, and leaves the default title.
                if (Long.parseLong(SessionUtil.getValueForKey(CartActivity.this, "investorId")) ==
                        Long.parseLong(SessionUtil.getValueForKey(CartActivity.this, "currentInvestorId"))) {

                    setTitle("My Cart");
                } else {

                    // secondaryInvestors is stored as a JSON array string. The entry whose invid
                    // equals currentInvestorId names the title, e.g. invname "A" gives "A's Cart".
                    // If no entry matches, the title is not changed.
                    JSONArray secondaryInvestors = new JSONArray(SessionUtil.getValueForKey(CartActivity.this, "secondaryInvestors"));
                    for (int i = 0; i < secondaryInvestors.length(); i++) {

                        JSONObject jsonObject = secondaryInvestors.getJSONObject(i);

                        if (jsonObject.getLong("invid") == Long.parseLong(SessionUtil.getValueForKey(CartActivity.this, "currentInvestorId"))) {

                            setTitle(jsonObject.getString("invname") + "'s Cart");
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Set before the adapter exists, so getItem and instantiateItem never pass a null
            // array to a fragment.
            results    = new JSONArray();
            reloadListeners = new ArrayList<>();

            mCartPagerAdapter = new CartPagerAdapter(getSupportFragmentManager());
            mViewPager = findViewById(R.id.cart_pager);
            mViewPager.setAdapter(mCartPagerAdapter);
            // Keeps up to four pages alive on each side of the current one, which covers all four
            // possible tabs, so fragments stay attached while the user swipes.
            mViewPager.setOffscreenPageLimit(4);

            tabLayout = findViewById(R.id.cart_tabs);
            // Kept hidden until a fetchMyCart callback attaches it, so titles are first built
            // after results has been filled or the request has ended.
            tabLayout.setVisibility(View.GONE);

            fetchMyCart();
        } else {
            // Group view stops here: no adapter is set, so mCartPagerAdapter stays null and the
            // delete action does nothing.
            DialogUtil.showErrorDialog(
                    CartActivity.this,
                    "Action not allowed",
                    "You are trying to view the cart for complete group. Please select individual investor to view their cart."
            );
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_cart, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // After the delete prompt, control falls through to the superclass result. Home acts as
        // Back and consumes the event.
        switch (id) {
            case R.id.action_delete:
                deleteSelectedItems();
                break;
            case android.R.id.home:
                onBackPressed();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void fetchMyCart() {

        if (NetworkUtil.isConnectedToInternet(CartActivity.this)) {

            // Credentials are added only when the session holds them. svc picks the getcart
            // service, and invid picks the investor whose cart is returned.
            Map<String, Object> initData = new HashMap<>();

            if (SessionUtil.hasKey(CartActivity.this, "username"))
                initData.put("log", SessionUtil.getValueForKey(CartActivity.this, "username"));

            if (SessionUtil.hasKey(CartActivity.this, "password"))
                initData.put("pwd", SessionUtil.getValueForKey(CartActivity.this, "password"));

            initData.put("svc", "getcart");
            initData.put("invid", SessionUtil.getValueForKey(CartActivity.this, "currentInvestorId"));

            RestClient.callService(CartActivity.this, initData, new GenericCallBackWrapper(CartActivity.this, new GenericResponseInterface<String>() {

                @Override
                public void onResponse(Call<String> call, Response<String> response) {

                    // A null body skips parsing and keeps the previous results, but the pager is
                    // still shown below.
                    if (null != response.body()) {

                        try {

                            JSONObject res = new JSONObject(response.body());

                            // Only code 1 replaces results and reloads the fragments. Any other
                            // code keeps the previous array, which is empty on first load.
                            if (res.getInt("code") == 1) {
                                results = res.getJSONArray("results");
                                reloadAllFragments();
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    // All three callback paths show the pager and hide the progress bar, so the
                    // screen never stays on the spinner after a reply or failure.
                    findViewById(R.id.cart_pager).setVisibility(View.VISIBLE);
                    findViewById(R.id.progress_bar).setVisibility(View.GONE);

                    tabLayout.setVisibility(View.VISIBLE);
                    // Attaching the tabs here makes TabLayout read getPageTitle now, so the counts
                    // reflect the array just stored.
                    tabLayout.setupWithViewPager(mViewPager);

                    // The caller can open a chosen page with selectedTab, e.g. 1 opens the SIP
                    // tab.
                    if (getIntent().hasExtra("selectedTab"))
                        mViewPager.setCurrentItem(getIntent().getIntExtra("selectedTab", 0));
                }

                @Override
                public void onResponseError() {

                    findViewById(R.id.cart_pager).setVisibility(View.VISIBLE);
                    findViewById(R.id.progress_bar).setVisibility(View.GONE);

                    tabLayout.setVisibility(View.VISIBLE);
                    tabLayout.setupWithViewPager(mViewPager);

                    if (getIntent().hasExtra("selectedTab"))
                        mViewPager.setCurrentItem(getIntent().getIntExtra("selectedTab", 0));
                }

                @Override
                public void onFailure(Call<String> call, Throwable t) {

                    // A transport failure shows the generic error first, then shows the tabs with
                    // whatever results already holds.
                    Toast.makeText(CartActivity.this, getString(R.string.generic_error), Toast.LENGTH_LONG).show();

                    findViewById(R.id.cart_pager).setVisibility(View.VISIBLE);
                    findViewById(R.id.progress_bar).setVisibility(View.GONE);

                    tabLayout.setVisibility(View.VISIBLE);
                    tabLayout.setupWithViewPager(mViewPager);

                    if (getIntent().hasExtra("selectedTab"))
                        mViewPager.setCurrentItem(getIntent().getIntExtra("selectedTab", 0));
                }
            }));

        } else {
            // Offline: only a toast is shown. The progress bar stays visible and the tabs stay
            // hidden, because no callback runs.
            Toast.makeText(CartActivity.this, getString(R.string.internet_connection_error), Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Hands the same results instance to each registered fragment. Each fragment filters it by its
     * own type.
     */
    private void reloadAllFragments() {

        for (OnCartFragmentReloadListener reloadListener : reloadListeners)
            reloadListener.reloadFragment(results);
    }

    private void deleteSelectedItems() {

        // Nothing is deleted until the user presses Delete; Cancel just closes the dialog.
        new AlertDialog.Builder(CartActivity.this)
                .setTitle("Delete Selected Items")
                .setMessage("Are you sure you wish to delete selected items from your cart?")
                .setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // No tab is shown before the cart has loaded, nor in the group view
                        cartFragment = mCartPagerAdapter == null ? null : (CartFragment) mCartPagerAdapter.getRegisteredFragment(tabLayout.getSelectedTabPosition());
                        // The fragment does the removal. The tab index matches the adapter
                        // position because the tabs were built from this pager.
                        if (cartFragment != null)
                            cartFragment.deleteSelectedItems();
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }


    /**
     * Counts entries in results whose sub_txn_type equals subtxnType by copying the matches into a
     * scratch array. An entry without the key is logged and skipped. E.g. types N, S, N give 2 for
     * "N" and 0 for "R".
     */
    private int getItemCount(String subtxnType) {

        JSONArray carts = new JSONArray();

        if(results != null){
            for (int j = 0; j < results.length(); j++) {

                try {
                    JSONObject cart = results.getJSONObject(j);

                    if (subtxnType.equals(cart.getString("sub_txn_type"))) {
                        carts.put(cart);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }


        return carts.length();
    }


    /**
     * Supplies one CartFragment per allowed transaction type. It also keeps live fragments
     * addressable by position and hooks each one into reloadListeners.
     */
    public class CartPagerAdapter extends FragmentPagerAdapter {

        /**
         * Fragments currently attached, keyed by page position. Filled in instantiateItem and
         * cleared in destroyItem, so a lookup for a page that is not alive returns null.
         */
        SparseArray<Fragment> registeredFragments = new SparseArray<Fragment>();

        public CartPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The superclass either calls getItem for a new page or reattaches the fragment the
            // fragment manager already holds for that position.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            registeredFragments.put(position, fragment);
            // A tab the fragment manager restored (getItem not called) takes the cart too
            if (!reloadListeners.contains(fragment)) {
                // Every page is a CartFragment because getItem creates nothing else. The contains
                // check stops a fragment from getItem being added twice.
                reloadListeners.add((CartFragment) fragment);
                ((CartFragment) fragment).reloadFragment(results);
            }
            return fragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Only the position lookup is dropped; the fragment remains in reloadListeners.
            registeredFragments.remove(position);
            super.destroyItem(container, position, object);
        }

        public Fragment getRegisteredFragment(int position) {
            return registeredFragments.get(position);
        }

        @Override
        public Fragment getItem(int position) {

            // Maps position to sub_txn_type. Position 2 is R when selling is allowed and W
            // otherwise, matching getCount and getPageTitle. E.g. with sell off and switch on
            // there are 3 pages: N, S, W.
            String subTxnType = "N";
            switch (position) {
                case 0:
                    subTxnType = "N";
                    break;
                case 1:
                    subTxnType = "S";
                    break;
                case 2:
                    subTxnType = Utility.allowSell(CartActivity.this) ?  "R" : "W";
                    break;
                case 3:
                    subTxnType = "W";
                    break;
                default:
                    subTxnType = "N";
            }

            // The new fragment gets the results held now; later replies reach it through
            // reloadListeners.
            CartFragment fragment = CartFragment.newInstance(subTxnType, results);
            reloadListeners.add(fragment);

            return fragment;
        }

        @Override
        public int getCount() {
            // Lumpsum and SIP are always present. Sell adds one page and switch adds one, so with
            // both allowed there are 4 pages: N, S, R, W.
            int cnt = Utility.allowSell(CartActivity.this) ? 3 : 2;
            cnt = Utility.allowSwitch(CartActivity.this) ? (cnt + 1) : cnt;
            return cnt;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    // A tab shows its count only when the count is non-zero, e.g. two lumpsum
                    // entries give "Lumpsum (2)" and none gives "Lumpsum".
                    return getItemCount("N") > 0 ?
                            "Lumpsum (" + getItemCount("N") + ")" : "Lumpsum";
                case 1:
                    return getItemCount("S") > 0 ?
                            "SIP (" + getItemCount("S") + ")" : "SIP";
                case 2:
                    if (Utility.allowSell(CartActivity.this)) {
                        return getItemCount("R") > 0 ?
                                "Sell (" + getItemCount("R") + ")" : "Sell";
                    } else {
                        return getItemCount("W") > 0 ?
                                "Switch (" + getItemCount("W") + ")" : "Switch";
                    }
                case 3:
                    return getItemCount("W") > 0 ?
                            "Switch (" + getItemCount("W") + ")" : "Switch";
            }

            // Reached only for positions above 3, which getCount never produces.
            return null;
        }
    }
}
