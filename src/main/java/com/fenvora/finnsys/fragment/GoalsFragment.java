/*
 * Shows a goals dashboard: a greeting for the selected investor, the portfolio's current value and
 * CAGR, a goal-count badge, and tiles that open GoalsActivity. Values are cached under SessionUtil
 * keys ("current_value", "cagr", "goalCount"). The screen draws from that cache first and calls
 * the "pandl" service only when no value is cached or on swipe-to-refresh. Each time the fragment
 * becomes visible it also calls the "home" service, which saves permission flags, account status,
 * goal and cart counts and risk profile, and updates the badge. setInitialState reveals the value
 * panel once any value is known, whether from the cache or the network.
 */
package com.fenvora.finnsys.fragment;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.fenvora.finnsys.R;
import com.fenvora.finnsys.activity.AssetAllocationActivity;
import com.fenvora.finnsys.activity.GoalsActivity;
import com.fenvora.finnsys.api.GenericCallBackWrapper;
import com.fenvora.finnsys.api.GenericResponseInterface;
import com.fenvora.finnsys.api.RestClient;
import com.fenvora.finnsys.common.Config;
import com.fenvora.finnsys.common.DialogUtil;
import com.fenvora.finnsys.common.IFragmentVisibleListener;
import com.fenvora.finnsys.common.NetworkUtil;
import com.fenvora.finnsys.common.SessionUtil;
import com.fenvora.finnsys.common.Utility;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

public class GoalsFragment extends Fragment implements View.OnClickListener, IFragmentVisibleListener {

    private TextView tvAdvisorName;
    private TextView tvCurrentValue;
    /**
     * Shows the CAGR with a " P.A" suffix. It is coloured green or red only after a fresh fetch,
     * not when filled from the cache.
     */
    private TextView tvCagr;
    private TextView tvGoalCount;
    /**
     * Its refresh listener, set in init, re-fetches the current value and re-reads the cached goal
     * count.
     */
    private SwipeRefreshLayout swipeToRefresh;

