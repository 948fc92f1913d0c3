/*
 * Shows the bank details passed in through the launching Intent, lets the user pick a verification
 * mode and enter an amount, and submits a one-time mandate (OTM) creation request through
 * MfuRestClient. Submission goes createMandate, then validateData, then the network check, then an
 * asynchronous callback. validateData fills the achAmount field and the verification-mode dialog
 * fills channelType, and both are then copied into the request. The form and button are hidden
 * while the request is in flight and shown again by the callbacks. On success an admin build shows
 * a confirmation dialog, and any other build hands the mandate reference and approval link to
 * MfuPaymentGatewayActivity.
 */
package com.fenvora.finnsys.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.fenvora.finnsys.R;
import com.fenvora.finnsys.api.mfu.MfuRestClient;
import com.fenvora.finnsys.common.Config;
import com.fenvora.finnsys.common.DialogUtil;
import com.fenvora.finnsys.common.NetworkUtil;
import com.fenvora.finnsys.common.SessionUtil;
import com.fenvora.finnsys.model.mfu.mandates.MfuCreateMandateDto;
import com.fenvora.finnsys.model.mfu.mandates.MfuCreateMandateResponse;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;

public class MfuCreateOtmActivity extends AppCompatActivity {

    /**
     * Registration mode code, set only by the verification-mode dialog. It stays null until the
     * user picks a row, and validateData refuses to submit while it is empty.
     */
    private String channelType;
    /**
     * Raw text of the amount field, captured by validateData on every submit and sent unparsed as
     * the mandate's maximum amount.
     */
    private String achAmount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mfu_create_otm);

        getSupportActionBar().setTitle("Create OTM");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(ContextCompat.getDrawable(this, R.drawable.ic_back_arrow_white));

        ((TextView) findViewById(R.id.bank_name)).setText(getIntent().getStringExtra("BANK_NAME"));
        ((TextView) findViewById(R.id.acc_no)).setText(getIntent().getStringExtra("AC_NO"));
        ((TextView) findViewById(R.id.micr_code)).setText(getIntent().getStringExtra("MICR_CODE"));
        ((TextView) findViewById(R.id.ifsc)).setText(getIntent().getStringExtra("IFSC_CODE"));
        ((TextView) findViewById(R.id.account_type)).setText(getIntent().getStringExtra("AC_TYPE"));

        // The mode is picked from a fixed list rather than typed, so channelType only ever holds
        // one of the codes set in the dialog.
        findViewById(R.id.channel_type_dropdown).setOnClickListener(view -> {
            showChannelTypeDialog();
        });

        findViewById(R.id.create_otm).setOnClickListener(view -> {
            createMandate();
        });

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
     * Builds the single-choice list each time it is opened, so the previous choice is not
     * pre-selected.
     */
    private void showChannelTypeDialog() {
        AlertDialog.Builder builderSingle = new AlertDialog.Builder(this);
        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);

        builderSingle.setTitle("Select Verification Mode");
        // Rows are added in the same order the click handler's switch expects: index 0 is net
        // banking and index 1 is debit card.
        arrayAdapter.add("Net Banking");
        arrayAdapter.add("Debit Card");

        builderSingle.setNegativeButton("Cancel", (dialog, which) -> {
            dialog.dismiss();
        });

        // which is the tapped row index, mapped to PN or PD. The label copied into the form comes
        // from the same adapter, so it always matches the stored code.
        builderSingle.setAdapter(arrayAdapter, (dialog, which) -> {
            switch (which) {
                case 0:
                    channelType = "PN";
                    break;
                case 1:
                    channelType = "PD";
                    break;
            }
            ((TextView) findViewById(R.id.channel_type)).setText(arrayAdapter.getItem(which));
            dialog.dismiss();
        });
        builderSingle.show();
    }

    /**
     * Does nothing beyond a toast unless validation passes and the device is online. Otherwise it
     * builds the request from session values, Intent extras and the two fields, then fires it
     * asynchronously.
     */
    private void createMandate() {

        if (validateData()) {

            // check internet connection
            if (NetworkUtil.isConnectedToInternet(this)) {

                // Hiding the button while the call runs prevents a second submit until a callback
                // makes it visible again.
                findViewById(R.id.page_container).setVisibility(View.GONE);
                findViewById(R.id.create_otm).setVisibility(View.GONE);
                findViewById(R.id.progress_bar).setVisibility(View.VISIBLE);

                MfuCreateMandateDto mfuCreateMandateDto = new MfuCreateMandateDto();
                mfuCreateMandateDto.setArn(Config.getArn(this));
                // Login credentials are read from the stored session rather than entered on this
                // screen.
                mfuCreateMandateDto.setUserName(SessionUtil.getValueForKey(this, "username"));
                mfuCreateMandateDto.setPassword(SessionUtil.getValueForKey(this, "password"));
                mfuCreateMandateDto.setRegistrationMode(channelType);
                mfuCreateMandateDto.setCan(getIntent().getStringExtra("can"));
                mfuCreateMandateDto.setBankAccountNo(getIntent().getStringExtra("AC_NO"));
                mfuCreateMandateDto.setBankAccountType(getIntent().getStringExtra("AC_TYPE"));
                mfuCreateMandateDto.setBankIfscCode(getIntent().getStringExtra("IFSC_CODE"));
                mfuCreateMandateDto.setBankMicrCode(getIntent().getStringExtra("MICR_CODE"));
                mfuCreateMandateDto.setMaxAmount(achAmount);
                // The flag is "N", so the mandate is not perpetual and relies on the end date
                // computed below.
                mfuCreateMandateDto.setPerpetualFlag("N");

                Calendar c = Calendar.getInstance();
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
                // The start date is two days after today, formatted as yyyy-MM-dd with an English
                // locale so the digits do not depend on the device language.
                c.add(Calendar.DATE, 2);
                mfuCreateMandateDto.setStartDate(df.format(c.getTime()));
                // This is added to the already shifted calendar. For example, a start two days
                // from today gives an end date 40 years and two days from today.
                c.add(Calendar.YEAR, 40);
                mfuCreateMandateDto.setEndDate(df.format(c.getTime()));

                MfuRestClient.mfuCreateMandate(mfuCreateMandateDto, new Callback<MfuCreateMandateResponse>() {
                    @Override
                    public void onResponse(Call<MfuCreateMandateResponse> call, Response<MfuCreateMandateResponse> response) {
                        final MfuCreateMandateResponse mfuCreateMandateResponse = response.body();
                        if (mfuCreateMandateResponse == null) {
                            // A missing body is treated as a failure so that onFailure shows the
                            // error and restores the views. The return stops the view restoring at
                            // the end of this method from running a second time.
                            onFailure(call, new HttpException(response));
                            return;
                        }
                        // A code of 1 means success. Any other code falls through to the error
                        // dialog, and the form stays open for another attempt.
                        if (mfuCreateMandateResponse.getCode() == 1) {
                            if (Config.IS_ADMIN) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(MfuCreateOtmActivity.this);

                                builder.setTitle("Great!")
                                        .setMessage("Your OTM creation request is successfully posted and is awaiting your client's final approval!\nPlease ask your client to submit the OTP sent on their mobile phone or approve the link sent on their E mail.")
                                        .setPositiveButton("DONE", (d, i) -> {
                                            MfuCreateOtmActivity.this.finish();
                                        });

                                builder.show();
                            } else {
                                // Non-admin builds continue to approval, passing along the mandate
                                // reference and approval link from the response plus a flag that
                                // marks this as an OTM request.
                                Intent i = new Intent(MfuCreateOtmActivity.this, MfuPaymentGatewayActivity.class);
                                i.putExtra("can", MfuCreateOtmActivity.this.getIntent().getStringExtra("can"));
                                i.putExtra("mmrn", mfuCreateMandateResponse.getMmrn());
                                i.putExtra("approveLink", mfuCreateMandateResponse.getApproveLink());
                                i.putExtra("title", "Approve OTM");
                                i.putExtra("isOtmRequest", true);
                                startActivity(i);
                                // Finishing here keeps Back from returning to a form whose mandate
                                // was already submitted.
                                MfuCreateOtmActivity.this.finish();
                            }
                        } else {
                            StringBuffer errorMessages = new StringBuffer("");

                            // When the server gives no message, the error dialog is shown with an
                            // empty body.
                            if (mfuCreateMandateResponse.getMessage() != null) {
                                errorMessages.append(mfuCreateMandateResponse.getMessage() + "\n");
                            }
                            DialogUtil.showDialog(MfuCreateOtmActivity.this, getString(R.string.dialog_title_error), errorMessages.toString());
                        }

                        // The form is restored after an error response and after the admin dialog
                        // opens. The non-admin branch has already finished the activity.
                        findViewById(R.id.page_container).setVisibility(View.VISIBLE);
                        findViewById(R.id.create_otm).setVisibility(View.VISIBLE);
                        findViewById(R.id.progress_bar).setVisibility(View.GONE);
                    }


                    @Override
                    public void onFailure(Call<MfuCreateMandateResponse> call, Throwable throwable) {
                        findViewById(R.id.page_container).setVisibility(View.VISIBLE);
                        findViewById(R.id.create_otm).setVisibility(View.VISIBLE);
                        findViewById(R.id.progress_bar).setVisibility(View.GONE);

                        // The throwable's message is appended directly, so a throwable without a
                        // message appends the text "null".
                        String errorMessage = getString(R.string.error_generic_with_error_code) + throwable.getMessage();
                        DialogUtil.showDialog(MfuCreateOtmActivity.this, getString(R.string.dialog_title_error), errorMessage);
                    }
                });

            } else {
                // show error for internet connection
                Toast.makeText(this, getString(R.string.internet_connection_error), Toast.LENGTH_SHORT).show();
            }

        }

    }

    /**
     * Stores the amount before checking anything, then checks the mode first, so only one toast is
     * shown per attempt.
     */
    private boolean validateData() {
        achAmount = ((EditText) findViewById(R.id.amount)).getText().toString();
        if (TextUtils.isEmpty(channelType)) {
            Toast.makeText(MfuCreateOtmActivity.this, "Please select a Verification Mode.", Toast.LENGTH_SHORT).show();
            return false;
        }
        // Only emptiness is checked here, and the amount is passed on exactly as typed.
        if (TextUtils.isEmpty(achAmount)) {
            Toast.makeText(MfuCreateOtmActivity.this, "ACH amount is required.", Toast.LENGTH_SHORT).show();
            return false;
        }

        return true;
    }
}
