/*
 * Hosts the bottom-menu tabs in one container and builds the menu only after the family request
 * finishes, whatever its outcome, so any family data from a successful reply is stored first. When
 * this investor heads the group, the group id and the other members are saved to the session. Tabs
 * are framework fragments that stay alive and are switched by hide and show through setFragment,
 * with the shown field tracking the current one.
 */
package com.fenvora.finnsys.activity;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.fenvora.finnsys.R;
import com.fenvora.finnsys.api.GenericCallBackWrapper;
import com.fenvora.finnsys.api.GenericResponseInterface;
import com.fenvora.finnsys.api.RestClient;
import com.fenvora.finnsys.common.AppConstants;
import com.fenvora.finnsys.common.BottomMenuUtils;
import com.fenvora.finnsys.common.BottomMenuUtils.BottomTabType;
import com.fenvora.finnsys.common.IFragmentVisibleListener;
import com.fenvora.finnsys.common.SessionUtil;
import com.fenvora.finnsys.common.URLConstants;
import com.fenvora.finnsys.common.Utility;
import com.fenvora.finnsys.fragment.AccountFragment;
import com.fenvora.finnsys.fragment.DashboardFragment;
import com.fenvora.finnsys.fragment.DashboardFragmentV2;
import com.fenvora.finnsys.fragment.GoalsFragment;
import com.fenvora.finnsys.fragment.InvestFragment;
import com.fenvora.finnsys.fragment.LearnFragment;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

/**
 * The home screen: the bottom menu's tabs in one container. It first fetches the investor's family,
 * so the tabs know the group the investor heads, then opens the tab asked for (home_selected_screen).
 */
public class HomeActivity extends AppCompatActivity {
    /**
     * Read and written only through the accessors at the end; starts false.
     */
    private boolean valueRefreshed;
    /**
     * The tab fragment currently visible, which is hidden before the next one is shown; null until
     * the first tab is set.
     */
    private Fragment shown;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        fetchFamily();
    }

    private void fetchFamily() {
        Map<String, Object> params = new HashMap<>();
        params.put("log", SessionUtil.getValueForKey(this, "username"));
        params.put("pwd", SessionUtil.getValueForKey(this, "password"));
        params.put("svc", URLConstants.FAMILY);
        params.put("invid", Utility.getInvestorId(this));
        RestClient.callService(this, params, new GenericCallBackWrapper<String>(this, new GenericResponseInterface<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                try {
                    JSONObject json = new JSONObject(response.body());
                    String investorId = Utility.getInvestorId(HomeActivity.this);
                    // Data is stored only when the reply has code 1 and names this investor as
                    // head; otherwise any groupId and secondaryInvestors stored earlier are left
                    // as they were.
                    if (json.getInt("code") == 1 && investorId.equals(json.getString("head"))) {
                        JSONArray members = json.getJSONArray("members");
                        JSONArray secondaryInvestors = new JSONArray();
                        for (int i = 0; i < members.length(); i++) {
                            // Keeps every member except the investor itself; for example, members
                            // A, B and C with head A give secondaryInvestors B and C.
                            if (!investorId.equals(members.getJSONObject(i).getString("invid"))) {
                                secondaryInvestors.put(members.getJSONObject(i));
                            }
                        }
                        SessionUtil.saveValueForKey(HomeActivity.this, "groupId", json.getString("group_id"));
                        SessionUtil.saveValueForKey(HomeActivity.this, "secondaryInvestors", secondaryInvestors.toString());
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Called after the try, so a malformed reply still builds the menu, as do the
                // error and failure callbacks below.
                setUpMenu();
            }

            @Override
            public void onResponseError() {
                setUpMenu();
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                setUpMenu();
            }
        }));
    }

    private void setUpMenu() {
        BottomTabType tab = BottomTabType.DASHBOARD;
        // String.valueOf turns a missing extra into the text null, so the switch does not throw;
        // any value that matches no case keeps the dashboard tab.
        switch (String.valueOf(getIntent().getStringExtra(AppConstants.IntentParams.HOME_SELECTED_SCREEN))) {
            case AppConstants.HomeScreens.HOME_INVEST:
                tab = BottomTabType.INVEST;
                break;
            case AppConstants.HomeScreens.HOME_GOALS:
                tab = BottomTabType.GOALS;
                break;
            case AppConstants.HomeScreens.HOME_LEARN:
                tab = BottomTabType.LEARN;
                break;
            case AppConstants.HomeScreens.HOME_ACCOUNT:
                tab = BottomTabType.ACCOUNT;
                break;
        }
        new BottomMenuUtils(this).setUpMenu(findViewById(android.R.id.content), tab);
    }

    /** Shows the tab of this AppConstants.Fragment name, made the first time, and tells it it is visible. */
    public void setFragment(String tag) {
        FragmentManager fm = getFragmentManager();
        Fragment fragment = fm.findFragmentByTag(tag);
        FragmentTransaction ft = fm.beginTransaction();
        // Tabs are hidden instead of removed, so a tab keeps its views and state when the user
        // switches back to it.
        if (shown != null) {
            ft.hide(shown);
        }
        if (fragment == null) {
            fragment = newFragment(tag);
            ft.add(R.id.fragment_container, fragment, tag);
        } else {
            ft.show(fragment);
        }
        // Committing without the state check keeps a tab switch from throwing if it runs after the
        // activity has saved its state; executePendingTransactions applies the change at once, so
        // a newly added fragment is attached before onFragmentVisible is called.
        ft.commitAllowingStateLoss();
        fm.executePendingTransactions();
        // The cast that follows requires every tab fragment to implement IFragmentVisibleListener.
        shown = fragment;
        ((IFragmentVisibleListener) fragment).onFragmentVisible();
    }

    /**
     * Maps a tab name to a new fragment; a name that matches no case gets DashboardFragmentV2,
     * while the dashboard name gets DashboardFragment.
     */
    private static Fragment newFragment(String tag) {
        switch (tag) {
            case AppConstants.Fragment.FRAGMENT_DASHBOARD:
                return DashboardFragment.newInstance();
            case AppConstants.Fragment.FRAGMENT_INVEST:
                return InvestFragment.newInstance();
            case AppConstants.Fragment.FRAGMENT_GOALS:
                return GoalsFragment.newInstance();
            case AppConstants.Fragment.FRAGMENT_LEARN:
                return LearnFragment.newInstance();
            case AppConstants.Fragment.FRAGMENT_ACCOUNT:
                return new AccountFragment();
            default:
                return DashboardFragmentV2.newInstance();
        }
    }

    public boolean isValueRefreshed() {
        return valueRefreshed;
    }

    public void setValueRefreshed(boolean valueRefreshed) {
        this.valueRefreshed = valueRefreshed;
    }
}
