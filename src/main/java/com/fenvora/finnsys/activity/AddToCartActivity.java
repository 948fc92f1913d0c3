/*
 * Fetches the scheme named by the sid extra when the screen opens and checks that it allows the
 * chosen kind of purchase. The page stays hidden behind its progress bar until that check passes.
 * On tap, addToCart validates the amount and, for a SIP, the instalments. It then works out the
 * SIP schedule and posts the cart line through RestClient.callService. subTxnType is set in
 * onCreate and read by both network paths. A reply with code 1 opens CartActivity and closes this
 * screen.
 */
package com.fenvora.finnsys.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.fenvora.finnsys.R;
import com.fenvora.finnsys.api.GenericCallBackWrapper;
import com.fenvora.finnsys.api.GenericResponseInterface;
import com.fenvora.finnsys.api.RestClient;
import com.fenvora.finnsys.common.DialogUtil;
import com.fenvora.finnsys.common.NetworkUtil;
import com.fenvora.finnsys.common.SessionUtil;
import com.fenvora.finnsys.common.URLConstants;
import com.fenvora.finnsys.common.Utility;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Adds one scheme to the cart as a lumpsum (sub_txn_type N) or SIP (S) line: the scheme comes from
 * the scheme master by its sid, on the advisor's gateway; an existing folio makes it an additional
 * purchase. Then opens the cart on the tab of that line.
 */
public class AddToCartActivity extends AppCompatActivity {

    /**
     * These are the codes sent as sip_freq, indexed by the position of the frequency spinner, so
     * their order must match the Monthly and Quarterly labels set in onCreate.
     */
    private static final String[] FREQUENCIES = {"OM", "Q"};

