/*
 * Shows a consolidated portfolio summary, either for the current investor or for the whole group,
 * chosen by the session flag "individualPortfolioView". onCreate fills the header, reads that flag
 * and the investor id, then starts two independent requests. The "portfolio" request fills the
 * money fields through FSPortfolioCalc and reveals the layout. The "xirr" request fills only the
 * returns text. Net investment, net gain and absolute return are derived on screen from the
 * calculator's current value, purchase cost and redemptions.
 */
package com.fenvora.finnsys.activity;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.fenvora.finnsys.R;
import com.fenvora.finnsys.api.GenericCallBackWrapper;
import com.fenvora.finnsys.api.GenericResponseInterface;
import com.fenvora.finnsys.api.RestClient;
import com.fenvora.finnsys.common.DialogUtil;
import com.fenvora.finnsys.common.FSPortfolioCalc;
import com.fenvora.finnsys.common.NetworkUtil;
import com.fenvora.finnsys.common.SessionUtil;
import com.fenvora.finnsys.common.Utility;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

public class FSConsolidatePortfolioActivity extends AppCompatActivity {
    private TextView tvGroupHeadName, tvGroupHeadEmail, tvAdvisor, tvNetInv, tvPurchases, tvRedemption, tvMarketVal, tvReturns, tvActualAbsReturnsVal;
    private TextView tvAbsoluteReturns, tvDividendReInvestdVal, tvDividendPaidVal, tvNetGainVal;

    private RelativeLayout fullView;

