/*
 * Shows a portfolio summary screen: it asks the server for profit-and-loss rows, groups their
 * current values by asset type into a sorted list, and sums cost, dividends and gain into
 * activity-level totals. A second request for XIRR figures is issued once the profit-and-loss
 * reply reports data, and its per-asset and consolidated returns are merged into the same list and
 * fields. The nested adapter renders one header row from the totals followed by one row per asset
 * type. It reads the activity's fields directly, so every update ends with notifyDataSetChanged.
 * Both requests identify the portfolio either by investor id or by group id, depending on a
 * session flag read in onCreate.
 */
package com.fenvora.finnsys.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fenvora.finnsys.R;
import com.fenvora.finnsys.api.GenericCallBackWrapper;
import com.fenvora.finnsys.api.GenericResponseInterface;
import com.fenvora.finnsys.api.RestClient;
import com.fenvora.finnsys.common.Config;
import com.fenvora.finnsys.common.NetworkUtil;
import com.fenvora.finnsys.common.SessionUtil;
import com.fenvora.finnsys.common.UIVersion;
import com.fenvora.finnsys.common.Utility;
import com.fenvora.finnsys.model.AssetBean;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

public class AssetAllocationActivity extends AppCompatActivity {
    private RecyclerView mRecyclerView;
    private AssetAdapter adapter;
    /**
     * Rows for the adapter after the header; setData replaces this list with a fresh one, and the
     * XIRR reply then updates or appends beans in whatever list is current.
     */
    private List<AssetBean> assetList;
    private Map<String, String> assetXirrMap;
    private TextView tvGroupHeadName, tvGroupHeadEmail, tvAdvisor;
    /**
     * Portfolio totals summed over every result row in setData; they start at zero and are only
     * ever added to, and the header reads them on each bind.
     */
    private double purchaseCost = 0, divReinv = 0, divPaid = 0, pandl = 0, currentValue = 0;
    /**
     * Shown in the header as-is with a P.A. suffix; stays "-" until setData reads the response's
     * cagr field, which also falls back to "-" when absent.
     */
    private String cagr = "-";
    /**
     * Consolidated XIRR string; while it is null the header keeps its XIRR progress bar visible
     * instead of the text.
     */
    private String consXirr = null;
    /**
     * Decides the request scope for both calls: true sends the investor id as invid, false sends
     * the session groupId as group_id.
     */
    private boolean individualPortfolioView;
    private long currentInvestorId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Either flag selects the common layout, otherwise a custom layout is used; both must
        // provide the view ids looked up below.
        if (Config.IS_COMMON || Config.IS_CUSTOM_WITH_COMMON_UI)
            setContentView(R.layout.activity_asset_allocation);
        else
            setContentView(R.layout.custom_activity_asset_allocation);

        setSupportActionBar(findViewById(R.id.toolbar));
        setTitle("Portfolio Summary");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(ContextCompat.getDrawable(this, R.drawable.ic_back_arrow_white));

        tvGroupHeadName = findViewById(R.id.tvGroupHeadName);
        tvGroupHeadEmail = findViewById(R.id.tvGroupHeadEmail);
        tvAdvisor = findViewById(R.id.tvAdvisor);

        Utility.setHeader(this, tvGroupHeadName, tvGroupHeadEmail, tvAdvisor);

        individualPortfolioView = Boolean.parseBoolean(SessionUtil.getValueForKey(this, "individualPortfolioView"));
        // Long.parseLong throws NumberFormatException when the stored value is not a decimal
        // number, which would abort onCreate.
        currentInvestorId = Long.parseLong(SessionUtil.getValueForKey(this, "currentInvestorId"));

