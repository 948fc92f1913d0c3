/*
 * Shows the holding passed in through extras and fetches its scheme from the scheme master to
 * check that selling or switching is allowed. On tap, addToCart checks the entry against the
 * balance and then posts the cart line. For a switch, the target scheme comes back through
 * onActivityResult into the target fields. scheme stays null until the allowed check passes, and
 * until then both the target picker and addToCart do nothing. A reply with code 1 opens
 * CartActivity on the tab of the new line.
 */
package com.fenvora.finnsys.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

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

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Puts a sell (sub_txn_type "R") or switch ("W") of a holding in the cart: an amount, a number of
 * units or all units of the folio; a switch also names the scheme of the same fund house to move
 * to, picked on SearchResultsActivity.
 */
public class AddToRedeemSwitchCartActivity extends AppCompatActivity {
    /**
     * Request code that lets onActivityResult recognise the reply from the target-scheme picker.
     */
    private static final int SELECT_TARGET_SCHEME = 201;

    /**
     * "W" means switch and any other value is handled as a sell.
     */
    private String subTxnType, folio;
    /**
     * These are the upper limits for an entry by amount and by units, read from the extras. When
     * an extra is absent the limit is 0, so every positive figure is rejected and only All units
     * can pass.
     */
    private double currentValue, balanceUnits;
    private JSONObject scheme;
    /**
     * These hold the chosen target scheme. They are null until a pick comes back, and a switch is
     * refused while targetCode is empty.
     */
    private String targetCode, targetName, targetReinvFlag;
    private EditText etAmount;
    private RadioGroup rgRedeemBy;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_to_redeem_switch_cart);

        subTxnType = getIntent().getStringExtra("sub_txn_type");
        folio = getIntent().getStringExtra("folio");
        currentValue = getIntent().getDoubleExtra("currentValue", 0);
        balanceUnits = getIntent().getDoubleExtra("balanceUnits", 0);
        setTitle("W".equals(subTxnType) ? "Switch" : "Sell");

        ((TextView) findViewById(R.id.tvInvestorName)).setText(getIntent().getStringExtra("investorName"));
        ((TextView) findViewById(R.id.tvFolio)).setText("Folio # " + folio
                + (TextUtils.isEmpty(getIntent().getStringExtra("sipStp")) ? "" : " " + getIntent().getStringExtra("sipStp")));
        ((TextView) findViewById(R.id.tvCurrentValue)).setText("Current Value: ₹" + Utility.currencyFormat(currentValue)
                + " as on " + getIntent().getStringExtra("currentNavDate"));
        ((TextView) findViewById(R.id.tvBalanceUnits)).setText("Balance Units: " + balanceUnits);

        etAmount = findViewById(R.id.etAmount);
        rgRedeemBy = findViewById(R.id.rgRedeemBy);
        // Changing the mode clears the entry, so a figure typed as an amount is never sent as
        // units. All units hides the field because it sends no figure.
        rgRedeemBy.setOnCheckedChangeListener((group, checkedId) -> {
            etAmount.setText("");
            etAmount.setVisibility(checkedId == R.id.rbAllUnits ? View.GONE : View.VISIBLE);
            etAmount.setHint(checkedId == R.id.rbUnits ? "Units" : "Amount");
        });

        if ("W".equals(subTxnType)) {
            findViewById(R.id.llTargetScheme).setVisibility(View.VISIBLE);
            findViewById(R.id.tvTargetScheme).setOnClickListener(view -> {
                // The picker needs the scheme's AMC_ID to list schemes of the same fund house, so
                // taps before the scheme loads do nothing.
                if (scheme != null) {
                    Intent intent = new Intent(this, SearchResultsActivity.class);
                    intent.putExtra("from", "switch");
                    intent.putExtra("amcId", scheme.optInt("AMC_ID"));
                    startActivityForResult(intent, SELECT_TARGET_SCHEME);
                }
            });
        }
        findViewById(R.id.tvAddToCart).setOnClickListener(view -> addToCart());
        fetchScheme(String.valueOf(getIntent().getIntExtra("sid", 0)));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or empty result leaves any earlier target in place.
        if (requestCode == SELECT_TARGET_SCHEME && resultCode == RESULT_OK && data != null) {
            targetCode = data.getStringExtra("productCode");
            targetName = data.getStringExtra("productName");
            targetReinvFlag = data.getStringExtra("reinvFlag");
            ((TextView) findViewById(R.id.tvTargetScheme)).setText(targetName);
        }
    }

    private void fetchScheme(final String sid) {
        if (!NetworkUtil.isConnectedToInternet(this)) {
            DialogUtil.showNoInternetConnectionDialog(this);
            return;
        }
        Map<String, Object> params = new HashMap<>();
        params.put("sid", sid);
        params.put("gwname", SessionUtil.getValueForKey(this, "GWNAME"));
        Utility.showProgressDialog(this);
        RestClient.callFinnsysParent(URLConstants.SCHEME_MASTER, params, new GenericCallBackWrapper<>(this, new GenericResponseInterface<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                Utility.dismissProgressDialog();
                try {
                    JSONObject jsonObject = new JSONObject(response.body());
                    // Here code 0 with at least one row counts as found, while the cart call below
                    // treats 1 as success. getJSONArray throws when result is missing, and that
                    // lands in the catch.
                    if (jsonObject.getInt("code") == 0 && jsonObject.getJSONArray("result").length() > 0) {
                        JSONObject result = jsonObject.getJSONArray("result").getJSONObject(0);
                        // optString gives an empty string for a missing flag, and that is treated
                        // as not allowed.
                        if (!"Y".equalsIgnoreCase(result.optString("W".equals(subTxnType) ? "SWITCH_ALLOWED" : "REDEMPTION_ALLOWED"))) {
                            DialogUtil.showCartActionNotAllowedDialog(AddToRedeemSwitchCartActivity.this, result, subTxnType);
                            return;
                        }
                        // scheme is assigned only after the check, so a refused scheme leaves
                        // addToCart and the target picker doing nothing.
                        scheme = result;
                        ((TextView) findViewById(R.id.tvSchemeName)).setText(scheme.optString("SCHEME_NAME"));
                    } else {
                        DialogUtil.showErrorDialog(AddToRedeemSwitchCartActivity.this, getString(R.string.dialog_title_error),
                                "Unable to fetch scheme details for " + SessionUtil.getValueForKey(AddToRedeemSwitchCartActivity.this, "GWNAME")
                                        + " scheme with scheme id " + sid + ". Please contact your MFD if the problem persists.");
                    }
                } catch (JSONException e) {
                    DialogUtil.showErrorDialog(AddToRedeemSwitchCartActivity.this, getString(R.string.dialog_title_error),
                            getString(R.string.error_generic_with_error_code) + e.getMessage());
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                Utility.dismissProgressDialog();
                DialogUtil.showErrorDialog(AddToRedeemSwitchCartActivity.this, getString(R.string.dialog_title_error),
                        getString(R.string.error_generic_with_error_code) + t.getMessage());
            }

            @Override
            public void onResponseError() {
                // Only the dialog is closed. scheme stays null, so the screen stays without
                // effect.
                Utility.dismissProgressDialog();
            }
        }));
    }

    private void addToCart() {
        if (scheme == null) {
            return;
        }
        boolean allUnits = rgRedeemBy.getCheckedRadioButtonId() == R.id.rbAllUnits;
        boolean byUnits = rgRedeemBy.getCheckedRadioButtonId() == R.id.rbUnits;
        String text = etAmount.getText().toString().trim();
        double value = 0;
        try {
            // An unparsable entry stays 0, so it fails the must-be-positive check below instead of
            // throwing.
            value = text.isEmpty() ? 0 : Double.parseDouble(text);
        } catch (NumberFormatException ignore) {
        }
        // These checks stop at the first failure, in this order: a target for a switch, then a
        // positive figure, then a cap of balanceUnits for units or currentValue for an amount. All
        // units skips every figure check. For example, with 120.5 balance units, entering 130
        // units shows the at-most message.
        if ("W".equals(subTxnType) && TextUtils.isEmpty(targetCode)) {
            Toast.makeText(this, "Please select the scheme to switch to", Toast.LENGTH_SHORT).show();
            return;
        } else if (!allUnits && value <= 0) {
            Toast.makeText(this, byUnits ? "Please enter units" : "Please enter amount", Toast.LENGTH_SHORT).show();
            return;
        } else if (!allUnits && byUnits && value > balanceUnits) {
            Toast.makeText(this, "You can enter at most " + balanceUnits + " units", Toast.LENGTH_SHORT).show();
            return;
        } else if (!allUnits && !byUnits && value > currentValue) {
            Toast.makeText(this, "You can enter at most ₹" + Utility.currencyFormat(currentValue), Toast.LENGTH_SHORT).show();
            return;
        }

        Map<String, Object> params = new HashMap<>();
        if (SessionUtil.hasKey(this, "username"))
            params.put("log", SessionUtil.getValueForKey(this, "username"));
        if (SessionUtil.hasKey(this, "password"))
            params.put("pwd", SessionUtil.getValueForKey(this, "password"));
        params.put("svc", "W".equals(subTxnType) ? URLConstants.ADD_CART_SWITCH : URLConstants.ADD_CART_REDEMPTION);
        params.put("invid", Utility.getCurrentInvestorId(this));
        // The source scheme's code, name, fund house and reinvest tag come from the scheme-master
        // row, not from the extras.
        params.put("prod_code", scheme.optString("PLATFORM_SCHEME_CODE"));
        params.put("prod_name", scheme.optString("SCHEME_NAME"));
        params.put("amc_code", scheme.optString("AMC_CODE"));
        params.put("reinv_flag", scheme.optString("REINVEST_TAG"));
        params.put("folio", folio);
        // Only one field carries the figure. All units sends Y with both fields blank, by units
        // sends the text as txn_units, and by amount sends it as txn_amount. For example, 10 units
        // gives all_units N, a blank txn_amount and txn_units 10.
        params.put("all_units", allUnits ? "Y" : "N");
        params.put("txn_amount", allUnits || byUnits ? "" : text);
        params.put("txn_units", allUnits || !byUnits ? "" : text);
        if ("W".equals(subTxnType)) {
            // Target fields are sent only for a switch, and the check above ensures targetCode is
            // set by then.
            params.put("tgt_prod_code", targetCode);
            params.put("tgt_prod_name", targetName);
            params.put("tgt_reinv_flag", targetReinvFlag);
        }

        Utility.showProgressDialog(this);
        RestClient.callService(this, params, new GenericCallBackWrapper<>(this, new GenericResponseInterface<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                Utility.dismissProgressDialog();
                try {
                    JSONObject jsonObject = new JSONObject(response.body());
                    if (jsonObject.getInt("code") == 1) {
                        Toast.makeText(AddToRedeemSwitchCartActivity.this, "Added to cart", Toast.LENGTH_SHORT).show();
                        // For example, a switch opens tab 3 when selling is allowed and tab 2 when
                        // it is not. A sell always opens tab 2.
                        Intent intent = new Intent(AddToRedeemSwitchCartActivity.this, CartActivity.class);
                        // CartActivity's tabs: lumpsum, SIP, then sell (when allowed) and switch.
                        intent.putExtra("selectedTab", "W".equals(subTxnType) && Utility.allowSell(AddToRedeemSwitchCartActivity.this) ? 3 : 2);
                        startActivity(intent);
                        finish();
                    } else {
                        // Any code other than 1 shows the server's message and leaves the entry as
                        // typed.
                        DialogUtil.showDialog(AddToRedeemSwitchCartActivity.this, getString(R.string.dialog_title_error), jsonObject.optString("message"));
                    }
                } catch (JSONException e) {
                    DialogUtil.showDialog(AddToRedeemSwitchCartActivity.this, getString(R.string.dialog_title_error),
                            getString(R.string.error_generic_with_error_code) + e.getMessage());
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                Utility.dismissProgressDialog();
                Toast.makeText(AddToRedeemSwitchCartActivity.this, getString(R.string.generic_error), Toast.LENGTH_LONG).show();
            }

            @Override
            public void onResponseError() {
                Utility.dismissProgressDialog();
            }
        }));
    }
}
