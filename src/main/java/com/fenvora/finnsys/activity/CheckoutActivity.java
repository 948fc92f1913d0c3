/*
 * Shows a review of the orders passed in the selectedProducts extra, totals their amounts, and
 * after the user ticks the acceptance radio, passes the extras on to the next screen. The next
 * activity depends on the session's GWNAME gateway and the subTxnType extra. NSE and MFU each have
 * their own screens for purchase, SIP, and redeem or switch; any other gateway goes to
 * BseMandateActivity for SIP and BSEActivity for the rest. The array parsed in onCreate is the
 * shared data that ReviewAdapter binds, one row per entry.
 */
package com.fenvora.finnsys.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fenvora.finnsys.R;
import com.fenvora.finnsys.common.Config;
import com.fenvora.finnsys.common.SessionUtil;
import com.fenvora.finnsys.common.Utility;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CheckoutActivity extends AppCompatActivity {

    /**
     * Parsed once from the intent. ReviewAdapter reads it for every row and for its item count.
     */
    private JSONArray selectedProducts;
    /**
     * Gateway name read from the session. It appears in the disclaimer text and is compared
     * case-insensitively to pick the next screen.
     */
    private String gwName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (Config.IS_COMMON || Config.IS_CUSTOM_WITH_COMMON_UI) {
            setContentView(R.layout.activity_checkout);
        } else {
            setContentView(R.layout.custom_activity_checkout);
        }

        gwName =  SessionUtil.getValueForKey(CheckoutActivity.this,"GWNAME");
        ((TextView) findViewById(R.id.disclaimer_text)).setText("I have checked all the scheme names, options and the amount/units. I hereby confirm to proceed for this order execution through "+gwName+" platform.\n");


        // The title follows subTxnType; a value outside N, S, R and W keeps the default title.
        // Redemption and switch orders hide the total row, since their rows may show units or "All
        // Units" instead of an amount.
        if ("N".equals(getIntent().getStringExtra("subTxnType"))) {
            getSupportActionBar().setTitle("Order Review - Buy - Lumpsum");
        } else if ("S".equals(getIntent().getStringExtra("subTxnType"))) {
            getSupportActionBar().setTitle("Order Review - Buy - SIP");
        } else if ("R".equals(getIntent().getStringExtra("subTxnType"))) {
            getSupportActionBar().setTitle("Order Review - Redemption");
            findViewById(R.id.total_container).setVisibility(View.GONE);
        } else if ("W".equals(getIntent().getStringExtra("subTxnType"))) {
            getSupportActionBar().setTitle("Order Review - Switch");
            findViewById(R.id.total_container).setVisibility(View.GONE);
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(ContextCompat.getDrawable(CheckoutActivity.this, R.drawable.ic_back_arrow_white));

        try {
            selectedProducts = new JSONArray(getIntent().getStringExtra("selectedProducts"));
            // Sums txn_amount over every entry, e.g. 5000 and 2500 give 7500 in the total text. An
            // entry without a numeric txn_amount throws, and the total text is not set.
            double totalAmount = 0.0d;

            for (int i = 0; i < selectedProducts.length(); i++) {
                JSONObject product = selectedProducts.getJSONObject(i);
                totalAmount += product.getDouble("txn_amount");
            }

            ((TextView) findViewById(R.id.total_amount)).setText("Rs " + Utility.currencyFormat(totalAmount));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ((TextView) findViewById(R.id.scheme_count)).setText("Selected Schemes (" + selectedProducts.length() + ")");

        RecyclerView recyclerView = findViewById(R.id.product_checkout_recycler);
        recyclerView.setHasFixedSize(true);

        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(CheckoutActivity.this);
        recyclerView.setLayoutManager(layoutManager);

        ReviewAdapter mAdapter = new ReviewAdapter();
        recyclerView.setAdapter(mAdapter);

        // Tapping anywhere in the disclaimer checks the radio; nothing on this screen unchecks it.
        findViewById(R.id.disclaimer_container).setOnClickListener(view -> ((RadioButton) findViewById(R.id.acceptance_radio)).setChecked(true));

        findViewById(R.id.review_proceed_btn).setOnClickListener(view -> {
            Intent intent = null;
            // Navigation happens only after acceptance; otherwise a toast asks for it and the user
            // stays here.
            if (((RadioButton) findViewById(R.id.acceptance_radio)).isChecked()) {
                // The gateway comparison ignores case, so "nse" and "NSE" take the same branch.
                if("NSE".equalsIgnoreCase(gwName)) {

                    // Lumpsum (N) goes to payment options and SIP (S) to OtmActivity, each with
                    // four named extras. Other types go to RedeemSwitchActivity, which gets no
                    // iinName.
                    if ("N".equalsIgnoreCase(getIntent().getStringExtra("subTxnType")) || "S".equalsIgnoreCase(getIntent().getStringExtra("subTxnType"))) {

                        if ("N".equals(getIntent().getStringExtra("subTxnType"))) {
                            intent = new Intent(CheckoutActivity.this, PaymentOptionActivity.class);
                        } else if ("S".equals(getIntent().getStringExtra("subTxnType"))) {
                            intent = new Intent(CheckoutActivity.this, OtmActivity.class);
                        }

                        intent.putExtra("iin", getIntent().getStringExtra("iin"));
                        intent.putExtra("iinName", getIntent().getStringExtra("iinName"));
                        intent.putExtra("selectedProducts", getIntent().getStringExtra("selectedProducts"));
                        intent.putExtra("subTxnType", getIntent().getStringExtra("subTxnType"));

                        startActivity(intent);

                    } else {

                        intent = new Intent(CheckoutActivity.this, RedeemSwitchActivity.class);
                        intent.putExtra("iin", getIntent().getStringExtra("iin"));
                        intent.putExtra("selectedProducts", getIntent().getStringExtra("selectedProducts"));
                        intent.putExtra("subTxnType", getIntent().getStringExtra("subTxnType"));

                        startActivity(intent);
                    }
                }else if("MFU".equalsIgnoreCase(gwName)) {
                    // MFU screens get a copy of every extra this activity received, not a chosen
                    // subset.
                    if ("N".equalsIgnoreCase(getIntent().getStringExtra("subTxnType"))) {

                        intent = new Intent(CheckoutActivity.this, MfuPaymentOptionActivity.class);

                    } else if("S".equalsIgnoreCase(getIntent().getStringExtra("subTxnType"))) {
                        intent = new Intent(CheckoutActivity.this, MfuOtmActivity.class);
                    }else {
                        intent = new Intent(CheckoutActivity.this, MfuRedeemSwitchActivity.class);
                    }
                    intent.putExtras(getIntent().getExtras());
                    startActivity(intent);
                }else{
                    // Any gateway other than NSE or MFU, including a missing one, lands here.
                    // bankAccountNo is forwarded only on this path.
                    if("S".equalsIgnoreCase(getIntent().getStringExtra("subTxnType"))){
                        intent = new Intent(CheckoutActivity.this, BseMandateActivity.class);

                    }else{
                        intent = new Intent(CheckoutActivity.this, BSEActivity.class);
                    }

                    intent.putExtra("iin", getIntent().getStringExtra("iin"));
                    intent.putExtra("selectedProducts", getIntent().getStringExtra("selectedProducts"));
                    intent.putExtra("subTxnType", getIntent().getStringExtra("subTxnType"));
                    intent.putExtra("bankAccountNo", getIntent().getStringExtra("bankAccountNo"));
                    startActivity(intent);
                }

            } else {
                Toast.makeText(CheckoutActivity.this, "Please select confirmation radio button", Toast.LENGTH_SHORT).show();
            }
        });
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    private class ReviewAdapter extends RecyclerView.Adapter<ReviewAdapter.ReviewViewHolder> {


        /**
         * Caches the row's views. The three switch views are shown only for switch rows.
         */
        public class ReviewViewHolder extends RecyclerView.ViewHolder {
            protected TextView fundName;
            protected TextView purchaseValue;

            protected TextView switchFromLabel;
            protected TextView switchToLabel;
            protected TextView targetScheme;

            public ReviewViewHolder(View view) {
                super(view);
                this.fundName = view.findViewById(R.id.review_fund_name);
                this.purchaseValue = view.findViewById(R.id.review_purchase_amount);

                this.switchFromLabel = view.findViewById(R.id.switch_from_label);
                this.switchToLabel = view.findViewById(R.id.switch_to_label);
                this.targetScheme = view.findViewById(R.id.target_scheme);
            }
        }


        @Override
        public ReviewAdapter.ReviewViewHolder onCreateViewHolder(ViewGroup parent,
                                                                 int viewType) {

            View view = null;

            // Uses the same configuration flags as the activity layout, so rows match the chosen
            // screen style.
            if (Config.IS_COMMON || Config.IS_CUSTOM_WITH_COMMON_UI) {
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_review_order, parent, false);
            } else {
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.custom_item_review_order, parent, false);
            }

            return new ReviewViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ReviewViewHolder viewHolder, int i) {

            try {
                JSONObject product = selectedProducts.getJSONObject(i);

                viewHolder.fundName.setText(product.getString("prod_name"));

                // Purchase rows (N or S) always show the rupee amount. Other rows show units, an
                // amount, or "All Units", depending on all_units and txn_amount.
                String txnType = product.getString("sub_txn_type");

                if ("N".equalsIgnoreCase(txnType) || "S".equalsIgnoreCase(txnType)) {
                    viewHolder.purchaseValue.setText("Rs " + Utility.currencyFormat(product.getDouble("txn_amount")));
                } else {

                    // When all_units is "N", an empty txn_amount shows txn_units, e.g. "12.5
                    // Units"; otherwise it shows the formatted amount. Any other all_units value
                    // shows "All Units".
                    if ("N".equalsIgnoreCase(product.getString("all_units"))) {

                        if ("".equalsIgnoreCase(product.getString("txn_amount"))) {
                            viewHolder.purchaseValue.setText(product.getString("txn_units") + " Units");
                        } else {
                            viewHolder.purchaseValue.setText("Rs " + Utility.currencyFormat(product.getDouble("txn_amount")));
                        }

                    } else {
                        viewHolder.purchaseValue.setText("All Units");
                    }

                    // Switch rows also show the target scheme and the from/to labels.
                    if("W".equalsIgnoreCase(txnType)) {
                        viewHolder.switchFromLabel.setVisibility(View.VISIBLE);
                        viewHolder.switchToLabel.setVisibility(View.VISIBLE);
                        viewHolder.targetScheme.setVisibility(View.VISIBLE);
                        viewHolder.targetScheme.setText(product.getString("tgt_prod_name"));
                    }
                }

            } catch (JSONException e) {
                // A missing key stops binding this row at that point; views already set keep their
                // new text, and the rest keep earlier content.
                e.printStackTrace();
            }
        }

        @Override
        public int getItemCount() {
            // One row per selected product, in the order of the incoming array.
            return selectedProducts.length();
        }
    }
}
