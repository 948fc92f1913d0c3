/*
 * Lists the investor's OTMs from a remote mandate web service, either to pick one before a
 * purchase or only to view them. onCreate reads the intent, sums the selected products' amounts in
 * purchase mode, and starts a two-step chain: getAccessToken fetches a token with session
 * credentials, and on success listMandates uses that token to request the mandates. Both XML
 * replies are read with a pull parser into maps. The mandates are kept in otmDataList, the first
 * one is displayed, and a dialog lets the user switch to another. The id, type and status of the
 * shown mandate are held in fields and forwarded when purchase is pressed.
 */
package com.fenvora.finnsys.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Xml;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.fenvora.finnsys.R;
import com.fenvora.finnsys.api.GenericCallBackWrapper;
import com.fenvora.finnsys.api.GenericResponseInterface;
import com.fenvora.finnsys.api.RestClient;
import com.fenvora.finnsys.common.Config;
import com.fenvora.finnsys.common.DialogUtil;
import com.fenvora.finnsys.common.SessionUtil;
import com.fenvora.finnsys.common.Utility;
import com.fenvora.finnsys.model.bse.StarMFMandateDetailsRequest;
import com.fenvora.finnsys.model.bse.StarMFWebServiceGetPasswordRequest;

import java.io.IOException;
import java.io.StringReader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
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

