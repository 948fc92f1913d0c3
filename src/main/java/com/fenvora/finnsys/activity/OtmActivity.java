/*
 * Shows the investor's one time mandates (OTMs) for an IIN and, unless opened view-only, places a
 * purchase paid through the chosen mandate. onCreate picks a layout, hides the purchase controls
 * in view-only mode and calls fetchOtmDetails. That method combines two XML replies, the
 * additional bank mandates and the ACH mandate report, and parses both into maps before the main
 * thread fills the OTM and bank pickers. displayOtm sets selectedIndex and bankCode, which
 * preparePurchaseTransactionRequest reads later. After a successful purchase, clearCart runs, then
 * a notification and a success dialog follow; picking a bank instead opens CreateOtmActivity with
 * that bank's details.
 */
package com.fenvora.finnsys.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Xml;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.fenvora.finnsys.R;
import com.fenvora.finnsys.api.GenericCallBackWrapper;
import com.fenvora.finnsys.api.GenericResponseInterface;
import com.fenvora.finnsys.api.RestClient;
import com.fenvora.finnsys.common.Config;
import com.fenvora.finnsys.common.NetworkUtil;
import com.fenvora.finnsys.common.SessionUtil;
import com.fenvora.finnsys.common.URLConstants;
import com.fenvora.finnsys.common.Utility;
import com.fenvora.finnsys.model.nse.AchMandateReportRequest;
import com.fenvora.finnsys.model.nse.PurchaseTransactionRequest;
import com.fenvora.finnsys.model.nse.PurchaseTransactionRequest.ChildTransaction;
import com.fenvora.finnsys.model.nse.PurchaseTransactionRequest.ServiceRequest;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Fills in the purchase hooks preparePurchaseTransactionRequest and onPurchaseSuccess, and keeps
 * the parsed mandate data that those hooks and the pickers share.
 */
public class OtmActivity extends AbstractNsePurchaseActivity {

