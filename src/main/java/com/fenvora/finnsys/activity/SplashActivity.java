/*
 * Starts the app and decides where the user goes first. In a shared build (Config.IS_COMMON) with
 * no stored ARN, it hands off to ARNActivity at once. Otherwise it fetches the advisor record for
 * the stored ARN and saves its fields in the session. proceed then forwards a logged-in user, or
 * reveals the login panel with the advisor's name and address. The panel's button checks the
 * mobile number and asks the server for an OTP, opening OTPActivity when the reply's code is 1.
 * Both calls go through GenericCallBackWrapper, so only 2xx replies reach the JSON parsing here.
 */
package com.fenvora.finnsys.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.fenvora.finnsys.R;
import com.fenvora.finnsys.api.GenericCallBackWrapper;
import com.fenvora.finnsys.api.GenericResponseInterface;
import com.fenvora.finnsys.api.RestClient;
import com.fenvora.finnsys.common.AppConstants;
import com.fenvora.finnsys.common.Config;
import com.fenvora.finnsys.common.NetworkUtil;
import com.fenvora.finnsys.common.SessionUtil;
import com.fenvora.finnsys.common.Utility;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

/**
 * The launcher: loads the advisor's details, then unlocks a saved login with the MPIN, or asks for
 * the mobile number the OTP goes to.
 */
public class SplashActivity extends AppCompatActivity {

