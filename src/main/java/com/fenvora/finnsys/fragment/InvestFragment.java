/*
 * Shows the invest home screen: a greeting, the advisor name, a portfolio current-value and CAGR
 * summary, and cards that each open a search or investment activity. The summary comes from the
 * values cached in SessionUtil under "current_value" and "cagr" when they exist. Otherwise
 * getCurrentValue sends a request through RestClient, adds up the "currval" of every result and
 * writes the totals back to that cache. init runs once the view exists, and onFragmentVisible
 * repeats the same cache-or-fetch check, so both depend on the views bound in init.
 * setInitialState swaps the header placeholder for the value panel once a value is known.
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.fenvora.finnsys.R;
import com.fenvora.finnsys.activity.AssetAllocationActivity;
import com.fenvora.finnsys.activity.InvestForEmergencyFundsActivity;
import com.fenvora.finnsys.activity.MyInvestmentsActivity;
import com.fenvora.finnsys.activity.MyInvestmentsActivityV2;
import com.fenvora.finnsys.activity.SearchActivity;
import com.fenvora.finnsys.api.GenericCallBackWrapper;
import com.fenvora.finnsys.api.GenericResponseInterface;
import com.fenvora.finnsys.api.RestClient;
import com.fenvora.finnsys.common.Config;
import com.fenvora.finnsys.common.DialogUtil;
import com.fenvora.finnsys.common.IFragmentVisibleListener;
import com.fenvora.finnsys.common.SessionUtil;
import com.fenvora.finnsys.common.UIVersion;
import com.fenvora.finnsys.common.Utility;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

/**
 * A single onClick handles every card, telling them apart by view id, because the fragment
 * registers itself as the listener for each card.
 */
public class InvestFragment extends Fragment implements View.OnClickListener, IFragmentVisibleListener {
    private TextView tvAdvisorName;
    private TextView tvCurrentValue, tvCagr;
    private SwipeRefreshLayout swipeToRefresh;

