/*
 * Loads the holdings once, for the investor shown or for the group depending on the portfolio
 * view, converts them to investment beans and hands them to a newly added MutualFundFragment. The
 * extras decide what is fetched and how it is shown: view_redeemed changes the title and is passed
 * to the conversion, and goal_id is kept in the public goalId field.
 */
package com.fenvora.finnsys.activity;

import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.fenvora.finnsys.R;
import com.fenvora.finnsys.api.GenericCallBackWrapper;
import com.fenvora.finnsys.api.GenericResponseInterface;
import com.fenvora.finnsys.api.RestClient;
import com.fenvora.finnsys.common.AppConstants;
import com.fenvora.finnsys.common.ConversionHelper;
import com.fenvora.finnsys.common.DialogUtil;
import com.fenvora.finnsys.common.NetworkUtil;
import com.fenvora.finnsys.common.SessionUtil;
import com.fenvora.finnsys.common.URLConstants;
import com.fenvora.finnsys.common.Utility;
import com.fenvora.finnsys.fragment.MutualFundFragment;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

/**
 * The investor's (or the group's) holdings: loads them with svc myinvestments and shows the mutual
 * fund page. Extras: view_redeemed (the holdings with no units left), assetFilterType (read by the
 * page) and goal_id (the target the holdings are being mapped to).
 */
public class MyInvestmentsActivityV2 extends AppCompatActivity {
    /**
     * Null when the screen was not opened with a goal_id extra.
     */
    public String goalId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_container);
        goalId = getIntent().getStringExtra(AppConstants.IntentParams.GOAL_ID);
        boolean viewRedeemed = getIntent().getBooleanExtra(AppConstants.IntentParams.VIEW_REDEEMED, false);
        setTitle(viewRedeemed ? "Redeemed Investments" : "My Investments");
        // After recreation the fragment manager restores the page that was already added, so
        // fetching again would add a second page on top.
        if (savedInstanceState == null) {
            fetchInvestments(viewRedeemed);
        }
    }

    private void fetchInvestments(final boolean viewRedeemed) {
        if (!NetworkUtil.isConnectedToInternet(this)) {
            DialogUtil.showNoInternetConnectionDialog(this);
            return;
        }
        Map<String, Object> params = new HashMap<>();
        if (SessionUtil.hasKey(this, "username"))
            params.put("log", SessionUtil.getValueForKey(this, "username"));
        if (SessionUtil.hasKey(this, "password"))
            params.put("pwd", SessionUtil.getValueForKey(this, "password"));
        params.put("svc", URLConstants.MY_INVESTMENTS);
        params.put("tojson", 1);
        // The individual view sends invid; otherwise the group_id saved in the session is sent.
        if (Utility.isIndividualPortfolioView(this))
            params.put("invid", Utility.getCurrentInvestorId(this));
        else
            params.put("group_id", SessionUtil.getValueForKey(this, "groupId"));

        Utility.showProgressDialog(this);
        RestClient.callService(this, params, new GenericCallBackWrapper<>(this, new GenericResponseInterface<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                Utility.dismissProgressDialog();
                try {
                    JSONObject jsonObject = new JSONObject(response.body());
                    // Both code 1 and code 0 open the page; a missing results array gives an empty
                    // list, and viewRedeemed is passed on to the conversion.
                    if (jsonObject.getInt("code") == 1 || jsonObject.getInt("code") == 0) {
                        JSONArray results = jsonObject.optJSONArray("results");
                        MutualFundFragment fragment = MutualFundFragment.newInstance(
                                ConversionHelper.convertToInvestmentList(results == null ? new JSONArray() : results, viewRedeemed));
                        // Committed without the state check so that a reply arriving after the
                        // activity saved its state does not throw.
                        getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, fragment).commitAllowingStateLoss();
                    } else {
                        // Any other code shows the reply's message in an error dialog, and no page
                        // is added.
                        DialogUtil.showErrorDialog(MyInvestmentsActivityV2.this, getString(R.string.dialog_title_error), jsonObject.optString("message"));
                    }
                } catch (JSONException e) {
                    // A parse failure shows the exception's message after the generic error-code
                    // text.
                    DialogUtil.showErrorDialog(MyInvestmentsActivityV2.this, getString(R.string.dialog_title_error),
                            getString(R.string.error_generic_with_error_code) + e.getMessage());
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                Utility.dismissProgressDialog();
                Toast.makeText(MyInvestmentsActivityV2.this, getString(R.string.generic_error), Toast.LENGTH_LONG).show();
                // A network failure closes the screen, unlike an error reply, which leaves the
                // screen open behind the dialog.
                finish();
            }

            @Override
            public void onResponseError() {
                // Only the progress dialog closes; the screen stays empty.
                Utility.dismissProgressDialog();
            }
        }));
    }
}
