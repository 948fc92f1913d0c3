/*
 * Requests one folio's statement from the soa service and adds one row per returned transaction to
 * a linear layout. Each row shows date, type, amount and units. The request is made once, from
 * onViewCreated, with the folio from newInstance's arguments. An unsuccessful or empty reply shows
 * the no-transactions text, and a bad reply or failed call shows an error dialog that goes back.
 */
package com.fenvora.finnsys.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.fenvora.finnsys.R;
import com.fenvora.finnsys.api.GenericCallBackWrapper;
import com.fenvora.finnsys.api.GenericResponseInterface;
import com.fenvora.finnsys.api.RestClient;
import com.fenvora.finnsys.common.DialogUtil;
import com.fenvora.finnsys.common.NetworkUtil;
import com.fenvora.finnsys.common.SessionUtil;
import com.fenvora.finnsys.common.URLConstants;
import com.fenvora.finnsys.common.Utility;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

/**
 * The passbook of a My Purse folio: its transactions in the purse scheme (svc soa), newest first,
 * with the units held after each.
 */
public class MyPursePassbookFragment extends Fragment {

    public static MyPursePassbookFragment newInstance(String folio) {
        MyPursePassbookFragment fragment = new MyPursePassbookFragment();
        Bundle bundle = new Bundle();
        bundle.putString("folio", folio);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_my_purse_passbook, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((TextView) view.findViewById(R.id.tvFolioNumber)).setText("Folio Number: " + getArguments().getString("folio"));
        getStatement();
    }

    private void getStatement() {
        if (!NetworkUtil.isConnectedToInternet(getActivity())) {
            DialogUtil.showNoInternetConnectionDialog(getActivity());
            return;
        }
        Map<String, Object> params = new HashMap<>();
        // Credentials are sent only when the session holds them.
        if (SessionUtil.hasKey(getActivity(), "username")) {
            params.put("log", SessionUtil.getValueForKey(getActivity(), "username"));
        }
        if (SessionUtil.hasKey(getActivity(), "password")) {
            params.put("pwd", SessionUtil.getValueForKey(getActivity(), "password"));
        }
        params.put("svc", URLConstants.SOA);
        // Asks for a JSON reply, which onResponse parses.
        params.put("tojson", 1);
        params.put("schemeid", "15587");
        params.put("folio", getArguments().getString("folio"));
        // The investor id is sent only when individualPortfolioView is "true" (any case; a missing
        // value counts as false). currentInvestorId must then be a number, or parseLong throws.
        if (Boolean.parseBoolean(SessionUtil.getValueForKey(getActivity(), "individualPortfolioView"))) {
            params.put("invid", Long.parseLong(SessionUtil.getValueForKey(getActivity(), "currentInvestorId")));
        }
        Utility.showProgressDialog(getActivity());
        RestClient.callService(getActivity(), params, new GenericCallBackWrapper<>(getActivity(), new GenericResponseInterface<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                Utility.dismissProgressDialog();
                // The reply can arrive after the view is gone; without a view there is nowhere to
                // add rows.
                if (getView() == null) {
                    return;
                }
                try {
                    JSONObject jsonObject = new JSONObject(response.body());
                    JSONArray results = jsonObject.optJSONArray("results");
                    // A code other than 1, a missing results array and an empty one all show the
                    // same text. A missing code makes getInt throw into the catch.
                    if (jsonObject.getInt("code") != 1 || results == null || results.length() == 0) {
                        getView().findViewById(R.id.tvNoTransactions).setVisibility(View.VISIBLE);
                        return;
                    }
                    LinearLayout llTransactions = getView().findViewById(R.id.llTransactions);
                    for (int i = 0; i < results.length(); i++) {
                        JSONObject txn = results.getJSONObject(i);
                        // Inflated against llTransactions without attaching, so it gets that
                        // layout's params before addView.
                        View row = LayoutInflater.from(getActivity()).inflate(R.layout.item_my_purse_passbook, llTransactions, false);
                        ((TextView) row.findViewById(R.id.tvDate)).setText(txn.optString("trxdate"));
                        ((TextView) row.findViewById(R.id.tvType)).setText(txn.optString("trxtype"));
                        ((TextView) row.findViewById(R.id.tvAmount)).setText("₹ " + Utility.currencyFormat(txn.optDouble("amount")));
                        ((TextView) row.findViewById(R.id.tvUnits)).setText(txn.optString("units") + " units, balance " + txn.optString("balunits"));
                        // Rows are appended in the order the server returns them.
                        llTransactions.addView(row);
                    }
                } catch (JSONException e) {
                    // Any unparsable reply closes the screen after the error dialog.
                    DialogUtil.showErrorDialogAndPressBack(getActivity(), "Error", getString(R.string.generic_error));
                }
            }

            @Override
            public void onResponseError() {
                // On an error reply only the progress dialog is closed here.
                Utility.dismissProgressDialog();
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                Utility.dismissProgressDialog();
                // A failed call also leaves the screen through the error dialog.
                DialogUtil.showErrorDialogAndPressBack(getActivity(), "Error", getString(R.string.generic_error));
            }
        }));
    }
}
