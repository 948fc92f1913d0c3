/*
 * Fetches the scheme master for a fixed scheme id, then shows its folios in a fragment. On first
 * creation it checks the connection and posts the scheme id and the session's gateway name. A
 * reply with code 0 and a non-empty result array adds the select-account fragment, passing the
 * first result object as a JSON string. Any other reply, a parse error or a transport failure
 * shows an error dialog and leaves the container empty. The progress dialog opened before the call
 * is dismissed on every callback path. Back pops fragments only while more than one is stacked, so
 * back from the first fragment finishes the activity.
 */
package com.fenvora.finnsys.activity;

import android.os.Bundle;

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
import com.fenvora.finnsys.fragment.MyPurseSelectAccountFragment;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

/**
 * My Purse: loads the purse scheme's master and shows its folios (MyPurseSelectAccountFragment),
 * which open the account details; the steps go on a back stack and back from the first one closes.
 */
public class MyPurseActivity extends AppCompatActivity {
    /**
     * Sent as the sid parameter of the scheme-master call and used as given.
     */
    private static final String PURSE_SCHEME_ID = "15587";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_container);
        getSupportActionBar().setTitle("My Purse");
        // After a recreation the fragment manager restores the added fragment itself, so fetching
        // again would stack a second copy.
        if (savedInstanceState == null) {
            getPurseScheme();
        }
    }

    private void getPurseScheme() {
        // Offline, the dialog is shown and no fragment is added, so the screen stays empty behind
        // it.
        if (!NetworkUtil.isConnectedToInternet(this)) {
            DialogUtil.showNoInternetConnectionDialog(this);
            return;
        }
        Map<String, Object> params = new HashMap<>();
        params.put("sid", PURSE_SCHEME_ID);
        params.put("gwname", SessionUtil.getValueForKey(this, "GWNAME"));
        Utility.showProgressDialog(this);
        RestClient.callFinnsysParent(URLConstants.SCHEME_MASTER, params, new GenericCallBackWrapper<>(this, new GenericResponseInterface<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                Utility.dismissProgressDialog();
                try {
                    JSONObject jsonObject = new JSONObject(response.body());
                    JSONArray result = jsonObject.optJSONArray("result");
                    // Code 0 alone is not enough: an absent or empty result array falls to the
                    // generic error, because result.getJSONObject(0) needs one element; a missing
                    // code field makes getInt throw into the catch below.
                    if (jsonObject.getInt("code") == 0 && result != null && result.length() > 0) {
                        getSupportFragmentManager().beginTransaction()
                                .add(R.id.fragment_container, MyPurseSelectAccountFragment.newInstance(result.getJSONObject(0).toString()))
                                .addToBackStack(MyPurseSelectAccountFragment.class.getName())
                                .commit();
                    } else {
                        DialogUtil.showErrorDialog(MyPurseActivity.this, getString(R.string.dialog_title_error), getString(R.string.generic_error));
                    }
                } catch (JSONException e) {
                    // Reached by a malformed body or a missing field; the parser's message is
                    // appended to the error text.
                    DialogUtil.showErrorDialog(MyPurseActivity.this, getString(R.string.dialog_title_error), getString(R.string.error_generic_with_error_code) + e.getMessage());
                }
            }

            @Override
            public void onResponseError() {
                Utility.dismissProgressDialog();
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                Utility.dismissProgressDialog();
                DialogUtil.showErrorDialog(MyPurseActivity.this, getString(R.string.dialog_title_error), getString(R.string.error_generic_with_error_code) + t.getMessage());
            }
        }));
    }

    @Override
    public void onBackPressed() {
        // Example: with the details fragment over the account list the count is 2, so super pops
        // back to the list; with only the list left the count is 1, and popping it would leave an
        // empty container, so the activity finishes instead.
        if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
            super.onBackPressed();
        } else {
            finish();
        }
    }
}
