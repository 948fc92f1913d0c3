/*
 * Collects bank account details for a new mandate, checks them, and submits them through two
 * chained service calls. The account type and mandate type come from picker dialogs and are stored
 * in fields. The account number, IFSC code and amount are copied from the form by isValid, which
 * must run before createMandate reads them. createMandate first exchanges the stored session
 * credentials for a one-time password, then sends the mandate with that password. On success a
 * dialog either ends the screen or opens BSEActivity with the new mandate id. On any failure the
 * form is shown again for a retry.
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

import androidx.core.content.ContextCompat;

import com.fenvora.finnsys.R;
import com.fenvora.finnsys.api.RestClient;
import com.fenvora.finnsys.common.Config;
import com.fenvora.finnsys.common.DialogUtil;
import com.fenvora.finnsys.common.NetworkUtil;
import com.fenvora.finnsys.common.SessionUtil;
import com.fenvora.finnsys.model.bse.MFUploadServiceGetPasswordRequest;
import com.fenvora.finnsys.model.bse.MFUploadServiceRequest;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Pattern;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class BseCreateMandateActivity extends AbstractBSEActivity {
    private String accountNumber;
    private String ifscCode;
    /**
     * Holds the code picked in the account type dialog and stays null until a choice is made, so
     * isValid rejects a form where the dialog was never used.
     */
    private String accountType;
    /**
     * The only value ever assigned is "N", and only through the mandate type dialog.
     */
    private String mandateType;
    /**
     * Read from the launching intent, with false when the extra is absent. When true, the amount
     * comparison is skipped, the success button says DONE, and no follow-on screen is started.
     */
    private boolean viewOnly = false;
    /**
     * Kept as the raw text from the field and placed into the request string without being parsed
     * or reformatted.
     */
    private String amount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both layouts must define every view id that this class looks up, because findViewById is
        // used on them throughout.
        if (Config.IS_COMMON || Config.IS_CUSTOM_WITH_COMMON_UI)
            setContentView(R.layout.activity_bse_create_mandate);
        else
            setContentView(R.layout.custom_activity_bse_create_mandate);

        getSupportActionBar().setTitle("Create OTM");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(ContextCompat.getDrawable(this, R.drawable.ic_back_arrow_white));

        viewOnly = getIntent().getBooleanExtra("viewOnly", false);

        findViewById(R.id.account_type_dropdown).setOnClickListener((v) -> {
            showAccountTypeDialog();
        });
        findViewById(R.id.mandate_type_dropdown).setOnClickListener((v) -> {
            showMandateTypeDialog();
        });
        // isValid runs first because it also fills accountNumber, ifscCode and amount, which
        // createMandate reads. The connectivity check only blocks the request; it leaves the form
        // as it is.
        findViewById(R.id.create_otm).setOnClickListener((v) -> {
            if (isValid()) {
                if (NetworkUtil.isConnectedToInternet(BseCreateMandateActivity.this)) {
                    createMandate();
                } else {
                    Toast.makeText(this, getString(R.string.internet_connection_error), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow is handled as a back press; other items go to the parent class.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Hides the form and the submit button and shows progress, so the button can't be tapped again
     * while a request is in flight. Every error path below reverses these three visibility
     * changes.
     */
    private void createMandate() {
        findViewById(R.id.page_container).setVisibility(View.GONE);
        findViewById(R.id.create_otm).setVisibility(View.GONE);
        findViewById(R.id.progress_bar).setVisibility(View.VISIBLE);
        // Fetch a session password before calling the MF API
        MFUploadServiceGetPasswordRequest getPasswordRequest = new MFUploadServiceGetPasswordRequest();
        getPasswordRequest.aHeader.action = "http://www.bsestarmf.in/2016/01/IStarMFWebService/getPassword";
        getPasswordRequest.aHeader.to = "https://www.bsestarmf.in/StarMFWebService/StarMFWebService.svc/Secure";
        // The user id, member id and stored password are read from the session under fixed keys;
        // the mandate request below reuses the user id.
        getPasswordRequest.body.object.aUserId = SessionUtil.getValueForKey(BseCreateMandateActivity.this, "BSE_USER_ID");
        getPasswordRequest.body.object.bMemberId = SessionUtil.getValueForKey(BseCreateMandateActivity.this, "BSE_MEMBER_ID");
        getPasswordRequest.body.object.cPassword = SessionUtil.getValueForKey(BseCreateMandateActivity.this, "BSE_PWD");
        RestClient.callMFUploadService(getPasswordRequest, new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                // parseResponse from the parent class pulls the text of the named result element;
                // an empty result counts as a failure and is reported with the HTTP status code.
                String responseString = parseResponse(response.body(), "getPasswordResult");
                if (!TextUtils.isEmpty(responseString)) {
                    // The result is pipe-separated: part 0 is a status, and part 1 is the session
                    // password on success or an error message otherwise. For example, "100|abc"
                    // makes "abc" the password used below.
                    String[] responseParts = responseString.split("\\|");
                    if ("100".equalsIgnoreCase(responseParts[0])) {
                        MFUploadServiceRequest mandateRequest = new MFUploadServiceRequest();
                        mandateRequest.aHeader.action = "http://www.bsestarmf.in/2016/01/IStarMFWebService/MFAPI";
                        mandateRequest.aHeader.to = "https://www.bsestarmf.in/StarMFWebService/StarMFWebService.svc/Secure";
                        mandateRequest.body.object.bUserId = SessionUtil.getValueForKey(BseCreateMandateActivity.this, "BSE_USER_ID");
                        // The password returned by the first call replaces the stored one for this
                        // second request.
                        mandateRequest.body.object.cPassword = responseParts[1];
                        mandateRequest.body.object.aFlag = "06";

                        // Mandate runs from today until two days short of 40 years
                        SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
                        Calendar calendar = Calendar.getInstance();
                        Date startDate = calendar.getTime();
                        // The year is added before the days are subtracted. Starting on the 10th
                        // of a month gives an end date on the 8th of that month 40 years later. On
                        // 29 February, Calendar first clamps to the 28th in a non-leap target
                        // year, then steps back to the 26th.
                        calendar.add(Calendar.YEAR, 40);
                        calendar.add(Calendar.DAY_OF_MONTH, -2);
                        Date endDate = calendar.getTime();
                        // The field order is fixed: iin, amount, mandate type, account number,
                        // account type, IFSC, an empty field, start date, end date. For example,
                        // "X1|5000|N|123|SB|ABCD0123456||…" with the two dates after it. The
                        // double pipe keeps the empty slot.
                        mandateRequest.body.object.param = getIntent().getStringExtra("iin") + "|" + amount + "|" + mandateType + "|" + accountNumber + "|" + accountType + "|" + ifscCode + "||" + dateFormat.format(startDate) + "|" + dateFormat.format(endDate);

                        RestClient.callMFUploadService(mandateRequest, new Callback<String>() {
                            @Override
                            public void onResponse(Call<String> call, Response<String> response) {
                                // This is the same parsing as the first call, but it reads a
                                // different result element name.
                                String responseString = parseResponse(response.body(), "MFAPIResult");
                                if (!TextUtils.isEmpty(responseString)) {
                                    String[] responseParts = responseString.split("\\|");
                                    // On success, part 2 is taken as the new mandate id. For
                                    // example, "100|msg|M42" forwards "M42" as mandate_id.
                                    if ("100".equalsIgnoreCase(responseParts[0])) {
                                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(BseCreateMandateActivity.this);
                                        // The dialog can't be cancelled, so the only way out is
                                        // its button, which always finishes this activity.
                                        alertDialog.setCancelable(false);
                                        String buttonText = viewOnly ? "DONE" : "Proceed to Register SIP";
                                        alertDialog.setTitle("Approval Pending").setMessage("Your E-Mandate is created successfully and awaiting your final approval.\n\nPlease authenticate the link received from BSE STAR MF on your email for completing mandate registration.").setPositiveButton(buttonText, (dialog, which) -> {
                                                    if (!viewOnly) {
                                                        // The iin, selected products and sub-transaction
                                                        // type are passed through unchanged from this
                                                        // screen's own intent. The mandate type, the new id
                                                        // and a status of "NEW" are added.
                                                        Intent intent = new Intent(BseCreateMandateActivity.this, BSEActivity.class);
                                                        intent.putExtra("iin", getIntent().getStringExtra("iin"));
                                                        intent.putExtra("selectedProducts", getIntent().getStringExtra("selectedProducts"));
                                                        intent.putExtra("subTxnType", getIntent().getStringExtra("subTxnType"));
                                                        intent.putExtra("mandateType", mandateType);
                                                        intent.putExtra("mandate_id", responseParts[2]);
                                                        intent.putExtra("mandateStatus", "NEW");
                                                        startActivity(intent);
                                                    }
                                                    // The activity finishes after the next screen
                                                    // starts, so pressing back from there skips this
                                                    // form.
                                                    finish();
                                                })
                                                .show();
                                    } else {
                                        // The service's own message from part 1 is shown, and the
                                        // form comes back with its entered values so the user can
                                        // correct them and resubmit.
                                        DialogUtil.showDialog(BseCreateMandateActivity.this, "Error", responseParts[1]);
                                        findViewById(R.id.page_container).setVisibility(View.VISIBLE);
                                        findViewById(R.id.create_otm).setVisibility(View.VISIBLE);
                                        findViewById(R.id.progress_bar).setVisibility(View.GONE);
                                    }
                                } else {
                                    // A missing or empty result body is reported with the HTTP
                                    // status code appended to the generic message.
                                    String errorMsg = getString(R.string.error_generic_with_error_code) + response.code();
                                    DialogUtil.showDialog(BseCreateMandateActivity.this, "Error", errorMsg);
                                    findViewById(R.id.page_container).setVisibility(View.VISIBLE);
                                    findViewById(R.id.create_otm).setVisibility(View.VISIBLE);
                                    findViewById(R.id.progress_bar).setVisibility(View.GONE);
                                }
                            }

                            @Override
                            public void onFailure(Call<String> call, Throwable t) {
                                // A transport failure appends the throwable's message, since no
                                // HTTP code is available.
                                String errorMsg = getString(R.string.error_generic_with_error_code) + t.getMessage();
                                DialogUtil.showDialog(BseCreateMandateActivity.this, "Error", errorMsg);
                                findViewById(R.id.page_container).setVisibility(View.VISIBLE);
                                findViewById(R.id.create_otm).setVisibility(View.VISIBLE);
                                findViewById(R.id.progress_bar).setVisibility(View.GONE);
                            }
                        });
                    } else {
                        DialogUtil.showDialog(BseCreateMandateActivity.this, "Error", responseParts[1]);
                        findViewById(R.id.page_container).setVisibility(View.VISIBLE);
                        findViewById(R.id.create_otm).setVisibility(View.VISIBLE);
                        findViewById(R.id.progress_bar).setVisibility(View.GONE);
                    }
                } else {
                    String errorMsg = getString(R.string.error_generic_with_error_code) + response.code();
                    DialogUtil.showDialog(BseCreateMandateActivity.this, "Error", errorMsg);
                    findViewById(R.id.page_container).setVisibility(View.VISIBLE);
                    findViewById(R.id.create_otm).setVisibility(View.VISIBLE);
                    findViewById(R.id.progress_bar).setVisibility(View.GONE);
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                // A failure of the password call stops the flow before the mandate request is
                // built.
                String errorMsg = getString(R.string.error_generic_with_error_code) + t.getMessage();
                DialogUtil.showDialog(BseCreateMandateActivity.this, "Error", errorMsg);
                findViewById(R.id.page_container).setVisibility(View.VISIBLE);
                findViewById(R.id.create_otm).setVisibility(View.VISIBLE);
                findViewById(R.id.progress_bar).setVisibility(View.GONE);
            }
        });
    }

    /**
     * Shows four labels in a list, turns the chosen position into a short code, and writes the
     * label into the account_type view. Cancel keeps any earlier choice.
     */
    private void showAccountTypeDialog() {
        AlertDialog.Builder customAlertDialog = new AlertDialog.Builder(this);
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        customAlertDialog.setTitle("Select Account Type");
        arrayAdapter.add("Savings Account");
        arrayAdapter.add("Current Account");
        arrayAdapter.add("NRE Account");
        arrayAdapter.add("NRO Account");
        customAlertDialog.setNegativeButton("Cancel", (dialog, which) -> dialog.dismiss());
        customAlertDialog.setAdapter(arrayAdapter, (dialog, which) -> {
            // The case numbers must match the order in which the labels were added above. For
            // example, position 2, "NRE Account", gives "NE". A new label without a matching case
            // would change the shown text but leave accountType at its old value.
            switch (which) {
                case 0:
                    accountType = "SB";
                    break;
                case 1:
                    accountType = "CA";
                    break;
                case 2:
                    accountType = "NE";
                    break;
                case 3:
                    accountType = "NO";
                    break;
            }
            ((TextView) findViewById(R.id.account_type)).setText(arrayAdapter.getItem(which));
            dialog.dismiss();
        });
        customAlertDialog.show();
    }

    /**
     * There is a single option, so once any choice is made mandateType is "N" and the label reads
     * Online/E-Mandate.
     */
    private void showMandateTypeDialog() {
        AlertDialog.Builder customAlertDialog = new AlertDialog.Builder(this);
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        customAlertDialog.setTitle("Select Mandate Type");
        arrayAdapter.add("Online/E-Mandate");
        customAlertDialog.setNegativeButton("Cancel", (dialog, which) -> dialog.dismiss());
        customAlertDialog.setAdapter(arrayAdapter, (dialog, which) -> {
            if (which == 0) {
                mandateType = "N";
            }
            ((TextView) findViewById(R.id.mandate_type)).setText(arrayAdapter.getItem(which));
            dialog.dismiss();
        });
        customAlertDialog.show();
    }

    /**
     * Checks run in a fixed order: account number, IFSC presence, IFSC format, account type,
     * mandate type, amount, then the amount comparison. The first failure shows a toast and
     * returns false. The three text fields are copied into their fields before any check, so a
     * failed attempt still updates them.
     */
    private boolean isValid() {
        accountNumber = ((EditText) findViewById(R.id.acc_no)).getText().toString();
        ifscCode = ((EditText) findViewById(R.id.ifsc)).getText().toString();
        amount = ((EditText) findViewById(R.id.amount)).getText().toString();

        // Defaults to 0 when the launching intent carries no total, so then any non-negative
        // amount passes the comparison below.
        double totalAmount = getIntent().getDoubleExtra("totalAmount", 0);

        if (TextUtils.isEmpty(accountNumber)) {
            Toast.makeText(this, "Account number is required.", Toast.LENGTH_SHORT).show();
            return false;
        }

        if (TextUtils.isEmpty(ifscCode)) {
            Toast.makeText(this, "IFSC code is required.", Toast.LENGTH_SHORT).show();
            return false;
        }
        // This needs four uppercase letters, a zero, then six uppercase letters or digits.
        // "ABCD0123456" and "ABCD0AB1234" pass, while lowercase input or any other length fails.
        Pattern pattern = Pattern.compile("^[A-Z]{4}0[A-Z0-9]{6}$");
        if (!pattern.matcher(ifscCode).matches()) {
            Toast.makeText(this, "Please enter a valid IFSC Code.", Toast.LENGTH_SHORT).show();
            return false;
        }

        if (TextUtils.isEmpty(accountType)) {
            Toast.makeText(this, "Account Type is required.", Toast.LENGTH_SHORT).show();
            return false;
        }

        if (TextUtils.isEmpty(mandateType)) {
            Toast.makeText(this, "Mandate Type is required.", Toast.LENGTH_SHORT).show();
            return false;
        }

        if (TextUtils.isEmpty(amount)) {
            Toast.makeText(this, "Amount is required.", Toast.LENGTH_SHORT).show();
            return false;
        }

        // In view-only mode the amount is never parsed, so any non-empty text passes and is sent
        // as typed.
        if (!viewOnly) {
            try {
                // An amount equal to the total passes. With a total of 5000, "5000" is accepted
                // and "4999.5" is rejected. Text such as "abc" or "5,000" makes parseDouble throw,
                // which the catch below reports.
                if (totalAmount > Double.parseDouble(amount)) {
                    Toast.makeText(this, "Mandate amount must be more than total amount.", Toast.LENGTH_SHORT).show();
                    return false;
                }
            } catch (NumberFormatException e) {
                Toast.makeText(this, "Please enter a valid amount.", Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        return true;
    }
}
