/*
 * Runs the one-time-code step of login. The screen shows where the code was sent and the advisor
 * details from the session, then collects four digits in four single-character boxes. Focus moves
 * between the boxes through a text watcher and a key listener. A 30-second countdown gates the
 * resend link. verifyOTP validates the digits, sends them through RestClient.callLogin, and then
 * either stores the single returned investor through saveLogin or hands every result to
 * ChooseUserActivity. Both requestOTP and verifyOTP show a progress dialog, and every callback
 * path dismisses it.
 */
package com.fenvora.finnsys.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.fenvora.finnsys.R;
import com.fenvora.finnsys.api.GenericCallBackWrapper;
import com.fenvora.finnsys.api.GenericResponseInterface;
import com.fenvora.finnsys.api.RestClient;
import com.fenvora.finnsys.common.Config;
import com.fenvora.finnsys.common.NetworkUtil;
import com.fenvora.finnsys.common.SessionUtil;
import com.fenvora.finnsys.common.Utility;
import com.fenvora.finnsys.model.KycStatusEnum;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

public class OTPActivity extends AppCompatActivity {

    /**
     * The four digit boxes in screen order, so a list index is both the digit's position and the
     * position number given to each listener.
     */
    private List<EditText> etOTPList;
    private TextView tvAdvisorName, tvAddress, tvEmail, tvWebsite, tvMobile, resendOtp, tvVerificationCode;
    private CountDownTimer timer;
    /**
     * Set as a side effect of isValidOTP, which verifyOTP must call before reading it for the
     * request and for the ChooseUserActivity extra.
     */
    private String otp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Either config flag selects the common layout. Both layouts must provide every view id
        // looked up below.
        if (Config.IS_COMMON || Config.IS_CUSTOM_WITH_COMMON_UI) {
            setContentView(R.layout.activity_otp);
        } else {
            setContentView(R.layout.custom_activity_otp);
        }
        tvAdvisorName = findViewById(R.id.tvAdvisorName);
        tvAddress = findViewById(R.id.tvAddress);
        tvEmail = findViewById(R.id.tvEmail);
        tvWebsite = findViewById(R.id.tvWebsite);
        tvMobile = findViewById(R.id.tvMobile);
        tvVerificationCode = findViewById(R.id.tvVerificationCode);

        String txt = "Please enter 4 digit verification code received on your Mobile Number\n" + getIntent().getStringExtra("phoneNumber") + " ";
        String email = getIntent().getStringExtra("email");
        // The caller must always pass an "email" extra, empty when there is none. If the extra is
        // missing, email is null and isEmpty throws.
        assert email != null;
        if (!email.isEmpty()) {
            txt = txt + "and email " + EmailMasker.maskEmail(getIntent().getStringExtra("email"));
        }
        txt = txt + " to get started!";
        tvVerificationCode.setText(txt);

        tvAdvisorName.setText(SessionUtil.getValueForKey(this, "advisor_name"));
        tvAddress.setText(SessionUtil.getValueForKey(this, "advisor_address"));
        tvEmail.setText(SessionUtil.getValueForKey(this, "advisor_email"));
        tvWebsite.setText(SessionUtil.getValueForKey(this, "advisor_website"));
        tvMobile.setText(SessionUtil.getValueForKey(this, "advisor_mobile"));