    /**
     * Parsed ACH report: "code" holds the service_return_code text and "serviceResponse" holds one
     * map per service_response record; null when the XML could not be parsed.
     */
    private Map<String, Object> achMandateData;
    /**
     * Picker labels in sorted order: the UMRN for usable mandates, or "<UNIQUE_REF_NO> - Pending"
     * for pending ones.
     */
    private List<String> otmList;
    /**
     * Index into otmList; set by displayOtm and read by preparePurchaseTransactionRequest, so the
     * request always uses the OTM last shown.
     */
    private int selectedIndex = 0;
    /**
     * Keyed by the same labels as otmList. If two records share a UMRN, otmList gets two labels
     * but this map keeps only the later record for both.
     */
    private Map<String, Map<String, String>> acceptedOtmData;
    /**
     * Taken from the bank record whose BANK_NAME equals the shown OTM's BANK_NAME; reset on each
     * displayOtm call.
     */
    private String bankCode, accountType, branch;
    /**
     * Read from the "viewOnly" intent extra, false when absent; it decides both the layout
     * controls and what happens when no OTM is found.
     */
    private boolean viewOnly = false;
    /**
     * bankList and bankDataList are filled together, so position i in the bank dialog names the
     * record at index i of bankDataList.
     */
    private List<String> bankList;
    private List<Map<String, String>> bankDataList;
    /**
     * The report records after sorting by status; this list is what setupDropDown walks.
     */
    private List<Map<String, String>> otmDataList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The custom layout is used only when both flags are false; any other combination uses the
        // common layout.
        if (!Config.IS_COMMON && !Config.IS_CUSTOM_WITH_COMMON_UI) {
            setContentView(R.layout.custom_activity_otm);
        } else {
            setContentView(R.layout.activity_otm);
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(ContextCompat.getDrawable(this, R.drawable.ic_back_arrow_white));

        viewOnly = getIntent().getBooleanExtra("viewOnly", false);
        // setup() runs only in purchase mode; view-only mode instead hides the total, purchase
        // button and cut-off notes.
        if (!viewOnly) {
            getSupportActionBar().setTitle("Select One Time Mandate");
            setup();
        } else {
            getSupportActionBar().setTitle("View OTMs");
            findViewById(R.id.tvTotalAmount).setVisibility(View.GONE);
            findViewById(R.id.total_amount).setVisibility(View.GONE);
            findViewById(R.id.btn_purchase).setVisibility(View.GONE);
            findViewById(R.id.tvChoose).setVisibility(View.GONE);
            findViewById(R.id.tvCutOffNote).setVisibility(View.GONE);
        }

        // Runs in both modes, since view-only mode still lists the mandates.
        fetchOtmDetails();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's home arrow acts like the back key; other items go to the base class.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected PurchaseTransactionRequest preparePurchaseTransactionRequest() throws JSONException {
        // Needs setupDropDown to have filled otmList and acceptedOtmData, or this line throws a
        // NullPointerException.
        String selectedOtm = otmList.get(selectedIndex);
        Map<String, String> otmData = acceptedOtmData.get(selectedOtm);
        // The "selectedProducts" extra must be a JSON array string; a malformed value throws
        // JSONException to the caller.
        JSONArray products = new JSONArray(getIntent().getStringExtra("selectedProducts"));

        PurchaseTransactionRequest purchaseTransactionRequest = new PurchaseTransactionRequest();
        ServiceRequest serviceRequest = new ServiceRequest();
        serviceRequest.applicationId = SessionUtil.getValueForKey(OtmActivity.this, "NSE_APPL_ID");
        serviceRequest.password = SessionUtil.getValueForKey(OtmActivity.this, "NSE_PWD");
        serviceRequest.brokerCode = SessionUtil.getValueForKey(OtmActivity.this, "NSE_BROK_CODE");
        serviceRequest.iin = getIntent().getStringExtra("iin");
        serviceRequest.subTransactionType = getIntent().getStringExtra("subTxnType");
        // bankCode comes from displayOtm and is null when no bank record matched the OTM's bank
        // name; it is sent both here and as instrumentBank.
        serviceRequest.bankCode = bankCode;
        serviceRequest.accountNumber = otmData.get("ACCOUNT_NO");
        serviceRequest.ifscCode = otmData.get("IFSC_CODE");
        serviceRequest.euin = SessionUtil.getValueForKey(OtmActivity.this, "NSE_EUIN");
        serviceRequest.paymentMode = "M";
        serviceRequest.instrumentBank = bankCode;
        // For a pending entry the record's UMRN_NO is sent as it is, since pending entries can be
        // selected too.
        serviceRequest.umrn = otmData.get("UMRN_NO");
        // One child transaction per product, so three products give "3".
        serviceRequest.transactionCount = Integer.toString(products.length());

        // The SIP-only fields are set when subTxnType equals "S", ignoring case.
        if ("S".equalsIgnoreCase(serviceRequest.subTransactionType)) {
            serviceRequest.sipPaymech = "M";
        }

        List<ChildTransaction> childTransactionList = new ArrayList<>();
        for (int index = 0; index < products.length(); index++) {
            JSONObject product = products.getJSONObject(index);
            ChildTransaction childTransaction = new ChildTransaction();

            childTransaction.amc = product.getString("amc_code");
            String receivedFolio = product.getString("folio");

            // Only the part before the first slash is kept: "12345/67" becomes "12345", and a
            // folio with no slash is sent unchanged.
            if (receivedFolio.contains("/")) {
                childTransaction.folio = receivedFolio.split("/")[0];
            } else {
                childTransaction.folio = receivedFolio;
            }

            childTransaction.productCode = product.getString("prod_code");
            childTransaction.reinvestFlag = product.getString("reinv_flag");
            childTransaction.amount = product.getString("txn_amount");

            if ("S".equalsIgnoreCase(serviceRequest.subTransactionType)) {
                String sipEndDate = product.getString("sip_en_date");
                // The SIP amount repeats txn_amount, so one product value fills both amount and
                // sipAmount.
                childTransaction.sipAmount = product.getString("txn_amount");
                childTransaction.sipPeriodDay = product.getString("sip_day");
                childTransaction.sipFrequency = product.getString("sip_freq");
                childTransaction.sipFromDate = product.getString("sip_st_date");
                childTransaction.sipEndDate = sipEndDate;
                // The perpetual flag is "Y" only when sip_en_date equals the fixed literal here,
                // ignoring case; any other end date gives "N".
                if ("31-Dec-2099".equalsIgnoreCase(sipEndDate)) {
                    childTransaction.perpetualFlag = "Y";
                } else {
                    childTransaction.perpetualFlag = "N";
                }
            }

            childTransactionList.add(childTransaction);
        }

        // Double.toString gives a decimal form, so a total of 1500 is sent as "1500.0".
        serviceRequest.instrumentAmount = Double.toString(this.total);
        purchaseTransactionRequest.setRequest(serviceRequest);
        purchaseTransactionRequest.setTransactions(childTransactionList);

        return purchaseTransactionRequest;
    }

