/*
 * Prepares and submits an online-payment purchase order, building on the inherited purchase flow.
 * On creation it fetches the IIN's registered banks on an IO thread and picks one account in
 * showBank. It shows the account and only then reveals the page. The inherited flow later asks
 * preparePurchaseTransactionRequest for the order and passes the reply to onPurchaseSuccess. The
 * bank field is the shared state between these steps: it is null until showBank sets it, and the
 * request reads it, so the order must not be built before the banks arrive. fetchBanks and query
 * are static so that RedeemSwitchActivity reuses the same bank lookup and call parameters.
 */
package com.fenvora.finnsys.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.fenvora.finnsys.R;
import com.fenvora.finnsys.api.RestClient;
import com.fenvora.finnsys.common.SessionUtil;
import com.fenvora.finnsys.common.URLConstants;
import com.fenvora.finnsys.model.nse.AchMandateReportRequest;
import com.fenvora.finnsys.model.nse.PurchaseTransactionRequest;
import com.fenvora.finnsys.model.nse.PurchaseTransactionRequest.ChildTransaction;
import com.fenvora.finnsys.model.nse.PurchaseTransactionRequest.ServiceRequest;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * NSE purchase paid online: by net banking or UPI (extra paymentMode OL or UPI, from
 * PaymentOptionActivity), or a SIP's first instalment by net banking once CreateOtmActivity has
 * registered the mandate that pays the rest (its extras name that mandate). The money leaves from
 * the IIN's bank the mandate names, else its first bank; the reply's payment link opens
 * PaymentGatewayActivity.
 */
public class NetBankingActivity extends AbstractNsePurchaseActivity {