    /**
     * "S" means SIP and any other value is handled as lumpsum. It picks the title, the visible
     * fields, the allowed flag checked, the service and the cart tab.
     */
    private String subTxnType;
    /**
     * Holds the first scheme-master row and is assigned only on a successful fetch. It is assigned
     * before the allowed check, so it holds the row even when that check refuses the scheme.
     */
    private JSONObject scheme;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_to_cart);

        subTxnType = getIntent().getStringExtra("sub_txn_type");
        getSupportActionBar().setTitle("S".equals(subTxnType) ? "Buy SIP" : "Buy Lumpsum");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(ContextCompat.getDrawable(this, R.drawable.ic_back_arrow_white));

        // A missing or empty folio is shown as a new folio. addToCart sends the same extra as
        // folio, or an empty string when the extra is absent.
        String folio = getIntent().getStringExtra("folio");
        ((TextView) findViewById(R.id.tvFolio)).setText(TextUtils.isEmpty(folio) ? "New Folio" : "Folio - " + folio);

        if ("S".equals(subTxnType)) {
            findViewById(R.id.llSip).setVisibility(View.VISIBLE);
            List<String> days = new ArrayList<>();
            // Only days 1 to 28 are offered, and these exist in every month. In addToCart the
            // spinner position plus one gives the day number back.
            for (int day = 1; day <= 28; day++) {
                days.add(day + Utility.getDayNumberSuffix(day));
            }
            ((Spinner) findViewById(R.id.spSipDay)).setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, days));
            ((Spinner) findViewById(R.id.spFrequency)).setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new String[]{"Monthly", "Quarterly"}));
            ((CheckBox) findViewById(R.id.cbPerpetual)).setOnCheckedChangeListener((button, checked) -> findViewById(R.id.etInstallments).setEnabled(!checked));
        }

        findViewById(R.id.btnAddToCart).setOnClickListener(v -> addToCart());
        // The page becomes visible only on the success path of fetchScheme. On an error response
        // or a failure the screen closes, and on a refused or unreadable scheme a dialog shows
        // over the hidden page.
        fetchScheme();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void fetchScheme() {
        if (!NetworkUtil.isConnectedToInternet(this)) {
            Toast.makeText(this, getString(R.string.internet_connection_error), Toast.LENGTH_SHORT).show();
            return;
        }
        Map<String, Object> params = new HashMap<>();
        params.put("sid", getIntent().getIntExtra("sid", 0));
        // The gateway name narrows the lookup to the scheme as listed on the advisor's gateway.
        // The not-found message repeats it.
        params.put("gwname", Utility.getGwName(this));
        RestClient.callFinnsysParent(URLConstants.SCHEME_MASTER, params, new GenericCallBackWrapper<>(this, new GenericResponseInterface<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                try {
                    JSONArray result = new JSONObject(response.body()).optJSONArray("result");
                    // optJSONArray gives null when result is absent, so a missing result and an
                    // empty one both end in the not-found dialog.
                    if (result == null || result.length() == 0) {
                        DialogUtil.showErrorDialog(AddToCartActivity.this, getString(R.string.dialog_title_error), "Scheme not found for " + Utility.getGwName(AddToCartActivity.this));
                        return;
                    }
                    scheme = result.getJSONObject(0);
                    // The flag checked depends on the mode: a SIP reads SIP_ALLOWED and a lumpsum
                    // reads PURCHASE_ALLOWED. Anything other than Y, in any letter case, stops
                    // here. getString throws when the key is missing, and that lands in the catch
                    // below.
                    if (!"Y".equalsIgnoreCase(scheme.getString("S".equals(subTxnType) ? "SIP_ALLOWED" : "PURCHASE_ALLOWED"))) {
                        DialogUtil.showCartActionNotAllowedDialog(AddToCartActivity.this, scheme, subTxnType);
                        return;
                    }
                    ((TextView) findViewById(R.id.tvSchemeName)).setText(scheme.getString("SCHEME_NAME"));
                    findViewById(R.id.progress_bar).setVisibility(View.GONE);
                    findViewById(R.id.page_container).setVisibility(View.VISIBLE);
                } catch (JSONException e) {
                    DialogUtil.showErrorDialog(AddToCartActivity.this, getString(R.string.dialog_title_error), getString(R.string.error_generic_with_error_code) + e.getMessage());
                }
            }

            @Override
            public void onResponseError() {
                // The screen closes, because nothing can be added without the scheme row.
                finish();
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                Toast.makeText(AddToCartActivity.this, getString(R.string.generic_error), Toast.LENGTH_LONG).show();
                finish();
            }
        }));
    }

    private void addToCart() {
        String amount = ((EditText) findViewById(R.id.etAmount)).getText().toString().trim();
        // The amount must be present and above zero. It is sent as the trimmed text, not as the
        // parsed number.
        if (TextUtils.isEmpty(amount) || Double.parseDouble(amount) <= 0) {
            Toast.makeText(this, "Please enter amount", Toast.LENGTH_SHORT).show();
            return;
        }
        Map<String, Object> params = new HashMap<>();
        if ("S".equals(subTxnType)) {
            boolean perpetual = ((CheckBox) findViewById(R.id.cbPerpetual)).isChecked();
            String installments = ((EditText) findViewById(R.id.etInstallments)).getText().toString().trim();
            // A non-perpetual SIP needs at least two instalments. For example, 2 monthly
            // instalments put the end date one month after the start.
            if (!perpetual && (TextUtils.isEmpty(installments) || Integer.parseInt(installments) < 2)) {
                Toast.makeText(this, "Please enter number of installments (at least 2)", Toast.LENGTH_SHORT).show();
                return;
            }
            int day = ((Spinner) findViewById(R.id.spSipDay)).getSelectedItemPosition() + 1;
            // This is 0 for Monthly and 1 for Quarterly. It indexes FREQUENCIES and sets the month
            // step below.
            int frequency = ((Spinner) findViewById(R.id.spFrequency)).getSelectedItemPosition();
            // The first instalment falls on the chosen day after today; the last one, one period
            // (1 or 3 months) per instalment later, or on the date that means "until cancelled".
            SimpleDateFormat format = new SimpleDateFormat("dd-MMM-yyyy", Locale.ENGLISH);
            Calendar start = Calendar.getInstance();
            Calendar today = (Calendar) start.clone();
            start.set(Calendar.DAY_OF_MONTH, day);
            // start keeps the current time of day, so picking today's day gives a date equal to
            // today, not after it, and the start moves to next month. For example, on the 15th,
            // day 20 starts this month, while day 15 or day 10 starts next month.
            if (!start.after(today)) {
                start.add(Calendar.MONTH, 1);
            }
            Calendar end = (Calendar) start.clone();
            if (!perpetual) {
                // For example, 12 monthly instalments add 11 months to the start, and 4 quarterly
                // ones add (4 - 1) * 3 = 9 months.
                end.add(Calendar.MONTH, (Integer.parseInt(installments) - 1) * (frequency == 0 ? 1 : 3));
            }
            params.put("sip_freq", FREQUENCIES[frequency]);
            params.put("sip_day", String.valueOf(day));
            params.put("sip_st_date", format.format(start.getTime()));
            params.put("sip_en_date", perpetual ? "31-Dec-2099" : format.format(end.getTime()));
        }
        // Credentials are sent only when the session holds them under these keys.
        if (SessionUtil.hasKey(this, "username")) {
            params.put("log", SessionUtil.getValueForKey(this, "username"));
        }
        if (SessionUtil.hasKey(this, "password")) {
            params.put("pwd", SessionUtil.getValueForKey(this, "password"));
        }
        params.put("svc", "S".equals(subTxnType) ? URLConstants.ADD_CART_SIP : URLConstants.ADD_CART_LUMPSUM);
        params.put("invid", Utility.getCurrentInvestorId(this));
        params.put("sid", getIntent().getIntExtra("sid", 0));
        params.put("amount", amount);
        params.put("folio", getIntent().hasExtra("folio") ? getIntent().getStringExtra("folio") : "");

        // Every callback below dismisses this dialog first, so it never stays open after a reply
        // or a failure.
        Utility.showProgressDialog(this);
        RestClient.callService(this, params, new GenericCallBackWrapper<>(this, new GenericResponseInterface<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                Utility.dismissProgressDialog();
                try {
                    JSONObject res = new JSONObject(response.body());
                    // Code 1 means the line was added. Any other code shows the server's message
                    // and leaves the form filled for another try.
                    if (res.getInt("code") == 1) {
                        Toast.makeText(AddToCartActivity.this, "Scheme added to cart", Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(AddToCartActivity.this, CartActivity.class);
                        // Tab 0 is lumpsum and tab 1 is SIP in CartActivity, so the cart opens on
                        // the line just added.
                        intent.putExtra("selectedTab", "S".equals(subTxnType) ? 1 : 0);
                        startActivity(intent);
                        finish();
                    } else {
                        DialogUtil.showDialog(AddToCartActivity.this, getString(R.string.dialog_title_error), res.optString("message"));
                    }
                } catch (JSONException e) {
                    DialogUtil.showDialog(AddToCartActivity.this, getString(R.string.dialog_title_error), getString(R.string.error_generic_with_error_code) + e.getMessage());
                }
            }

            @Override
            public void onResponseError() {
                // Only the dialog is closed, and the form stays as entered.
                Utility.dismissProgressDialog();
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                Utility.dismissProgressDialog();
                Toast.makeText(AddToCartActivity.this, getString(R.string.generic_error), Toast.LENGTH_LONG).show();
            }
        }));
    }
}