    @Override
    protected void onPurchaseSuccess(Map<String, Object> response) {
        // The response is not read; clearCart then leads to the notification and the success
        // dialog.
        clearCart();
    }

    private void fetchOtmDetails() {
        // When offline only a short toast appears: nothing is fetched and the activity stays open.
        if (NetworkUtil.isConnectedToInternet(this)) {
            String brokerCode = SessionUtil.getValueForKey(this, "NSE_BROK_CODE");
            String applicationId = SessionUtil.getValueForKey(this, "NSE_APPL_ID");
            String password = SessionUtil.getValueForKey(this, "NSE_PWD");

            AchMandateReportRequest achMandateReportRequest = new AchMandateReportRequest();
            achMandateReportRequest.setApplicationId(applicationId);
            achMandateReportRequest.setBrokerCode(brokerCode);
            achMandateReportRequest.setPassword(password);
            achMandateReportRequest.setIin(getIntent().getStringExtra("iin"));

            List<Observable<String>> mandateData = new ArrayList<>();
            // The base URL loses its "/finnsys/app/" path and is then percent-encoded, so ':'
            // becomes %3A and '/' becomes %2F before it is sent as a parameter.
            String baseUrl = URLConstants.getBaseUrl(this).replace("/finnsys/app/", "");

            try {
                // UTF-8 is always supported in Java; if this ever threw, the unencoded base URL
                // would be sent.
                baseUrl = URLEncoder.encode(baseUrl, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            // The two parameter maps differ only in apiName.
            Map<String, Object> addlBankMandateParams = new HashMap<>();
            addlBankMandateParams.put("userName", SessionUtil.getValueForKey(this, "username"));
            addlBankMandateParams.put("password", SessionUtil.getValueForKey(this, "password"));
            addlBankMandateParams.put("baseUrl", baseUrl);
            addlBankMandateParams.put("apiName", "ADDL_BANK_MANDATE");

            // The order in which the observables are added fixes the indices in zip: results[0] is
            // the bank mandate reply and results[1] is the ACH report.
            mandateData.add(RestClient.fetchAddlBankMandate(achMandateReportRequest, addlBankMandateParams));

            Map<String, Object> achMandateReportParams = new HashMap<>();
            achMandateReportParams.put("userName", SessionUtil.getValueForKey(this, "username"));
            achMandateReportParams.put("password", SessionUtil.getValueForKey(this, "password"));
            achMandateReportParams.put("baseUrl", baseUrl);
            achMandateReportParams.put("apiName", "ACH_MANDATE_REPORT");

            mandateData.add(RestClient.fetchAchMandateReport(achMandateReportRequest, achMandateReportParams));

            // zip emits once, after both sources have emitted. Parsing happens inside the zip
            // function, before observeOn moves delivery to the main thread, and an exception in
            // either source or in the parsing goes to the error handler.
            Observable.zip(mandateData, results -> {
                bankMandateData = parseBankMandate((String) results[0]);
                achMandateData = parseAchMandateReport((String) results[1]);
                return new Object();
            }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Consumer<Object>() {
                        @Override
                        public void accept(Object dummyObject) throws Exception {
                            // Success needs both replies parsed and both codes equal to "0". For
                            // example, an ACH code of "1" in a lumpsum purchase takes the next
                            // branch and closes the screen.
                            if (bankMandateData != null && achMandateData != null
                                    && "0".equals(bankMandateData.get("code")) && "0".equals(achMandateData.get("code"))) {
                                setupDropDown();
                                setupBankDropDown();
                            } else if (!viewOnly && !"S".equalsIgnoreCase(getIntent().getStringExtra("subTxnType"))) {
                                Toast.makeText(OtmActivity.this, "You do not have any approved OTMs for this account.", Toast.LENGTH_LONG).show();
                                finish();
                            } else {
                                findViewById(R.id.no_otm).setVisibility(View.VISIBLE);
                                findViewById(R.id.progress_bar).setVisibility(View.GONE);
                                setupBankDropDown();
                            }
                        }
                    }, error -> {
                        // Any network or parsing error closes the screen after a generic message.
                        Toast.makeText(OtmActivity.this, getString(R.string.generic_error), Toast.LENGTH_LONG).show();
                        finish();
                    });
        } else {
            Toast.makeText(this, getString(R.string.internet_connection_error), Toast.LENGTH_SHORT).show();
        }
    }

    private void setupDropDown() {
        acceptedOtmData = new HashMap<>();
        otmList = new ArrayList<>();
        otmDataList = (List<Map<String, String>>) achMandateData.get("serviceResponse");

        // Sorts by ACH_MANDATE_STATUS in natural string order, so "ACCEPTED" records come before
        // "PENDING" ones and those before "RECEIVED BY EXCHANGE".
        Collections.sort(otmDataList, new MandateStatusComparator());

        for (Map<String, String> data : otmDataList) {
            // Records with one of these four statuses are listed by UMRN, except those whose
            // UMRN_NO is "PENDING", which are skipped.
            if ("ACCEPTED".equalsIgnoreCase(data.get("ACH_MANDATE_STATUS")) || "ASSIGNED TO AGENCY".equalsIgnoreCase(data.get("ACH_MANDATE_STATUS"))
                    || "SCAN IMAGE NOT UPLOADED".equalsIgnoreCase(data.get("ACH_MANDATE_STATUS")) || "RECEIVED BY EXCHANGE".equalsIgnoreCase(data.get("ACH_MANDATE_STATUS"))) {
                if ("PENDING".equalsIgnoreCase(data.get("UMRN_NO"))) {
                    continue;
                }
                otmList.add(data.get("UMRN_NO"));
                acceptedOtmData.put(data.get("UMRN_NO"), data);
            } else if ("PENDING".equalsIgnoreCase(data.get("ACH_MANDATE_STATUS"))) {
                otmList.add(data.get("UNIQUE_REF_NO") + " - Pending");
                acceptedOtmData.put(data.get("UNIQUE_REF_NO") + " - Pending", data);
            }
        }

        // An empty list leaves the no-OTM message up and wires no picker, so selectedIndex keeps
        // pointing at nothing.
        if (otmList.isEmpty()) {
            Toast.makeText(this, "You do not have any supported OTMs associated with your account.", Toast.LENGTH_LONG).show();
            findViewById(R.id.no_otm).setVisibility(View.VISIBLE);
            findViewById(R.id.progress_bar).setVisibility(View.GONE);
        } else {
            // The first entry is shown and selected at once, so selectedIndex 0 matches what the
            // user sees.
            displayOtm(0);
            findViewById(R.id.otm_dropdown).setOnClickListener(v -> {
                showSelectionDialog();
            });

            findViewById(R.id.progress_bar).setVisibility(View.GONE);
            findViewById(R.id.page_container).setVisibility(View.VISIBLE);
        }
    }

    private void showSelectionDialog() {
        AlertDialog.Builder builderSingle = new AlertDialog.Builder(this);
        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        builderSingle.setTitle("Select OTM");
        // The adapter has the same order as otmList, so the clicked position can be passed
        // straight to displayOtm.
        arrayAdapter.addAll(otmList);

        builderSingle.setNegativeButton("Cancel", (dialog, which) -> dialog.dismiss());

        builderSingle.setAdapter(arrayAdapter, (dialog, which) -> {
            displayOtm(which);
            dialog.dismiss();
        });
        builderSingle.show();
    }

    private void displayOtm(int index) {
        selectedIndex = index;
        // The label is both the shown UMRN text and the key into acceptedOtmData.
        String selectedOtm = otmList.get(index);
        Map<String, String> data = acceptedOtmData.get(selectedOtm);
        ((TextView) findViewById(R.id.umrn_num)).setText(selectedOtm);
        ((TextView) findViewById(R.id.otm_validity)).setText(data.get("TO_DATE"));
        ((TextView) findViewById(R.id.otm_trx_limit)).setText(Utility.currencyFormat(Double.parseDouble(data.get("AMOUNT"))));
        ((TextView) findViewById(R.id.bankName)).setText(data.get("BANK_NAME"));
        ((TextView) findViewById(R.id.ac_num)).setText(data.get("ACCOUNT_NO"));

        // The last bank entry with a matching BANK_NAME wins, and entries without BANK_NAME are
        // skipped. If nothing matches, bankCode, accountType and branch stay null, never the values
        // of a previous selection's bank.
        bankCode = accountType = branch = null;
        List<Map<String, String>> banklst = (List<Map<String, String>>) bankMandateData.get("serviceResponse");
        for (Map<String, String> bankdetails : banklst) {
            if (bankdetails.containsKey("BANK_NAME")) {
                // The names must match exactly, case included; the OTM record must carry a
                // BANK_NAME.
                if (data.get("BANK_NAME").equals(bankdetails.get("BANK_NAME"))) {
                    bankCode = bankdetails.get("BANK_CODE");
                    accountType = bankdetails.get("AC_TYPE");
                    branch = bankdetails.get("BRANCH_NAME");
                }
            }
        }
    }

    private void setupBankDropDown() {
        bankList = new ArrayList<>();
        bankDataList = new ArrayList<>();
        // A bank reply that did not parse, or holds no records, lists no bank
        List<Map<String, String>> bankdetailslst = bankMandateData == null || !bankMandateData.containsKey("serviceResponse")
                ? Collections.emptyList() : (List<Map<String, String>>) bankMandateData.get("serviceResponse");
        for (Map<String, String> bankdetails : bankdetailslst) {
            // A record without BANK_NAME adds a null name but still keeps its place, so both lists
            // stay aligned.
            bankList.add(bankdetails.get("BANK_NAME"));
            bankDataList.add(bankdetails);
        }

        // The create-OTM button appears only when there is a bank and the screen is view-only or
        // subTxnType is exactly "S"; this check is case-sensitive, unlike the other "S" checks.
        if (!bankList.isEmpty() && (viewOnly || "S".equals(getIntent().getStringExtra("subTxnType")))) {
            findViewById(R.id.create_otm).setVisibility(View.VISIBLE);
            findViewById(R.id.create_otm).setOnClickListener(v -> showBankSelectionDialog());
        }
    }

    private void showBankSelectionDialog() {
        AlertDialog.Builder builderSingle = new AlertDialog.Builder(this);
        builderSingle.setTitle("Select Bank");
        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        arrayAdapter.addAll(bankList);

        builderSingle.setNegativeButton("Cancel", (dialog, which) -> dialog.dismiss());

        builderSingle.setAdapter(arrayAdapter, (dialog, which) -> {
            // The dialog rows come from bankList in the same order, so `which` indexes
            // bankDataList directly.
            Map<String, String> bankDetails = bankDataList.get(which);
            Intent intent = new Intent(this, CreateOtmActivity.class);
            intent.putExtra("BANK_NAME", bankDetails.get("BANK_NAME"));
            intent.putExtra("BANK_CODE", bankDetails.get("BANK_CODE"));
            // Bank records carry the account number under AC_NO, while OTM records use ACCOUNT_NO.
            intent.putExtra("AC_NO", bankDetails.get("AC_NO"));
            intent.putExtra("IFSC_CODE", bankDetails.get("IFSC_CODE"));
            // The BRANCH_CITY extra carries the whole joined branch address, not only the city.
            intent.putExtra("BRANCH_CITY", getBranchAddress(bankDetails));
            intent.putExtra("iin", getIntent().getStringExtra("iin"));
            intent.putExtra("iinName", getIntent().getStringExtra("iinName"));
            intent.putExtra("viewOnly", viewOnly);

            // The cart, the transaction type and the total are passed on only in purchase mode.
            if (!viewOnly) {
                intent.putExtra("selectedProducts", getIntent().getStringExtra("selectedProducts"));
                intent.putExtra("subTxnType", getIntent().getStringExtra("subTxnType"));
                intent.putExtra("totalAmount", total);
            }

            startActivity(intent);
            dialog.dismiss();
        });
        builderSingle.show();
    }

    private String getBranchAddress(Map<String, String> details) {
        // Non-null parts are joined in a fixed order with single spaces: address1 "X", city "Y"
        // and pincode "Z" give "X Y Z". Without a pincode a trailing space remains, and with no
        // parts the result is "".
        String branchAddress = "";
        if (details.get("BRANCH_ADDRESS1") != null)
            branchAddress = details.get("BRANCH_ADDRESS1") + " ";
        if (details.get("BRANCH_ADDRESS2") != null)
            branchAddress += details.get("BRANCH_ADDRESS2") + " ";
        if (details.get("BRANCH_ADDRESS3") != null)
            branchAddress += details.get("BRANCH_ADDRESS3") + " ";
        if (details.get("BRANCH_CITY") != null)
            branchAddress += details.get("BRANCH_CITY") + " ";
        if (details.get("BRANCH_COUNTRY") != null)
            branchAddress += details.get("BRANCH_COUNTRY") + " ";
        if (details.get("BRANCH_PINCODE") != null)
            branchAddress += details.get("BRANCH_PINCODE");
        return branchAddress;
    }

    private Map<String, Object> parseAchMandateReport(String xml) {
        XmlPullParser parser = Xml.newPullParser();

        try {
            // With namespace processing off, tag names are compared exactly as written in the XML.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(new StringReader(xml));
            // The first start tag must be DataSet; otherwise require throws, the exception is
            // caught below and null is returned.
            parser.nextTag();
            return readAchMandateReportResponse(parser);
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // null tells fetchOtmDetails that parsing failed. A null input string is not caught here
        // and reaches the zip error handler instead.
        return null;
    }

    private Map<String, Object> readAchMandateReportResponse(XmlPullParser parser) throws XmlPullParserException, IOException {
        Map<String, Object> data = new HashMap<>();
        parser.require(XmlPullParser.START_TAG, null, "DataSet");

        // Walks every event to the end of the document; text events have no name and match neither
        // branch.
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            String name = parser.getName();
            // Moves onto the element's text, stores it under "code", then steps to its end tag.
            if ("service_return_code".equals(name)) {
                parser.next();
                data.put("code", parser.getText());
                parser.next();
            } else if ("service_response".equals(name)) {
                // The service_response end tag also matches the name, but only its start tag
                // begins a record.
                if (parser.getEventType() == XmlPullParser.START_TAG) {
                    Map<String, String> payload = new HashMap<>();
                    // Expects compact children with text, each read as start, text, end. For
                    // example, <UMRN_NO>U1</UMRN_NO><AMOUNT>500</AMOUNT> gives {UMRN_NO=U1,
                    // AMOUNT=500}, and the loop stops at the record's end tag.
                    while (parser.next() != XmlPullParser.END_TAG) {
                        String tagName = parser.getName();
                        parser.next();
                        String value = parser.getText();
                        // A child with no text returns null here and is left out of the map.
                        if (value == null)
                            continue;
                        payload.put(tagName, value);
                        parser.next();
                    }

                    // Records gather in one list in document order, so a reply with three
                    // service_response elements yields three maps.
                    List<Map<String, String>> serviceResponse = new ArrayList<>();
                    if (data.containsKey("serviceResponse")) {
                        serviceResponse = (List<Map<String, String>>) data.get("serviceResponse");
                    }
                    serviceResponse.add(payload);

                    data.put("serviceResponse", serviceResponse);
                }
            }
        }
        // If no return code appeared, "code" is absent and the caller treats the reply as failed.
        return data;
    }

    /**
     * The notification and success dialog follow whether the cart deletion succeeds, returns an
     * error or fails, and when offline, where the cart is left as it is: the order is placed by then.
     */
    private void clearCart() {
        if (NetworkUtil.isConnectedToInternet(this)) {
            Map<String, Object> postData = new HashMap<>();
            // Credentials are sent only when the session holds them.
            if (SessionUtil.hasKey(this, "username")) {
                postData.put("log", SessionUtil.getValueForKey(this, "username"));
            }
            if (SessionUtil.hasKey(this, "password")) {
                postData.put("pwd", SessionUtil.getValueForKey(this, "password"));
            }
            postData.put("svc", "deletecart");
            postData.put("invid", SessionUtil.getValueForKey(this, "currentInvestorId"));
            // Sends the ids field for the cart items to be deleted for the current investor.
            postData.put("del", ids);

            RestClient.callService(this, postData, new GenericCallBackWrapper(this, new GenericResponseInterface<String>() {
                @Override
                public void onResponse(Call<String> call, Response<String> response) {
                    sendSuccessNotification();
                    showPurchaseInitiationSuccess();
                }

                @Override
                public void onResponseError() {
                    sendSuccessNotification();
                    showPurchaseInitiationSuccess();
                }

                @Override
                public void onFailure(Call<String> call, Throwable t) {
                    sendSuccessNotification();
                    showPurchaseInitiationSuccess();
                }
            }));
        } else {
            sendSuccessNotification();
            showPurchaseInitiationSuccess();
        }
    }

    private void showPurchaseInitiationSuccess() {
        AlertDialog.Builder builder = new AlertDialog.Builder(OtmActivity.this);
        String title = "Great!";
        String message = "Your transaction is successfully posted and is awaiting your final approval!\nSubmit the OTP sent on your mobile phone or approve the link sent on your E mail.";
        // Admin builds show client-facing wording, since the client approves the order.
        if (Config.IS_ADMIN) {
            message = "Your transaction is successfully posted and is awaiting your client's final approval!\nPlease ask your client to submit the OTP sent on their mobile phone or approve the link sent on their E mail.";
        }

        builder.setTitle(title).setMessage(message).setPositiveButton("Back to Dashboard", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // The only button leads to the home screen.
                Utility.goToHome(OtmActivity.this);
            }
        }).show();
    }

