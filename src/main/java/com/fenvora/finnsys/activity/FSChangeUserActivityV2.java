/*
 * Lets the user pick whose portfolio to view. It builds a list of entries: a family total row when
 * the session has a group id, then the primary investor, then any secondary investors stored in
 * the session as JSON. It fires one profit/loss request per entry. Each successful response sums
 * the per-scheme rows into the matching entry and re-attaches the adapter, so the list fills in as
 * answers arrive. Tapping a row ends the activity with that row's id as its result. userList is
 * the shared state: it is written by onCreate and the network callbacks and read by the adapter.
 */
package com.fenvora.finnsys.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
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
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

/**
 * The result contract is RESULT_OK with an "invId" string extra holding the chosen row's id. For
 * the family total row that id is "-1".
 */
public class FSChangeUserActivityV2 extends AppCompatActivity {
    private RecyclerView rvUsers;

    /**
     * List order is display order, and index 0 also decides which response dismisses the progress
     * dialog. Each entry keeps 0.0 values and a null cagr until its own response fills them in.
     */
    private ArrayList<FamilyDetails> userList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_user_v2);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(ContextCompat.getDrawable(this, R.drawable.ic_back_arrow_white));
        rvUsers = findViewById(R.id.rvUserList);
        setTitle("");

        // "-1" stands for the family total, fetched by group id
        if(SessionUtil.hasKey(this, "groupId")){
            userList.add(new FamilyDetails("Family Total","-1"));
        }

        String investorName = SessionUtil.getValueForKey(this,"investorName");
        // The primary investor is always added, so the list is never empty and userList.get(0) in
        // the callback always finds an element.
        userList.add(new FamilyDetails(investorName,SessionUtil.getValueForKey(this,"investorId")));



        if(SessionUtil.hasKey(this,"secondaryInvestors")){
            try {
                // The session value must be a JSON array of objects with "invname" and "invid". A
                // parse error stops adding further secondaries but keeps those already added, and
                // the screen carries on.
                JSONArray investorArray = new JSONArray(SessionUtil.getValueForKey(this,"secondaryInvestors"));

                for (int i = 0;i < investorArray.length(); i++){
                    userList.add(new FamilyDetails(investorArray.getJSONObject(i).getString("invname"),investorArray.getJSONObject(i).getString("invid")));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // This replaces the empty title set earlier with the advisor name from the session.
        setTitle(SessionUtil.getValueForKey(this,"advisor_name"));
        // One independent request per entry. Responses can return in any order because each
        // callback finds its entry by the captured id.
        for(FamilyDetails familyDetails : userList){
            fetchProfitLoss(familyDetails.id);
        }


    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * One list row. The id is "-1" for the family total, otherwise an investor id. The numeric
     * fields default to 0.0 until a successful response sets them.
     */
    private class FamilyDetails{
        public String name;
        public String id;
        public double currVal;
        public double profit;
        public double invVal;
        public String cagr;

        public FamilyDetails(String name, String id){
            this.name = name;
            this.id = id;
        }

        public void setCurrentValue(double val){
            currVal = val;
        }

        public void setInvestedValue(double val){
            invVal = val;
        }

        public void setCagr(String cagr) {
            this.cagr = cagr;
        }

        public void setProfit(double profit) {
            this.profit = profit;
        }
    }

    /**
     * Reads userList directly instead of keeping a copy, so an adapter attached later shows
     * whatever values the entries hold at that moment.
     */
    private class UserInfoAdapter extends RecyclerView.Adapter<UserInfoAdapter.UserInfoViewHolder>{

        @Override
        public int getItemCount() {
            return userList.size();
        }

        @Override
        public UserInfoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_change_user_info_v2, parent, false);

            return new UserInfoViewHolder(itemView);
        }

        @Override
        public int getItemViewType(final int i) {
            return i;
        }

        @Override
        public void onBindViewHolder(UserInfoViewHolder holder, int position) {

            final FamilyDetails info = userList.get(position);

            // The row whose id matches the session's currentInvestorId gets the light blue
            // background. Objects.equals tolerates a null on either side, in which case the row
            // simply stays white.
            if (Objects.equals(info.id, SessionUtil.getValueForKey(FSChangeUserActivityV2.this, "currentInvestorId"))) {
                holder.llDetails.setBackgroundColor(Color.parseColor("#E7F4FB"));
            } else {
                holder.llDetails.setBackgroundColor(Color.parseColor("#FFFFFF"));

            }

            // Returns this row's id to the caller and closes. Nothing is stored in the session
            // here; applying the choice is left to whoever started this activity.
            holder.llDetails.setOnClickListener(view -> {
                Intent intent = new Intent();
                intent.putExtra("invId", info.id);
                setResult(RESULT_OK, intent);
                finish();
            });




            holder.tvName.setText(info.name);
            holder.tvProfit.setText("₹"+Utility.currencyFormat(info.profit));

            // Zero profit counts as a gain and is shown green.
            if (info.profit >= 0) {
                holder.tvProfit.setTextColor(ContextCompat.getColor(FSChangeUserActivityV2.this, R.color.color_23BC26));
            } else {
                holder.tvProfit.setTextColor(ContextCompat.getColor(FSChangeUserActivityV2.this, R.color.app_red));
            }

            holder.tvCAGR.setText(info.cagr);

            // CAGR arrives as server text, so its sign is read from a "-" anywhere in it. A null
            // cagr (no response yet) or an empty one shows green with no text.
            if(info.cagr != null && info.cagr.contains("-")){
                holder.tvCAGR.setTextColor(ContextCompat.getColor(FSChangeUserActivityV2.this, R.color.app_red));
            } else {
                holder.tvCAGR.setTextColor(ContextCompat.getColor(FSChangeUserActivityV2.this, R.color.color_23BC26));
            }

            holder.tvCAGRString.setText("Gain (CAGR)");

            holder.tvAmount.setText(info.name);
            holder.tvPurchaseCost.setText("₹"+Utility.currencyFormat(info.invVal));

            holder.tvAmount.setText("₹"+Utility.currencyFormat(info.currVal));

            holder.tvProfit.setText("₹"+Utility.currencyFormat(info.profit));

        }

        private class UserInfoViewHolder extends RecyclerView.ViewHolder {

            private TextView tvName;
            private TextView tvAmount;
            private TextView tvPurchaseCost;
            private TextView tvCAGR;
            private TextView tvCAGRString;
            private TextView tvProfit;
            private LinearLayout llDetails;

            private UserInfoViewHolder(View itemView) {

                super(itemView);
                tvName = itemView.findViewById(R.id.tvName);
                tvProfit = itemView.findViewById(R.id.tvProfit);
                tvCAGRString = itemView.findViewById(R.id.tvCAGRString);
                tvPurchaseCost = itemView.findViewById(R.id.tvPurchaseCost);
                tvCAGR = itemView.findViewById(R.id.tvCAGR);
                tvAmount = itemView.findViewById(R.id.tvAmount);
                llDetails = itemView.findViewById(R.id.llDetails);
            }
        }
    }

    /**
     * Builds the request for one entry. Credentials are sent only if present in the session. The
     * "pandl" service is asked for JSON output.
     */
    private void fetchProfitLoss(final String id) {
        if (NetworkUtil.isConnectedToInternet(this)) {
            Utility.showProgressDialog(this);
            Map<String, Object> map = new HashMap<>();
            if (SessionUtil.hasKey(this, "username")) {
                map.put("log", SessionUtil.getValueForKey(this, "username"));
            }
            if (SessionUtil.hasKey(this, "password")) {
                map.put("pwd", SessionUtil.getValueForKey(this, "password"));
            }
            map.put("svc", "pandl");
            map.put("tojson", 1);
            map.put("retperc", 0);
            // Example: id "-1" sends group_id with the session's groupId and no invid; any other
            // id, such as "1042", sends invid=1042 instead.
            if(!id.equals("-1"))
            map.put("invid", id);
            else{
                map.put("group_id", SessionUtil.getValueForKey(this, "groupId"));

            }
            RestClient.callService(this, map, new GenericCallBackWrapper(this, new GenericResponseInterface<String>() {
                @Override
                public void onResponse(Call<String> call, final Response<String> response) {
                    // Every request shows the progress dialog. On a response, only the one for the
                    // first list entry dismisses it: the family total when present, otherwise the
                    // primary investor.
                    if(id.equals(userList.get(0).id))
                    Utility.dismissProgressDialog();

                    if (response.body() != null) {
                        try {
                            JSONObject mainJSONObject = new JSONObject(response.body());
                            // Code 0 is accepted but changes nothing. Only code 1 updates data and
                            // redraws; any other code is ignored.
                            if (mainJSONObject.getInt("code") == 0) {

                            } else if (mainJSONObject.getInt("code") == 1) {

                                try {
                                    final JSONArray resultArray = mainJSONObject.getJSONArray("results");

                                    double currentValue = 0.0, purchaseCost = 0.0,profit = 0.0;
                                    for (int i = 0; i < resultArray.length(); i++) {
                                        JSONObject object = resultArray.getJSONObject(i);

                                        // Amounts may carry thousands separators, so commas are
                                        // stripped before parsing. For example, "1,23,456.50"
                                        // becomes 123456.5, and the totals add up every result
                                        // row.
                                        currentValue += Double.parseDouble(object.getString("currval").replaceAll(",",""));
                                        purchaseCost += Double.parseDouble(object.getString("purcost").replaceAll(",",""));
                                        profit += Double.parseDouble(object.getString("pl").replaceAll(",",""));
                                    }

                                    // optString yields an empty string when "cagr" is missing, so
                                    // the row shows blank CAGR text instead of throwing.
                                    String cagr = mainJSONObject.optString("cagr");

                                    // Only the first entry with a matching id is updated. If the
                                    // session listed the same investor twice, the second row keeps
                                    // its zeros.
                                    for(FamilyDetails details : userList){
                                        if(id.equals(details.id)){
                                            details.setCurrentValue(currentValue);
                                            details.setInvestedValue(purchaseCost);
                                            details.setCagr(cagr);
                                            details.setProfit(profit);
                                            break;
                                        }
                                    }

                                } catch (JSONException | NumberFormatException e) {
                                    e.printStackTrace();
                                }


                                // The adapter is only ever attached here. Until some entry gets a
                                // code-1 response the list shows nothing, and after that, rows
                                // still waiting show zeros.
                                LinearLayoutManager layoutManager = new LinearLayoutManager(FSChangeUserActivityV2.this);
                                rvUsers.setLayoutManager(layoutManager);
                                rvUsers.setAdapter(new UserInfoAdapter());


                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onResponseError() {
                    // Server-side errors only close the dialog, with no message to the user.
                    Utility.dismissProgressDialog();
                }

                @Override
                public void onFailure(Call<String> call, Throwable t) {
                    Utility.dismissProgressDialog();
                    Toast.makeText(FSChangeUserActivityV2.this, getString(R.string.generic_error), Toast.LENGTH_LONG).show();
                }
            }));
        } else {
            // Offline, no request is sent and nothing dismisses a dialog because none was shown.
            // The row stays at zeros.
            Toast.makeText(this, getString(R.string.internet_connection_error), Toast.LENGTH_SHORT).show();
        }
    }
}