public class BseMandateActivity extends AppCompatActivity {
    /**
     * Mandate records in reply order, each keyed by element name with its prefix (for example
     * "b:MandateId"); set only by the listMandates reply and read by displayOtm and
     * showSelectionDialog.
     */
    private List<Map<String, String>> otmDataList;
    /**
     * Sum of txn_amount over the selected products, filled only in purchase mode and passed on to
     * the create screen.
     */
    private double total = 0.00;
    private boolean viewOnly = false;
    /**
     * Values of the mandate currently displayed; they stay null until displayOtm first runs, and
     * mandateType holds the mapped one-letter code rather than the raw type.
     */
    private String mandateId, mandateStatus, mandateType;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Config flags choose between the common layout and the custom one; both must provide the
        // same view ids used below.
        if (Config.IS_COMMON || Config.IS_CUSTOM_WITH_COMMON_UI) {
            setContentView(R.layout.activity_bse_mandate);
        } else {
            setContentView(R.layout.custom_activity_bse_mandate);
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(ContextCompat.getDrawable(this, R.drawable.ic_back_arrow_white));
        Intent intent = getIntent();
        // Without the extra the screen defaults to purchase mode.
        viewOnly = intent.getBooleanExtra("viewOnly", false);
        if (!viewOnly) {
            getSupportActionBar().setTitle("Select OTM");
            JSONArray selectedProducts;
            try {
                selectedProducts = new JSONArray(getIntent().getStringExtra("selectedProducts"));
                for (int i = 0; i < selectedProducts.length(); i++) {
                    JSONObject item = selectedProducts.getJSONObject(i);
                    // Amounts arrive as strings, so "1000" and "2500.50" add up to 3500.5 before
                    // formatting; if the array is empty the label keeps its layout text.
                    total += Double.parseDouble(item.getString("txn_amount"));
                    ((TextView) findViewById(R.id.total_amount)).setText("Rs " + Utility.currencyFormat(total));
                }
            } catch (JSONException e) {
                // A missing or malformed selection is only logged, leaving the total at whatever
                // was summed so far.
                e.printStackTrace();
            }
            findViewById(R.id.btn_purchase).setOnClickListener(v -> {
                Intent purchaseIntent = new Intent(this, BSEActivity.class);
                purchaseIntent.putExtra("iin", getIntent().getStringExtra("iin"));
                purchaseIntent.putExtra("selectedProducts", getIntent().getStringExtra("selectedProducts"));
                purchaseIntent.putExtra("subTxnType", getIntent().getStringExtra("subTxnType"));
                // These fields come from the mandate on display when the button is tapped, so a
                // later pick in the dialog replaces them.
                purchaseIntent.putExtra("mandate_id", mandateId);
                purchaseIntent.putExtra("mandateType", mandateType);
                purchaseIntent.putExtra("mandateStatus", mandateStatus);
                startActivity(purchaseIntent);
            });
        } else {
            getSupportActionBar().setTitle("View OTMs");
            // View mode hides every purchase-only view, including the button that would read the
            // mandate fields.
            findViewById(R.id.tvTotalAmount).setVisibility(View.GONE);
            findViewById(R.id.total_amount).setVisibility(View.GONE);
            findViewById(R.id.tvChoose).setVisibility(View.GONE);
            findViewById(R.id.tvCutOffNote).setVisibility(View.GONE);
            findViewById(R.id.btn_purchase).setVisibility(View.GONE);
        }
        // The token request runs in both modes, since the mandate list needs it.
        getAccessToken();

        findViewById(R.id.create_otm).setOnClickListener(v -> {
            Intent createMandateIntent = new Intent(this, BseCreateMandateActivity.class);
            createMandateIntent.putExtra("iin", getIntent().getStringExtra("iin"));
            createMandateIntent.putExtra("viewOnly", viewOnly);
            if (!viewOnly) {
                createMandateIntent.putExtra("selectedProducts", getIntent().getStringExtra("selectedProducts"));
                createMandateIntent.putExtra("subTxnType", getIntent().getStringExtra("subTxnType"));
                // The selection and total are forwarded only in purchase mode; in view mode the
                // create screen gets just the investor id and the flag.
                createMandateIntent.putExtra("totalAmount", total);
            }
            startActivity(createMandateIntent);
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The home arrow set in onCreate behaves like the system back button.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds the token request from the member id, password and user id stored in the session,
     * then chains into listMandates only when the reply is successful.
     */
    private void getAccessToken() {
        StarMFWebServiceGetPasswordRequest starMFWebServiceGetPasswordRequest =
                new StarMFWebServiceGetPasswordRequest();

        starMFWebServiceGetPasswordRequest.aHeader.action = "http://www.bsestarmf.in/2016/01/IStarMFWebService/GetAccessToken";
        starMFWebServiceGetPasswordRequest.aHeader.to = "https://www.bsestarmf.in/StarMFWebService/StarMFWebService.svc/Secure";
        starMFWebServiceGetPasswordRequest.body.object.param.aMemberId =
                SessionUtil.getValueForKey(this, "BSE_MEMBER_ID");
        starMFWebServiceGetPasswordRequest.body.object.param.cPassword =
                SessionUtil.getValueForKey(this, "BSE_PWD");
        starMFWebServiceGetPasswordRequest.body.object.param.eUserId =
                SessionUtil.getValueForKey(this, "BSE_USER_ID");
        RestClient.callStarMFWebService(starMFWebServiceGetPasswordRequest, new GenericCallBackWrapper<>(this, new GenericResponseInterface<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                Map<String, String> result = parseGetAccessTokenResponse(response.body(), "GetAccessTokenResult");
                // An empty map, meaning the result element was not found, does nothing, so the
                // progress bar stays visible.
                if (result.size() > 0) {
                    // The reply is treated as successful only when its status is "100"; then
                    // ResponseString holds the token, otherwise it holds the message shown in the
                    // dialog.
                    if ("100".equalsIgnoreCase(result.get("b:Status"))) {
                        listMandates(result.get("b:ResponseString"));
                    } else  {
                        DialogUtil.showErrorDialog(BseMandateActivity.this,"Error",
                                result.get("b:ResponseString"));
                    }
                }
            }

            @Override
            public void onResponseError() {
                // Both error paths close the screen, because nothing can be shown without a token.
                finish();
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                Toast.makeText(BseMandateActivity.this, getString(R.string.generic_error), Toast.LENGTH_LONG).show();
                finish();
            }
        }));
    }

    /**
     * Asks for the investor's mandates, using the token from getAccessToken as the password and
     * the intent's iin as client code.
     */
    private void listMandates(String accessToken) {
        StarMFMandateDetailsRequest starMFMandateDetailsRequest =
                new StarMFMandateDetailsRequest();
        starMFMandateDetailsRequest.aHeader.action = "http://www.bsestarmf.in/2016/01/IStarMFWebService/MandateDetails";
        starMFMandateDetailsRequest.aHeader.to =
                "https://www.bsestarmf.in/StarMFWebService/StarMFWebService.svc/Secure";
        String invClientId = getIntent().getStringExtra("iin");
        Calendar calendar = Calendar.getInstance();
        // The end date is tomorrow, formatted dd/MM/yyyy; Calendar carries the day over month and
        // year ends.
        calendar.add(Calendar.DAY_OF_YEAR, 1);
        DateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
        starMFMandateDetailsRequest.body.object.param.aClientCode = invClientId;
        starMFMandateDetailsRequest.body.object.param.bPassword = accessToken;
        starMFMandateDetailsRequest.body.object.param.eMemberCode =
                SessionUtil.getValueForKey(this, "BSE_MEMBER_ID");
        starMFMandateDetailsRequest.body.object.param.fToDate = dateFormat.format(calendar.getTime());

        RestClient.callStarMFWebService(starMFMandateDetailsRequest, new GenericCallBackWrapper<>(this, new GenericResponseInterface<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                Map<String, Object> result = parseMandateDetailsResponse(response.body());
                if (result != null && result.size() > 0) {
                    if ("100".equalsIgnoreCase((String) result.get("b:Status"))) {
                        // The list put under "MandateDetails" by readMandateDetailsResponse is
                        // stored so the dialog and displayOtm can index it.
                        otmDataList = (List<Map<String, String>>) result.get("MandateDetails");
                        if (otmDataList != null && otmDataList.size() > 0) {
                            // The first mandate is shown at once, and the dropdown is wired only
                            // when a list exists, so the dialog never opens on an empty list.
                            displayOtm(0);
                            findViewById(R.id.otm_dropdown).setOnClickListener(v -> showSelectionDialog());
                            findViewById(R.id.page_container).setVisibility(View.VISIBLE);
                        } else {
                            findViewById(R.id.no_otm).setVisibility(View.VISIBLE);
                        }
                        findViewById(R.id.progress_bar).setVisibility(View.GONE);
                    } else {
                        // A status other than "100" is shown the same way as an empty list.
                        findViewById(R.id.no_otm).setVisibility(View.VISIBLE);
                        findViewById(R.id.progress_bar).setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void onResponseError() {
                finish();
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                Toast.makeText(BseMandateActivity.this, getString(R.string.generic_error), Toast.LENGTH_LONG).show();
                finish();
            }
        }));
    }

    /**
     * Labels are added in the same order as otmDataList, so the index clicked in the dialog is the
     * list index passed to displayOtm.
     */
    private void showSelectionDialog () {
        AlertDialog.Builder builderSingle = new AlertDialog.Builder(this);
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(this,
                android.R.layout.simple_list_item_1);
        builderSingle.setTitle("Select OTM");
        for (Map<String, String> otmData : otmDataList) {
             arrayAdapter.add(otmData.get("b:MandateId"));
        }
        builderSingle.setNegativeButton("Cancel", (dialog, which) -> dialog.dismiss());

        builderSingle.setAdapter(arrayAdapter, (dialog, which) -> {
            displayOtm(which);
            dialog.dismiss();
        });
        builderSingle.show();
    }
    /**
     * Fills the detail views from one record and refreshes the fields the purchase button
     * forwards.
     */
    private void displayOtm(int index) {
        Map<String, String> otmData = otmDataList.get(index);
        mandateId = otmData.get("b:MandateId");
        mandateType = otmData.get("b:MandateType");
        mandateStatus = otmData.get("b:Status");
        ((TextView) findViewById(R.id.umrn_num)).setText(otmData.get("b:MandateId"));
        ((TextView) findViewById(R.id.otm_trx_limit))
                .setText(Utility.currencyFormat(Double.parseDouble(otmData.get("b:Amount"))));

        ((TextView) findViewById(R.id.mandate_status)).setText(mandateStatus);
        ((TextView) findViewById(R.id.bankName)).setText(otmData.get("b:BankName"));
        ((TextView) findViewById(R.id.ac_num)).setText(otmData.get("b:BankAccNo"));
        // The raw type is shown nowhere; it is reduced to a code, "ISP" to "I", "XSP" to "X", and
        // anything else, including null, to "N".
        if ("ISP".equalsIgnoreCase(mandateType)) {
            mandateType = "I";
        } else if ("XSP".equalsIgnoreCase(mandateType)) {
            mandateType = "X";
        }  else {
            mandateType = "N";
        }
    }
    /**
     * Collects the text of each child of the element named start into a map keyed by child tag
     * name, prefix kept since namespace processing is off.
     */
    private Map<String, String> parseGetAccessTokenResponse(String responseXml, String start) {
        Map<String, String> result = new HashMap<>();
        String tag = "";
        XmlPullParser parser = Xml.newPullParser();
        try {
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(new StringReader(responseXml));
            boolean check = false;
            // For a reply whose GetAccessTokenResult holds b:Status 100 and b:ResponseString tok,
            // the loop flips check on at the start tag, stores both children, and flips it off at
            // the closing tag.
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                tag = parser.getName();
                // Child elements are collected only while inside the start element
                if (check && parser.getEventType() != XmlPullParser.END_TAG) {
                    // From a child's start tag this steps to its text and, after storing, to its
                    // end tag; a child with no text yields null and is not stored.
                    parser.next();
                    String value = parser.getText();
                    if (value == null) {
                        continue;
                    }
                    result.put(tag, value);
                    parser.next();
                }
                if (start.equals(tag)) {
                    // The flag flips on both the opening and the closing tag of start, so only
                    // what lies between them is gathered.
                    check = !check;
                }
            }
        } catch (XmlPullParserException e) {
            // Parse errors leave whatever was gathered so far in the result.
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns null when the XML cannot be parsed, which the caller checks for before reading the
     * map.
     */
    protected Map<String, Object> parseMandateDetailsResponse(final String responseXml) {
        final XmlPullParser parser = Xml.newPullParser();
        try {
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(new StringReader(responseXml));
            // Moves onto the root start tag before the read loop begins.
            parser.nextTag();
            return this.readMandateDetailsResponse(parser);
        } catch (final XmlPullParserException e) {
            e.printStackTrace();
        } catch (final IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Builds a map with the reply-level b:Status and b:Message texts and, under "MandateDetails",
     * a list with one string map per mandate record.
     */
    private Map<String, Object> readMandateDetailsResponse(final XmlPullParser parser) throws XmlPullParserException, IOException {
        Map<String, Object> mandateDetailsResponse = new HashMap<>();
        boolean isFirstElement = true;
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            final String name = parser.getName();
            // Status and message are matched only outside records, since the inner loop below
            // consumes any such tags inside a mandate, such as its own b:Status.
            if ("b:Status".equalsIgnoreCase(name) || "b:Message".equalsIgnoreCase(name)) {
                parser.next();
                mandateDetailsResponse.put(name, parser.getText());
                parser.next();
            } else if ("b:MandateDetails".equals(name)) {
                // The event type is tested first because isEmptyElementTag may only be called on a
                // start tag; an empty element adds no record.
                if (parser.getEventType() == XmlPullParser.START_TAG && !parser.isEmptyElementTag()) {
                    // The wrapper and each record share the name b:MandateDetails, so on the first
                    // match one extra step moves from the wrapper into the first record.
                    if (isFirstElement) {
                        parser.next();
                        isFirstElement = false;
                    }
                    Map<String, String> reportData = new HashMap<>();
                    // Reads fields until the record's end tag; a field with no text goes straight
                    // to its end tag, gets null and is skipped.
                    while (parser.next() != XmlPullParser.END_TAG) {
                        final String dataName = parser.getName();
                        parser.next();
                        String value = parser.getText();
                        if (value == null) {
                            continue;
                        }
                        reportData.put(dataName, value);
                        parser.next();
                    }
                    List<Map<String, String>> reportDataList = new ArrayList<>();
                    // Records after the first are appended to the list stored earlier, keeping
                    // reply order.
                    if (mandateDetailsResponse.containsKey("MandateDetails")) {
                        reportDataList = (List<Map<String, String>>) mandateDetailsResponse.get("MandateDetails");
                    }
                    reportDataList.add(reportData);
                    mandateDetailsResponse.put("MandateDetails", reportDataList);
                }
            }
        }
        return mandateDetailsResponse;
    }
}
