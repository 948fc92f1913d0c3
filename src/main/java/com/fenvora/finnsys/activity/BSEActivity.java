/*
 * Places mutual fund orders for the cart items passed in the intent, then takes the user through
 * two-factor authentication and, for some order types, payment. The flow is chained: onCreate
 * starts initiateTransaction, which gets a session password, and startTransaction then queues one
 * request per product in the shared requests list and zips them. The zipped results are tallied
 * into successCount, failCount, errors and ids, and showResult, clearCart and
 * showTwoFactorAuthDialog act on those totals. Proceeding leads on to initiateTwoFactorAuth,
 * load2FaPage, showCompletionDialog, and then proceedToPayment and loadPaymentGateway. subTxnType
 * picks the request type, the result element and the dialog text at every step.
 */
package com.fenvora.finnsys.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.fenvora.finnsys.R;
import com.fenvora.finnsys.api.GenericCallBackWrapper;
import com.fenvora.finnsys.api.GenericResponseInterface;
import com.fenvora.finnsys.api.RestClient;
import com.fenvora.finnsys.common.Config;
import com.fenvora.finnsys.common.DialogUtil;
import com.fenvora.finnsys.common.NetworkUtil;
import com.fenvora.finnsys.common.SessionUtil;
import com.fenvora.finnsys.common.URLConstants;
import com.fenvora.finnsys.common.Utility;
import com.fenvora.finnsys.model.bse.LumpSumOrderRequest;
import com.fenvora.finnsys.model.bse.MFOrderGetPasswordRequest;
import com.fenvora.finnsys.model.bse.MFUploadServiceGetPasswordRequest;
import com.fenvora.finnsys.model.bse.MFUploadServiceRequest;
import com.fenvora.finnsys.model.bse.SipOrderRequest;
import com.fenvora.finnsys.model.bse.SwitchOrderRequest;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Each activity instance handles one cart submission, because the counters and request list below
 * are never reset.
 */
public class BSEActivity extends AbstractBSEActivity {

    /**
     * Read from the intent. The code handles "S" as SIP, "W" as switch and "N" as lumpsum
     * purchase, and sends any other value through placeOrder as a redemption ("R").
     */
    private String subTxnType;
    /**
     * successCount and failCount cover the first order batch plus any cut-off retry batch, and are
     * read by showResult, the dialogs and the notification.
     */
    private int successCount = 0;
    private int failCount = 0;
    /**
     * One line per failed product, as "prod_name - message", appended in the order the results are
     * read.
     */
    private String errors = "";
    /**
     * A comma-separated list of the cart item ids whose orders succeeded, sent to the server by
     * clearCart.
     */
    private String ids = "";
    /**
     * Set to true for every SIP built in placeSipOrder. showCompletionDialog reads it to decide
     * whether a SIP goes on to payment.
     */
    private boolean firstOrderRequired = true;

