/*
 * Base for purchase screens that place an order through the NSE purchase call and read its XML
 * reply. setup sums the selected products from the intent into total and ids and wires up the
 * purchase button. A tap checks the network, hides the page behind the progress bar, builds
 * environment data from session values, and sends the request the subclass builds in
 * preparePurchaseTransactionRequest. parsePurchaseTransaction turns the reply into a map: return
 * code "0" hands that map to the subclass's onPurchaseSuccess, and any other code shows the
 * returned messages. parseBankMandate reads a related reply and turns its service_response blocks
 * into a list of maps for subclasses.
 */
package com.fenvora.finnsys.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Xml;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.fenvora.finnsys.R;
import com.fenvora.finnsys.api.GenericCallBackWrapper;
import com.fenvora.finnsys.api.GenericResponseInterface;
import com.fenvora.finnsys.api.RestClient;
import com.fenvora.finnsys.common.NetworkUtil;
import com.fenvora.finnsys.common.SessionUtil;
import com.fenvora.finnsys.common.URLConstants;
import com.fenvora.finnsys.common.Utility;
import com.fenvora.finnsys.model.nse.PurchaseTransactionRequest;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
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

public abstract class AbstractNsePurchaseActivity extends AppCompatActivity {

    /**
     * Running sum of every product's txn_amount, filled by setup. It only grows, so setup must run
     * once per screen.
     */
    protected double total = 0;
    /**
     * Product ids joined by commas in list order, for example "4,9" for ids 4 and 9.
     */
    protected String ids = "";
    protected Map<String, Object> bankMandateData;

