/*
 * Shows the user's SIP, SWP or STP entries, chosen by the "screen" intent extra, fetched with one
 * service call. onCreate picks the ScreenType, sets labels and reads the session flags, then
 * getAllSips sends the request. The callback sorts the returned rows into sipArray, totals their
 * installments and attaches either SIPAdapter or STPAdapter. Both adapters read sipArray by
 * position at bind time, so it is always set before an adapter is attached. An empty result shows
 * the no-data container instead of the list card.
 */
package com.fenvora.finnsys.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fenvora.finnsys.R;
import com.fenvora.finnsys.api.GenericCallBackWrapper;
import com.fenvora.finnsys.api.GenericResponseInterface;
import com.fenvora.finnsys.api.RestClient;
import com.fenvora.finnsys.common.NetworkUtil;
import com.fenvora.finnsys.common.SessionUtil;
import com.fenvora.finnsys.common.Utility;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

public class MySipActivityV2 extends AppCompatActivity {
    /**
     * The three kinds of screen; the value selects the labels, the service name, the response key
     * and the adapter.
     */
    enum ScreenType{
        sip, swp, stp
    }
    /**
     * Defaults to sip and stays sip when the extra matches none of the three names.
     */
    ScreenType type = ScreenType.sip;

    private RecyclerView rvSips;
    private TextView tvGroupHeadName, tvGroupHeadEmail, tvAdvisor, tvDay, tvAmount, tvTotalAmt;
    /**
     * Holds the sorted, and for STP filtered, response rows; written only in the callback and read
     * by both adapters by position.
     */
    private JSONArray sipArray;
    private CardView cardRecyclerView;
    /**
     * When true the request is scoped to one investor through "invid", otherwise to the group
     * through "group_id".
     */
    private boolean individualPortfolioView;
    /**
     * Set only when individualPortfolioView is true; unused otherwise.
     */
    private Long currentInvestorId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Exact, case-sensitive match against the three names; any other value leaves type at its
        // default.
        String screen = getIntent().getStringExtra("screen");
        if (screen.equals("sip"))
            type = ScreenType.sip;
        else if (screen.equals("stp"))
            type = ScreenType.stp;
        else if (screen.equals("swp"))
            type = ScreenType.swp;

        setContentView(R.layout.activity_my_sip_v2);
        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(ContextCompat.getDrawable(this, R.drawable.ic_back_arrow_white));

        tvGroupHeadName = findViewById(R.id.tvGroupHeadName);
        tvGroupHeadEmail = findViewById(R.id.tvGroupHeadEmail);
        tvAdvisor = findViewById(R.id.tvAdvisor);
        rvSips = findViewById(R.id.rvSips);
        tvDay = findViewById(R.id.tvDay);
        tvAmount = findViewById(R.id.tvAmount);
        tvTotalAmt = findViewById(R.id.tvTotalAmt);
        cardRecyclerView = findViewById(R.id.cardRecyclerView);

        // The list card stays hidden until the callback has at least one row, so empty results and
        // errors never show it.
        cardRecyclerView.setVisibility(View.GONE);

        if (type == ScreenType.sip) {
            setTitle("SIP's");
            tvDay.setText("SIP Day");
            tvAmount.setText("SIP Amount");
        }
        else if (type == ScreenType.stp) {
            setTitle("STP's");
            tvDay.setText("STP Day");
            tvAmount.setText("STP Amount");
        }
        else {
            setTitle("SWP's");
            tvDay.setText("SWP Day");
            tvAmount.setText("SWP Amount");
        }

        Utility.setHeader(MySipActivityV2.this, tvGroupHeadName, tvGroupHeadEmail, tvAdvisor);