        mRecyclerView = findViewById(R.id.asset_recycler);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);

        assetList = new ArrayList<>();
        assetXirrMap = new HashMap<>();
        // Attached before any data arrives; because the item count includes the header, the header
        // is bound right away with zero totals and "-" for CAGR.
        adapter = new AssetAdapter();
        mRecyclerView.setAdapter(adapter);

        // Only this request starts here; the XIRR request follows from the profit-and-loss
        // callback.
        getProfitAndLossDetails();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The toolbar up arrow behaves like the system back button.
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Sends the pandl service request with the session credentials when present, tojson set to 1
     * and retperc to 0. A reply code of 0 hides the spinner and shows the no-investments
     * container, and code 1 starts the XIRR request and then builds the list. Any other code, a
     * null body or a JSON error leaves the spinner showing. Without connectivity only a short
     * toast is shown and nothing is requested.
     */
    private void getProfitAndLossDetails() {
        if (NetworkUtil.isConnectedToInternet(this)) {
            Map<String, Object> map = new HashMap<String, Object>();
            if (SessionUtil.hasKey(this, "username")) {
                map.put("log", SessionUtil.getValueForKey(this, "username"));
            }
            if (SessionUtil.hasKey(this, "password")) {
                map.put("pwd", SessionUtil.getValueForKey(this, "password"));
            }
            map.put("svc", "pandl");
            map.put("tojson", 1);
            map.put("retperc", 0);

            if (individualPortfolioView) {
                map.put("invid", currentInvestorId);
            } else {
                map.put("group_id", SessionUtil.getValueForKey(this, "groupId"));
            }

            RestClient.callService(this, map, new GenericCallBackWrapper(this, new GenericResponseInterface<String>() {
                @Override
                public void onResponse(Call<String> call, Response<String> response) {
                    try {
                        if (response.body() != null) {
                            JSONObject jsonObject = new JSONObject(response.body());
                            if (jsonObject.getInt("code") == 0) {
                                findViewById(R.id.progress_bar).setVisibility(View.GONE);
                                findViewById(R.id.no_investments_container).setVisibility(View.VISIBLE);
                            } else if (jsonObject.getInt("code") == 1) {
                                // fetchXirr only issues its request and returns; setData then
                                // builds the list in this same callback, and that is the list the
                                // XIRR values are merged into.
                                fetchXirr();
                                setData(jsonObject);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onResponseError() {

                }

                @Override
                public void onFailure(Call<String> call, Throwable t) {
                    // Transport failures show the generic error toast; the progress bar is left as
                    // it is.
                    Toast.makeText(AssetAllocationActivity.this, getString(R.string.generic_error), Toast.LENGTH_LONG).show();
                }
            }));
        } else {
            Toast.makeText(this, getString(R.string.internet_connection_error), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Requests the xirr service with constyp "2" and the same credentials and scope as the
     * profit-and-loss call. On code 1 it stores the consolidated xirr and walks the assets object,
     * giving each non-empty value to the bean whose name matches the key exactly. It does nothing
     * visible when offline or when the call fails.
     */
    private void fetchXirr() {
        if (NetworkUtil.isConnectedToInternet(this)) {
            Map<String, Object> map = new HashMap<String, Object>();
            if (SessionUtil.hasKey(this, "username")) {
                map.put("log", SessionUtil.getValueForKey(this, "username"));
            }
            if (SessionUtil.hasKey(this, "password")) {
                map.put("pwd", SessionUtil.getValueForKey(this, "password"));
            }
            map.put("svc", "xirr");
            map.put("constyp", "2");

            if (individualPortfolioView) {
                map.put("invid", currentInvestorId);
            } else {
                map.put("group_id", SessionUtil.getValueForKey(this, "groupId"));
            }

            RestClient.callService(this, map, new GenericCallBackWrapper(this, new GenericResponseInterface<String>() {
                @Override
                public void onResponse(Call<String> call, Response<String> response) {
                    try {

                        if (response.body() != null) {
                            JSONObject jsonObject = new JSONObject(response.body());
                            if (jsonObject.getInt("code") == 1) {
                                consXirr = jsonObject.getString("xirr");
                                JSONObject assetsJson = jsonObject.getJSONObject("assets");

                                Iterator<String> keys = assetsJson.keys();
                                while (keys.hasNext()) {
                                    String key = keys.next();

                                    // Empty strings are skipped, so those assets keep a null XIRR
                                    // and their row keeps showing its progress indicator.
                                    if (!"".equals(assetsJson.getString(key))) {
                                        boolean isAssetFound = false;
                                        for (AssetBean assetBean : assetList) {
                                            if (key.equals(assetBean.getAssetName())) {
                                                assetBean.setXirr(assetsJson.getString(key));
                                                isAssetFound = true;
                                                break;
                                            }
                                        }

                                        // An asset type that has an XIRR but no profit-and-loss
                                        // row is appended with a value of 0, after the already
                                        // sorted entries.
                                        if (!isAssetFound) {
                                            assetList.add(new AssetBean(key, 0d, assetsJson.getString(key)));
                                        }
                                    }
                                }

                            }

                            // Refreshes the whole list, header included, even when the code was
                            // not 1.
                            adapter.notifyDataSetChanged();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onResponseError() {

                }

                @Override
                public void onFailure(Call<String> call, Throwable t) {

                }
            }));
        }
    }

    /**
     * Sums each results row into the activity totals and groups current value by assettype, then
     * rebuilds assetList from those groups, sorts it, reads cagr and reveals the list. Amounts
     * arrive as strings with comma separators, which are removed before parsing. A value that
     * still does not parse throws NumberFormatException, which the JSONException handler does not
     * catch.
     */
    private void setData(JSONObject jsonObject) {
        try {
            Map<String, Double> assetAllocationMap = new HashMap<>();
            JSONArray jsonArray = jsonObject.getJSONArray("results");
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jObj = jsonArray.getJSONObject(i);
                // For example, rows Equity "1,20,000.50" and Equity "30,000" parse to 120000.5 and
                // 30000, so the map holds Equity 150000.5 and currentValue grows by the same
                // 150000.5.
                double currentValueOfAsset = Double.parseDouble(jObj.getString("currval").replaceAll(",", ""));
                String assetClass = jObj.getString("assettype");

                double valueOfAsset = 0;
                if (assetAllocationMap.containsKey(assetClass)) {
                    valueOfAsset = assetAllocationMap.get(assetClass);
                }
                valueOfAsset += currentValueOfAsset;
                assetAllocationMap.put(assetClass, valueOfAsset);

                currentValue += currentValueOfAsset;

                purchaseCost += Double.parseDouble(jObj.getString("purcost").replaceAll(",", ""));
                divReinv += Double.parseDouble(jObj.getString("divreinv").replaceAll(",", ""));
                divPaid += Double.parseDouble(jObj.getString("divpaid").replaceAll(",", ""));
                pandl += Double.parseDouble(jObj.getString("pl").replaceAll(",", ""));
            }

            // A new list replaces the old one, so XIRR values merged into the previous list are
            // not carried over; each bean starts with a null XIRR.
            assetList = new ArrayList<>();
            for (Map.Entry<String, Double> entry : assetAllocationMap.entrySet()) {
                assetList.add(new AssetBean(entry.getKey(), entry.getValue(), null));
            }

            // Sorting uses AssetBean's own comparison; HashMap iteration order by itself is
            // unspecified.
            Collections.sort(assetList);
            cagr = jsonObject.optString("cagr", "-");
            findViewById(R.id.progress_bar).setVisibility(View.GONE);
            findViewById(R.id.asset_recycler).setVisibility(View.VISIBLE);

            mRecyclerView.setVisibility(View.VISIBLE);
            adapter.notifyDataSetChanged();

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Position 0 is always the header built from the activity totals, and positions 1 onward map
     * to assetList index position minus one. It keeps no data of its own and reads the outer
     * fields at bind time.
     */
    private class AssetAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private static final int HEADER_VIEW = 0;
        private static final int ITEM_VIEW = 1;

        @Override
        public int getItemCount() {
            // Plus one for the header, so an empty list still shows one row.
            return assetList.size() + 1;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                          int viewType) {

            // Each view type again picks a common or custom layout using the same Config flags as
            // the activity.
            if (viewType == HEADER_VIEW) {
                View layoutView = null;
                if (Config.IS_COMMON || Config.IS_CUSTOM_WITH_COMMON_UI)
                    layoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.header_asset_list, parent, false);
                else
                    layoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.custom_header_asset_list, parent, false);
                return new HeaderViewHolder(layoutView);
            } else {
                View layoutView = null;
                if (Config.IS_COMMON || Config.IS_CUSTOM_WITH_COMMON_UI)
                    layoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_asset, parent, false);
                else
                    layoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.custom_item_asset, parent, false);
                return new AssetViewHolder(layoutView);
            }

        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder rawHolder, int position) {
            if (rawHolder instanceof AssetViewHolder) {
                AssetViewHolder holder = (AssetViewHolder) rawHolder;
                // Shift by one because the header occupies position 0.
                AssetBean assetBean = assetList.get(position - 1);
                holder.assetName.setText(assetBean.getAssetName());
                holder.assetValue.setText("\u20B9" + Utility.currencyFormat(assetBean.getValue()));

                // Only a non-null XIRR swaps the progress indicator for text; a null leaves the
                // views as inflated.
                if (assetBean.getXirr() != null) {
                    holder.xirr.setText("XIRR : " + assetBean.getXirr() + " P.A.");
                    holder.xirr.setVisibility(View.VISIBLE);
                    holder.xirrProgress.setVisibility(View.GONE);
                }

                holder.rlAssetContainer.setOnClickListener(v -> {

                    // The v2 UI opens the newer investments screen and other versions open the
                    // older one; both pass the asset name under assetFilterType.
                    if (Config.getUIVersion() == UIVersion.v2) {
                        Intent intent = new Intent(AssetAllocationActivity.this, MyInvestmentsActivityV2.class);
                        intent.putExtra("assetFilterType", assetBean.getAssetName());
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(AssetAllocationActivity.this, MyInvestmentsActivity.class);
                        intent.putExtra("assetFilterType", assetBean.getAssetName());
                        startActivity(intent);
                    }

                });

            } else if (rawHolder instanceof HeaderViewHolder) {
                HeaderViewHolder holder = (HeaderViewHolder) rawHolder;
                holder.tvCurrentValue.setText("\u20B9" + Utility.currencyFormat(currentValue));
                holder.tvCost.setText("\u20B9" + Utility.currencyFormat(purchaseCost));
                holder.tvBonus.setText("\u20B9" + Utility.currencyFormat(divReinv));
                holder.tvDividend.setText("\u20B9" + Utility.currencyFormat(divPaid));

                // Zero counts as a gain; for example, a pandl of -2500 selects the loss icon, the
                // loss label and red amount text.
                if (pandl >= 0) {
                    holder.imgProfitLoss.setImageResource(R.drawable.ic_profit);
                    holder.tvProfitLoss.setText("Net Gain in the Portfolio");
                    holder.tvProfitLossAmount.setTextColor(ContextCompat.getColor(AssetAllocationActivity.this, R.color.color_23BC26));
                } else {
                    holder.imgProfitLoss.setImageResource(R.drawable.ic_loss_new);
                    holder.tvProfitLoss.setText("Net Loss in the Portfolio");
                    holder.tvProfitLossAmount.setTextColor(ContextCompat.getColor(AssetAllocationActivity.this, R.color.app_red));
                }

                holder.tvProfitLossAmount.setText("\u20B9" + Utility.currencyFormat(pandl));
                holder.tvCagr.setText(cagr + " P.A.");

                if (consXirr != null) {
                    holder.tvXIRR.setText("Total Portfolio Return (Since Inception) : " + consXirr + " P.A.");
                    holder.tvXIRR.setVisibility(View.VISIBLE);
                    holder.pbXirr.setVisibility(View.GONE);
                }


                // The proceed row always opens MyInvestmentsActivity without a filter extra,
                // whatever the UI version.
                holder.rlProceed.setOnClickListener(v -> startActivity(new Intent(AssetAllocationActivity.this, MyInvestmentsActivity.class)));
            }
        }

        @Override
        public int getItemViewType(int position) {
            // Must agree with the position minus one offset used in onBindViewHolder.
            if (position == 0) {
                return HEADER_VIEW;
            } else return ITEM_VIEW;
        }

        /**
         * Caches the header's views once per inflated view so binding does no lookups.
         */
        public class HeaderViewHolder extends RecyclerView.ViewHolder {
            private TextView tvCurrentValue, tvXIRR, tvCost, tvBonus, tvDividend, tvProfitLoss, tvProfitLossAmount, tvCagr;
            private ProgressBar pbXirr;
            private ImageView imgProfitLoss;
            protected RelativeLayout rlProceed;

            public HeaderViewHolder(final View itemView) {
                super(itemView);
                tvCurrentValue = itemView.findViewById(R.id.tvCurrentValue);
                tvXIRR = itemView.findViewById(R.id.tvXIRR);
                tvCost = itemView.findViewById(R.id.tvCost);
                tvBonus = itemView.findViewById(R.id.tvBonus);
                tvDividend = itemView.findViewById(R.id.tvDividend);
                tvProfitLoss = itemView.findViewById(R.id.tvProfitLoss);
                tvProfitLossAmount = itemView.findViewById(R.id.tvProfitLossAmount);
                tvCagr = itemView.findViewById(R.id.tvCagr);
                imgProfitLoss = itemView.findViewById(R.id.imgProfitLoss);
                pbXirr = itemView.findViewById(R.id.pbXirr);
                rlProceed = itemView.findViewById(R.id.rlProceed);
            }
        }

        /**
         * Holds one asset row's views; the ids must exist in both item layouts.
         */
        public class AssetViewHolder extends RecyclerView.ViewHolder {
            protected TextView assetName, assetValue, xirr;
            protected ProgressBar xirrProgress;
            protected RelativeLayout rlAssetContainer;

            public AssetViewHolder(final View itemView) {
                super(itemView);
                assetName = itemView.findViewById(R.id.asset_name);
                assetValue = itemView.findViewById(R.id.asset_value);
                xirr = itemView.findViewById(R.id.xirr);
                xirrProgress = itemView.findViewById(R.id.xirr_progress);
                rlAssetContainer = itemView.findViewById(R.id.rlAssetContainer);
            }
        }
    }
}