    /**
     * The paying bank record: the one whose AC_NO matches the AC_NO extra, else the first record
     * listed.
     */
    private Map<String, String> bank;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_net_banking);
        getSupportActionBar().setTitle(getTitleText());
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(ContextCompat.getDrawable(this, R.drawable.ic_back_arrow_white));
        setup();
        // The fetch runs on the IO scheduler and delivers on the main thread because showBank
        // touches views; an error in the fetch, or one thrown inside showBank, toasts and closes
        // the screen.
        fetchBanks(this, getIntent().getStringExtra("iin")).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::showBank, error -> {
                    Toast.makeText(this, getString(R.string.generic_error), Toast.LENGTH_LONG).show();
                    finish();
                });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow behaves exactly like back.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private String getTitleText() {
        // Any paymentMode other than UPI, in any case, and a missing one, give the Net Banking
        // title; the same text is passed on as the gateway screen's title.
        return "UPI".equalsIgnoreCase(getIntent().getStringExtra("paymentMode")) ? "UPI" : "Net Banking";
    }

    /** The banks registered with an IIN (ADDL_BANK_MANDATE), as the gateway's XML. */
    static Observable<String> fetchBanks(Context context, String iin) {
        AchMandateReportRequest request = new AchMandateReportRequest();
        // The partner credentials come from the session; only the IIN comes from the caller.
        request.setApplicationId(SessionUtil.getValueForKey(context, "NSE_APPL_ID"));
        request.setBrokerCode(SessionUtil.getValueForKey(context, "NSE_BROK_CODE"));
        request.setPassword(SessionUtil.getValueForKey(context, "NSE_PWD"));
        request.setIin(iin);
        return RestClient.fetchAddlBankMandate(request, query(context, "ADDL_BANK_MANDATE"));
    }

    /** The query every NSE callApi call sends: the user's login, the encoded site and the API name. */
    static Map<String, Object> query(Context context, String apiName) {
        // A base URL ending in the /finnsys/app/ path is cut to its site root and then
        // URL-encoded; if encoding throws, the unencoded root is sent.
        String baseUrl = URLConstants.getBaseUrl(context).replace("/finnsys/app/", "");
        try {
            baseUrl = URLEncoder.encode(baseUrl, "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            ex.printStackTrace();
        }
        Map<String, Object> query = new HashMap<>();
        query.put("userName", SessionUtil.getValueForKey(context, "username"));
        query.put("password", SessionUtil.getValueForKey(context, "password"));
        query.put("baseUrl", baseUrl);
        query.put("apiName", apiName);
        return query;
    }

    private void showBank(String xml) {
        bankMandateData = parseBankMandate(xml);
        // The records are used only when the parsed code is "0" and a serviceResponse list exists;
        // a null parse or any other code counts as having no bank.
        if (bankMandateData != null && "0".equals(bankMandateData.get("code")) && bankMandateData.containsKey("serviceResponse")) {
            for (Map<String, String> record : (List<Map<String, String>>) bankMandateData.get("serviceResponse")) {
                // Example: records A, B and C with the AC_NO extra equal to B's give B, since A is
                // taken while bank is null and B then replaces it. Without the extra, nothing
                // equals null, so A stays. If several records match, the last one wins.
                if (bank == null || String.valueOf(record.get("AC_NO")).equals(getIntent().getStringExtra("AC_NO"))) {
                    bank = record;
                }
            }
            ((TextView) findViewById(R.id.bankName)).setText(bank.get("BANK_NAME"));
            ((TextView) findViewById(R.id.ac_num)).setText(bank.get("AC_NO"));
            // The page is revealed only once a bank is chosen, so the purchase cannot be started
            // without one.
            findViewById(R.id.progress_bar).setVisibility(View.GONE);
            findViewById(R.id.page_container).setVisibility(View.VISIBLE);
        } else {
            Toast.makeText(this, "You do not have any supported bank associated with your account.", Toast.LENGTH_LONG).show();
            finish();
        }
    }

    @Override
    protected PurchaseTransactionRequest preparePurchaseTransactionRequest() throws JSONException {
        JSONArray products = new JSONArray(getIntent().getStringExtra("selectedProducts"));
        ServiceRequest request = new ServiceRequest();
        request.applicationId = SessionUtil.getValueForKey(this, "NSE_APPL_ID");
        request.password = SessionUtil.getValueForKey(this, "NSE_PWD");
        request.brokerCode = SessionUtil.getValueForKey(this, "NSE_BROK_CODE");
        request.euin = SessionUtil.getValueForKey(this, "NSE_EUIN");
        request.iin = getIntent().getStringExtra("iin");
        request.subTransactionType = getIntent().getStringExtra("subTxnType");
        String paymentMode = getIntent().getStringExtra("paymentMode");
        // A missing paymentMode extra is sent as OL, the net-banking mode.
        request.paymentMode = paymentMode == null ? "OL" : paymentMode;
        // The one bank code of the chosen record fills all three bank-code fields.
        request.bankCode = bank.get("BANK_CODE");
        request.instrumentBank = bank.get("BANK_CODE");
        request.billDeskBankCode = bank.get("BANK_CODE");
        request.accountNumber = bank.get("AC_NO");
        request.ifscCode = bank.get("IFSC_CODE");
        // total is the inherited order amount; Double.toString writes 5000 as "5000.0".
        request.instrumentAmount = Double.toString(total);
        request.transactionCount = Integer.toString(products.length());
        // Asks for a payment link in the reply, which onPurchaseSuccess opens; clientUrl is the
        // page the payment returns to.
        request.returnPaymentLink = "Y";
        request.clientUrl = URLConstants.getBaseUrl(this) + "txn.return.html";
        // An AC_NO extra marks a SIP whose later instalments come from a mandate. Payment
        // mechanism M is set, and that mandate's bank, account, type, branch, amount and date
        // range are copied from the extras.
        if (getIntent().hasExtra("AC_NO")) {
            request.sipPaymech = "M";
            request.sipBank = getIntent().getStringExtra("BANK_CODE");
            request.sipAccountNumber = getIntent().getStringExtra("AC_NO");
            request.sipAccountType = getIntent().getStringExtra("ACC_TYPE");
            request.sipBranch = getIntent().getStringExtra("BRANCH_CITY");
            request.achAmount = getIntent().getStringExtra("amount");
            request.achFromDate = getIntent().getStringExtra("from_date");
            request.achEndDate = getIntent().getStringExtra("to_date");
        }

        List<ChildTransaction> children = new ArrayList<>();
        for (int i = 0; i < products.length(); i++) {
            JSONObject product = products.getJSONObject(i);
            ChildTransaction child = new ChildTransaction();
            child.amc = product.getString("amc_code");
            // Only the part before the first slash is sent, so "1234/56" becomes "1234"; a folio
            // without a slash is kept whole.
            child.folio = product.getString("folio").split("/")[0];
            child.productCode = product.getString("prod_code");
            child.reinvestFlag = product.getString("reinv_flag");
            child.amount = product.getString("txn_amount");
            // SIP fields are filled only for sub-transaction type S, in any case, and the SIP
            // amount is the line's own amount.
            if ("S".equalsIgnoreCase(request.subTransactionType)) {
                child.sipAmount = child.amount;
                child.sipPeriodDay = product.getString("sip_day");
                child.sipFrequency = product.getString("sip_freq");
                child.sipFromDate = product.getString("sip_st_date");
                child.sipEndDate = product.getString("sip_en_date");
                // An end date of 31-Dec-2099, compared case-insensitively, marks the SIP
                // perpetual; any other date is sent as a fixed end.
                child.perpetualFlag = "31-Dec-2099".equalsIgnoreCase(child.sipEndDate) ? "Y" : "N";
            }
            children.add(child);
        }
        PurchaseTransactionRequest purchaseTransactionRequest = new PurchaseTransactionRequest();
        purchaseTransactionRequest.setRequest(request);
        purchaseTransactionRequest.setTransactions(children);
        return purchaseTransactionRequest;
    }

    @Override
    protected void onPurchaseSuccess(Map<String, Object> response) {
        // The gateway screen gets the reply's payment link and the inherited ids and total; this
        // screen finishes so that back does not return to it.
        Intent intent = new Intent(this, PaymentGatewayActivity.class);
        intent.putExtra("title", getTitleText());
        intent.putExtra("payment_url", (String) response.get("payment_url"));
        intent.putExtra("ids", ids);
        intent.putExtra("subTxnType", getIntent().getStringExtra("subTxnType"));
        intent.putExtra("totalAmount", total);
        startActivity(intent);
        finish();
    }
}