        // Boolean.parseBoolean gives true only for "true" in any letter case; every other string
        // gives false.
        individualPortfolioView = Boolean.parseBoolean(SessionUtil.getValueForKey(MySipActivityV2.this, "individualPortfolioView"));
        if (individualPortfolioView) {
            // The stored id must be a decimal number string for Long.parseLong to accept it.
            currentInvestorId = Long.parseLong(SessionUtil.getValueForKey(MySipActivityV2.this, "currentInvestorId"));
        }
        // Called last, because the request builder and the callback read type, the flags and the
        // views set above.
        getAllSips();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow behaves exactly like the back button.
        switch (item.getItemId()){
            case android.R.id.home:
                this.onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Keeps only rows whose "isactive" is "1" (a missing key counts as inactive through the ""
     * default), then sorts the kept rows by "out_scheme_name" ignoring case. Missing names compare
     * as "" and so come first. Returns a new array and leaves the input as it was.
     */
    private JSONArray sortSTPJsonArrayBySchemeName(JSONArray jsonArray) throws JSONException {
        List<JSONObject> jsonValues = new ArrayList<JSONObject>() ;
        for (int i = 0; i < jsonArray.length(); i++) {
            if (jsonArray.getJSONObject(i).optString("isactive", "").equals("1"))
                jsonValues.add(jsonArray.getJSONObject(i));
        }
        Collections.sort( jsonValues, new Comparator<JSONObject>() {
                    @Override
                    public int compare(JSONObject a, JSONObject b) {
                        String valA = a.optString("out_scheme_name", "");
                        String valB = b.optString("out_scheme_name", "");

                        return valA.compareToIgnoreCase(valB);
                    }
        });
        return new  JSONArray(jsonValues);
    }

    /**
     * Keeps every row and sorts by "scheme_name" ignoring case; for example "axis", "Birla" and a
     * missing name end up as "", "axis", "Birla". Collections.sort is stable, so rows with equal
     * names keep their response order.
     */
    private JSONArray sortJsonArrayBySchemeName(JSONArray jsonArray) throws JSONException {
        List<JSONObject> jsonValues = new ArrayList<JSONObject>() ;
        for (int i = 0; i < jsonArray.length(); i++) {
            jsonValues.add(jsonArray.getJSONObject(i));
        }
        Collections.sort( jsonValues, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                String valA = a.optString("scheme_name", "");
                String valB = b.optString("scheme_name", "");

                return valA.compareToIgnoreCase(valB);
            }
        });
        return new  JSONArray(jsonValues);
    }

    /**
     * Builds the request map for the current type and scope and sends it; without a connection it
     * only shows a toast and the screen stays empty.
     */
    private void getAllSips(){
        if(NetworkUtil.isConnectedToInternet(MySipActivityV2.this)){
            Utility.showProgressDialog(MySipActivityV2.this);
            Map<String,Object> requestData=new HashMap<String,Object>();
            // Each credential is added only when the session holds that key.
            if (SessionUtil.hasKey(this, "username")) {
                requestData.put("log", SessionUtil.getValueForKey(this, "username"));
            }
            if (SessionUtil.hasKey(this, "password")) {
                requestData.put("pwd", SessionUtil.getValueForKey(this, "password"));
            }
            // sip and swp ask for the JSON report form with "tojson" and "rep"; stp sends only its
            // service name.
            if (type == ScreenType.sip) {
                requestData.put("svc", "sipstp");
                requestData.put("tojson", "1");
                requestData.put("rep", "1");
            }
            else if (type == ScreenType.swp) {
                requestData.put("svc", "swpstp");
                requestData.put("tojson", "1");
                requestData.put("rep", "1");
            }
            else {
                requestData.put("svc", "stpreport");
            }
            // Exactly one of "invid" or "group_id" is sent, never both.
            if(individualPortfolioView){
                requestData.put("invid", currentInvestorId);
            }
            else {
                requestData.put("group_id",SessionUtil.getValueForKey(MySipActivityV2.this,"groupId"));
            }

            RestClient.callService(MySipActivityV2.this,requestData,new GenericCallBackWrapper(MySipActivityV2.this,new GenericResponseInterface<String>() {
                @Override
                public void onResponse(Call<String> call, Response<String> response) {
                    // Dismissed first so the dialog closes on every path, including a null body.
                    Utility.dismissProgressDialog();
                    if(response.body()!=null){
                        try {
                            JSONObject responseObject = new JSONObject(response.body());
                            // getInt throws JSONException when "code" is missing, which lands in
                            // the catch below.
                            if(responseObject.getInt("code") == 1){
                                // Each type reads its own response key: "sipdata", "swpdata" or
                                // "results"; only the STP rows are filtered by "isactive".
                                if (type == ScreenType.sip) {
                                    sipArray = responseObject.getJSONArray("sipdata");
                                    sipArray = sortJsonArrayBySchemeName(sipArray);
                                }
                                else if (type == ScreenType.swp) {
                                    sipArray = responseObject.getJSONArray("swpdata");
                                    sipArray = sortJsonArrayBySchemeName(sipArray);
                                }
                                else {
                                    sipArray = responseObject.getJSONArray("results");
                                    sipArray = sortSTPJsonArrayBySchemeName(sipArray);
                                }

                                // Checked after filtering, so an STP list whose rows are all
                                // inactive shows the no-data message.
                                if (sipArray.length()>0) {
                                    double totalAmt = 0;
                                    // Sums every comma-separated installment, skipping empty
                                    // parts; rows "500,1000" and "250" give 1750.
                                    for (int i = 0; i < sipArray.length(); i++) {
                                        String s = sipArray.getJSONObject(i).optString("installment");
                                        String[] parts = s.split(",");
                                        for (String part : parts)
                                            if (!TextUtils.isEmpty(part))
                                                totalAmt = totalAmt + Double.parseDouble(part);
                                    }
                                    // "%.0f" rounds to a whole number before formatting; 1750.6
                                    // becomes "1751" and is parsed back to 1751.0.
                                    tvTotalAmt.setText("Rs " + Utility.currencyFormat(Double.parseDouble(String.format("%.0f", totalAmt))));

                                    LinearLayoutManager mLayoutManager = new LinearLayoutManager(MySipActivityV2.this);
                                    rvSips.setLayoutManager(mLayoutManager);
                                    // STP rows use the from/to layout; SIP and SWP share the
                                    // single-scheme layout.
                                    if (type == ScreenType.stp)
                                        rvSips.setAdapter(new STPAdapter());
                                    else
                                        rvSips.setAdapter(new SIPAdapter());

                                    cardRecyclerView.setVisibility(View.VISIBLE);
                                }
                                else {
                                    // The message names the current type, and the no-data
                                    // container is made visible while the list card stays hidden.
                                    if (type == ScreenType.stp)
                                        ((TextView)findViewById(R.id.tvNoData)).setText("You have no active STP!");
                                    else if (type == ScreenType.sip)
                                        ((TextView)findViewById(R.id.tvNoData)).setText("You have no active SIP!");
                                    else
                                        ((TextView)findViewById(R.id.tvNoData)).setText("You have no active SWP!");
                                    findViewById(R.id.no_investments_container).setVisibility(View.VISIBLE);
                                }
                            }
                            else {
                                // Any code other than 1 closes the screen and shows the generic
                                // error toast.
                                finish();
                                Toast.makeText(MySipActivityV2.this, getString(R.string.generic_error),Toast.LENGTH_LONG).show();
                            }
                        } catch (JSONException e) {
                            // A parse error is only logged; the dialog is already gone and neither
                            // the list nor the no-data message is shown.
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onResponseError() {
                    // Only closes the dialog; no message is shown on this path.
                    Utility.dismissProgressDialog();
                }

                @Override
                public void onFailure(Call<String> call, Throwable t) {
                    Utility.dismissProgressDialog();
                    Toast.makeText(MySipActivityV2.this, getString(R.string.generic_error),Toast.LENGTH_LONG).show();
                }
            }));
        }
        else{
            Toast.makeText(MySipActivityV2.this, getString(R.string.internet_connection_error), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * One row per sipArray entry, used for both SIP and SWP, showing the scheme name, the debit
     * days and the installments.
     */
    private class SIPAdapter extends RecyclerView.Adapter<SIPAdapter.SIPViewHolder>{

        @NonNull
        @Override
        public SIPAdapter.SIPViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
            View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_sip_v2, viewGroup, false);
            return new SIPViewHolder(v);
        }

        @Override
        public int getItemViewType(int position) {
            // Returning the position gives every row its own view type, so a holder is reused only
            // for the same position.
            return position;
        }

        @Override
        public void onBindViewHolder(@NonNull SIPAdapter.SIPViewHolder holder, int position) {
            try {
                JSONObject object = sipArray.getJSONObject(position);

                // Rows alternate between two background colours, starting with the first colour at
                // position 0.
                if(position % 2 == 0){
                    holder.fullView.setBackgroundColor(Color.parseColor("#F8F9FC"));
                }
                else{
                    holder.fullView.setBackgroundColor(Color.parseColor("#FFFFFF"));
                }

                // getString throws when "scheme_name" is missing, which ends binding through the
                // catch below.
                holder.schemeText.setText(object.getString("scheme_name"));

                // "debit_day" may list several days separated by commas; each must parse as an
                // integer for its suffix lookup.
                String sipDay = object.optString("debit_day");
                StringBuffer buffer = new StringBuffer("");
                String[] parts = sipDay.split(",");
                for (String s : parts) {
                    // The separator is added only once the buffer holds text, so "5,20" becomes
                    // "5" plus its suffix, then ", ", then "20" plus its suffix.
                    if (!TextUtils.isEmpty(buffer))
                        buffer.append(", ");
                    buffer.append(s).append(Utility.getDayNumberSuffix(Integer.parseInt(s)));
                }
                holder.tvDay.setText(buffer.toString());


                // Each comma-separated installment is formatted on its own; "500,1000" becomes "Rs
                // " plus the formatted 500, then ", Rs " plus the formatted 1000. Unlike the total
                // loop, empty parts are not skipped here.
                String installment = object.optString("installment");
                buffer = new StringBuffer("");
                parts = installment.split(",");
                for (String s : parts) {
                    if (!TextUtils.isEmpty(buffer))
                        buffer.append(", ");
                    buffer.append("Rs ").append(Utility.currencyFormat(Double.parseDouble(s)));
                }
                holder.tvAmount.setText(buffer.toString());
            } catch (Exception e) {
                // Any exception stops binding at that point; fields already set on the holder keep
                // their values.
                e.printStackTrace();
            }
        }

        @Override
        public int getItemCount() {
            // Follows sipArray, which the callback sets before attaching this adapter.
            return sipArray.length();
        }

        /**
         * Caches the row's views once at creation so binding does no lookups.
         */
        private class SIPViewHolder extends RecyclerView.ViewHolder {
            private TextView schemeText, tvDay, tvAmount;
            private LinearLayout fullView;
            private SIPViewHolder(View v) {
                super(v);
                schemeText = v.findViewById(R.id.schemeText);
                tvDay = v.findViewById(R.id.tvDay);
                tvAmount = v.findViewById(R.id.tvAmount);
                fullView = v.findViewById(R.id.fullView);
            }
        }
    }

    /**
     * One row per active STP entry, showing the source and target schemes, the days and the
     * installments.
     */
    private class STPAdapter extends RecyclerView.Adapter<STPAdapter.STPViewHolder>{

        @NonNull
        @Override
        public STPAdapter.STPViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
            View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_stp_v2, viewGroup, false);
            return new STPViewHolder(v);
        }

        @Override
        public int getItemViewType(int position) {
            // Same per-position view type as SIPAdapter.
            return position;
        }

        @Override
        public void onBindViewHolder(@NonNull STPAdapter.STPViewHolder holder, int position) {
            try {
                JSONObject object = sipArray.getJSONObject(position);

                if(position % 2 == 0){
                    holder.fullView.setBackgroundColor(Color.parseColor("#F8F9FC"));
                }
                else{
                    holder.fullView.setBackgroundColor(Color.parseColor("#FFFFFF"));
                }

                // "in_scheme_name" fills the from field and "out_scheme_name" the to field; a
                // missing key throws into the catch.
                holder.fromSchemeText.setText(object.getString("in_scheme_name"));
                holder.toSchemeText.setText(object.getString("out_scheme_name"));

                // Reads "debitday", a different key from the SIP rows, and joins the parts without
                // parsing or suffixes, so each value shows as it came.
                String sipDay = object.optString("debitday");
                StringBuffer buffer = new StringBuffer("");
                String[] parts = sipDay.split(",");
                for (String s : parts) {
                    if (!TextUtils.isEmpty(buffer))
                        buffer.append(", ");
                    buffer.append(s);
                }
                holder.tvDay.setText(buffer.toString());

                // Same per-part formatting as the SIP rows; a part that is not a number throws
                // into the catch and leaves the amount unset.
                String installment = object.optString("installment");
                buffer = new StringBuffer("");
                parts = installment.split(",");
                for (String s : parts) {
                    if (!TextUtils.isEmpty(buffer))
                        buffer.append(", ");
                    buffer.append("Rs ").append(Utility.currencyFormat(Double.parseDouble(s)));
                }
                holder.tvAmount.setText(buffer.toString());

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public int getItemCount() {
            // Counts the rows left after the isactive filter, matching what was sorted into
            // sipArray.
            return sipArray.length();
        }

        /**
         * Holds the from and to scheme views in addition to the day, amount and background views.
         */
        private class STPViewHolder extends RecyclerView.ViewHolder{
            private TextView fromSchemeText, toSchemeText,tvDay, tvAmount;
            private LinearLayout fullView;
            private STPViewHolder(View v) {
                super(v);
                fromSchemeText = v.findViewById(R.id.fromSchemeText);
                toSchemeText = v.findViewById(R.id.toSchemeText);
                tvDay = v.findViewById(R.id.tvDay);
                tvAmount = v.findViewById(R.id.tvAmount);
                fullView = v.findViewById(R.id.fullView);
            }
        }
    }
}