        findViewById(R.id.imgBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        findViewById(R.id.rlProceed).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                verifyOTP();
            }
        });

        resendOtp = findViewById(R.id.tvResend);
        // The countdown ticks every 100 ms but shows whole seconds, so the label drops from
        // "RESEND (29)" to "RESEND (0)". For example, l = 29950 gives 29950 / 1000 = 29.
        timer = new CountDownTimer(30000, 100) {
            @Override
            public void onTick(long l) {
                resendOtp.setText("RESEND (" + l / 1000 + ")");
            }

            @Override
            public void onFinish() {
                resendOtp.setText("RESEND");
                resendOtp.setEnabled(true);
                // The resend click handler is attached only when the countdown ends. requestOTP
                // removes it again after a successful resend, so repeated taps cannot fire during
                // a countdown.
                resendOtp.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        requestOTP();
                    }
                });
            }
        };
        etOTPList = new ArrayList<>();
        etOTPList.add(findViewById(R.id.etOTP1));
        etOTPList.add(findViewById(R.id.etOTP2));
        etOTPList.add(findViewById(R.id.etOTP3));
        etOTPList.add(findViewById(R.id.etOTP4));
        // Typing starts in the first box. The listeners below then move focus forward and back by
        // index.
        etOTPList.get(0).requestFocus();
        for (int i = 0; i < etOTPList.size(); i++) {
            // Each box gets its own index so its listeners can find the neighbouring boxes in
            // etOTPList.
            etOTPList.get(i).addTextChangedListener(new TextChangeListener(i, etOTPList.get(i)));
            etOTPList.get(i).setOnKeyListener(new KeyPressListener(i, etOTPList.get(i)));
        }

        timer.start();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    /**
     * Sends the same login call as verifyOTP but with no otp entry. Only a response with code 1
     * resets the resend control; any other code, an empty body or malformed JSON just closes the
     * dialog.
     */
    private void requestOTP() {
        if (NetworkUtil.isConnectedToInternet(this)) {
            Utility.showProgressDialog(this);
            Map<String, Object> params = new HashMap<>();
            params.put("mob", getIntent().getStringExtra("phoneNumber"));
            params.put("dtyp", "A");
            params.put("dver", "6.3.7");
            params.put("dbn", 17);
            params.put("did", Utility.getFirebaseToken(this));

            RestClient.callLogin(this, params, new GenericCallBackWrapper<String>(this, new GenericResponseInterface<String>() {
                @Override
                public void onResponse(Call<String> call, Response<String> response) {
                    if (response.body() != null) {
                        try {
                            JSONObject json = new JSONObject(response.body());
                            if (json.getInt("code") == 1) {
                                // Detaching the listener and disabling the view before restarting
                                // the timer locks the link again until the next onFinish.
                                resendOtp.setOnClickListener(null);
                                resendOtp.setEnabled(false);
                                resendOtp.setText("RESEND (30)");
                                timer.start();
                                Toast.makeText(OTPActivity.this, "OTP is resent successfully.", Toast.LENGTH_LONG).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    Utility.dismissProgressDialog();
                }

                @Override
                public void onResponseError() {
                    Utility.dismissProgressDialog();
                }

                @Override
                public void onFailure(Call<String> call, Throwable t) {
                    Toast.makeText(OTPActivity.this, getString(R.string.generic_error), Toast.LENGTH_LONG).show();
                    Utility.dismissProgressDialog();
                }
            }));
        } else {
            Toast.makeText(this, getString(R.string.internet_connection_error), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Does nothing when validation fails, because isValidOTP has already shown the reason.
     */
    private void verifyOTP() {
        if (isValidOTP()) {
            if (NetworkUtil.isConnectedToInternet(this)) {
                Utility.showProgressDialog(this);
                Map<String, Object> params = new HashMap<>();
                params.put("mob", getIntent().getStringExtra("phoneNumber"));
                params.put("otp", otp);
                params.put("dtyp", "A");
                params.put("dver", "6.3.7");
                params.put("dbn", 17);
                params.put("did", Utility.getFirebaseToken(this));

                RestClient.callLogin(this, params, new GenericCallBackWrapper<String>(this, new GenericResponseInterface<String>() {
                    @Override
                    public void onResponse(Call<String> call, Response<String> response) {
                        if (response.body() != null) {
                            try {
                                JSONObject json = new JSONObject(response.body());
                                // Code 1 means the OTP was accepted. With exactly one result, that
                                // investor is saved directly. With zero or several results, the
                                // whole JSON goes to ChooseUserActivity along with the phone
                                // number and OTP.
                                if (json.getInt("code") == 1) {
                                    if (json.getJSONArray("results").length() == 1) {
                                        saveLogin(OTPActivity.this, json.getJSONArray("results").getJSONObject(0), getIntent().getStringExtra("phoneNumber"));
                                    } else {
                                        Intent i = new Intent(OTPActivity.this, ChooseUserActivity.class);
                                        i.putExtra("userData", json.toString());
                                        i.putExtra("phoneNumber", getIntent().getStringExtra("phoneNumber"));
                                        i.putExtra("otp", otp);
                                        startActivity(i);
                                    }
                                    // Runs after the next activity has been started, so only this
                                    // screen and the activities below it in the task are finished.
                                    // The user cannot navigate back into the login flow.
                                    ActivityCompat.finishAffinity(OTPActivity.this);
                                } else if (json.getInt("code") == 0) {
                                    Toast.makeText(OTPActivity.this, "The OTP you have entered is incorrect. Please enter the correct OTP and try again.", Toast.LENGTH_LONG).show();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        Utility.dismissProgressDialog();
                    }

                    @Override
                    public void onResponseError() {
                        Utility.dismissProgressDialog();
                    }

                    @Override
                    public void onFailure(Call<String> call, Throwable t) {
                        Toast.makeText(OTPActivity.this, getString(R.string.generic_error), Toast.LENGTH_LONG).show();
                        Utility.dismissProgressDialog();
                    }
                }));
            } else {
                Toast.makeText(this, getString(R.string.internet_connection_error), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /** Saves the login of the investor picked (the only one on the mobile, or the one chosen) and goes on to the profile. */
    static void saveLogin(AppCompatActivity activity, JSONObject investor, String phoneNumber) throws JSONException {
        // getString throws JSONException when a key is absent, so invid, usr, pwd, kycstat,
        // invname, invemail and invdob must all be present. Some of them are already saved before
        // the throw.
        SessionUtil.saveValueForKey(activity, "individualPortfolioView", Boolean.toString(true));
        SessionUtil.saveValueForKey(activity, "investorId", investor.getString("invid"));
        SessionUtil.saveValueForKey(activity, "currentInvestorId", investor.getString("invid"));
        SessionUtil.saveValueForKey(activity, "username", investor.getString("usr"));
        // The Crashlytics key is read back from the session, so it holds exactly what was just
        // stored.
        FirebaseCrashlytics.getInstance().setCustomKey("userName", SessionUtil.getValueForKey(activity, "username"));
        SessionUtil.saveValueForKey(activity, "password", investor.getString("pwd"));
        // The raw status is stored first. The block at 257 may overwrite it.
        SessionUtil.saveValueForKey(activity, "kyc_stat", investor.getString("kycstat"));

        // "-" is treated as an empty placeholder, so a name or email of "-" leaves any earlier
        // session value in place.
        if (!"-".equalsIgnoreCase(investor.getString("invname"))) {
            String investorName = investor.getString("invname");
            SessionUtil.saveValueForKey(activity, "investorName", investorName);
            SessionUtil.saveValueForKey(activity, "current_selected_user", investorName + " (Group Head)");
        }
        if (!"-".equalsIgnoreCase(investor.getString("invemail"))) {
            SessionUtil.saveValueForKey(activity, "investorEmail", investor.getString("invemail"));
        }
        if (!TextUtils.isEmpty(investor.getString("invdob").trim())) {
            SessionUtil.saveValueForKey(activity, "investorDob", investor.getString("invdob"));
        }
        // invpan is read with optString, so a missing PAN is skipped instead of throwing.
        if (!TextUtils.isEmpty(investor.optString("invpan", "").trim()) && !investor.optString("invpan", "").equalsIgnoreCase("-")) {
            SessionUtil.saveValueForKey(activity, "pan", investor.getString("invpan"));
        }
        if (!TextUtils.isEmpty(investor.optString("kycstat", "").trim()) && !investor.optString("kycstat", "").equalsIgnoreCase("-")) {
            String kycStatus = investor.getString("kycstat");
            // Both OK and ACCEPTED are stored as OK. Any other status keeps the raw value saved
            // above.
            if (KycStatusEnum.OK.name().equals(kycStatus) || KycStatusEnum.ACCEPTED.name().equals(kycStatus)) {
                SessionUtil.saveValueForKey(activity, "kyc_stat", KycStatusEnum.OK.name());
            }
        }

        SessionUtil.saveValueForKey(activity, "mobile", phoneNumber);
        Intent i = new Intent(activity, ProfileActivity.class);
        // The FROM extra tells ProfileActivity it was reached from login.
        i.putExtra("FROM", "LOGIN_FLOW");
        activity.startActivity(i);
    }

    /**
     * A missing box shrinks the result instead of failing outright. For example, boxes 1, 3 and 4
     * filled give a three-character string, which fails the length-4 check.
     */
    private boolean isValidOTP() {
        otp = getOTP();
        if (TextUtils.isEmpty(otp)) {
            Toast.makeText(OTPActivity.this, "OTP is required.", Toast.LENGTH_SHORT).show();
            return false;
        }
        if (otp.length() != 4) {
            Toast.makeText(OTPActivity.this, "Please enter a valid otp.", Toast.LENGTH_SHORT).show();
            return false;
        }

        return true;
    }

    private String getOTP() {
        String otp = "";
        // Joins the non-empty boxes in order, so gaps are dropped rather than kept as blanks.
        for (EditText etOtp : etOTPList) {
            if (!TextUtils.isEmpty(etOtp.getText())) {
                otp = otp + etOtp.getText();
            }
        }
        return otp;
    }

    private class TextChangeListener implements TextWatcher {
        private int position;
        private EditText editText;

        public TextChangeListener(int position, EditText editText) {
            this.position = position;
            this.editText = editText;
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        /**
         * Reacts after each edit. One character in any box except the last moves focus forward. An
         * emptied box other than the first moves focus back.
         */
        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            if (editText.getText().length() == 1 && position < etOTPList.size() - 1) {
                etOTPList.get(position + 1).requestFocus();
            } else {
                if (editText.getText().length() == 0 && position != 0) {
                    etOTPList.get(position - 1).requestFocus();
                    // setSelection(1) places the cursor after the previous digit. It is guarded
                    // because an index past the end of empty text throws
                    // IndexOutOfBoundsException.
                    if (!TextUtils.isEmpty(etOTPList.get(position - 1).getText())) {
                        etOTPList.get(position - 1).setSelection(1);
                    }
                }
            }
        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    }

    /**
     * Deals with delete presses. When a box is already empty, no text changes, so the watcher
     * above never fires and the move back has to happen here.
     */
    private class KeyPressListener implements View.OnKeyListener {
        private int position;
        private EditText editText;

        public KeyPressListener(int position, EditText editText) {
            this.position = position;
            this.editText = editText;
        }

        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // Only key-down is handled. Letting key-up through avoids handling each press twice.
            if (event.getAction() != KeyEvent.ACTION_DOWN) {
                return false;
            }

            // Delete is always consumed, so the default deletion never runs. Clearing is done
            // through setText, and an empty first box does nothing.
            if (keyCode == KeyEvent.KEYCODE_DEL) {
                if (editText.getText().length() == 0 && position != 0) {
                    // on pressing key when current edit text is empty
                    etOTPList.get(position - 1).requestFocus();
                    if (!TextUtils.isEmpty(etOTPList.get(position - 1).getText())) {
                        etOTPList.get(position - 1).setSelection(1);
                    }
                }

                if (editText.getText().length() != 0) {
                    // Clearing the box fires onTextChanged with length 0, which also moves focus
                    // back. The request below lands on the same box.
                    etOTPList.get(position).setText("");
                    if (position != 0) {
                        etOTPList.get(position - 1).requestFocus();
                        if (!TextUtils.isEmpty(etOTPList.get(position - 1).getText())) {
                            etOTPList.get(position - 1).setSelection(1);
                        }
                    }
                }
                return true;
            }

            // Other keys fall through so that normal digit entry reaches the box.
            return false;
        }
    }
}
