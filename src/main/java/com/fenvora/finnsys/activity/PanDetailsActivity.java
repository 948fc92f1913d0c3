/*
 * Collects a PAN and checks its KYC status for a user whose KYC is pending. The field starts with
 * the session's PAN; on proceed the entry is trimmed, upper-cased and validated. The PAN is saved
 * to the session before the status call, which also sends the ARN and the session's investor id.
 * The returned status is saved as kyc_stat; UNKNOWN, FAILED or REJECTED open VideoKYCActivity,
 * while any other status only shows the server's message, and both paths close this screen. A
 * failed call or an unsuccessful reply leaves the screen open for another try.
 */
package com.fenvora.finnsys.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.fenvora.finnsys.R;
import com.fenvora.finnsys.api.RestClient;
import com.fenvora.finnsys.common.Config;
import com.fenvora.finnsys.common.DialogUtil;
import com.fenvora.finnsys.common.NetworkUtil;
import com.fenvora.finnsys.common.SessionUtil;
import com.fenvora.finnsys.common.Utility;
import com.fenvora.finnsys.model.KycStatusEnum;
import com.fenvora.finnsys.model.response.CheckKycResponse;
import com.google.android.material.textfield.TextInputLayout;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * PAN entry for a user whose KYC is pending: saves the PAN, checks its KYC status and opens the
 * KYC steps when KYC is not done.
 */
public class PanDetailsActivity extends AppCompatActivity {

    private TextInputLayout inputPAN;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pan_details);
        inputPAN = findViewById(R.id.inputPAN);
        inputPAN.getEditText().setText(SessionUtil.getValueForKey(this, "pan"));
        findViewById(R.id.rlProceed).setOnClickListener(v -> {
            // Trimmed and upper-cased before both validation and saving, so padded or lowercase
            // input is judged and stored in one form.
            String pan = inputPAN.getEditText().getText().toString().trim().toUpperCase();
            if (!Utility.isValidPanNumber(pan)) {
                DialogUtil.showDialog(this, "Error", "Please enter a valid PAN.");
            } else if (!NetworkUtil.isConnectedToInternet(this)) {
                Toast.makeText(this, getString(R.string.internet_connection_error), Toast.LENGTH_SHORT).show();
            } else {
                // Saved before the call, so the session keeps the new PAN even when the status
                // check fails.
                SessionUtil.saveValueForKey(this, "pan", pan);
                checkKYCStatus(pan);
            }
        });
    }

    private void checkKYCStatus(String pan) {
        Utility.showProgressDialog(this);
        RestClient.checkKYCStatus(Config.getArn(this), SessionUtil.getValueForKey(this, "investorId"), pan, new Callback<CheckKycResponse>() {
            @Override
            public void onResponse(Call<CheckKycResponse> call, Response<CheckKycResponse> response) {
                Utility.dismissProgressDialog();
                CheckKycResponse checkKycResponse = response.body();
                // Retrofit gives a null body for a non-success HTTP reply, which shows the generic
                // error; a body marked unsuccessful shows its own message. Either way the screen
                // stays open.
                if (checkKycResponse == null || !checkKycResponse.isSuccess()) {
                    DialogUtil.showDialog(PanDetailsActivity.this, getString(R.string.dialog_title_error),
                            checkKycResponse == null ? getString(R.string.generic_error) : checkKycResponse.getMessage());
                    return;
                }
                String kycStatus = checkKycResponse.getData().getKycStatus();
                SessionUtil.saveValueForKey(PanDetailsActivity.this, "kyc_stat", kycStatus);
                // Statuses are matched case-insensitively against the enum names, so "failed"
                // opens the KYC steps too.
                if (KycStatusEnum.UNKNOWN.name().equalsIgnoreCase(kycStatus) || KycStatusEnum.FAILED.name().equalsIgnoreCase(kycStatus)
                        || KycStatusEnum.REJECTED.name().equalsIgnoreCase(kycStatus)) {
                    startActivity(new Intent(PanDetailsActivity.this, VideoKYCActivity.class));
                } else {
                    Toast.makeText(PanDetailsActivity.this, checkKycResponse.getMessage(), Toast.LENGTH_LONG).show();
                }
                // Reached on both branches, so a successful check always closes this screen.
                finish();
            }

            @Override
            public void onFailure(Call<CheckKycResponse> call, Throwable t) {
                Utility.dismissProgressDialog();
                // The screen stays open, so the user can press proceed again.
                Toast.makeText(PanDetailsActivity.this, getString(R.string.generic_error), Toast.LENGTH_LONG).show();
            }
        });
    }
}