    /**
     * Reads the selectedProducts extra into total and ids, refreshing the total label on each
     * pass. A malformed array leaves only the products read before the error.
     */
    protected void setup() {
        try {
            JSONArray selectedProducts = new JSONArray(getIntent().getStringExtra("selectedProducts"));
            for (int i = 0; i < selectedProducts.length(); i++) {
                JSONObject product = selectedProducts.getJSONObject(i);
                total += Double.parseDouble(product.getString("txn_amount"));
                TextView txtTotalAmount = findViewById(R.id.total_amount);
                if (txtTotalAmount != null) {
                    txtTotalAmount.setText("Rs " + Utility.currencyFormat(total));
                }
                ids += product.getString("id");
                if (i != selectedProducts.length() - 1) {
                    ids += ",";
                }
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }

        // The button is wired after the totals are known; screens without btn_purchase get no
        // purchase handler.
        TextView btnPurchase = findViewById(R.id.btn_purchase);
        if (btnPurchase != null) {
            btnPurchase.setOnClickListener(view -> {
                if (NetworkUtil.isConnectedToInternet(AbstractNsePurchaseActivity.this)) {
                    findViewById(R.id.page_container).setVisibility(View.GONE);
                    findViewById(R.id.progress_bar).setVisibility(View.VISIBLE);

                    // The base URL loses its "/finnsys/app/" part and is then URL-encoded, so ':'
                    // and '/' become %3A and %2F before it is sent as a value.
                    String baseUrl = URLConstants.getBaseUrl(this).replace("/finnsys/app/", "");
                    try {
                        // UTF-8 is always supported by Java, so this catch does not run in
                        // practice.
                        baseUrl = URLEncoder.encode(baseUrl, "UTF-8");
                    } catch (UnsupportedEncodingException ex) {
                        ex.printStackTrace();
                    }
                    // Values sent alongside the request: the session's username and password, the
                    // encoded base URL, and the fixed API name PURCHASE_TRXN.
                    Map<String, Object> envData = new HashMap<>();
                    envData.put("userName", SessionUtil.getValueForKey(this, "username"));
                    envData.put("password", SessionUtil.getValueForKey(this, "password"));
                    envData.put("baseUrl", baseUrl);
                    envData.put("apiName", "PURCHASE_TRXN");
                    try {
                        RestClient.callPurchaseTransaction(preparePurchaseTransactionRequest(), envData,
                                new GenericCallBackWrapper<>(this, new GenericResponseInterface<String>() {
                                    @Override
                                    public void onResponse(Call<String> call, Response<String> response) {
                                        // The string body is read as XML into a map that can hold
                                        // the keys code, payment_url and errors.
                                        Map<String, Object> purchaseResponse = parsePurchaseTransaction(response.body());
                                        if (purchaseResponse == null) { // a reply that does not parse
                                            // onFailure is given a null throwable; it only
                                            // restores the page and shows the generic toast, so
                                            // the null is never read.
                                            onFailure(call, null);
                                            return;
                                        }
                                        // Only code "0" counts as success. In that case the page
                                        // stays hidden, so the subclass's onPurchaseSuccess
                                        // decides what the user sees next.
                                        if ("0".equals(purchaseResponse.get("code"))) {
                                            onPurchaseSuccess(purchaseResponse);
                                        } else {
                                            // Each return_msg collected by the parser becomes one
                                            // dash item in the dialog. A failure with no messages
                                            // shows no dialog and only restores the page.
                                            if (purchaseResponse.containsKey("errors")) {
                                                StringBuffer errorString = new StringBuffer("");
                                                for (String error : (List<String>) purchaseResponse.get("errors")) {
                                                    errorString.append("\n- " + error + "\n");
                                                }
                                                new AlertDialog.Builder(AbstractNsePurchaseActivity.this)
                                                        .setTitle("Request failed!")
                                                        .setMessage(errorString)
                                                        .setPositiveButton("Close", new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                                dialogInterface.dismiss();
                                                            }
                                                        })
                                                        .show();
                                            }
                                            findViewById(R.id.page_container).setVisibility(View.VISIBLE);
                                            findViewById(R.id.progress_bar).setVisibility(View.GONE);
                                        }
                                    }

                                    @Override
                                    public void onResponseError() {
                                        findViewById(R.id.page_container).setVisibility(View.VISIBLE);
                                        findViewById(R.id.progress_bar).setVisibility(View.GONE);
                                    }

                                    @Override
                                    public void onFailure(Call<String> call, Throwable t) {
                                        findViewById(R.id.page_container).setVisibility(View.VISIBLE);
                                        findViewById(R.id.progress_bar).setVisibility(View.GONE);
                                        Toast.makeText(AbstractNsePurchaseActivity.this, getString(R.string.generic_error), Toast.LENGTH_LONG).show();
                                    }
                                }));
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                } else {
                    Toast.makeText(AbstractNsePurchaseActivity.this, getString(R.string.internet_connection_error), Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Returns null when the text is not well-formed XML or its first tag is not DataSet. In the
     * second case the reader's require call throws, and the catch blocks turn that into null.
     */
    private Map<String, Object> parsePurchaseTransaction(String data) {
        XmlPullParser xmlPullParser = Xml.newPullParser();
        try {
            xmlPullParser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            xmlPullParser.setInput(new StringReader(data));
            // nextTag moves to the root start tag, which the reader then requires to be DataSet.
            xmlPullParser.nextTag();
            return readPurchaseTransactionResponse(xmlPullParser);
        } catch (XmlPullParserException ex) {
            ex.printStackTrace();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return null;
    }

    private Map<String, Object> readPurchaseTransactionResponse(XmlPullParser xmlPullParser) throws XmlPullParserException, IOException {
        Map<String, Object> map = new HashMap<>();
        xmlPullParser.require(XmlPullParser.START_TAG, null, "DataSet");
        // Walks every event to the end of the document, so matching elements are found at any
        // depth and in any order.
        while (xmlPullParser.next() != XmlPullParser.END_DOCUMENT) {
            String name = xmlPullParser.getName();
            if ("service_return_code".equals(name)) {
                // The two next calls step onto the text and then the end tag. This way the outer
                // loop never meets this element's end tag, whose name would match again.
                xmlPullParser.next();
                map.put("code", xmlPullParser.getText());
                xmlPullParser.next();
            } else if ("Paymentlink".equals(name)) {
                xmlPullParser.next();
                // The link text must contain at least two single quotes, and only the part between
                // the first two is kept, so go('abc') yields abc.
                map.put("payment_url", xmlPullParser.getText().split("'")[1]);
                xmlPullParser.next();
            } else if ("return_msg".equals(name)) {
                // Repeated return_msg elements accumulate into one list under errors, in document
                // order.
                List<String> list = new ArrayList<>();
                if (map.containsKey("errors")) {
                    list = (List<String>) map.get("errors");
                }
                xmlPullParser.next();
                list.add(xmlPullParser.getText());
                xmlPullParser.next();
                map.put("errors", list);
            }
        }
        return map;
    }

    /**
     * Follows the same entry and null rules as parsePurchaseTransaction, but returns the code plus
     * a serviceResponse list with one map per service_response block.
     */
    protected Map<String, Object> parseBankMandate(String data) {
        XmlPullParser xmlPullParser = Xml.newPullParser();
        try {
            xmlPullParser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            xmlPullParser.setInput(new StringReader(data));
            xmlPullParser.nextTag();
            return readBankMandateResponse(xmlPullParser);
        } catch (XmlPullParserException ex) {
            ex.printStackTrace();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return null;
    }

    private Map<String, Object> readBankMandateResponse(XmlPullParser xmlPullParser) throws XmlPullParserException, IOException {
        Map<String, Object> map = new HashMap<>();
        xmlPullParser.require(XmlPullParser.START_TAG, null, "DataSet");
        while (xmlPullParser.next() != XmlPullParser.END_DOCUMENT) {
            Map<String, String> subMap = null;
            String name = xmlPullParser.getName();
            if ("service_return_code".equals(name)) {
                xmlPullParser.next();
                map.put("code", xmlPullParser.getText());
                xmlPullParser.next();
            } else if ("service_response".equals(name) && xmlPullParser.getEventType() == XmlPullParser.START_TAG) {
                subMap = new HashMap<>();
                // Reads children until the first end tag, which is service_response's own. It
                // expects each child back to back as a start tag, its text, then its end tag. A
                // child with no text is skipped, and its end tag is consumed by the loop's own
                // next call.
                while (xmlPullParser.next() != XmlPullParser.END_TAG) {
                    name = xmlPullParser.getName();
                    xmlPullParser.next();
                    String text = xmlPullParser.getText();
                    if(text == null) continue;
                    subMap.put(name, text);
                    xmlPullParser.next();
                }
                // Blocks accumulate in document order, so a reply with two service_response
                // elements gives a list of two maps under serviceResponse.
                List<Map<String, String>> list = new ArrayList<>();
                if (map.containsKey("serviceResponse")) {
                    list = (List<Map<String, String>>) map.get("serviceResponse");
                }
                list.add(subMap);
                map.put("serviceResponse", list);
            }
        }
        return map;
    }

    /**
     * Supplies the body of the purchase call; a JSONException thrown here is caught and printed in
     * the click handler.
     */
    protected abstract PurchaseTransactionRequest preparePurchaseTransactionRequest() throws JSONException;

    /**
     * Called only when the return code is "0", with the parsed map including code and, when the
     * reply carries a Paymentlink, payment_url.
     */
    protected abstract void onPurchaseSuccess(Map<String, Object> response);

}