    public static InvestFragment newInstance() {
        return new InvestFragment();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The common layout is used when either Config flag is set, and the custom layout
        // otherwise. Both layouts must hold every view id that init and setInitialState look up,
        // because those lookups run with no check.
        return Config.IS_COMMON || Config.IS_CUSTOM_WITH_COMMON_UI ? inflater.inflate(R.layout.fragment_invest, container, false) : inflater.inflate(R.layout.custom_fragment_invest, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // init has to run here and not in onCreateView, because getView() only returns the
        // inflated view from this point on.
        init();
    }

    private void init() {
        swipeToRefresh = getView().findViewById(R.id.invest_fragment);
        tvAdvisorName = getView().findViewById(R.id.tvAdvisorName);
        tvAdvisorName.setText(SessionUtil.getValueForKey(getActivity(), "advisor_name"));
        getView().findViewById(R.id.cvExistingPortfolio).setOnClickListener(this);
        getView().findViewById(R.id.cvChooseYourself).setOnClickListener(this);
        getView().findViewById(R.id.cvInvestInEmergencyFunds).setOnClickListener(this);
        getView().findViewById(R.id.cvInvestTaxSavings).setOnClickListener(this);
        getView().findViewById(R.id.cvInvestFD).setOnClickListener(this);
        getView().findViewById(R.id.cvInvestToGrow).setOnClickListener(this);
        getView().findViewById(R.id.cvInvestNFO).setOnClickListener(this);
        ((TextView) getView().findViewById(R.id.tvInvestorName)).setText("Hi " + SessionUtil.getValueForKey(getActivity(), "current_selected_user"));
        tvCurrentValue = getView().findViewById(R.id.tvCurrentValue);
        tvCagr = getView().findViewById(R.id.tvCagr);
        // The cached string is written by getCurrentValue with Double.toString (for example
        // "3500.5"), so parseDouble reads it back. The panel is shown at once without a network
        // call.
        if (!TextUtils.isEmpty(SessionUtil.getValueForKey(getActivity(), "current_value"))) {
            tvCurrentValue.setText("\u20B9" + Utility.currencyFormat(Double.parseDouble(SessionUtil.getValueForKey(getActivity(), "current_value"))));
            setInitialState();
        } else {
            // With no cached value the header keeps its placeholder until the response arrives and
            // calls setInitialState.
            getCurrentValue();
        }
        if (!TextUtils.isEmpty(SessionUtil.getValueForKey(getActivity(), "cagr"))) {
            tvCagr.setText(SessionUtil.getValueForKey(getActivity(), "cagr") + " P.A");
        }

        // The swipe spinner is stopped at once, and the progress dialog from getCurrentValue shows
        // the loading instead. A pull always fetches again, even when a cached value exists.
        swipeToRefresh.setOnRefreshListener(() -> {
            swipeToRefresh.setRefreshing(false);
            getCurrentValue();
        });
    }

    private void getCurrentValue() {
        Map<String, Object> param = new HashMap<>();
        // Credentials are added only when the session holds them, so the request is sent without
        // "log" or "pwd" if they are missing.
        if (SessionUtil.hasKey(getActivity(), "username"))
            param.put("log", SessionUtil.getValueForKey(getActivity(), "username"));
        if (SessionUtil.hasKey(getActivity(), "password"))
            param.put("pwd", SessionUtil.getValueForKey(getActivity(), "password"));
        param.put("svc", "pandl");
        param.put("tojson", 1);
        param.put("retperc", 0);
        // In individual view the request names the current investor. Otherwise it names the
        // session's group, so the total covers whichever of the two is selected.
        if (Utility.isIndividualPortfolioView(getActivity())) {
            param.put("invid", Utility.getCurrentInvestorId(getActivity()));
        } else {
            param.put("group_id", SessionUtil.getValueForKey(getActivity(), "groupId"));
        }
        // The dialog shown here is dismissed in each of the three callbacks, so every way the call
        // ends closes it.
        Utility.showProgressDialog(getActivity());
        RestClient.callService(getActivity(), param, new GenericCallBackWrapper(getActivity(), new GenericResponseInterface<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                Utility.dismissProgressDialog();
                // The response can arrive after the view is destroyed. In that case, or when the
                // body is null, nothing is updated or cached.
                if (getView() != null && response.body() != null) {
                    try {
                        JSONObject jsonObject = new JSONObject(response.body());
                        // Any code other than 1 is dropped without a message, and the cached
                        // values stay as they were.
                        if (jsonObject.getInt("code") != 1) {
                            return;
                        }

                        // This inner catch also takes NumberFormatException. A bad "currval" stops
                        // the update before any view changes, and a bad cagr stops it after the
                        // text is set but before "current_value" is cached.
                        try {
                            JSONArray jsonArray = jsonObject.getJSONArray("results");
                            double totalCurrentValue = 0;
                            for (int i = 0, size = jsonArray.length(); i < size; i++) {
                                JSONObject objectInArray = jsonArray.getJSONObject(i);
                                // Grouping commas are removed before parsing. For example, "1,000"
                                // and "2,500.5" sum to 3500.5.
                                totalCurrentValue += Double.parseDouble(objectInArray.getString("currval").replaceAll(",", ""));
                            }
                            setInitialState();
                            tvCurrentValue.setText("\u20B9" + Utility.currencyFormat(totalCurrentValue));
                            String cagr = jsonObject.optString("cagr");
                            // An empty or blank cagr leaves the old text, colour and cached cagr
                            // unchanged.
                            if (!cagr.trim().equalsIgnoreCase("")) {
                                tvCagr.setText(cagr + " P.A.");
                                if (getActivity() != null) {
                                    // "12.4%" becomes 12.4 and shows green, and "-3.25%" becomes
                                    // -3.25 and shows red. Exactly zero counts as green.
                                    double cagrvalue = Double.parseDouble(cagr.replace("%", "").replace(",", ""));
                                    if (cagrvalue >= 0) {
                                        tvCagr.setTextColor(ContextCompat.getColor(getActivity(), R.color.color_23BC26));
                                    } else {
                                        tvCagr.setTextColor(ContextCompat.getColor(getActivity(), R.color.app_red));
                                    }
                                    SessionUtil.saveValueForKey(getActivity(), "cagr", jsonObject.optString("cagr"));
                                }
                            }
                            // The total is stored as plain Double text with no currency
                            // formatting, so init and onFragmentVisible can parse it back.
                            SessionUtil.saveValueForKey(getActivity(), "current_value", totalCurrentValue + "");
                        } catch (JSONException | NumberFormatException e) {
                            e.printStackTrace();
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                Utility.dismissProgressDialog();
                if (getActivity() != null) {
                    // The throwable's message is appended straight after the string resource text.
                    String message = getString(R.string.error_current_value_with_error_code)+t.getMessage();
                    DialogUtil.showDialog(getActivity(), getString(R.string.dialog_title_error), message);
                }
            }

            @Override
            public void onResponseError() {
                // A response error only closes the dialog. It shows no message here and updates no
                // values.
                Utility.dismissProgressDialog();
            }
        }));
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        // Ids not listed fall through and do nothing. The extras on each intent are read by the
        // target activity.
        switch (v.getId()) {
            case R.id.cvExistingPortfolio:
                // The UI version picks which of the two investments screens opens.
                if (Config.getUIVersion() == UIVersion.v2) {
                    startActivity(new Intent(getActivity(), MyInvestmentsActivityV2.class));
                } else {
                    startActivity(new Intent(getActivity(), MyInvestmentsActivity.class));
                }
                break;
            case R.id.cvChooseYourself:
                startActivity(new Intent(getActivity(), SearchActivity.class));
                break;
            case R.id.cvInvestInEmergencyFunds:
                intent = new Intent(getActivity(), InvestForEmergencyFundsActivity.class);
                intent.putExtra("assetId", 7);
                startActivity(intent);
                break;
            case R.id.cvInvestTaxSavings:
                intent = new Intent(getActivity(), SearchActivity.class);
                intent.putExtra("assetId", 1);
                intent.putExtra("subCategoryId", 28);
                startActivity(intent);
                break;
            case R.id.cvInvestFD:
                intent = new Intent(getActivity(), SearchActivity.class);
                intent.putExtra("assetId", 2);
                startActivity(intent);
                break;
            case R.id.cvInvestToGrow:
                intent = new Intent(getActivity(), SearchActivity.class);
                intent.putExtra("assetId", 1);
                startActivity(intent);
                break;
            case R.id.cvInvestNFO:
                intent = new Intent(getActivity(), SearchActivity.class);
                intent.putExtra("invest_in_nfo", true);
                startActivity(intent);
                break;
        }
    }

    /**
     * Calling this more than once is harmless: it sets the same visibility again and replaces the
     * header listener.
     */
    private void setInitialState() {
        getView().findViewById(R.id.llCurrentValue).setVisibility(View.VISIBLE);
        getView().findViewById(R.id.rlProceed).setVisibility(View.VISIBLE);
        getView().findViewById(R.id.tvOneStopSolution).setVisibility(View.GONE);
        getView().findViewById(R.id.cvHeader).setOnClickListener(v -> {
            Intent intent = new Intent(getActivity(), AssetAllocationActivity.class);
            // The investor name is read from the session at tap time, not when the listener is
            // set.
            intent.putExtra("investorName", SessionUtil.getValueForKey(getActivity(), "current_selected_user"));
            startActivity(intent);
        });
    }

    /**
     * This must only be called after onViewCreated, because it uses getView() and the
     * tvCurrentValue and tvCagr fields bound in init.
     */
    @Override
    public void onFragmentVisible() {
        ((TextView) getView().findViewById(R.id.tvInvestorName)).setText("Hi " + SessionUtil.getValueForKey(getActivity(), "current_selected_user"));
        // A network fetch happens here only when nothing is cached. Otherwise the stored total is
        // shown again as it is.
        if (!TextUtils.isEmpty(SessionUtil.getValueForKey(getActivity(), "current_value"))) {
            tvCurrentValue.setText("\u20B9" + Utility.currencyFormat(Double.parseDouble(SessionUtil.getValueForKey(getActivity(), "current_value"))));
            setInitialState();
        } else {
            getCurrentValue();
        }
        if (!TextUtils.isEmpty(SessionUtil.getValueForKey(getActivity(), "cagr"))) {
            tvCagr.setText(SessionUtil.getValueForKey(getActivity(), "cagr") + " P.A");
        }
    }
}