    /**
     * Filled by placeOrder, placeSwitchOrder and placeSipOrder. startTransaction only subscribes
     * to these through Observable.zip, and the list is replaced before the retry batch is queued.
     */
    private List<Observable<String>> requests = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bse);
        getSupportActionBar().setTitle("BSE Gateway");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(
                ContextCompat.getDrawable(this, R.drawable.ic_back_arrow_white));
        // This must be read before initiateTransaction, since every later branch tests it.
        subTxnType = getIntent().getStringExtra("subTxnType");
        // With no connection, nothing is requested and only the no-internet dialog is shown.
        if(NetworkUtil.isConnectedToInternet(this)){
            initiateTransaction();
        } else {
            DialogUtil.showNoInternetConnectionDialog(this);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar up arrow set in onCreate behaves exactly like the back button.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * The first network step gets a password for order calls using the stored user id and
     * password, and passes it to startTransaction.
     */
    private void initiateTransaction(){

        MFOrderGetPasswordRequest request = new MFOrderGetPasswordRequest();
        request.aHeader.action = "http://bsestarmf.in/MFOrderEntry/getPassword";
        request.aHeader.to = "https://bsestarmf.in/MFOrderEntry/MFOrder.svc/Secure";

        request.body.object.aUserId = SessionUtil.getValueForKey(this, "BSE_USER_ID");
        request.body.object.bPassword = SessionUtil.getValueForKey(this, "BSE_PWD");

        // The call runs on an io thread, and its result is handled on the main thread so dialogs
        // can be shown.
        RestClient.callMFOrder(request)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    // The result is read as pipe-separated fields. The code treats a first field
                    // of "100" as success, and the second field is either the password for the
                    // order calls or an error message.
                    String values = parseResponse(response, "getPasswordResult");
                    // An empty result shows nothing and ends the flow here.
                    if(!TextUtils.isEmpty(values)){
                        String[] val = values.split("\\|");
                        if("100".equalsIgnoreCase(val[0])){
                            startTransaction(val[1]);
                        } else {
                            DialogUtil.showErrorDialog(this, "Error", val[1]);
                        }
                    }
                }, t -> DialogUtil.showErrorDialog(this, "Error", getString(R.string.error_generic_with_error_code) + t.getMessage()));
    }

    /**
     * Every order is built with the same xPassword. The results are then matched back to products
     * by index to update the counters.
     */
    private void startTransaction(final String xPassword) {
        try {
            // Each product object must hold the keys read below, such as id, prod_code, prod_name,
            // folio and txn_amount, or getString throws JSONException.
            final JSONArray products = new JSONArray(getIntent().getStringExtra("selectedProducts"));
            // Requests are queued in array order, so zip result i belongs to product i.
            for(int i=0; i<products.length(); i++){
                if("S".equalsIgnoreCase(subTxnType)){
                    placeSipOrder(xPassword, products.getJSONObject(i));
                } else if ("W".equalsIgnoreCase(subTxnType)){
                    placeSwitchOrder(xPassword, products.getJSONObject(i));
                } else {
                    placeOrder(xPassword, products.getJSONObject(i));
                }
            }
            // zip emits only after every request has returned. If any request fails, the error
            // dialog is shown instead and none of the results are tallied.
            Observable.zip(requests, objects -> {
                String response = "";
                final JSONArray retries = new JSONArray();

                // The result element name differs by order type and must match the request built
                // for that type.
                for(int i=0; i<objects.length; i++){
                    if("S".equalsIgnoreCase(subTxnType)){
                        response = parseResponse((String) objects[i], "xsipOrderEntryParamResult");
                    } else if ("W".equalsIgnoreCase(subTxnType)){
                        response = parseResponse((String) objects[i], "switchOrderEntryParamResult");
                    } else {
                        response = parseResponse((String) objects[i], "orderEntryParamResult");
                    }
                    if(!TextUtils.isEmpty(response)){
                        // The code reads the eighth field as the status, where "0" means success,
                        // and the seventh as the message. A response whose fields[7] is "0" adds
                        // one to successCount and adds the product id to ids.
                        String[] fields = response.split("\\|");
                        if("0".equalsIgnoreCase(fields[7])){
                            successCount++;
                            // A comma is added only between entries, so ids becomes "12", then
                            // "12,15".
                            if(!TextUtils.isEmpty(ids)){
                                ids += ",";
                            }
                            ids += products.getJSONObject(i).getString("id");
                        } else {
                            JSONObject product = products.getJSONObject(i);
                            // Lumpsum orders past cut-off time are retried without the "-L0" scheme suffix
                            if(fields[6].contains("CUT OFF TIME CROSSED") && "N".equalsIgnoreCase(subTxnType) &&
                            product.getString("prod_code").endsWith("-L0")){
                                // This changes the product in place, so the retry sends the code
                                // without the suffix: "ABC-L0" becomes "ABC". It is not counted as
                                // failed yet.
                                product.put("prod_code", product.getString("prod_code").replace("-L0",""));
                                retries.put(product);
                            } else {
                                // This failure is final, because only lumpsum cut-off failures are
                                // retried.
                                failCount++;
                                errors += products.getJSONObject(i).getString("prod_name") + " - " + fields[6] + "\n";
                            }
                        }
                    }
                }

                // Retries exist only for lumpsum orders, so placeOrder is always the right builder
                // for them.
                if(retries.length() > 0){
                    // The list is replaced so the second zip covers only the retried products, and
                    // its result i matches retries item i.
                    requests = new ArrayList<>();
                    for(int i=0; i<retries.length(); i++){
                        placeOrder(xPassword, retries.getJSONObject(i));
                    }

                    // The retry zip runs inside the first zip's function, so showResult waits
                    // until the retry results have been added to the same counters.
                    Observable.zip(requests, objects1 -> {
                        for(int i=0; i<objects1.length; i++){
                            String retryResponse = parseResponse((String) objects1[i], "orderEntryParamResult");
                            if(!TextUtils.isEmpty(retryResponse)){
                                String[] fields = retryResponse.split("\\|");
                                if("0".equalsIgnoreCase(fields[7])){
                                    successCount++;
                                    if(!TextUtils.isEmpty(ids)){
                                        ids += ",";
                                    }
                                    ids += retries.getJSONObject(i).getString("id");
                                } else {
                                    failCount++;
                                    errors += retries.getJSONObject(i).getString("prod_name") + " - "+ fields[6] + "\n";
                                }
                            }
                        }
                        // Exactly one showResult call happens per submission: either here after
                        // the retries, or below when there are none.
                        showResult();
                        return new Object();
                    }).subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(o -> {}, t -> DialogUtil.showErrorDialog(this, "Error", getString(R.string.error_generic_with_error_code) + t.getMessage()));

                } else {
                    showResult();
                }
                // The returned object is only a placeholder, and the subscriber ignores it. Only
                // the error callback has any effect.
                return new Object();
            }).subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Consumer<Object>() {
                        @Override
                        public void accept(Object o) throws Exception {

                        }
                    }, t -> DialogUtil.showErrorDialog(this, "Error", getString(R.string.error_generic_with_error_code) + t.getMessage()));

        } catch (JSONException e) {
            // A malformed selectedProducts string, or a missing key, is only printed, and no
            // dialog is shown.
            e.printStackTrace();
        }
    }

    /**
     * This is called from inside a zip function, so it can run off the main thread.
     */
    private void showResult(){
        // Any success at all moves the flow on to clearing the cart. Only a fully failed
        // submission ends in the failure dialog.
        if(successCount > 0){
            clearCart(ids);
        } else {
            // runOnUiThread is needed because the zip function runs before observeOn switches to
            // the main thread. Closing the dialog finishes the activity.
            runOnUiThread(() -> new AlertDialog.Builder(BSEActivity.this)
                    .setTitle("Request Failed!")
                    .setCancelable(false)
                    .setMessage(failCount + " orders requested.\n" + failCount + " orders failed.\n" + errors)
                    .setPositiveButton("Close", (dialogInterface, i) -> {
                        finish();
                    }).show());
        }
    }

    /**
     * Builds a lumpsum purchase when subTxnType is "N", and a redemption for every other type that
     * reaches here.
     */
    private void placeOrder(String xPassword, JSONObject product) throws JSONException {
        LumpSumOrderRequest request = new LumpSumOrderRequest();
        request.aHeader.action = "http://bsestarmf.in/MFOrderEntry/orderEntryParam";
        request.aHeader.to = "https://bsestarmf.in/MFOrderEntry/MFOrder.svc/Secure";
        String iin = getIntent().getStringExtra("iin");
        // Each order gets a new number from getOrderNumber.
        request.body.object.bTransNo = getOrderNumber();
        request.body.object.dUserId = SessionUtil.getValueForKey(this, "BSE_USER_ID");
        request.body.object.eMemberId = SessionUtil.getValueForKey(this, "BSE_MEMBER_ID");
        request.body.object.fClientCode = iin;
        request.body.object.gSchemeCode = product.getString("prod_code");
        // A purchase always sends txn_amount as the order value.
        if("N".equalsIgnoreCase(subTxnType)) {
            request.body.object.hBuySell = "P";
            request.body.object.kOrderVal = product.getString("txn_amount");
        } else {
            // A redemption sends the bank account from the intent and passes the all_units flag
            // through as given.
            request.body.object.hBuySell = "R";
            request.body.object.zbParam3 = getIntent().getStringExtra("bankAccountNo");
            request.body.object.mAllRedeem = product.getString("all_units");
            // A partial redemption sends units only when txn_amount is an empty string; otherwise
            // it sends the amount. For example, txn_amount "" with txn_units "12.5" sets lQty to
            // "12.5". With all_units other than "N", neither is set.
            if("N".equalsIgnoreCase(product.getString("all_units"))) {
                if ("".equalsIgnoreCase(product.getString("txn_amount")))  {
                    request.body.object.lQty = product.getString("txn_units");
                } else {
                    request.body.object.kOrderVal = product.getString("txn_amount");
                }
            }
        }
        request.body.object.nFolioNo = product.getString("folio");
        request.body.object.sEUIN = SessionUtil.getValueForKey(this, "BSE_EUIN");
        request.body.object.xPassword = xPassword;

        // A missing pur_type defaults to "F", and only "A" marks the order as ADDITIONAL.
        if("A".equalsIgnoreCase(product.optString("pur_type", "F"))){
            request.body.object.iBuySellType = "ADDITIONAL";
        }

        // Nothing is sent here. The Observable is only added to the shared list that
        // startTransaction zips.
        requests.add(RestClient.callMFOrder(request));
    }

    /**
     * Builds a switch from prod_code to tgt_prod_code, using the same units-or-amount rule as
     * redemptions.
     */
    private void placeSwitchOrder(String xPassword, JSONObject product) throws JSONException {
        SwitchOrderRequest request = new SwitchOrderRequest();
        request.aHeader.action = "http://bsestarmf.in/MFOrderEntry/switchOrderEntryParam";
        request.aHeader.to = "https://bsestarmf.in/MFOrderEntry/MFOrder.svc/Secure";
        String iin = getIntent().getStringExtra("iin");
        request.body.object.bTransNo = getOrderNumber();
        request.body.object.dUserId = SessionUtil.getValueForKey(this, "BSE_USER_ID");
        request.body.object.eMemberId = SessionUtil.getValueForKey(this, "BSE_MEMBER_ID");
        request.body.object.fClientCode = iin;
        request.body.object.gFromSchemeCd = product.getString("prod_code");
        request.body.object.gToSchemeCd = product.getString("tgt_prod_code");
        request.body.object.nFolioNo = product.getString("folio");
        request.body.object.sEUIN = SessionUtil.getValueForKey(this, "BSE_EUIN");
        request.body.object.xPassword = xPassword;
        request.body.object.mAllUnitsFlag = product.getString("all_units");
        // With all_units "N", an empty txn_amount sends txn_units as switch units; otherwise the
        // amount is sent.
        if("N".equalsIgnoreCase(product.getString("all_units"))) {
            if ("".equalsIgnoreCase(product.getString("txn_amount")))  {
                request.body.object.lSwitchUnits = product.getString("txn_units");
            } else {
                request.body.object.kOrderVal = product.getString("txn_amount");
            }
        }
        requests.add(RestClient.callMFOrder(request));
    }

    /**
     * Builds a SIP registration. The start date is reformatted, and the installment count is
     * derived from the start and end dates and sip_freq.
     */
    private void placeSipOrder(String xPassword, JSONObject product) throws JSONException {
        SipOrderRequest request = new SipOrderRequest();
        request.aHeader.action = "http://bsestarmf.in/MFOrderEntry/xsipOrderEntryParam";
        request.aHeader.to = "https://bsestarmf.in/MFOrderEntry/MFOrder.svc/Secure";

        // Input dates use a day, abbreviated month, year pattern parsed with the default locale.
        // They are sent as dd/MM/yyyy.
        SimpleDateFormat formatter = new SimpleDateFormat("dd-MMM-yyyy");
        SimpleDateFormat bseFormatter = new SimpleDateFormat("dd/MM/yyyy");
        String iin = getIntent().getStringExtra("iin");
        request.body.object.bUniqueRefNo = getOrderNumber();
        request.body.object.cSchemeCode = product.getString("prod_code");
        request.body.object.dMemberCode = SessionUtil.getValueForKey(this, "BSE_MEMBER_ID");
        request.body.object.eClientCode = iin;
        request.body.object.fUserId = SessionUtil.getValueForKey(this, "BSE_USER_ID");
        try {
            // If parsing fails, jStartDate is left unset and only the stack trace is printed.
            request.body.object.jStartDate = bseFormatter.format(formatter.parse(product.getString("sip_st_date")));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // Calendar.getInstance starts at the current time. A date that fails to parse therefore
        // leaves "now" in place, and the installment count is computed from it.
        Calendar startDate = Calendar.getInstance();
        try {
            startDate.setTime(formatter.parse(product.getString("sip_st_date")));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        Calendar endDate = Calendar.getInstance();
        try {
            endDate.setTime(formatter.parse(product.getString("sip_en_date")));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // An unrecognised sip_freq leaves frequencyType empty and nNoOfInstallment unset.
        String freq = product.getString("sip_freq");
        String frequencyType = "";
        if("WD".equalsIgnoreCase(freq)){
            long start = startDate.getTimeInMillis();
            long diff = endDate.getTimeInMillis() - start;
            // Weekly counts whole days divided by 7, truncated. A 30-day span gives 4
            // installments.
            long days = diff / (24 * 60 * 60 * 1000);
            long weeks = days / 7;
            request.body.object.nNoOfInstallment = weeks;
            frequencyType = "WEEKLY";
        } else if ("OM".equalsIgnoreCase(freq)){
            int diffYear = endDate.get(Calendar.YEAR) - startDate.get(Calendar.YEAR);
            // The month-based frequencies count calendar-month differences and ignore the day of
            // the month. For a start in March and an end in February of the next year, 1*12 + 1 -
            // 2 = 11 months: OM gives 11, Q gives 3, H gives 1 and Y gives 0.
            int months = diffYear * 12 + endDate.get(Calendar.MONTH) - startDate.get(Calendar.MONTH);
            request.body.object.nNoOfInstallment = months;
            frequencyType = "MONTHLY";
        } else if ("Q".equalsIgnoreCase(freq)){
            int diffYear = endDate.get(Calendar.YEAR) - startDate.get(Calendar.YEAR);
            int months = diffYear * 12 + endDate.get(Calendar.MONTH) - startDate.get(Calendar.MONTH);
            request.body.object.nNoOfInstallment = months/3;
            frequencyType = "QUARTERLY";
        } else if ("H".equalsIgnoreCase(freq)){
            int diffYear = endDate.get(Calendar.YEAR) - startDate.get(Calendar.YEAR);
            int months = diffYear * 12 + endDate.get(Calendar.MONTH) - startDate.get(Calendar.MONTH);
            request.body.object.nNoOfInstallment = months/6;
            frequencyType = "SEMI-ANNUALLY";
        } else if ("Y".equalsIgnoreCase(freq)){
            int diffYear = endDate.get(Calendar.YEAR) - startDate.get(Calendar.YEAR);
            int months = diffYear * 12 + endDate.get(Calendar.MONTH) - startDate.get(Calendar.MONTH);
            request.body.object.nNoOfInstallment = months/12;
            frequencyType = "ANNUALLY";
        }

        request.body.object.kFrequencyType = frequencyType;
        request.body.object.mInstallmentAmount = product.getString("txn_amount");
        request.body.object.pFolioNo = product.getString("folio");
        // Every SIP is sent with the first-order flag set to "Y".
        request.body.object.qFirstOrderFlag = "Y";
        firstOrderRequired = true;
        String mandateType = getIntent().getStringExtra("mandateType");
        // Mandate types "X" and "N" send the intent's mandate_id as sMandateID. Any other type,
        // including a missing one, sends it in zzzParam2.
        if("X".equalsIgnoreCase(mandateType) || "N".equalsIgnoreCase(mandateType)){
            request.body.object.sMandateID = getIntent().getStringExtra("mandate_id");
        } else {
            request.body.object.zzzParam2 = getIntent().getStringExtra("mandate_id");
        }
        request.body.object.uEuin = SessionUtil.getValueForKey(this, "BSE_EUIN");
        request.body.object.zPassword = xPassword;

        requests.add(RestClient.callMFOrder(request));
    }

    /**
     * Counts 2FA retries across calls and is never reset, so at most 12 retries happen, 5000 ms
     * apart.
     */
    int retryCount = 0;

    /**
     * Asks the service for the 2FA page URL for this client. On success it loads that page;
     * otherwise it retries or shows an error.
     */
    private void initiateTwoFactorAuth(){
        ((TextView)findViewById(R.id.tvLoadingMessage)).setText("Loading 2 Factor Auth Page may take upto 120 seconds. Please be patient...");
        JSONObject twoFARequest = new JSONObject();

        try {
            twoFARequest.put("loginId", SessionUtil.getValueForKey(this, "BSE_USER_ID"));
            twoFARequest.put("password", SessionUtil.getValueForKey(this, "BSE_PWD"));
            twoFARequest.put("membercode", SessionUtil.getValueForKey(this, "BSE_MEMBER_ID"));
            twoFARequest.put("clientcode", getIntent().getStringExtra("iin"));
            twoFARequest.put("primaryholder", "1");
            twoFARequest.put("loopbackURL", "");
            twoFARequest.put("internalrefno", "123456");
            twoFARequest.put("allowloopBack", "");
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }

        // The request body is the JSON object above serialized as a string, and the result arrives
        // through a Retrofit callback.
        RestClient.callMfOrder2Fa(twoFARequest.toString(), new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                try {
                    // A null body becomes an empty string, which JSONObject rejects. That reaches
                    // the catch below, which reports the HTTP status code.
                    JSONObject jsonObject = new JSONObject(response.body() == null ? "" : response.body());
                    // "100" in ResponseCode is treated as success, and ResponseString then holds
                    // the URL to load.
                    if("100".equalsIgnoreCase(jsonObject.getString("ResponseCode"))){
                        ((TextView)findViewById(R.id.tvLoadingMessage)).setText("");
                        load2FaPage(jsonObject.getString("ResponseString"));
                    } else if(retryCount < 12 && (jsonObject.getString("ResponseString").contains("AUTHENTICATION IS ALREADY DONE")
                    || jsonObject.getString("ResponseString").contains("NO ORDERS FOUND"))){
                        retryCount++;
                        new android.os.Handler().postDelayed(() -> {
                            initiateTwoFactorAuth();
                        }, 5000);
                    } else {
                        if (retryCount < 12) {
                            retryCount++;
                            new android.os.Handler().postDelayed(() -> {
                                initiateTwoFactorAuth();
                            }, 5000);
                        } else {
                            String errorMsg = getString(R.string.error_generic_with_error_code) + jsonObject.getString("ResponseString");
                            DialogUtil.showDialog(BSEActivity.this, getString(R.string.dialog_title_error), errorMsg);
                        }
                    }
                } catch (JSONException e) {
                    // Unparseable JSON or a missing key is reported with the HTTP status code
                    // rather than a message.
                    String errorMsg = getString(R.string.error_generic_with_error_code) + response.code();
                    DialogUtil.showDialog(BSEActivity.this, getString(R.string.dialog_title_error), errorMsg);
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                String errorMsg = getString(R.string.error_generic_with_error_code) + t.getMessage();
                DialogUtil.showDialog(BSEActivity.this, getString(R.string.dialog_title_error), errorMsg);
            }
        });
    }

    /**
     * Shows the 2FA page. The completion dialog appears once the browser finishes loading a URL
     * containing PurchaseRedirectPage.aspx.
     */
    private void load2FaPage(String url){
        WebView webView = findViewById(R.id.gateway_webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient(){

            @Override
            public void onPageFinished(WebView view, String url) {
                findViewById(R.id.progress_bar).setVisibility(View.GONE);
                // onPageFinished fires for every page loaded, including redirects. Each finished
                // URL is tested, and the dialog opens on each match.
                if(url.contains("PurchaseRedirectPage.aspx")) {
                    showCompletionDialog();
                }
            }
        });
        webView.loadUrl(url);
    }

    /**
     * Two chained calls: a password from the upload service, then the MFAPI request whose result
     * holds the payment gateway URL.
     */
    private void proceedToPayment(){
        findViewById(R.id.gateway_webview).setVisibility(View.GONE);
        findViewById(R.id.progress_bar).setVisibility(View.VISIBLE);
        MFUploadServiceGetPasswordRequest getPasswordRequest = new MFUploadServiceGetPasswordRequest();
        getPasswordRequest.aHeader.action = "http://www.bsestarmf.in/2016/01/IStarMFWebService/getPassword";
        getPasswordRequest.aHeader.to = "https://www.bsestarmf.in/StarMFWebService/StarMFWebService.svc/Secure";

        getPasswordRequest.body.object.aUserId = SessionUtil.getValueForKey(this, "BSE_USER_ID");
        getPasswordRequest.body.object.bMemberId = SessionUtil.getValueForKey(this, "BSE_MEMBER_ID");
        getPasswordRequest.body.object.cPassword = SessionUtil.getValueForKey(this, "BSE_PWD");

        RestClient.callMFUploadService(getPasswordRequest, new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                String values = parseResponse(response.body(), "getPasswordResult");
                if(!TextUtils.isEmpty(values)){
                    String[] val = values.split("\\|");
                    if("100".equalsIgnoreCase(val[0])){
                        MFUploadServiceRequest paymentRequest = new MFUploadServiceRequest();
                        paymentRequest.aHeader.action = "http://www.bsestarmf.in/2016/01/IStarMFWebService/MFAPI";
                        paymentRequest.aHeader.to = "https://www.bsestarmf.in/StarMFWebService/StarMFWebService.svc/Secure";
                        paymentRequest.body.object.bUserId = SessionUtil.getValueForKey(BSEActivity.this, "BSE_USER_ID");
                        // The password from the first call, not the stored one, authorizes the
                        // MFAPI call.
                        paymentRequest.body.object.cPassword = val[1];
                        paymentRequest.body.object.aFlag = "03";
                        // The param is member id, client code and return URL joined by "|".
                        // loadPaymentGateway watches for the txn.return.html part of that URL to
                        // detect completion.
                        paymentRequest.body.object.param = SessionUtil.getValueForKey(BSEActivity.this, "BSE_MEMBER_ID")
                                + "|" + getIntent().getStringExtra("iin") + "|" + (URLConstants.getBaseUrl(BSEActivity.this) + "txn.return.html");

                        RestClient.callMFUploadService(paymentRequest, new Callback<String>() {
                            @Override
                            public void onResponse(Call<String> call, Response<String> response) {
                                String values = parseResponse(response.body(), "MFAPIResult");
                                if(!TextUtils.isEmpty(values)){
                                    String[] val = values.split("\\|");
                                    if("100".equalsIgnoreCase(val[0])){
                                        // On a "100" status, the second field is loaded as the
                                        // gateway URL. Any other status shows that field as the
                                        // error.
                                        loadPaymentGateway(val[1]);
                                    } else {
                                        DialogUtil.showDialog(BSEActivity.this, getString(R.string.dialog_title_error), val[1]);
                                    }
                                } else {
                                    String errorMsg = getString(R.string.error_generic_with_error_code) + response.code();
                                    DialogUtil.showDialog(BSEActivity.this, getString(R.string.dialog_title_error), errorMsg);
                                }
                            }

                            @Override
                            public void onFailure(Call<String> call, Throwable t) {
                                String errorMsg = getString(R.string.error_generic_with_error_code) + t.getMessage();
                                DialogUtil.showDialog(BSEActivity.this, getString(R.string.dialog_title_error), errorMsg);
                            }
                        });
                    } else {
                        DialogUtil.showDialog(BSEActivity.this, getString(R.string.dialog_title_error), val[1]);
                    }
                } else {
                    String errorMsg = getString(R.string.error_generic_with_error_code) + response.code();
                    DialogUtil.showDialog(BSEActivity.this, getString(R.string.dialog_title_error), errorMsg);
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                String errorMsg = getString(R.string.error_generic_with_error_code) + t.getMessage();
                DialogUtil.showDialog(BSEActivity.this, getString(R.string.dialog_title_error), errorMsg);
            }
        });
    }

    /**
     * Hidden behind the progress bar until the first page finishes. The success dialog is shown
     * when the gateway redirects to the return page.
     */
    private void loadPaymentGateway(String url){
        WebView webView = findViewById(R.id.gateway_webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient(){

            @Override
            public void onPageFinished(WebView view, String url) {
                findViewById(R.id.progress_bar).setVisibility(View.GONE);
                findViewById(R.id.gateway_webview).setVisibility(View.VISIBLE);
                // The dialog uses the builder's default cancelability, so it can be dismissed
                // without going home.
                if(url.contains("txn.return.html")) {
                    new AlertDialog.Builder(BSEActivity.this).setTitle("Purchase successful!")
                            .setMessage("Congratulations! you have successfully completed the purchase.")
                            .setPositiveButton("Back to Dashboard", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    Utility.goToHome(BSEActivity.this);
                                }
                            }).show();
                }
            }
        });
        webView.loadUrl(url);
    }

    /**
     * Asks the server to delete the ordered cart items. Whatever the outcome, the flow continues
     * to the notification and the 2FA dialog.
     */
    private void clearCart(String ids){
        // Offline, nothing further happens: no notification and no dialog.
        if(NetworkUtil.isConnectedToInternet(this)){
            Map<String, Object> valuesMap = new HashMap<>();
            if(SessionUtil.hasKey(this, "username"))
                valuesMap.put("log", SessionUtil.getValueForKey(this, "username"));
            if(SessionUtil.hasKey(this, "password"))
                valuesMap.put("pwd", SessionUtil.getValueForKey(this, "password"));
            valuesMap.put("svc", "deletecart");
            valuesMap.put("invid", SessionUtil.getValueForKey(this, "currentInvestorId"));
            // ids holds only the successful items, so failed products stay in the cart.
            valuesMap.put("del", ids);
            RestClient.callService(this, valuesMap, new GenericCallBackWrapper(this, new GenericResponseInterface<String>() {
                @Override
                public void onResponse(Call<String> call, Response<String> response) {
                    // showResult calls clearCart only after a success, so this test passes here in
                    // every callback.
                    if(successCount > 0) {
                        sendSuccessNotification();
                    }

                    showTwoFactorAuthDialog();
                }

                @Override
                public void onResponseError() {
                    if(successCount > 0) {
                        sendSuccessNotification();
                    }

                    showTwoFactorAuthDialog();
                }

                @Override
                public void onFailure(Call<String> call, Throwable t) {
                    if(successCount > 0) {
                        sendSuccessNotification();
                    }

                    showTwoFactorAuthDialog();
                }
            }));
        }
    }

    /**
     * Summarises the batch by order type. Admin builds get a Close button that goes home. Other
     * builds get a Proceed button that starts initiateTwoFactorAuth. The dialog cannot be
     * cancelled, so one of these buttons must be chosen.
     */
    private void showTwoFactorAuthDialog(){
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        String msg = "";
        String title = "";
        if("N".equalsIgnoreCase(subTxnType)) {
            title = "Orders Created!";
            // For example, 3 successes and 1 failure in a non-admin build read "4 orders
            // requested.", "3 orders successful.", "1 orders failed." followed by the errors and
            // the 2FA note.
            msg += (successCount+failCount) + " orders requested.\n";
            if(Config.IS_ADMIN) {
                msg += "That's great! You have just booked "+ successCount + " orders for your client. Please advice your client to check their email for any confirmation links sent by BSE Star MF.\n";
                title = "Payment link(s) sent!";
                dialog.setPositiveButton("Close", (dialogInterface, i) -> {
                    Utility.goToHome(BSEActivity.this);
                });
            } else {
                msg += successCount + " orders successful.\n";
                dialog.setPositiveButton("Proceed", (dialogInterface, i) -> initiateTwoFactorAuth());
            }
            if(failCount > 0) {
                msg += failCount + " orders failed.\n" + errors;
            }
            if(!Config.IS_ADMIN) {
                msg += "\nAs per SEBI mandate, two factor authentication is required to complete this transaction. Please proceed to confirm your orders.";
            }
        } else if("S".equalsIgnoreCase(subTxnType)) {
            title = "Orders Created!";
            if(Config.IS_ADMIN) {
                title = "Great!";
                msg += "That's great! You have just booked "+ successCount + " SIP for your client. Please advice your client to check their email for any confirmation links sent by BSE Star MF.\n";
            } else {
                msg += "That's great! You have just booked "+ successCount + " SIP for you.\n";
            }
            if(failCount > 0) {
                msg += failCount + "  SIP requests failed due to following errors:\n" + errors;
            }
            if(!Config.IS_ADMIN) {
                msg += "\nAs per SEBI mandate, two factor authentication is required to complete this transaction. Please proceed to confirm your orders.";
                dialog.setPositiveButton("Proceed", (dialogInterface, i) -> initiateTwoFactorAuth());
            } else {
                dialog.setPositiveButton("Close", (dialogInterface, i) -> Utility.goToHome(BSEActivity.this));
            }
        } else if("R".equalsIgnoreCase(subTxnType)) {
            title = "Orders Created!";
            if(Config.IS_ADMIN) {
                title = "Great!";
                msg += "That's great! You have just completed "+ successCount + " redemption transactions for your client. Please advice your client to check their email for any confirmation links sent by BSE Star MF.\n";
            } else {
                msg += "That's great! You have just completed "+ successCount + " redemption transactions.\n";
            }
            if(failCount > 0) {
                msg += failCount + "  redemption requests failed due to following errors:\n" + errors;
            }
            if(!Config.IS_ADMIN) {
                msg += "\nAs per SEBI mandate, two factor authentication is required to complete this transaction. Please proceed to confirm your orders.";
                dialog.setPositiveButton("Proceed", (dialogInterface, i) -> initiateTwoFactorAuth());
            } else {
                dialog.setPositiveButton("Close", (dialogInterface, i) -> Utility.goToHome(BSEActivity.this));
            }
        } else if("W".equalsIgnoreCase(subTxnType)) {
            title = "Orders Created!";
            if(Config.IS_ADMIN) {
                title = "Great!";
                msg += "That's great! You have just completed "+ successCount + " switch transactions for your client. Please advice your client to check their email for any confirmation links sent by BSE Star MF.\n";
            } else {
                msg += "That's great! You have just completed "+ successCount + " switch transactions.\n";
            }
            if(failCount > 0) {
                msg += failCount + "  switch orders failed due to following errors:\n" + errors;
            }
            if(!Config.IS_ADMIN) {
                msg += "\nAs per SEBI mandate, two factor authentication is required to complete this transaction. Please proceed to confirm your orders.";
                dialog.setPositiveButton("Proceed", (dialogInterface, i) -> initiateTwoFactorAuth());
            } else {
                dialog.setPositiveButton("Close", (dialogInterface, i) -> Utility.goToHome(BSEActivity.this));
            }
        } else {
            title = "Orders Created!";
            if(!Config.IS_ADMIN) {
                msg += "\nAs per SEBI mandate, two factor authentication is required to complete this transaction. Please proceed to confirm your orders.";
                dialog.setPositiveButton("Proceed", (dialogInterface, i) -> initiateTwoFactorAuth());
            } else {
                title = "Great!";
                dialog.setPositiveButton("Close", (dialogInterface, i) -> Utility.goToHome(BSEActivity.this));
            }
        }
        // The title and message are applied last, because each branch above may overwrite the
        // title.
        dialog.setTitle(title)
                .setCancelable(false)
                .setMessage(msg)
                .show();
    }

    /**
     * Runs after the 2FA page redirects. Lumpsum orders, and SIPs with firstOrderRequired set, go
     * on to payment. All other types close to home.
     */
    private void showCompletionDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String msg = "";
        builder.setTitle("Authentication successful!");


        if("N".equalsIgnoreCase(subTxnType) || ("S".equalsIgnoreCase(subTxnType) && firstOrderRequired)){
            builder.setPositiveButton("Proceed to Payment", (dialogInterface, i) -> proceedToPayment());
            msg = "Congratulations you have successfully authenticated your orders. Please proceed to payment.";
        } else {
            // For "S", this inner branch is reached only when firstOrderRequired is false, so the
            // message without a payment link is the one shown.
            if("S".equalsIgnoreCase(subTxnType)) {
                if(firstOrderRequired) {
                    msg = "Congratulations you have successfully authenticated your SIP requests.\n\nYou will receive a link from BSE STAR MF on your email for completing first payment of your SIP.";
                } else {
                    msg = "Congratulations you have successfully authenticated your SIP requests.";
                }
            } else if("R".equalsIgnoreCase(subTxnType)) {
                msg = "Congratulations you have successfully authenticated your redemption requests.";
            } else if("W".equalsIgnoreCase(subTxnType)) {
                msg = "Congratulations you have successfully authenticated your switch requests.";
            } else {
                msg = "Congratulations you have successfully authenticated your orders.";
            }
            builder.setPositiveButton("Close", (dialogInterface, i) -> {
                Utility.goToHome(BSEActivity.this);
            });
        }

        builder.setCancelable(false)
                .setMessage(msg)
                .show();
    }

    /**
     * Sends the client a push message counting successful orders. The outcome is only printed to
     * standard output.
     */
    private void sendSuccessNotification(){
        String orderType = "";
        // A switch on a null subTxnType throws NullPointerException. An unlisted value leaves
        // orderType empty.
        switch (subTxnType){
            case "R" :
                orderType = "Redeem";
                break;
            case "S" :
                orderType = "SIP";
                break;
            case "W" :
                orderType = "Switch";
                break;
            case "N" :
                orderType = "Lumpsum";
                break;
        }

        Map<String, Object> valuesMap = new HashMap<>();
        if(SessionUtil.hasKey(this, "username"))
            valuesMap.put("log", SessionUtil.getValueForKey(this, "username"));
        if(SessionUtil.hasKey(this, "password"))
            valuesMap.put("pwd", SessionUtil.getValueForKey(this, "password"));
        valuesMap.put("svc", "msgtoclient");
        valuesMap.put("msgtyp", 3);
        valuesMap.put("ntitle", "Your " + orderType + " order(s) approval pending");
        valuesMap.put("nbody", successCount + " order(s) for transaction cart under "+ orderType +" has been processed. Please check your email and approve it.");
        RestClient.callService(this, valuesMap, new GenericCallBackWrapper(this, new GenericResponseInterface<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                System.out.println("done");
            }

            @Override
            public void onResponseError() {
                System.out.println("failed");
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                System.out.println("failed");
            }
        }));
    }

    /**
     * Joins the current epoch milliseconds with a five-digit random number from 10000 to 99999.
     * For example, 1234567890123 and 54321 give "123456789012354321".
     */
    private String getOrderNumber() {
        Random random = new Random();
        long id = Calendar.getInstance().getTimeInMillis();
        int randomInt = random.nextInt(90000) + 10000;
        return Long.toString(id) + Integer.toString(randomInt);
    }
}
