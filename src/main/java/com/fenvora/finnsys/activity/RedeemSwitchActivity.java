/*
 * Sends a redemption or switch order for the cart lines chosen at checkout. On creation it reads
 * subTxnType, where R, in any case, means redemption and anything else a switch, and joins the
 * lines' ids. A switch is sent at once; a redemption first fetches the IIN's banks and pays out to
 * the first account listed. Both orders share one callback. A service_return_code of 0 deletes the
 * ordered cart lines and then shows a success dialog that leads home. Any other code lists every
 * return_msg in a dialog that closes the screen. products and ids are filled in onCreate before
 * either request is built.
 */
package com.fenvora.finnsys.activity;

import android.app.AlertDialog;
import android.os.Bundle;
import android.util.Xml;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.fenvora.finnsys.R;
import com.fenvora.finnsys.api.GenericCallBackWrapper;
import com.fenvora.finnsys.api.GenericResponseInterface;
import com.fenvora.finnsys.api.RestClient;
import com.fenvora.finnsys.common.NetworkUtil;
import com.fenvora.finnsys.common.SessionUtil;
import com.fenvora.finnsys.common.Utility;
import com.fenvora.finnsys.model.nse.RedemptionTransactionRequest;
import com.fenvora.finnsys.model.nse.SwitchTransactionRequest;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

import retrofit2.Call;
import retrofit2.Response;

/**
 * NSE redemption (R) or switch (W) of the cart lines chosen at checkout, sent as soon as the screen
 * opens. A redemption pays out to the IIN's first registered bank. Once the gateway takes the
 * order, those cart lines are deleted.
 */
public class RedeemSwitchActivity extends AppCompatActivity {