    /**
     * Both are read from the session in onCreate before any request starts. Long.parseLong throws
     * NumberFormatException if currentInvestorId is absent or not numeric, which stops onCreate.
     */
    private boolean individualPortfolioView;
    private long currentInvestorId;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_consolidated_portfolio);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle("Consolidated Portfolio");

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(ContextCompat.getDrawable(this, R.drawable.ic_back_arrow_white));

        tvGroupHeadName = findViewById(R.id.tvGroupHeadName);
        tvGroupHeadEmail = findViewById(R.id.tvGroupHeadEmail);
        tvAdvisor = findViewById(R.id.tvAdvisor);
        tvNetInv = findViewById(R.id.tvNetInv);
        tvPurchases = findViewById(R.id.tvPurchases);
        tvRedemption = findViewById(R.id.tvRedemption);
        tvReturns = findViewById(R.id.tvReturns);
        tvMarketVal = findViewById(R.id.tvMarketVal);
        tvAbsoluteReturns = findViewById(R.id.tvAbsoluteReturns);
        tvDividendPaidVal = findViewById(R.id.tvDividendPaid);
        tvDividendReInvestdVal = findViewById(R.id.tvDividendReinvest);
        tvActualAbsReturnsVal = findViewById(R.id.tvActualAbsolueReturns);
        tvNetGainVal = findViewById(R.id.tvNetGain);
        fullView = findViewById(R.id.fullView);

        Utility.setHeader(this, tvGroupHeadName, tvGroupHeadEmail, tvAdvisor);

        // These must be set before fetchXirr runs, because fetchXirr reads the fields rather than
        // the session.
        individualPortfolioView = Boolean.parseBoolean(SessionUtil.getValueForKey(FSConsolidatePortfolioActivity.this, "individualPortfolioView"));
        currentInvestorId = Long.parseLong(SessionUtil.getValueForKey(FSConsolidatePortfolioActivity.this, "currentInvestorId"));
        fetchPortfolio();
        fetchXirr();
        // Keeps the whole summary hidden, so only a successful portfolio response (code 1) makes
        // it visible.
        fullView.setVisibility(View.GONE);


    }

    /**
     * Fetches only the XIRR figure. It shows no progress dialog and does nothing at all when
     * offline.
     */
    private void fetchXirr() {
        if (NetworkUtil.isConnectedToInternet(FSConsolidatePortfolioActivity.this)) {
            Map<String, Object> map = new HashMap<>();
            if (SessionUtil.hasKey(FSConsolidatePortfolioActivity.this, "username")) {
                map.put("log", SessionUtil.getValueForKey(FSConsolidatePortfolioActivity.this, "username"));
            }
            if (SessionUtil.hasKey(FSConsolidatePortfolioActivity.this, "password")) {
                map.put("pwd", SessionUtil.getValueForKey(FSConsolidatePortfolioActivity.this, "password"));
            }map.put("svc", "xirr");
            map.put("constyp", "2");
            // Individual view sends the numeric investor id as invid. Group view sends the
            // session's groupId string instead.
            if (individualPortfolioView)
                map.put("invid", currentInvestorId);
            else
                map.put("group_id", SessionUtil.getValueForKey(FSConsolidatePortfolioActivity.this, "groupId"));
            RestClient.callService(FSConsolidatePortfolioActivity.this, map, new GenericCallBackWrapper(FSConsolidatePortfolioActivity.this, new GenericResponseInterface<String>() {
                @Override
                public void onResponse(Call<String> call, Response<String> response) {
                    if (response.body() != null) {
                        try {
                            JSONObject jsonObject = new JSONObject(response.body());
                            // Code 1 shows the server's XIRR text unchanged, red if it contains
                            // "-", green otherwise. Any other code shows "-".
                            if (jsonObject.getInt("code") == 1){
                                tvReturns.setText(jsonObject.getString("xirr"));
                                if ((jsonObject.getString("xirr")).contains("-")){
                                    tvReturns.setTextColor(ContextCompat.getColor(FSConsolidatePortfolioActivity.this, R.color.app_red));
                                } else {
                                    tvReturns.setTextColor(ContextCompat.getColor(FSConsolidatePortfolioActivity.this, R.color.color_23BC26));
                                }
                            } else {
                                tvReturns.setText("-");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

                // Errors and failures are silent and leave the returns field as laid out.
                @Override
                public void onResponseError() {

                }

                @Override
                public void onFailure(Call<String> call, Throwable t) {

                }
            }));

        }
    }

    /**
     * Fetches the full portfolio. It re-reads the view flag and investor id from the session
     * instead of using the fields, with the same invid/group_id choice.
     */
    private void fetchPortfolio() {
        if (NetworkUtil.isConnectedToInternet(FSConsolidatePortfolioActivity.this)) {
            Map<String, Object> map = new HashMap<>();
            if (SessionUtil.hasKey(FSConsolidatePortfolioActivity.this, "username")) {
                map.put("log", SessionUtil.getValueForKey(FSConsolidatePortfolioActivity.this, "username"));
            }
            if (SessionUtil.hasKey(FSConsolidatePortfolioActivity.this, "password")) {
                map.put("pwd", SessionUtil.getValueForKey(FSConsolidatePortfolioActivity.this, "password"));
            }
            map.put("svc", "portfolio");
            map.put("tojson", "1");
            map.put("rep", "f");

            map.put("retperc", 0);
            boolean isIndividualinvestor = Boolean.parseBoolean(SessionUtil.getValueForKey(FSConsolidatePortfolioActivity.this, "individualPortfolioView"));
            Long investorId = Long.parseLong(SessionUtil.getValueForKey(FSConsolidatePortfolioActivity.this, "currentInvestorId"));
            if (isIndividualinvestor)
                map.put("invid", investorId);
            else
                map.put("group_id", SessionUtil.getValueForKey(FSConsolidatePortfolioActivity.this, "groupId"));

            Utility.showProgressDialog(FSConsolidatePortfolioActivity.this);

            RestClient.callService(FSConsolidatePortfolioActivity.this, 120, map, new GenericCallBackWrapper(FSConsolidatePortfolioActivity.this, new GenericResponseInterface<String>() {
                @Override
                public void onResponse(Call<String> call, final Response<String> response) {
                    Utility.dismissProgressDialog();
                    if (response.body() != null) {
                        try {
                            JSONObject mainJson = new JSONObject(response.body());
                            // Only the first element of "results" is used. A non-1 code, or a
                            // parse error, leaves the summary hidden with the dialog already
                            // closed.
                            if (mainJson.getInt("code") == 1) {
                                JSONArray resultArray = mainJson.getJSONArray("results");
                                fullView.setVisibility(View.VISIBLE);
                                JSONObject results = resultArray.getJSONObject(0);
                                showAssets(results);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }


                @Override
                public void onResponseError() {
                    Utility.dismissProgressDialog();
                }

                @Override
                public void onFailure(Call<String> call, Throwable t) {
                    Utility.dismissProgressDialog();
                    Toast.makeText(FSConsolidatePortfolioActivity.this, getString(R.string.generic_error), Toast.LENGTH_LONG).show();
                }
            }));
        } else {
            // Unlike fetchXirr, being offline here tells the user with a dialog.
            DialogUtil.showNoInternetConnectionDialog(FSConsolidatePortfolioActivity.this);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Example: current value 120000, purchase cost 100000, redemptions 30000. Net investment is
     * 100000 - 30000 = 70000. Net gain is 120000 + 30000 - 100000 = 50000. Absolute return is
     * 50000 / 70000 * 100 = 71.43%.
     */
    private void showAssets(JSONObject results) {
        FSPortfolioCalc fsPortfolioCalc = new FSPortfolioCalc(results);
        tvAbsoluteReturns.setText("Net Investment");
        tvMarketVal.setText("₹"+ Utility.currencyFormat(fsPortfolioCalc.currentValue));
        tvPurchases.setText("₹"+ Utility.currencyFormat(fsPortfolioCalc.purchaseCost));
        tvNetInv.setText("₹"+ Utility.currencyFormat(fsPortfolioCalc.purchaseCost-fsPortfolioCalc.totalRedemption));
        tvRedemption.setText("₹"+ Utility.currencyFormat(fsPortfolioCalc.totalRedemption));
        tvDividendReInvestdVal.setText("₹"+ Utility.currencyFormat(fsPortfolioCalc.totalDivReinvestment));
        tvDividendPaidVal.setText("₹"+ Utility.currencyFormat(fsPortfolioCalc.totalDivPaid));
        tvNetGainVal.setText("₹"+Utility.currencyFormat((fsPortfolioCalc.currentValue+fsPortfolioCalc.totalRedemption-fsPortfolioCalc.purchaseCost)));
        // Formatted with two decimals in the default locale, then a "%" is appended.
        tvActualAbsReturnsVal.setText(String.format("%.2f", (((fsPortfolioCalc.currentValue+fsPortfolioCalc.totalRedemption-fsPortfolioCalc.purchaseCost)/(fsPortfolioCalc.purchaseCost-fsPortfolioCalc.totalRedemption))*100))+"%");

        // The sign is read from the formatted percentage text, and the same colour is applied to
        // the net gain, so both show red or green together.
        if (tvActualAbsReturnsVal.getText() != null && tvActualAbsReturnsVal.getText().toString().contains("-")){
            tvActualAbsReturnsVal.setTextColor(ContextCompat.getColor(FSConsolidatePortfolioActivity.this, R.color.app_red));
            tvNetGainVal.setTextColor(ContextCompat.getColor(FSConsolidatePortfolioActivity.this, R.color.app_red));
        } else {
            tvActualAbsReturnsVal.setTextColor(ContextCompat.getColor(FSConsolidatePortfolioActivity.this, R.color.color_23BC26));
            tvNetGainVal.setTextColor(ContextCompat.getColor(FSConsolidatePortfolioActivity.this, R.color.color_23BC26));
        }
    }


    private void setData(JSONObject jsonObject) {

    }


}
