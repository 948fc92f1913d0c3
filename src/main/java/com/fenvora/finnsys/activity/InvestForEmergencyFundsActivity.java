/*
 * Loads the scheme list for one asset type on the investor's gateway once, when the screen is
 * created, and adds a row per scheme with an invest action that opens the cart screen for a new
 * purchase of that scheme. There is no retry: without a connection only a dialog is shown, and on
 * a network failure only a toast.
 */
package com.fenvora.finnsys.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

/**
 * The schemes of the asset type the invest tab passes (assetId 7) on the investor's gateway, each
 * with a lumpsum purchase into the cart.
 */
public class InvestForEmergencyFundsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invest_for_emergency_funds);
        setTitle("Emergency Funds");
        fetchSchemes();
    }

    private void fetchSchemes() {
        if (!NetworkUtil.isConnectedToInternet(this)) {
            DialogUtil.showNoInternetConnectionDialog(this);
            return;
        }
        Map<String, Object> params = new HashMap<>();
        params.put("gwname", SessionUtil.getValueForKey(this, "GWNAME"));
        // The assetId extra picks the asset type; 7 is used when the extra is absent.
        params.put("asset_type_id", getIntent().getIntExtra("assetId", 7));
        Utility.showProgressDialog(this);
        // Sent with callFinnsysParent and only the gateway and asset type, with no svc or login
        // fields, unlike the other screens' requests.
        RestClient.callFinnsysParent(URLConstants.SCHEME_MASTER, params, new GenericCallBackWrapper<>(this, new GenericResponseInterface<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                Utility.dismissProgressDialog();
                try {
                    JSONObject jsonObject = new JSONObject(response.body());
                    // Here code 0 means success; any other code is treated as no schemes, so the
                    // empty message shows without an error dialog.
                    JSONArray result = jsonObject.getInt("code") == 0 ? jsonObject.getJSONArray("result") : new JSONArray();
                    LinearLayout llSchemes = findViewById(R.id.llSchemes);
                    for (int i = 0; i < result.length(); i++) {
                        final JSONObject scheme = result.getJSONObject(i);
                        View row = LayoutInflater.from(InvestForEmergencyFundsActivity.this).inflate(R.layout.item_emergency_fund, llSchemes, false);
                        ((TextView) row.findViewById(R.id.tvSchemeName)).setText(scheme.optString("SCHEME_NAME"));
                        ((TextView) row.findViewById(R.id.tvSchemeDetails)).setText("NAV ₹" + scheme.optString("NAV") + " · 1 year "
                                + scheme.optString("ONE_YEAR_RETURN", "-") + "% · " + scheme.optString("RISK_NAME"));
                        row.findViewById(R.id.tvInvest).setOnClickListener(view -> {
                            Intent intent = new Intent(InvestForEmergencyFundsActivity.this, AddToCartActivity.class);
                            // The cart screen receives sub_txn_type N and the scheme's SCHM_ID;
                            // optInt gives 0 if SCHM_ID is missing.
                            intent.putExtra("sub_txn_type", "N");
                            intent.putExtra("sid", scheme.optInt("SCHM_ID"));
                            startActivity(intent);
                        });
                        llSchemes.addView(row);
                    }
                    // Shown exactly when no rows were added, which includes a reply with a
                    // non-zero code.
                    findViewById(R.id.tvNoSchemes).setVisibility(result.length() == 0 ? View.VISIBLE : View.GONE);
                } catch (JSONException e) {
                    // If parsing fails partway through, rows already added stay on screen and only
                    // the generic toast is shown.
                    Toast.makeText(InvestForEmergencyFundsActivity.this, getString(R.string.generic_error), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                Utility.dismissProgressDialog();
                Toast.makeText(InvestForEmergencyFundsActivity.this, getString(R.string.generic_error), Toast.LENGTH_LONG).show();
            }

            @Override
            public void onResponseError() {
                Utility.dismissProgressDialog();
            }
        }));
    }
}
