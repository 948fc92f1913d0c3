/*
 * Collects bank details passed in the launching Intent, plus the user's choices of account type,
 * mandate type, verification channel, holder names and amount, and submits an ACH mandate
 * registration through RestClient. The XML reply is parsed into a map, and a return code of "0"
 * loads the returned e-mandate link in an embedded WebView. Each finished page is checked for the
 * callback page, whose query string carries the verification status. The picker dialogs fill
 * fields that validateData and createMandate read later, so the choices must be made before
 * submitting. On verified success the screen either finishes or hands off to NetBankingActivity,
 * depending on the viewOnly extra.
 */
package com.fenvora.finnsys.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Xml;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.fenvora.finnsys.R;
import com.fenvora.finnsys.api.GenericCallBackWrapper;
import com.fenvora.finnsys.api.GenericResponseInterface;
import com.fenvora.finnsys.api.RestClient;
import com.fenvora.finnsys.common.Config;
import com.fenvora.finnsys.common.NetworkUtil;
import com.fenvora.finnsys.common.SessionUtil;
import com.fenvora.finnsys.common.URLConstants;
import com.fenvora.finnsys.model.nse.AchMandateRegistrationsRequest;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import retrofit2.Call;
import retrofit2.Response;

public class CreateOtmActivity extends AppCompatActivity {

    /**
     * accountType, mandateType and channelType hold the short codes set by the picker dialogs and
     * stay null until a choice is made, which validateData checks; achAmount and accHolder are
     * filled from the text fields by validateData.
     */
    private String accountType, mandateType, channelType, achAmount, accHolder;
    /**
     * Read from the Intent in onCreate; when true, the minimum-amount check is skipped and a
     * verified mandate ends the screen without going on to NetBankingActivity.
     */
    private boolean viewOnly = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Both layouts must contain the same view IDs, because every findViewById below runs
        // whichever layout was chosen.
        if (Config.IS_COMMON || Config.IS_CUSTOM_WITH_COMMON_UI) {
            setContentView(R.layout.activity_create_otm);
        } else {
            setContentView(R.layout.custom_activity_create_otm);
        }

        // Assumes the activity theme supplies an action bar; getSupportActionBar would otherwise
        // return null here.
        getSupportActionBar().setTitle("Create OTM");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(ContextCompat.getDrawable(this, R.drawable.ic_back_arrow_white));

        viewOnly = getIntent().getBooleanExtra("viewOnly", false);

        ((TextView)findViewById(R.id.bank_name)).setText(getIntent().getStringExtra("BANK_NAME"));
        ((TextView)findViewById(R.id.acc_no)).setText(getIntent().getStringExtra("AC_NO"));
        ((EditText)findViewById(R.id.holder1)).setText(getIntent().getStringExtra("iinName"));
        ((TextView)findViewById(R.id.branch_name)).setText(getIntent().getStringExtra("BRANCH_CITY"));
        ((TextView)findViewById(R.id.ifsc)).setText(getIntent().getStringExtra("IFSC_CODE"));

        // The channel dropdown starts hidden in the layout flow and is made visible by
        // showMandateTypeDialog once the "E" mode is picked.
        findViewById(R.id.account_type_dropdown).setOnClickListener(v -> showAccountTypeDialog());
        findViewById(R.id.mandate_type_dropdown).setOnClickListener(v -> showMandateTypeDialog());
        findViewById(R.id.channel_type_dropdown).setOnClickListener(v -> showChannelTypeDialog());
        findViewById(R.id.create_otm).setOnClickListener(v -> createMandate());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // The home arrow enabled in onCreate is routed to the normal back behaviour.
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void showAccountTypeDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        builder.setTitle("Select Account Type");
        arrayAdapter.add("Savings Account");
        arrayAdapter.add("Current Account");
        arrayAdapter.add("Overdraft Account");
        arrayAdapter.add("Foreign Currency Non-Resident Account");
        arrayAdapter.add("NRE Account");
        arrayAdapter.add("PSB Account");
        arrayAdapter.add("NRO Account");
        arrayAdapter.add("CC Account");