    /**
     * Takes no arguments because the fragment reads all its state from session storage instead of
     * a Bundle.
     */
    public static GoalsFragment newInstance() {
        return new GoalsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Either layout must contain every id looked up in init and setInitialState, because those
        // findViewById results are used without null checks.
        if (Config.IS_COMMON || Config.IS_CUSTOM_WITH_COMMON_UI) {
            return inflater.inflate(R.layout.fragment_goals, container, false);
        } else {
            return inflater.inflate(R.layout.custom_fragment_goals, container, false);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // init relies on getView(), which is only non-null after onCreateView has returned, so it
        // runs here.
        init();
    }

    /**
     * Binds views, wires click listeners and fills the widgets from session values. It starts a
     * network fetch only when no current value is cached.
     */
    private void init() {
        swipeToRefresh = getView().findViewById(R.id.goals_fragment);
        tvAdvisorName = getView().findViewById(R.id.tvAdvisorName);
        tvAdvisorName.setText(SessionUtil.getValueForKey(getActivity(), "advisor_name"));
        getView().findViewById(R.id.rlCrorepati).setOnClickListener(this);
        getView().findViewById(R.id.rlRetirement).setOnClickListener(this);
        getView().findViewById(R.id.rlEducationPlan).setOnClickListener(this);
        getView().findViewById(R.id.rlMarriagePlan).setOnClickListener(this);
        getView().findViewById(R.id.rlMiscellaneous).setOnClickListener(this);
        getView().findViewById(R.id.cvGoals).setOnClickListener(this);
        tvGoalCount = getView().findViewById(R.id.tvGoalCount);
        String goalCount = SessionUtil.getValueForKey(getActivity(), "goalCount");
        // The badge card is revealed only for a non-empty count other than "0". For example, "3"
        // shows the card with 3, while "0" or empty leaves the layout's default visibility.
        if (!TextUtils.isEmpty(goalCount) && !goalCount.equalsIgnoreCase("0")) {
            getView().findViewById(R.id.cvGoals).setVisibility(View.VISIBLE);
            tvGoalCount.setText(goalCount);
        }
        ((TextView) getView().findViewById(R.id.tvInvestorName)).setText("Hi " + SessionUtil.getValueForKey(getActivity(), "current_selected_user"));
        tvCurrentValue = getView().findViewById(R.id.tvCurrentValue);
        tvCagr = getView().findViewById(R.id.tvCagr);
        // The cached value is the Double string saved by getCurrentValue, such as "150000.5", so
        // parseDouble reads it back. A cached value means no pandl request is made when the screen
        // opens.
        if (!TextUtils.isEmpty(SessionUtil.getValueForKey(getActivity(), "current_value"))) {
            tvCurrentValue.setText("₹" + Utility.currencyFormat(Double.parseDouble(SessionUtil.getValueForKey(getActivity(), "current_value"))));
            setInitialState();
        } else {
            getCurrentValue();
        }
        if (!TextUtils.isEmpty(SessionUtil.getValueForKey(getActivity(), "cagr"))) {
            tvCagr.setText(SessionUtil.getValueForKey(getActivity(), "cagr") + " P.A");
        }
        swipeToRefresh.setOnRefreshListener(() -> {
            // The swipe spinner is stopped at once; the progress dialog shown by getCurrentValue
            // marks the fetch instead.
            swipeToRefresh.setRefreshing(false);
            getCurrentValue();
            // Only the count saved by the last home call is shown; this listener does not request
            // a new one.
            String latestGoalCount = SessionUtil.getValueForKey(getActivity(), "goalCount");
            if (!TextUtils.isEmpty(latestGoalCount) && !latestGoalCount.equalsIgnoreCase("0")) {
                getView().findViewById(R.id.cvGoals).setVisibility(View.VISIBLE);
                tvGoalCount.setText(latestGoalCount);
            }
        });
    }

    /**
     * Requests the profit-and-loss summary with the session credentials. It sends "invid" for an
     * individual portfolio view and "group_id" otherwise. On success it sums each result's current
     * value, shows the total and CAGR, and caches both for init and onFragmentVisible.
     */
    private void getCurrentValue() {
        Map<String, Object> params = new HashMap<>();
        if (SessionUtil.hasKey(getActivity(), "username")) {
            params.put("log", SessionUtil.getValueForKey(getActivity(), "username"));
        }
        if (SessionUtil.hasKey(getActivity(), "password")) {
            params.put("pwd", SessionUtil.getValueForKey(getActivity(), "password"));
        }
        params.put("svc", "pandl");
        params.put("tojson", 1);
        params.put("retperc", 0);
        if (Utility.isIndividualPortfolioView(getActivity())) {
            params.put("invid", Utility.getCurrentInvestorId(getActivity()));
        } else {
            params.put("group_id", SessionUtil.getValueForKey(getActivity(), "groupId"));
        }
        Utility.showProgressDialog(getActivity());
        RestClient.callService(getActivity(), params, new GenericCallBackWrapper(getActivity(), new GenericResponseInterface<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                Utility.dismissProgressDialog();
                // The reply can arrive after the view is destroyed; a null view means the widgets
                // below must not be touched.
                if (getView() != null && response.body() != null) {
                    try {
                        JSONObject jsonObject = new JSONObject(response.body());
                        // Any code other than 1 is ignored silently, and the progress dialog has
                        // already been dismissed.
                        if (jsonObject.getInt("code") == 1) {
                            try {
                                JSONArray resultsArray = jsonObject.getJSONArray("results");
                                Double total = 0.00d;
                                // Thousands separators are stripped before parsing. For example,
                                // "1,20,000.50" and "30,000" give 120000.5 + 30000 = 150000.5.
                                for (int j = 0; j < resultsArray.length(); j++) {
                                    total += Double.parseDouble(resultsArray.getJSONObject(j).getString("currval").replaceAll(",", ""));
                                }
                                // The panel is revealed even when the results array is empty, in
                                // which case the total shown is zero.
                                setInitialState();
                                tvCurrentValue.setText("₹" + Utility.currencyFormat(total));
                                String cagr = jsonObject.optString("cagr");
                                // optString returns "" for a missing key, so a reply without cagr
                                // keeps the old text and cached value.
                                if (!cagr.trim().equalsIgnoreCase("")) {
                                    tvCagr.setText(cagr + " P.A.");
                                    if (getActivity() != null) {
                                        // The sign sets the colour: "12.3%" parses to 12.3 and
                                        // shows green, while "-2.5%" parses to -2.5 and shows red.
                                        if (Double.parseDouble(cagr.replace("%", "").replace(",", "")) >= 0) {
                                            tvCagr.setTextColor(ContextCompat.getColor(getActivity(), R.color.color_23BC26));
                                        } else {
                                            tvCagr.setTextColor(ContextCompat.getColor(getActivity(), R.color.app_red));
                                        }
                                        SessionUtil.saveValueForKey(getActivity(), "cagr", jsonObject.optString("cagr"));
                                    }
                                }
                                // Saved as Double's string form, such as "150000.5". A
                                // NumberFormatException on any currval or cagr jumps past this
                                // line, so the earlier cache stays unchanged.
                                SessionUtil.saveValueForKey(getActivity(), "current_value", total + "");
                            } catch (JSONException | NumberFormatException e) {
                                e.printStackTrace();
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                // The error text is the string resource followed directly by the throwable's
                // message. It is shown only while an Activity is still attached.
                Utility.dismissProgressDialog();
                if (getActivity() != null) {
                    String errorMsg = getString(R.string.error_current_value_with_error_code);
                    errorMsg += t.getMessage();
                    DialogUtil.showDialog(getActivity(), getString(R.string.dialog_title_error), errorMsg);
                }
            }

            @Override
            public void onResponseError() {
                // Only closes the dialog; no message is shown for this path.
                Utility.dismissProgressDialog();
            }
        }));
    }

    @Override
    public void onClick(View v) {
        // Every tile opens GoalsActivity. rlCrorepati and rlMiscellaneous both send goalType 4 and
        // differ only by the extra "goal" value. cvGoals sends no extras at all.
        switch (v.getId()) {
            case R.id.rlCrorepati:
                Intent crorepatiIntent = new Intent(getActivity(), GoalsActivity.class);
                crorepatiIntent.putExtra("goalType", 4);
                crorepatiIntent.putExtra("goal", "crorepati");
                startActivity(crorepatiIntent);
                break;
            case R.id.rlEducationPlan:
                Intent educationPlanIntent = new Intent(getActivity(), GoalsActivity.class);
                educationPlanIntent.putExtra("goalType", 1);
                startActivity(educationPlanIntent);
                break;
            case R.id.rlRetirement:
                Intent retirementIntent = new Intent(getActivity(), GoalsActivity.class);
                retirementIntent.putExtra("goalType", 3);
                startActivity(retirementIntent);
                break;
            case R.id.rlMarriagePlan:
                Intent marriagePlanIntent = new Intent(getActivity(), GoalsActivity.class);
                marriagePlanIntent.putExtra("goalType", 2);
                startActivity(marriagePlanIntent);
                break;
            case R.id.rlMiscellaneous:
                Intent allGoalsIntent = new Intent(getActivity(), GoalsActivity.class);
                allGoalsIntent.putExtra("goalType", 4);
                startActivity(allGoalsIntent);
                break;
            case R.id.cvGoals:
                startActivity(new Intent(getActivity(), GoalsActivity.class));
                break;
        }
    }

    /**
     * Called from init, onFragmentVisible and a successful fetch, so it can run many times. Each
     * call just sets the same visibilities again and replaces the header listener.
     */
    private void setInitialState() {
        getView().findViewById(R.id.llCurrentValue).setVisibility(View.VISIBLE);
        getView().findViewById(R.id.rlProceed).setVisibility(View.VISIBLE);
        getView().findViewById(R.id.tvOneStopSolution).setVisibility(View.GONE);
        // The investor name is read from the session at click time, so it follows any later change
        // of selected user.
        getView().findViewById(R.id.cvHeader).setOnClickListener(view -> {
            Intent intent = new Intent(getActivity(), AssetAllocationActivity.class);
            intent.putExtra("investorName", SessionUtil.getValueForKey(getActivity(), "current_selected_user"));
            startActivity(intent);
        });
    }

    /**
     * Refreshes the greeting and the value and CAGR texts from the cache. It fetches the value
     * only when none is cached, then always calls the home service so that permissions and counts
     * stay current.
     */
    @Override
    public void onFragmentVisible() {
        ((TextView) getView().findViewById(R.id.tvInvestorName)).setText("Hi " + SessionUtil.getValueForKey(getActivity(), "current_selected_user"));
        if (!TextUtils.isEmpty(SessionUtil.getValueForKey(getActivity(), "current_value"))) {
            tvCurrentValue.setText("₹" + Utility.currencyFormat(Double.parseDouble(SessionUtil.getValueForKey(getActivity(), "current_value"))));
            setInitialState();
        } else {
            getCurrentValue();
        }
        if (!TextUtils.isEmpty(SessionUtil.getValueForKey(getActivity(), "cagr"))) {
            tvCagr.setText(SessionUtil.getValueForKey(getActivity(), "cagr") + " P.A");
        }
        // Runs even when getCurrentValue has just been started, so two requests can be in flight
        // at once.
        callHomeService();
    }

    /**
     * Skipped entirely when offline. It shows no progress dialog, and its failure callbacks are
     * empty, so errors leave the session values unchanged.
     */
    private void callHomeService() {
        if (NetworkUtil.isConnectedToInternet(getActivity())) {
            Map<String, Object> params = new HashMap<>();
            if (SessionUtil.hasKey(getActivity(), "username")) {
                params.put("log", SessionUtil.getValueForKey(getActivity(), "username"));
            }
            if (SessionUtil.hasKey(getActivity(), "password")) {
                params.put("pwd", SessionUtil.getValueForKey(getActivity(), "password"));
            }
            params.put("svc", "home");
            params.put("dtyp", "A");
            params.put("dver", "6.3.7");
            params.put("dbn", 17);
            params.put("did", Utility.getFirebaseToken(getActivity()));
            RestClient.callService(getActivity(), params, new GenericCallBackWrapper(getActivity(), new GenericResponseInterface<String>() {
                @Override
                public void onResponse(Call<String> call, Response<String> response) {
                    // A detached fragment drops the reply, because every session write below needs
                    // the Activity as context.
                    if (getActivity() != null) {
                        if (response.body() != null) {
                            try {
                                JSONObject jsonObject = new JSONObject(response.body());
                                if (jsonObject.getInt("code") == 1) {
                                    // A missing or empty allowswitch defaults to "true". Any other
                                    // value except "true", compared case-insensitively, is stored
                                    // as "false". allowsell below follows the same rule.
                                    if (jsonObject.has("allowswitch") && !jsonObject.getString("allowswitch").equalsIgnoreCase("")) {
                                        if (jsonObject.getString("allowswitch").equalsIgnoreCase("true")) {
                                            SessionUtil.saveValueForKey(getActivity(), "allow_switch", "true");
                                        } else {
                                            SessionUtil.saveValueForKey(getActivity(), "allow_switch", "false");
                                        }
                                    } else {
                                        SessionUtil.saveValueForKey(getActivity(), "allow_switch", "true");
                                    }
                                    if (jsonObject.has("allowsell") && !jsonObject.getString("allowsell").equalsIgnoreCase("")) {
                                        if (jsonObject.getString("allowsell").equalsIgnoreCase("true")) {
                                            SessionUtil.saveValueForKey(getActivity(), "allow_sell", "true");
                                        } else {
                                            SessionUtil.saveValueForKey(getActivity(), "allow_sell", "false");
                                        }
                                    } else {
                                        SessionUtil.saveValueForKey(getActivity(), "allow_sell", "true");
                                    }
                                    // The gateway name picks which list proves an account exists.
                                    // NSE checks inv_iin_list, MFU checks inv_can_list, and any
                                    // other gateway checks inv_code_list.
                                    String gateWay = SessionUtil.getValueForKey(getActivity(), "GWNAME");
                                    if ("NSE".equalsIgnoreCase(gateWay) && jsonObject.has("inv_iin_list") && jsonObject.optJSONArray("inv_iin_list") != null && jsonObject.optJSONArray("inv_iin_list").length() > 0) {
                                        SessionUtil.saveValueForKey(getActivity(), "is_account_added", "true");
                                    } else if ("MFU".equalsIgnoreCase(gateWay) && jsonObject.has("inv_can_list") && jsonObject.optJSONArray("inv_can_list") != null && jsonObject.optJSONArray("inv_can_list").length() > 0) {
                                        SessionUtil.saveValueForKey(getActivity(), "is_account_added", "true");
                                    } else {
                                        // This block only ever writes "true". When no list has
                                        // entries, an earlier "true" stays in the session.
                                        if (jsonObject.has("inv_code_list") && jsonObject.optJSONArray("inv_code_list") != null && jsonObject.getJSONArray("inv_code_list").length() > 0) {
                                            SessionUtil.saveValueForKey(getActivity(), "is_account_added", "true");
                                        }
                                    }
                                    // getString throws JSONException when "goal" or "cart" is
                                    // missing. That skips the badge update and the risk fields,
                                    // though the permission and account values are already saved.
                                    SessionUtil.saveValueForKey(getActivity(), "goalCount", jsonObject.getString("goal"));
                                    SessionUtil.saveValueForKey(getActivity(), "cartCount", jsonObject.getString("cart"));
                                    // A count of "0" saves the zero but leaves the card in
                                    // whatever state it already had.
                                    if (!jsonObject.getString("goal").equalsIgnoreCase("0")) {
                                        getView().findViewById(R.id.cvGoals).setVisibility(View.VISIBLE);
                                        tvGoalCount.setText(jsonObject.getString("goal"));
                                    }
                                    // optString with "" as default means a reply without these
                                    // keys clears any risk profile saved earlier.
                                    SessionUtil.saveValueForKey(getActivity(), "risk_name", jsonObject.optString("risk_name", ""));
                                    SessionUtil.saveValueForKey(getActivity(), "risk_id", jsonObject.optString("risk_id", ""));
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }

                @Override
                public void onFailure(Call<String> call, Throwable t) {
                }

                @Override
                public void onResponseError() {
                }
            }));
        }
    }

}