    /**
     * Comma-joined ids of the ordered cart lines, sent as del when the cart is cleared afterwards.
     */
    private String ids = "";
    /**
     * The cart lines parsed from the selectedProducts extra; both request builders read them.
     */
    private JSONArray products;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mfu_redeem_switch);
        boolean redeem = "R".equalsIgnoreCase(getIntent().getStringExtra("subTxnType"));
        getSupportActionBar().setTitle(redeem ? "Redemption in progress" : "Switch in progress");
        // Offline, only a toast is shown; nothing is sent and the screen stays open.
        if (!NetworkUtil.isConnectedToInternet(this)) {
            Toast.makeText(this, getString(R.string.internet_connection_error), Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            products = new JSONArray(getIntent().getStringExtra("selectedProducts"));
            for (int i = 0; i < products.length(); i++) {
                // Example: lines with ids 4 and 9 give "4,9"; the comma goes before every id but
                // the first.
                ids += (i == 0 ? "" : ",") + products.getJSONObject(i).getString("id");
            }
            // A switch needs no bank account, so it is sent here and the bank lookup below is
            // skipped.
            if (!redeem) {
                RestClient.callSwitchTransaction(prepareSwitchRequest(), NetBankingActivity.query(this, "SWITCH_TRXN"), callback());
                return;
            }
        } catch (JSONException ex) {
            // A malformed extra or a line without an id stops the screen before any order is sent.
            throw new RuntimeException(ex);
        }
        NetBankingActivity.fetchBanks(this, getIntent().getStringExtra("iin")).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(xml -> {
                    Map<String, List<String>> banks = parse(xml);
                    // Proceeds only when the return code is "0" and some AC_NO was parsed. The
                    // request then takes the first AC_NO, BANK_CODE and IFSC_CODE found, in
                    // document order.
                    if (!"0".equals(first(banks, "service_return_code")) || !banks.containsKey("AC_NO")) {
                        Toast.makeText(this, "You do not have any supported bank associated with your account.", Toast.LENGTH_LONG).show();
                        finish();
                    } else {
                        // A JSONException thrown while building the request goes to the error
                        // handler, which toasts and finishes.
                        RestClient.callRedemptionTransaction(prepareRedemptionRequest(banks), NetBankingActivity.query(this, "REDEMPTION_TRXN"), callback());
                    }
                }, error -> failed());
    }

    private RedemptionTransactionRequest prepareRedemptionRequest(Map<String, List<String>> banks) throws JSONException {
        RedemptionTransactionRequest.ServiceRequest request = new RedemptionTransactionRequest.ServiceRequest();
        request.applicationId = SessionUtil.getValueForKey(this, "NSE_APPL_ID");
        request.password = SessionUtil.getValueForKey(this, "NSE_PWD");
        request.brokerCode = SessionUtil.getValueForKey(this, "NSE_BROK_CODE");
        request.iin = getIntent().getStringExtra("iin");
        request.transactionCount = Integer.toString(products.length());
        request.accountNumber = first(banks, "AC_NO");
        request.bankCode = first(banks, "BANK_CODE");
        request.ifscCode = first(banks, "IFSC_CODE");
        List<RedemptionTransactionRequest.ChildTransaction> children = new ArrayList<>();
        for (int i = 0; i < products.length(); i++) {
            JSONObject product = products.getJSONObject(i);
            RedemptionTransactionRequest.ChildTransaction child = new RedemptionTransactionRequest.ChildTransaction();
            child.amc = product.getString("amc_code");
            // The part before the first slash, as in the purchase order.
            child.folio = product.getString("folio").split("/")[0];
            child.productCode = product.getString("prod_code");
            // The triple is ordered all-units flag, amount-or-unit type, then value, matching the
            // three fields set below.
            String[] volume = volume(product);
            child.allUnits = volume[0];
            child.amountUnitType = volume[1];
            child.amountUnit = volume[2];
            children.add(child);
        }
        RedemptionTransactionRequest redemptionRequest = new RedemptionTransactionRequest();
        redemptionRequest.setRequest(request);
        redemptionRequest.setTransactions(children);
        return redemptionRequest;
    }

    private SwitchTransactionRequest prepareSwitchRequest() throws JSONException {
        SwitchTransactionRequest.ServiceRequest request = new SwitchTransactionRequest.ServiceRequest();
        request.applicationId = SessionUtil.getValueForKey(this, "NSE_APPL_ID");
        request.password = SessionUtil.getValueForKey(this, "NSE_PWD");
        request.brokerCode = SessionUtil.getValueForKey(this, "NSE_BROK_CODE");
        request.euin = SessionUtil.getValueForKey(this, "NSE_EUIN");
        request.iin = getIntent().getStringExtra("iin");
        request.transactionCount = Integer.toString(products.length());
        List<SwitchTransactionRequest.ChildTransaction> children = new ArrayList<>();
        for (int i = 0; i < products.length(); i++) {
            JSONObject product = products.getJSONObject(i);
            SwitchTransactionRequest.ChildTransaction child = new SwitchTransactionRequest.ChildTransaction();
            child.amc = product.getString("amc_code");
            child.folio = product.getString("folio").split("/")[0];
            child.sourceProductCode = product.getString("prod_code");
            // The switch target product and its reinvest flag come from the line's tgt_ fields.
            child.targetProductCode = product.getString("tgt_prod_code");
            child.targetReinvest = product.getString("tgt_reinv_flag");
            String[] volume = volume(product);
            child.allUnits = volume[0];
            child.amountUnitType = volume[1];
            child.amountUnit = volume[2];
            children.add(child);
        }
        SwitchTransactionRequest switchRequest = new SwitchTransactionRequest();
        switchRequest.setRequest(request);
        switchRequest.setTransactions(children);
        return switchRequest;
    }

    /** all_units, amt_unit_type and amt_unit of a cart line: all its units, some units, or an amount. */
    private static String[] volume(JSONObject product) throws JSONException {
        // Any all_units other than N, in any case, means the whole holding. Example: "Y" gives
        // {"Y","Unit",txn_units}; "N" with txn_amount "500" gives {"N","Amount","500"}; "N" with
        // an empty txn_amount falls back to {"N","Unit",txn_units}.
        boolean all = !"N".equalsIgnoreCase(product.getString("all_units"));
        boolean units = all || product.getString("txn_amount").isEmpty();
        return new String[]{all ? "Y" : "N", units ? "Unit" : "Amount", product.getString(units ? "txn_units" : "txn_amount")};
    }

    private GenericCallBackWrapper<String> callback() {
        return new GenericCallBackWrapper<>(this, new GenericResponseInterface<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                // A body that is not XML parses to an empty map, so first returns null and the
                // reply is treated as failed with an empty message list.
                Map<String, List<String>> reply = parse(response.body());
                if ("0".equals(first(reply, "service_return_code"))) {
                    clearCart();
                } else {
                    StringBuilder errors = new StringBuilder();
                    // Each return_msg is listed on its own line behind "- "; a reply without any
                    // gives an empty dialog body.
                    for (String error : reply.containsKey("return_msg") ? reply.get("return_msg") : new ArrayList<String>()) {
                        errors.append("\n- ").append(error).append("\n");
                    }
                    new AlertDialog.Builder(RedeemSwitchActivity.this).setTitle("Request failed!").setMessage(errors)
                            .setPositiveButton("Close", (dialog, which) -> finish()).show();
                }
            }

            @Override
            public void onResponseError() {
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                // A transport failure toasts the generic error and closes the screen.
                failed();
            }
        });
    }

    private void failed() {
        Toast.makeText(this, getString(R.string.generic_error), Toast.LENGTH_LONG).show();
        finish();
    }

    /** Deletes the ordered cart lines; the order stands whatever that returns. */
    private void clearCart() {
        Map<String, Object> params = new HashMap<>();
        // The session's login, password and current investor id identify the cart; del names the
        // ordered lines.
        params.put("log", SessionUtil.getValueForKey(this, "username"));
        params.put("pwd", SessionUtil.getValueForKey(this, "password"));
        params.put("svc", "deletecart");
        params.put("invid", SessionUtil.getValueForKey(this, "currentInvestorId"));
        params.put("del", ids);
        RestClient.callService(this, params, new GenericCallBackWrapper<>(this, new GenericResponseInterface<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                // All three outcomes show success, because the order has already been accepted by
                // this point.
                showSuccess();
            }

            @Override
            public void onResponseError() {
                showSuccess();
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                showSuccess();
            }
        }));
    }

    private void showSuccess() {
        // Not cancellable, so the only way out is the button, which goes to the home.
        new AlertDialog.Builder(this).setTitle("Great!").setCancelable(false)
                .setMessage("Your transaction is successfully posted and is awaiting your final approval!\nApprove the link sent on your E mail.")
                .setPositiveButton("Back to Dashboard", (dialog, which) -> Utility.goToHome(this)).show();
    }

    /** Each element's texts by tag name, in document order; empty when the reply is no XML. */
    private static Map<String, List<String>> parse(String xml) {
        Map<String, List<String>> map = new HashMap<>();
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new StringReader(xml));
            String tag = null;
            // Text is recorded only between a start tag and the next tag event. Clearing the tag
            // at each end tag drops the text that falls after a closing tag.
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    tag = parser.getName();
                } else if (event == XmlPullParser.END_TAG) {
                    tag = null;
                } else if (event == XmlPullParser.TEXT && tag != null) {
                    if (!map.containsKey(tag)) {
                        map.put(tag, new ArrayList<>());
                    }
                    // Repeated tags append in document order, so two AC_NO elements give a
                    // two-element list.
                    map.get(tag).add(parser.getText());
                }
            }
        } catch (Exception ex) {
            // A parse error, or a null body that makes StringReader throw, ends the walk; whatever
            // was collected so far is returned.
            ex.printStackTrace();
        }
        return map;
    }

    private static String first(Map<String, List<String>> map, String tag) {
        // Null for an absent tag; a present tag always has at least one text, since its list is
        // created only when a text is added.
        return map.containsKey(tag) ? map.get(tag).get(0) : null;
    }
}