        builder.setNegativeButton("Cancel", (dialog, which) -> dialog.dismiss());
        // The tapped index maps to a code by position, so the order of the add calls above must
        // match the case order; for example, tapping the third item, "Overdraft Account" (index
        // 2), stores "OD" and shows that label.
        builder.setAdapter(arrayAdapter, (dialog, which) -> {
            switch (which){
                case 0:
                    accountType = "SB";
                    break;
                case 1:
                    accountType = "CA";
                    break;
                case 2:
                    accountType = "OD";
                    break;
                case 3:
                    accountType = "FCNR";
                    break;
                case 4:
                    accountType = "NRE";
                    break;
                case 5:
                    accountType = "PSB";
                    break;
                case 6:
                    accountType = "NRO";
                    break;
                case 7:
                    accountType = "CC";
                    break;
            }
            ((TextView)findViewById(R.id.account_type)).setText(arrayAdapter.getItem(which));
            // The label shown is the full adapter text, while the code kept in accountType is what
            // the request sends.
            dialog.dismiss();
        });
        builder.show();
    }

    private void showMandateTypeDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        builder.setTitle("Select Mandate Type");
        arrayAdapter.add("Online/E-Mandate");
        builder.setNegativeButton("Cancel", (dialog, which) -> dialog.dismiss());
        // The only option sets mode "E" and reveals the channel picker, since a channel is
        // required only in that mode by validateData and createMandate.
        builder.setAdapter(arrayAdapter, (dialog, which) -> {
            switch (which){
                case 0:
                    mandateType = "E";
                    findViewById(R.id.channel_type_label).setVisibility(View.VISIBLE);
                    findViewById(R.id.channel_type_dropdown).setVisibility(View.VISIBLE);
                    break;
            }
            ((TextView)findViewById(R.id.mandate_type)).setText(arrayAdapter.getItem(which));
            dialog.dismiss();
        });
        builder.show();
    }

    private void showChannelTypeDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        builder.setTitle("Select Verification Mode");
        arrayAdapter.add("Net Banking");
        arrayAdapter.add("Debit Card");
        builder.setNegativeButton("Cancel", (dialog, which) -> dialog.dismiss());
        // Index 0 stores "NET" and index 1 stores "DC"; the visible label is the item text, not
        // the code.
        builder.setAdapter(arrayAdapter, (dialog, which) -> {
            switch (which){
                case 0:
                    channelType = "NET";
                    break;
                case 1:
                    channelType = "DC";
                    break;
            }
            ((TextView)findViewById(R.id.channel_type)).setText(arrayAdapter.getItem(which));
            dialog.dismiss();
        });
        builder.show();
    }

    /**
     * Validates, builds the registration request from Intent extras, session values and the picker
     * fields, and sends it; the reply drives the confirmation dialog and the gateway WebView.
     */
    private void createMandate(){

        // validateData also copies the amount and holder name into achAmount and accHolder, so it
        // must run before the request is built.
        if (validateData()) {

            // With no connection only a toast is shown and the form stays as it was.
            if (NetworkUtil.isConnectedToInternet(this)) {

                // Hiding the form and button while the call runs stops a second submission; every
                // callback path except a "0" reply restores them.
                findViewById(R.id.page_container).setVisibility(View.GONE);
                findViewById(R.id.create_otm).setVisibility(View.GONE);
                findViewById(R.id.progress_bar).setVisibility(View.VISIBLE);

                // NSE broker code, application id and password come from session storage under
                // these keys.
                String brokerCode = SessionUtil.getValueForKey(this, "NSE_BROK_CODE");
                String applicationId = SessionUtil.getValueForKey(this, "NSE_APPL_ID");
                String password = SessionUtil.getValueForKey(this, "NSE_PWD");

                AchMandateRegistrationsRequest achMandateRegistrationsRequest = new AchMandateRegistrationsRequest();
                achMandateRegistrationsRequest.setApplicationId(applicationId);
                achMandateRegistrationsRequest.setBrokerCode(brokerCode);
                achMandateRegistrationsRequest.setPassword(password);
                achMandateRegistrationsRequest.setIin(getIntent().getStringExtra("iin"));
                achMandateRegistrationsRequest.setAccountNumber(getIntent().getStringExtra("AC_NO"));
                achMandateRegistrationsRequest.setAccountType(accountType);
                achMandateRegistrationsRequest.setIfscCode(getIntent().getStringExtra("IFSC_CODE"));
                achMandateRegistrationsRequest.setBankCode(getIntent().getStringExtra("BANK_CODE"));
                achMandateRegistrationsRequest.setBranchName(getIntent().getStringExtra("BRANCH_CITY"));
                // mandate starts from tomorrow
                Calendar cal = Calendar.getInstance();
                // Adding to DAY_OF_MONTH rolls over month and year ends, so the last day of a
                // month yields the first of the next.
                cal.add(Calendar.DAY_OF_MONTH, 1);
                // SimpleDateFormat without a Locale uses the device's default locale for the month
                // abbreviation.
                achMandateRegistrationsRequest.setFromDate(new SimpleDateFormat("dd-MMM-yyyy").format(cal.getTime()));
                achMandateRegistrationsRequest.setAmount(achAmount);
                // accHolder was read from holder1 in validateData, so holderName and holderName1
                // carry the same text.
                achMandateRegistrationsRequest.setHolderName(accHolder);
                achMandateRegistrationsRequest.setHolderName1(((EditText)findViewById(R.id.holder1)).getText().toString());
                achMandateRegistrationsRequest.setHolderName2(((EditText)findViewById(R.id.holder2)).getText().toString());
                achMandateRegistrationsRequest.setProcessMode(mandateType);
                // The channel is only set for mode "E"; otherwise the request leaves it unset.
                if ("E".equalsIgnoreCase(mandateType)) {
                    achMandateRegistrationsRequest.setChannelType(channelType);
                }
                achMandateRegistrationsRequest.setReturnFlag("Y");
                // The callback address ends in "txn.return.html", the marker that onPageFinished
                // looks for to detect the gateway's return.
                achMandateRegistrationsRequest.setCallbackUrl(URLConstants.getBaseUrl(this) + "txn.return.html");

                // The "/finnsys/app/" segment is removed from the base URL and the rest is
                // URL-encoded for the header; if encoding throws, the catch only logs and the
                // unencoded value is sent.
                String baseUrl = URLConstants.getBaseUrl(this).replace("/finnsys/app/", "");
                try {
                    baseUrl = URLEncoder.encode(baseUrl, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                // Headers carry the app login from the session, the encoded base URL and the name
                // of the API being called.
                Map<String, Object> headerMap = new HashMap<>();

                headerMap.put("userName", SessionUtil.getValueForKey(this, "username"));
                headerMap.put("password", SessionUtil.getValueForKey(this, "password"));
                headerMap.put("baseUrl", baseUrl);
                headerMap.put("apiName", "ACH_MANDATE_REGISTRATIONS");

                // The wrapper reports one of three outcomes below: a reply body, an error reply,
                // or a transport failure.
                RestClient.createMandate(achMandateRegistrationsRequest, headerMap,
                        new GenericCallBackWrapper<>(CreateOtmActivity.this, new GenericResponseInterface<String>() {
                    @Override
                    public void onResponse(Call<String> call, Response<String> response) {

                        // The body is parsed into a map holding "code" and, when present, a nested
                        // "serviceResponse" map.
                        Map<String, Object> responseMap = parseBankMandate(response.body());
                        if (responseMap == null) { // a reply that does not parse
                            onFailure(call, null);
                            return;
                        }

                        // The code is the text of service_return_code compared as a string, so
                        // only an exact "0" counts as accepted.
                        if ("0".equals(responseMap.get("code"))){

                            AlertDialog.Builder builder = new AlertDialog.Builder(CreateOtmActivity.this);
                            builder.setTitle("OTM Verification Pending")
                                    .setCancelable(false)
                                    .setMessage("Your new OTM request is submitted successfully. Please proceed to verify your new OTM.")
                                    .setPositiveButton("Proceed", (dialog, which) -> {
                                        // The progress bar shown at submission stays visible until
                                        // the first gateway page finishes loading.
                                        WebView gatewayWebView = findViewById(R.id.gateway_webview);
                                        // JavaScript is enabled so the gateway's pages can run in
                                        // the WebView.
                                        gatewayWebView.getSettings().setJavaScriptEnabled(true);

                                        gatewayWebView.setWebViewClient(new WebViewClient() {

                                            @Override
                                            public void onPageFinished(WebView view, String url) {

                                                // Hidden on every page finish, not only on the
                                                // callback page.
                                                findViewById(R.id.progress_bar).setVisibility(View.GONE);

                                                // Only the callback page is handled; any other
                                                // gateway page is simply shown to the user.
                                                if (url.contains("txn.return.html")) {

                                                    // the return url carries the verification result as query parameters
                                                    String[] params = url.split("\\?")[1].split("&");
                                                    for (String param : params) {

                                                        // The parameter whose text contains "Status" decides
                                                        // the outcome; its value after "=" is compared
                                                        // case-insensitively, so "Status=success" counts as
                                                        // success.
                                                        if (param.contains("Status")) {

                                                            if ("SUCCESS".equalsIgnoreCase(param.split("=")[1])) {

                                                                AlertDialog.Builder builder = new AlertDialog.Builder(CreateOtmActivity.this);
                                                                // The success message only mentions the first SIP
                                                                // payment when the screen was not opened in
                                                                // view-only mode.
                                                                String body = viewOnly ?
                                                                        "Your new OTM is verified successfully."
                                                                        : "Your new OTM is verified successfully. Please make the first SIP payment using net banking to complete your SIP purchase.";
                                                                builder.setTitle("OTM verified successfully")
                                                                        .setCancelable(false)
                                                                        .setMessage(body)
                                                                        .setPositiveButton("Proceed", (dialog, which) -> {

                                                                            if (!viewOnly) {
                                                                                // The bank, account and product extras this screen
                                                                                // received are forwarded, together with the account
                                                                                // type, dates and amount from the request just sent.
                                                                                Intent intent = new Intent(CreateOtmActivity.this, NetBankingActivity.class);
                                                                                intent.putExtra("iin", getIntent().getStringExtra("iin"));
                                                                                intent.putExtra("selectedProducts", getIntent().getStringExtra("selectedProducts"));
                                                                                intent.putExtra("subTxnType", getIntent().getStringExtra("subTxnType"));
                                                                                intent.putExtra("BANK_CODE", getIntent().getStringExtra("BANK_CODE"));
                                                                                intent.putExtra("AC_NO", getIntent().getStringExtra("AC_NO"));
                                                                                intent.putExtra("BRANCH_CITY", getIntent().getStringExtra("BRANCH_CITY"));
                                                                                intent.putExtra("ACC_TYPE", achMandateRegistrationsRequest.getAccountType());
                                                                                intent.putExtra("from_date", achMandateRegistrationsRequest.getFromDate());
                                                                                intent.putExtra("to_date", achMandateRegistrationsRequest.getToDate());
                                                                                intent.putExtra("amount", achAmount);
                                                                                startActivity(intent);
                                                                            }
                                                                            // The screen finishes in both modes once Proceed is
                                                                            // tapped.
                                                                            finish();
                                                                            dialog.dismiss();
                                                                        })
                                                                        .show();

                                                            } else {

                                                                AlertDialog.Builder builder = new AlertDialog.Builder(CreateOtmActivity.this);

                                                                // The error text is taken by position, from the
                                                                // fourth query parameter; for
                                                                // "a=1&b=2&Status=FAIL&Msg=x" it is "x".
                                                                String errorMsg = params[3].split("=")[1];
                                                                builder.setTitle("OTM verification failed!")
                                                                        .setMessage("Oops! your OTM verification failed. Error: " + errorMsg)
                                                                        .setPositiveButton("Close", (dialog, which) -> finish())
                                                                        .show();
                                                            }

                                                        }
                                                    }
                                                }

                                            }
                                        });

                                        // The gateway address is the "eMandatelink" entry of the
                                        // parsed serviceResponse map.
                                        gatewayWebView.loadUrl((String) ((Map)responseMap.get("serviceResponse")).get("eMandatelink"));

                                        // The WebView is made visible in place of the hidden form.
                                        gatewayWebView.setVisibility(View.VISIBLE);

                                        // The dialog cannot be cancelled, so tapping Proceed is
                                        // the only way to reach the gateway.
                                        dialog.dismiss();
                                    })
                                    .show();

                        } else {

                            // Without a serviceResponse map no dialog appears and only the form is
                            // restored.
                            if (responseMap.containsKey("serviceResponse")) {

                                Map<String, Object> serviceResponse = (Map)responseMap.get("serviceResponse");

                                // The message prefers return_msg, then Status_Desc, and falls back
                                // to the generic text when neither key was parsed.
                                String failureMessage = "Unable to create mandate.";
                                if (serviceResponse.containsKey("return_msg")){
                                    failureMessage = (String) serviceResponse.get("return_msg");
                                } else if (serviceResponse.containsKey("Status_Desc")) {
                                    failureMessage = (String) serviceResponse.get("Status_Desc");
                                }

                                AlertDialog.Builder builder = new AlertDialog.Builder(CreateOtmActivity.this);
                                builder.setTitle("Request failed!")
                                        .setMessage(failureMessage)
                                        .setPositiveButton("Close", (dialog, which) -> dialog.dismiss())
                                        .show();

                            }

                            // Restores the form so the user can change the input and submit again.
                            findViewById(R.id.page_container).setVisibility(View.VISIBLE);
                            findViewById(R.id.create_otm).setVisibility(View.VISIBLE);
                            findViewById(R.id.progress_bar).setVisibility(View.GONE);
                        }

                    }

                    @Override
                    public void onResponseError() {

                        // An error reply restores the form with no message of its own.
                        findViewById(R.id.page_container).setVisibility(View.VISIBLE);
                        findViewById(R.id.create_otm).setVisibility(View.VISIBLE);
                        findViewById(R.id.progress_bar).setVisibility(View.GONE);
                    }

                    @Override
                    public void onFailure(Call<String> call, Throwable t) {

                        // Also reached directly from onResponse with a null throwable when the
                        // body cannot be parsed.
                        findViewById(R.id.page_container).setVisibility(View.VISIBLE);
                        findViewById(R.id.create_otm).setVisibility(View.VISIBLE);
                        findViewById(R.id.progress_bar).setVisibility(View.GONE);

                        Toast.makeText(CreateOtmActivity.this, getString(R.string.generic_error), Toast.LENGTH_LONG).show();
                    }
                }));
            } else {
                Toast.makeText(this, getString(R.string.internet_connection_error), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Returns null when the parser throws XmlPullParserException or IOException, which onResponse
     * treats as a failure.
     */
    private Map<String, Object> parseBankMandate(String bankMandate) {
        Map<String, Object> parsedMandateMap = null;
        XmlPullParser parser = Xml.newPullParser();
        try {
            // With namespace processing off, tag names are compared exactly as written, including
            // any prefix.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(new StringReader(bankMandate));
            // Moves to the root start tag so that readBankMandateResponse can require it.
            parser.nextTag();
            parsedMandateMap = readBankMandateResponse(parser);
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return parsedMandateMap;
    }

    /**
     * Walks every event up to the end of the document, not just the root's direct children, so the
     * two tags are found at any depth.
     */
    private Map<String, Object> readBankMandateResponse(XmlPullParser parser) throws XmlPullParserException, IOException {

        Map<String, Object> mandateResponseMap = new HashMap<>();

        // A root other than DataSet throws here, and parseBankMandate then returns null.
        parser.require(XmlPullParser.START_TAG, null, "DataSet");

        while (parser.next() != XmlPullParser.END_DOCUMENT) {

            String tagName = parser.getName();

            // The next event is the element's text, stored as "code", and the following next steps
            // onto the end tag; <service_return_code>0</service_return_code> gives code "0".
            if ("service_return_code".equals(tagName)){

                parser.next();
                mandateResponseMap.put("code", parser.getText());
                parser.next();

            } else if ("service_response".equals(tagName) && parser.getEventType() == XmlPullParser.START_TAG) {

                // The start-tag check matters because the closing service_response tag has the
                // same name.
                Map<String, Object> serviceResponseMap = new HashMap<>();

                // Each child is read as name, then text, then a step past its end tag, until an
                // END_TAG event ends the loop; <return_msg>Invalid IFSC</return_msg> stores
                // "return_msg" mapped to "Invalid IFSC".
                while (parser.next() != XmlPullParser.END_TAG) {

                    String childName = parser.getName();
                    parser.next();
                    String paraValue = parser.getText();
                    // A null text means the event after the child's name was not text, so no entry
                    // is stored for it.
                    if (paraValue == null){
                        continue;
                    }
                    serviceResponseMap.put(childName, paraValue);
                    parser.next();
                }

                // A later service_response element would replace this map under the same key.
                mandateResponseMap.put("serviceResponse", serviceResponseMap);

            }
        }

        return mandateResponseMap;
    }

    /**
     * Copies the holder name and amount into fields, then checks each input in order and stops at
     * the first failure with a toast.
     */
    private boolean validateData(){
        accHolder = ((EditText)findViewById(R.id.holder1)).getText().toString();
        achAmount = ((EditText)findViewById(R.id.amount)).getText().toString();

        if (TextUtils.isEmpty(accHolder)){
            Toast.makeText(this, "Account Holder Name is required.", Toast.LENGTH_SHORT).show();
            return false;
        }
        if (TextUtils.isEmpty(accountType)){
            Toast.makeText(this, "Please select an Account Type.", Toast.LENGTH_SHORT).show();
            return false;
        }
        if (TextUtils.isEmpty(mandateType)){
            Toast.makeText(this, "Please select a Mandate Type.", Toast.LENGTH_SHORT).show();
            return false;
        }
        // A verification mode is required only when the mandate mode is "E".
        if ("E".equalsIgnoreCase(mandateType) && TextUtils.isEmpty(channelType)){
            Toast.makeText(this, "Please select a Verification Mode.", Toast.LENGTH_SHORT).show();
            return false;
        }
        if (TextUtils.isEmpty(achAmount)){
            Toast.makeText(this, "ACH amount is required.", Toast.LENGTH_SHORT).show();
            return false;
        }
        try {
            // The parse result is discarded; this only rejects text that is not a number.
            Double.parseDouble(achAmount);
        } catch (NumberFormatException e) { // a lone decimal point
            Toast.makeText(this, "Please enter a valid ACH amount.", Toast.LENGTH_SHORT).show();
            return false;
        }
        // Skipped in view-only mode. A missing totalAmount extra defaults to 0, and the check is
        // strictly less than, so with totalAmount 500 an amount of "499.5" fails and "500" passes.
        if (!viewOnly && Double.parseDouble(achAmount) < getIntent().getDoubleExtra("totalAmount", 0.00f)){
            Toast.makeText(this, "ACH amount must be greator than '" + getIntent().getDoubleExtra("totalAmount", 0.00f) + "'.", Toast.LENGTH_SHORT).show();
            return false;
        }

        return true;
    }
}
