/*
 * Fetches the latest transactions once, on create, for the investor currently shown or for the
 * whole group depending on the portfolio view, and shows them in a RecyclerView. The reply's array
 * replaces the transactions field, which the adapter reads directly, so notifyDataSetChanged is
 * needed after each replacement. When nothing has loaded, the server's message or a default text
 * is shown instead.
 */
package com.fenvora.finnsys.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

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
 * The latest transactions (svc gettxns) of the investor shown, or of the whole group.
 */
public class LatestTransactionsActivity extends AppCompatActivity {

    /**
     * Starts empty so the adapter reports zero rows before the reply arrives and the empty check
     * still works after a failed parse.
     */
    private JSONArray transactions = new JSONArray();
    private RecyclerView rvTransactions;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_latest_transactions);
        setTitle("Latest Transactions");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        Utility.setHeader(this, findViewById(R.id.tvGroupHeadName), findViewById(R.id.tvGroupHeadEmail), findViewById(R.id.tvAdvisor));

        rvTransactions = findViewById(R.id.rvTransactions);
        rvTransactions.setLayoutManager(new LinearLayoutManager(this));
        rvTransactions.setAdapter(new TransactionAdapter());
        fetchTransactions();
    }

    private void fetchTransactions() {
        if (!NetworkUtil.isConnectedToInternet(this)) {
            DialogUtil.showNoInternetConnectionDialog(this);
            return;
        }
        Map<String, Object> map = new HashMap<>();
        if (SessionUtil.hasKey(this, "username")) {
            map.put("log", SessionUtil.getValueForKey(this, "username"));
        }
        if (SessionUtil.hasKey(this, "password")) {
            map.put("pwd", SessionUtil.getValueForKey(this, "password"));
        }
        map.put("svc", URLConstants.GET_TRANSACTIONS);
        map.put("tojson", 1);
        // The individual view sends invid; otherwise group_id is read from the session, where the
        // home screen saves it when this investor heads the group.
        if (Utility.isIndividualPortfolioView(this)) {
            map.put("invid", Utility.getCurrentInvestorId(this));
        } else {
            map.put("group_id", SessionUtil.getValueForKey(this, "groupId"));
        }
        Utility.showProgressDialog(this);
        RestClient.callService(this, map, new GenericCallBackWrapper<>(this, new GenericResponseInterface<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                Utility.dismissProgressDialog();
                // Default text for an empty list; replaced by the server's message when the code
                // is not 1.
                String message = "You have no transactions yet!";
                try {
                    // Parse errors and a NullPointerException are caught below and leave
                    // transactions as it was.
                    JSONObject jsonObject = new JSONObject(response.body());
                    if (jsonObject.getInt("code") == 1) {
                        transactions = jsonObject.getJSONArray("results");
                        rvTransactions.getAdapter().notifyDataSetChanged();
                    } else {
                        message = jsonObject.optString("message", message);
                    }
                } catch (JSONException | NullPointerException e) {
                    e.printStackTrace();
                }
                // Checked after every reply: for example, code 1 with an empty results array shows
                // You have no transactions yet!, while another code shows the server's message.
                if (transactions.length() == 0) {
                    ((TextView) findViewById(R.id.tvNoData)).setText(message);
                    findViewById(R.id.tvNoData).setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onResponseError() {
                // Only the progress dialog closes; the empty message is not shown on this path.
                Utility.dismissProgressDialog();
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                Utility.dismissProgressDialog();
                Toast.makeText(LatestTransactionsActivity.this, getString(R.string.generic_error), Toast.LENGTH_LONG).show();
            }
        }));
    }

    /**
     * Binds rows straight from the activity's transactions array instead of keeping its own copy.
     */
    private class TransactionAdapter extends RecyclerView.Adapter<TransactionAdapter.TransactionViewHolder> {

        @NonNull
        @Override
        public TransactionViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new TransactionViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_transaction, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull TransactionViewHolder holder, int position) {
            JSONObject txn = transactions.optJSONObject(position);
            holder.tvSchemeName.setText(txn.optString("scheme_name"));
            String details = txn.optString("trxdate") + "  " + txn.optString("trxtype");
            // The portfolio view is checked for each row, and in the group view each row also
            // names its investor.
            if (!Utility.isIndividualPortfolioView(LatestTransactionsActivity.this)) {
                details += "  " + txn.optString("invname");
            }
            holder.tvTxnDetails.setText(details);
            // Commas are stripped before parsing, so an amount of 1,25,000.50 becomes 125000.5
            // before currencyFormat; a missing amount counts as 0.
            holder.tvTxnAmount.setText("₹" + Utility.currencyFormat(Double.parseDouble(txn.optString("amount", "0").replace(",", "")))
                    + "  " + txn.optString("units") + " units @ ₹" + txn.optString("nav"));
        }

        @Override
        public int getItemCount() {
            // Follows the current array, so the count changes only when transactions is replaced
            // and the adapter is notified.
            return transactions.length();
        }

        class TransactionViewHolder extends RecyclerView.ViewHolder {
            private final TextView tvSchemeName, tvTxnDetails, tvTxnAmount;

            TransactionViewHolder(View v) {
                super(v);
                tvSchemeName = v.findViewById(R.id.tvSchemeName);
                tvTxnDetails = v.findViewById(R.id.tvTxnDetails);
                tvTxnAmount = v.findViewById(R.id.tvTxnAmount);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow enabled in onCreate behaves like back.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