    /**
     * The login panel's number field; only requestOTP reads it.
     */
    private EditText etMobile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This check runs before setContentView, so a shared build without an ARN never inflates
        // the splash layout. The return is needed because finish does not end onCreate.
        if (Config.IS_COMMON && TextUtils.isEmpty(Config.getArn(this))) {
            startActivity(new Intent(this, ARNActivity.class));
            finish();
            return;
        }
        setContentView(R.layout.activity_splash);
        etMobile = findViewById(R.id.etMobile);
        findViewById(R.id.rlProceed).setOnClickListener(v -> requestOTP());
        // Without a connection only a toast is shown. loadAdvisor and proceed are not called, and
        // nothing in this class retries.
        if (NetworkUtil.isConnectedToInternet(this)) {
            loadAdvisor();
        } else {
            Toast.makeText(this, getString(R.string.internet_connection_error), Toast.LENGTH_SHORT).show();
        }
    }

    private void loadAdvisor() {
        // The stored ARN is the wrapper call's only argument; no session or context goes with it.
        RestClient.callWrapper(Config.getArn(this), new GenericCallBackWrapper<String>(this, new GenericResponseInterface<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                try {
                    JSONObject json = new JSONObject(response.body());
                    // Any code other than 1 is a rejection. The server's message is shown, and
                    // only a shared build is sent back to ARNActivity; otherwise the screen stays
                    // as it is.
                    if (json.getInt("code") != 1) {
                        Toast.makeText(SplashActivity.this, json.optString("message"), Toast.LENGTH_LONG).show();
                        if (Config.IS_COMMON) {
                            startActivity(new Intent(SplashActivity.this, ARNActivity.class));
                            finish();
                        }
                        return;
                    }
                    // getString throws JSONException for a missing field. The catch below then
                    // ends the method, so the fields before it stay saved and proceed is never
                    // called.
                    JSONObject advisor = json.getJSONObject("result");
                    // proceed later reads advisor_name and advisor_address back from the session;
                    // the other keys are stored for other screens.
                    SessionUtil.saveValueForKey(SplashActivity.this, "advisor_name", advisor.getString("Name"));
                    SessionUtil.saveValueForKey(SplashActivity.this, "advisor_address", Utility.formatAdvisorAddress(advisor));
                    SessionUtil.saveValueForKey(SplashActivity.this, "advisor_email", advisor.getString("Email"));
                    SessionUtil.saveValueForKey(SplashActivity.this, "advisor_website", advisor.getString("Website"));
                    SessionUtil.saveValueForKey(SplashActivity.this, "advisor_mobile", advisor.getString("Mobile"));
                    SessionUtil.saveValueForKey(SplashActivity.this, "COMPANY_WEBSITE", advisor.getString("COMPANY_WEBSITE"));
                    // proceed runs only after every advisor field has been saved, because the
                    // login panel takes its text from the session, not from this reply.
                    proceed();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // The wrapper has already shown the error dialog. No progress dialog is open during
            // this load, so there is nothing to close.
            @Override
            public void onResponseError() {
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                Toast.makeText(SplashActivity.this, getString(R.string.generic_error), Toast.LENGTH_LONG).show();
            }
        }));
    }

    private void proceed() {
        // A saved login goes to MpinActivity when an MPIN is stored, or straight home when
        // login_mpin is empty. Either way finish removes the splash from the back stack.
        if (SessionUtil.isUserLoggedIn(this)) {
            if (SessionUtil.getValueForKey(this, "login_mpin").isEmpty()) {
                Utility.goToHome(this);
            } else {
                startActivity(new Intent(this, MpinActivity.class));
            }
            finish();
        } else {
            ((TextView) findViewById(R.id.tvAdvisorName)).setText(SessionUtil.getValueForKey(this, "advisor_name"));
            ((TextView) findViewById(R.id.tvAddress)).setText(SessionUtil.getValueForKey(this, "advisor_address"));
            // Not logged in: the panel shows the advisor values that loadAdvisor has just saved.
            findViewById(R.id.llLogin).setVisibility(View.VISIBLE);
        }
    }

    private void requestOTP() {
        final String mobile = etMobile.getText().toString().trim();
        // The number is checked against AppConstants.MOBILE_PATTERN before the network check, so
        // invalid input never opens the progress dialog.
        if (!mobile.matches(AppConstants.MOBILE_PATTERN)) {
            Toast.makeText(this, "Please enter a valid 10 digit mobile number.", Toast.LENGTH_SHORT).show();
            return;
        }
        if (!NetworkUtil.isConnectedToInternet(this)) {
            Toast.makeText(this, getString(R.string.internet_connection_error), Toast.LENGTH_SHORT).show();
            return;
        }
        // The progress dialog opened here is dismissed on every outcome: onResponse,
        // onResponseError and onFailure each call dismissProgressDialog.
        Utility.showProgressDialog(this);
        Map<String, Object> params = new HashMap<>();
        // The trimmed number goes as mob. dtyp, dver and dbn are fixed literals sent as they
        // stand, and did carries the Firebase token from Utility.getFirebaseToken.
        params.put("mob", mobile);
        params.put("dtyp", "A");
        params.put("dver", "6.3.7");
        params.put("dbn", 17);
        params.put("did", Utility.getFirebaseToken(this));

        RestClient.callLogin(this, params, new GenericCallBackWrapper<String>(this, new GenericResponseInterface<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                Utility.dismissProgressDialog();
                try {
                    JSONObject json = new JSONObject(response.body());
                    // On code 1 the splash is not finished, so going back from OTPActivity returns
                    // to this panel. The email extra falls back to "" when the reply has none.
                    if (json.getInt("code") == 1) {
                        Intent i = new Intent(SplashActivity.this, OTPActivity.class);
                        i.putExtra("phoneNumber", mobile);
                        i.putExtra("email", json.optString("email", ""));
                        startActivity(i);
                    } else {
                        Toast.makeText(SplashActivity.this, json.optString("message"), Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    // The dialog was dismissed before parsing, so an unreadable reply only leaves
                    // the panel as it was.
                    e.printStackTrace();
                }
            }

            @Override
            public void onResponseError() {
                Utility.dismissProgressDialog();
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                Toast.makeText(SplashActivity.this, getString(R.string.generic_error), Toast.LENGTH_LONG).show();
                Utility.dismissProgressDialog();
            }
        }));
    }
}