    private void sendSuccessNotification() {
        String type = "Lumpsum";
        // Any subTxnType other than "N", ignoring case, counts as SIP: "S" gives "SIP", "n" gives
        // "Lumpsum", and a missing extra gives "SIP".
        if (!"N".equalsIgnoreCase(getIntent().getStringExtra("subTxnType"))) {
            type = "SIP";
        }
        Map<String, Object> postData = new HashMap<>();
        if (SessionUtil.hasKey(this, "username")) {
            postData.put("log", SessionUtil.getValueForKey(this, "username"));
        }
        if (SessionUtil.hasKey(this, "password")) {
            postData.put("pwd", SessionUtil.getValueForKey(this, "password"));
        }
        postData.put("svc", "msgtoclient");
        postData.put("msgtyp", 3);
        postData.put("ntitle", "Your " + type + " order approval pending");
        // The body shows the total formatted by Utility.currencyFormat, the same total that
        // preparePurchaseTransactionRequest sends.
        postData.put("nbody", "Transaction cart of Rs " + Utility.currencyFormat(total) + " under " + type + " has been processed. Please check your email and approve it.");

        // Nothing waits for this call; the callers show the success dialog right after sending it,
        // and the outcome is only printed.
        RestClient.callService(this, postData, new GenericCallBackWrapper(this, new GenericResponseInterface<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                System.out.println("done");
            }

            @Override
            public void onResponseError() {
                System.out.println("fail");
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                System.out.println("fail");
            }
        }));
    }

    /**
     * Used by setupDropDown to order the report records by their ACH_MANDATE_STATUS string,
     * case-sensitively.
     */
    public class MandateStatusComparator implements Comparator<Map<String, String>> {
        @Override
        public int compare(Map<String, String> map1, Map<String, String> map2) {
            return map1.get("ACH_MANDATE_STATUS").compareTo(map2.get("ACH_MANDATE_STATUS"));
        }
    }
}
