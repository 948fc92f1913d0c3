/*
 * Shows a list of schemes fetched from the server, narrowed by optional intent extras, with a
 * delayed name search over the downloaded list. onCreate picks the layout and title, attaches the
 * search watcher, then calls getSchemes. A response with code 0 stores the result in schemesArray
 * and points currentSchemesArray at it. The adapter reads that field for its count and rows, so
 * search works by swapping the field and notifying the adapter. Each row opens scheme details, and
 * when individual portfolio view is on it can also return the scheme to the caller or start a
 * lumpsum or SIP purchase.
 */
package com.fenvora.finnsys.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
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
import com.fenvora.finnsys.common.Utility;
import com.squareup.picasso.Picasso;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchResultsActivity extends AppCompatActivity {

    /**
     * schemesArray keeps the full server result. currentSchemesArray is either the same reference
     * or a filtered copy, and it is the only array the adapter reads. Both stay null until a
     * response with code 0 arrives.
     */
    private JSONArray schemesArray, currentSchemesArray;
    /**
     * isFiltered becomes true after the first search of two or more characters and is never
     * cleared here. investInNfo mirrors the presence of the invest_in_nfo extra and switches rows
     * to the closing-date layout.
     */
    private boolean individualPortfolioView, isFiltered = false, investInNfo = false;
    /**
     * Created only when the response holds at least one scheme, so the watcher's notify calls
     * depend on the list having loaded.
     */
    private SchemeAdapter schemeAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The same two Config flags choose the row layout in onCreateViewHolder, so the common and
        // custom layouts must share the view ids used here and in SchemeViewHolder.
        if (Config.IS_COMMON || Config.IS_CUSTOM_WITH_COMMON_UI) {
            setContentView(R.layout.activity_search_results);
        } else {
            setContentView(R.layout.custom_activity_search_results);
        }

        // The title follows recommendation_type: "1" gives low risk and "6" gives very high risk.
        // Any other value, or no extra at all, falls back to "Available Schemes".
        if (getIntent() != null && getIntent().hasExtra("recommendation_type")) {
            switch (getIntent().getStringExtra("recommendation_type")) {
                case "1":
                    getSupportActionBar().setTitle("Low Risk Funds");
                    break;

                case "2":
                    getSupportActionBar().setTitle("Moderately Low Risk Funds");
                    break;

                case "3":
                    getSupportActionBar().setTitle("Moderate Risk Funds");
                    break;

                case "4":
                    getSupportActionBar().setTitle("Moderately High Risk Funds");
                    break;

                case "5":
                    getSupportActionBar().setTitle("High Risk Funds");
                    break;

                case "6":
                    getSupportActionBar().setTitle("Very High Risk Funds");
                    break;

                default:
                    getSupportActionBar().setTitle("Available Schemes");
            }
        } else {
            getSupportActionBar().setTitle("Available Schemes");
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(ContextCompat.getDrawable(this, R.drawable.ic_back_arrow_white));

        // parseBoolean yields true only for "true" (any case), so a missing or null session value
        // hides the proceed button on every row.
        individualPortfolioView = Boolean.parseBoolean(SessionUtil.getValueForKey(this, "individualPortfolioView"));

        EditText etSearchSchemeName = findViewById(R.id.name_filter);
        etSearchSchemeName.addTextChangedListener(new TextWatcher() {

            // Replaced on every edit, because a cancelled Timer cannot schedule new tasks.
            private Timer timer = new Timer();
            private final long DELAY = 500; //milliseconds


            @Override
            public void afterTextChanged(final Editable s) {
                // Cancelling drops the pending search, so only the last edit within 500 ms runs.
                // For example, typing "eq" quickly cancels the task for "e", and only "eq" is
                // searched.
                timer.cancel();
                timer = new Timer();
                timer.schedule(
                        new TimerTask() {
                            @Override
                            public void run() {
                                // Matching is a case-insensitive substring test on SCHEME_NAME, so
                                // "HD" matches "hdfc…". One character or an empty box restores the
                                // full list, but only after some filter has already run.
                                if (s.length() > 1) {
                                    // A new array is built instead of clearing the old one. The
                                    // adapter reads currentSchemesArray on every call, so it is
                                    // swapped in on the UI thread, just before notifyDataSetChanged.
                                    JSONArray filtered = new JSONArray();
                                    // This loop runs on the Timer's thread and keeps the server
                                    // order of the matches.
                                    for (int i = 0; i < schemesArray.length(); i++) {
                                        try {
                                            JSONObject arrayObject = schemesArray.getJSONObject(i);
                                            if (arrayObject.getString("SCHEME_NAME").toLowerCase().contains(s.toString().toLowerCase())) {
                                                filtered.put(arrayObject);
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    isFiltered = true;
                                    runOnUiThread(() -> {
                                        currentSchemesArray = filtered;
                                        // An empty result hides the list and shows the no_schemes
                                        // view instead, so the screen never shows a blank list.
                                        if (currentSchemesArray.length() == 0) {
                                            findViewById(R.id.schemes_recycler).setVisibility(View.GONE);
                                            findViewById(R.id.no_schemes).setVisibility(View.VISIBLE);
                                        } else {
                                            findViewById(R.id.schemes_recycler).setVisibility(View.VISIBLE);
                                            findViewById(R.id.no_schemes).setVisibility(View.GONE);
                                        }
                                        schemeAdapter.notifyDataSetChanged();
                                    });
                                } else if (isFiltered) {
                                    runOnUiThread(() -> {
                                        currentSchemesArray = schemesArray;
                                        if (currentSchemesArray.length() == 0) {
                                            findViewById(R.id.schemes_recycler).setVisibility(View.GONE);
                                            findViewById(R.id.no_schemes).setVisibility(View.VISIBLE);
                                        } else {
                                            findViewById(R.id.schemes_recycler).setVisibility(View.VISIBLE);
                                            findViewById(R.id.no_schemes).setVisibility(View.GONE);
                                        }
                                        schemeAdapter.notifyDataSetChanged();
                                    });
                                }
                            }
                        },
                        DELAY
                );
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });


        // Only the presence of the extra matters. Its value is ignored here, in getSchemes and in
        // onBindViewHolder.
        if (getIntent() != null && getIntent().hasExtra("invest_in_nfo")) {
            this.investInNfo = true;
        }

        // Called after the watcher is attached. The search box container stays hidden until a
        // non-empty result arrives, so the filter cannot run before schemesArray and schemeAdapter
        // exist.
        getSchemes();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Treats the toolbar up arrow as a back press.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void getSchemes() {
        // When offline, only a toast is shown. The activity stays open with its progress bar still
        // visible.
        if (NetworkUtil.isConnectedToInternet(SearchResultsActivity.this)) {
            Map<String, Object> requestParams = new HashMap<>();
            // gwname from the session is always sent. The remaining parameters are added only when
            // their extras are present.
            requestParams.put("gwname", SessionUtil.getValueForKey(SearchResultsActivity.this, "GWNAME"));
            // An amcId of 0 counts as absent and is not sent. The other int extras are sent
            // whenever present, even if they are 0.
            if (getIntent().getIntExtra("amcId", 0) != 0) {
                requestParams.put("amc_id", getIntent().getIntExtra("amcId", 0));
            }
            if (getIntent().hasExtra("assetTypeId")) {
                requestParams.put("asset_type_id", getIntent().getIntExtra("assetTypeId", 0));
            }
            if (getIntent().hasExtra("subAssetId")) {
                requestParams.put("sub_asset_id", getIntent().getIntExtra("subAssetId", 0));
            }
            if (getIntent().hasExtra("productType")) {
                requestParams.put("gr_div", getIntent().getStringExtra("productType"));
            }
            if (getIntent().hasExtra("scheme_ids")) {
                // The square brackets are stripped from a list-style string. For example, "[12,
                // 34]" is sent as sid "12, 34", with the space kept.
                requestParams.put("sid", getIntent().getStringExtra("scheme_ids").replace("[", "").replace("]", ""));
            }
            if (getIntent() != null && getIntent().hasExtra("invest_in_nfo")) {
                requestParams.put("nfo", "1");
            }
            RestClient.callFinnsysParent("master.scheme.php", requestParams, new GenericCallBackWrapper<>(SearchResultsActivity.this, new GenericResponseInterface<String>() {
                @Override
                public void onResponse(retrofit2.Call<String> call, retrofit2.Response<String> response) {
                    // A null body changes nothing, so the progress bar stays up.
                    if (response.body() != null) {
                        try {
                            JSONObject jsonObject = new JSONObject(response.body());
                            // Code 0 with results builds the list. Code 0 with no results and code
                            // -1 both show no_schemes. Any other code only hides the progress bar.
                            // A JSONException skips the line that hides it.
                            if (jsonObject.getInt("code") == 0) {
                                schemesArray = jsonObject.getJSONArray("result");
                                if (schemesArray.length() > 0) {
                                    currentSchemesArray = schemesArray;
                                    final RecyclerView recyclerView = findViewById(R.id.schemes_recycler);
                                    // Row content changes never resize the RecyclerView itself,
                                    // which lets it skip relayout on data changes.
                                    recyclerView.setHasFixedSize(true);
                                    RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(SearchResultsActivity.this);
                                    recyclerView.setLayoutManager(layoutManager);
                                    schemeAdapter = new SchemeAdapter();
                                    recyclerView.setAdapter(schemeAdapter);
                                    recyclerView.setVisibility(View.VISIBLE);
                                    // Search is offered only when there is something to search.
                                    findViewById(R.id.name_filter_container).setVisibility(View.VISIBLE);
                                } else {
                                    findViewById(R.id.no_schemes).setVisibility(View.VISIBLE);
                                }
                            } else if (jsonObject.getInt("code") == -1) {
                                findViewById(R.id.no_schemes).setVisibility(View.VISIBLE);
                            }
                            findViewById(R.id.progress_bar).setVisibility(View.GONE);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onResponseError() {
                    // onResponseError closes the screen silently. onFailure shows the generic
                    // error before closing.
                    finish();
                }

                @Override
                public void onFailure(retrofit2.Call<String> call, Throwable throwable) {
                    Toast.makeText(SearchResultsActivity.this, getString(R.string.generic_error), Toast.LENGTH_LONG).show();
                    finish();
                }
            }));
        } else {
            Toast.makeText(SearchResultsActivity.this, this.getString(R.string.internet_connection_error), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The adapter holds no data of its own: every count and bind re-reads the activity's
     * currentSchemesArray, so a reference swap followed by notifyDataSetChanged is enough to
     * refresh it.
     */
    private class SchemeAdapter extends RecyclerView.Adapter<SchemeAdapter.SchemeViewHolder> {

        @Override
        public int getItemCount() {
            return currentSchemesArray.length();
        }

        @Override
        public SchemeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view;
            if (Config.IS_COMMON || Config.IS_CUSTOM_WITH_COMMON_UI) {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_scheme, parent, false);
            } else {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.custom_item_scheme, parent, false);
            }
            return new SchemeViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final SchemeViewHolder holder, int position) {
            try {
                final JSONObject arrayObject = currentSchemesArray.getJSONObject(position);
                holder.schemeName.setText(arrayObject.getString("SCHEME_NAME"));
                // A null or missing return shows "-". Otherwise "%" is appended to the raw string,
                // so "12.5" becomes "12.5%".
                holder.tv3Months.setText(arrayObject.isNull("NINTY_DAY_RETURN") ? "-" : arrayObject.getString("NINTY_DAY_RETURN") + "%");
                holder.tv6Months.setText(arrayObject.isNull("SIX_MONTHS_RETURN") ? "-" : arrayObject.getString("SIX_MONTHS_RETURN") + "%");
                holder.tv1Year.setText(arrayObject.isNull("ONE_YEAR_RETURN") ? "-" : arrayObject.getString("ONE_YEAR_RETURN") + "%");
                holder.tv3Years.setText(arrayObject.isNull("THREE_YEARS_RETURN") ? "-" : arrayObject.getString("THREE_YEARS_RETURN") + "%");
                // optString returns "" for missing keys, so a scheme with neither type shows " :
                // ".
                holder.tv3YearReturnsLabel.setText(arrayObject.optString("ASSET_TYPE") + " : " + arrayObject.optString("SCHEME_TYPE"));

                // A missing NAV shows "0".
                holder.nav.setText(arrayObject.optString("NAV", "0"));

                // The logo URL comes from AMC_ID. An empty id still produces a request.
                Picasso.with(SearchResultsActivity.this).load(Utility.getImageUrl(arrayObject.optString("AMC_ID"))).into(holder.imgBank);
                // Holders are recycled, so the green background is reset on every bind. Without
                // this, a grey background set for an earlier NFO row with no platform code would
                // stick to a later row.
                holder.rlProceed.setBackgroundColor(ContextCompat.getColor(SearchResultsActivity.this, R.color.color_23BC26));

                // In NFO mode, a scheme without PLATFORM_SCHEME_CODE is greyed out, and its
                // proceed tap is ignored by the check inside the click listener.
                if (getIntent() != null && getIntent().hasExtra("invest_in_nfo")) {
                    if (TextUtils.isEmpty(arrayObject.optString("PLATFORM_SCHEME_CODE", ""))) {
                        holder.rlProceed.setBackgroundColor(ContextCompat.getColor(SearchResultsActivity.this, R.color.color_999));
                    }
                    holder.rlDetails.setVisibility(View.GONE);
                }

                // RISK_NAME is required. If it is missing, the JSONException jumps to the catch
                // and the rest of this row's setup, including its click listeners, is skipped.
                String riskName = arrayObject.getString("RISK_NAME");
                holder.riskCategory.setText(arrayObject.getString("RISK_NAME"));
                // Only five risk names get a colour, matched ignoring case. Any other value, such
                // as "Very High", has no colour set here.
                if ("low".equalsIgnoreCase(riskName)) {
                    holder.riskCategory.setTextColor(getResources().getColor(R.color.color_008C45));
                } else if ("moderately low".equalsIgnoreCase(riskName)) {
                    holder.riskCategory.setTextColor(getResources().getColor(R.color.ADBD1B));
                } else if ("moderate".equalsIgnoreCase(riskName)) {
                    holder.riskCategory.setTextColor(getResources().getColor(R.color.F0C600));
                } else if ("moderately high".equalsIgnoreCase(riskName)) {
                    holder.riskCategory.setTextColor(getResources().getColor(R.color.FF9600));
                } else if ("high".equalsIgnoreCase(riskName)) {
                    holder.riskCategory.setTextColor(getResources().getColor(R.color.FF000B));
                }

                if (individualPortfolioView) {
                    holder.rlProceed.setVisibility(View.VISIBLE);
                    holder.rlProceed.setOnClickListener(view -> {
                        // A scheme without a platform code cannot be selected or bought, so the
                        // tap is dropped.
                        if (TextUtils.isEmpty(arrayObject.optString("PLATFORM_SCHEME_CODE", ""))) {
                            return;
                        }
                        // In switch mode the chosen scheme goes back to the caller with RESULT_OK.
                        // If REINVEST_TAG is missing, the extras already added are still returned.
                        if (getIntent().hasExtra("from") && "switch".equalsIgnoreCase(getIntent().getStringExtra("from"))) {
                            Intent schemeSwitchIntent = new Intent();
                            try {
                                schemeSwitchIntent.putExtra("productCode", arrayObject.getString("PLATFORM_SCHEME_CODE"));
                                schemeSwitchIntent.putExtra("productName", arrayObject.getString("SCHEME_NAME"));
                                schemeSwitchIntent.putExtra("reinvFlag", arrayObject.getString("REINVEST_TAG"));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // The result is set before finish so the caller receives it in
                            // onActivityResult.
                            setResult(Activity.RESULT_OK, schemeSwitchIntent);
                            finish();
                        } else {
                            AlertDialog.Builder builderSingle = new AlertDialog.Builder(SearchResultsActivity.this);
                            final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(SearchResultsActivity.this, android.R.layout.simple_list_item_1);
                            arrayAdapter.add("Buy Lumpsum");
                            arrayAdapter.add("Buy SIP");

                            builderSingle.setNegativeButton("Cancel", (dialog, which) -> dialog.dismiss());
                            builderSingle.setAdapter(arrayAdapter, (dialog, which) -> {
                                Intent intent = new Intent(SearchResultsActivity.this, AddToCartActivity.class);
                                // The list order fixes the codes: position 0 "Buy Lumpsum" sends
                                // "N" and position 1 "Buy SIP" sends "S".
                                if (which == 0) {
                                    intent.putExtra("sub_txn_type", "N");
                                } else if (which == 1) {
                                    intent.putExtra("sub_txn_type", "S");
                                }
                                try {
                                    // SCHM_ID is read as an int here, while the detail intent
                                    // passes it as a string. If it is missing, the cart still
                                    // opens without a sid.
                                    intent.putExtra("sid", arrayObject.getInt("SCHM_ID"));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                startActivity(intent);
                                dialog.dismiss();
                            });
                            builderSingle.show();
                        }
                    });
                } else {
                    holder.rlProceed.setVisibility(View.GONE);
                }

                // Shared by the card and the details area. CHANGE and SCHM_OBJ are optional. A
                // missing required key stops the later extras from being added, but the detail
                // screen still opens.
                View.OnClickListener schemeDetailClickListener = view -> {
                    Intent schemeIntent = new Intent(SearchResultsActivity.this, SchemeDetailActivity.class);
                    try {
                        schemeIntent.putExtra("schemeName", arrayObject.getString("SCHEME_NAME"));
                        schemeIntent.putExtra("amcId", arrayObject.getString("AMC_ID"));
                        schemeIntent.putExtra("assetType", arrayObject.getString("ASSET_TYPE"));
                        schemeIntent.putExtra("schemeType", arrayObject.getString("SCHEME_TYPE"));
                        if (!arrayObject.isNull("CHANGE")) {
                            schemeIntent.putExtra("change", arrayObject.getString("CHANGE"));
                        }
                        schemeIntent.putExtra("nav", arrayObject.getString("NAV"));
                        schemeIntent.putExtra("navDate", arrayObject.getString("NAV_DATE"));
                        schemeIntent.putExtra("riskName", arrayObject.getString("RISK_NAME"));
                        schemeIntent.putExtra("sid", arrayObject.getString("SCHM_ID"));
                        if (arrayObject.has("SCHM_OBJ")) {
                            schemeIntent.putExtra("schemeObjective", arrayObject.getString("SCHM_OBJ"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    startActivity(schemeIntent);
                };

                // In switch mode a tap on the card is cleared and the button reads "Select", so
                // the scheme can only be chosen through the proceed button.
                if(getIntent().hasExtra("from")
                        && "switch".equalsIgnoreCase(getIntent().getStringExtra("from"))) {
                    holder.tvProceed.setText("Select");
                    holder.schemeCard.setOnClickListener(null);
                } else {
                    holder.schemeCard.setOnClickListener(schemeDetailClickListener);
                }
                // The details area always opens the scheme details, although in NFO mode it was
                // hidden above.
                holder.rlDetails.setOnClickListener(schemeDetailClickListener);

                // NFO rows swap the returns block for the closing date taken from nfo_end_dt,
                // shown as "-" when absent.
                if (investInNfo) {
                    holder.llReturns.setVisibility(View.GONE);
                    holder.tvRetunsLabel.setVisibility(View.GONE);

                    holder.tvNFOClosingDate.setText(arrayObject.optString("nfo_end_dt", "-"));
                    holder.llNFOClosingDate.setVisibility(View.VISIBLE);
                    holder.viewDivider.setVisibility(View.GONE);
                }

            } catch (JSONException e) {
                // A JSON error leaves this row partly bound, with the views already set keeping
                // their new values.
                e.printStackTrace();
            }

        }

        /**
         * Each inflated row is looked up only once here. Both row layouts must define every id
         * below, or the bind calls on the missing views would fail.
         */
        public class SchemeViewHolder extends RecyclerView.ViewHolder {

            protected TextView schemeName, nav, riskCategory;
            private TextView tvProceed, tv3Months, tv6Months, tv1Year, tv3Years, tv3YearReturnsLabel, tvRetunsLabel, tvNFOClosingDate;
            private ImageView imgBank;
            private RelativeLayout rlProceed, rlDetails;
            private CardView schemeCard;
            private LinearLayout llReturns, llNFOClosingDate;
            private View viewDivider;
            public SchemeViewHolder(View itemView) {
                super(itemView);
                schemeName = itemView.findViewById(R.id.scheme_name);
                nav = itemView.findViewById(R.id.tvLatestNav);
                riskCategory = itemView.findViewById(R.id.tvRiskScore);
                rlProceed = itemView.findViewById(R.id.rlProceed);
                tvProceed = itemView.findViewById(R.id.tvProceed);
                tv3Months = itemView.findViewById(R.id.tv3Months);
                tv6Months = itemView.findViewById(R.id.tv6Months);
                tv1Year = itemView.findViewById(R.id.tv1Year);
                tv3Years = itemView.findViewById(R.id.tv3Years);
                tv3YearReturnsLabel = itemView.findViewById(R.id.tv3YearReturnsLabel);
                schemeCard = itemView.findViewById(R.id.scheme_card);
                imgBank = itemView.findViewById(R.id.imgBank);
                tvRetunsLabel = itemView.findViewById(R.id.tvRetunsLabel);
                llReturns = itemView.findViewById(R.id.llReturns);

                tvNFOClosingDate = itemView.findViewById(R.id.tvNFOClosingDate);
                llNFOClosingDate = itemView.findViewById(R.id.llNFOClosingDate);

                rlDetails = itemView.findViewById(R.id.rlDetails);

                viewDivider = itemView.findViewById(R.id.viewDivider);
            }
        }
    }
}
