/*
 * Shows the one-time mandates (OTMs) passed in the intent and either pays for a mutual fund
 * purchase or SIP through the chosen one, or, in view-only mode, lists them and lets the user
 * start creating a new one for a bank account. onCreate picks the layout, reads the viewOnly flag
 * and wires the buttons, then setupDropDown filters the list and shows its first entry. displayOtm
 * records selectedIndex, which the purchase button reads to pick the OTM. That OTM is turned into
 * a request by prepareMfuSipRequest or prepareMfuPurchaseRequest, which use total, ids and
 * prepareCommonRequest from the parent class, and the request is sent by mfuSip or mfuPurchase.
 */
package com.fenvora.finnsys.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;

import com.fenvora.finnsys.R;
import com.fenvora.finnsys.api.mfu.MfuRestClient;
import com.fenvora.finnsys.common.Config;
import com.fenvora.finnsys.common.DialogUtil;
import com.fenvora.finnsys.common.NetworkUtil;
import com.fenvora.finnsys.common.SessionUtil;
import com.fenvora.finnsys.common.Utility;
import com.fenvora.finnsys.model.BankBean;
import com.fenvora.finnsys.model.HolderBean;
import com.fenvora.finnsys.model.OtmBean;
import com.fenvora.finnsys.model.mfu.MfuPurchaseTransactionDto;
import com.fenvora.finnsys.model.mfu.MfuSipTransactionDto;
import com.fenvora.finnsys.model.mfu.MfuSystematicSchemeDto;
import com.fenvora.finnsys.model.mfu.MfuTransactionHolderDto;
import com.fenvora.finnsys.model.mfu.MfuTransactionResponse;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;

public class MfuOtmActivity extends AbstractMfuPurchaseActivity {

    /**
     * OTMs kept by setupDropDown. In purchase mode only entries with status "1" are kept; in
     * view-only mode all are kept. Dialog positions and selectedIndex index into this list.
     */
    private List<OtmBean> otmList;
    /**
     * Set only in view-only mode, from the "bankList" extra. It is read only by
     * showBankSelectionDialog, which only the view-only create button opens.
     */
    private List<BankBean> bankList;

    /**
     * Position in otmList of the OTM shown on screen. setupDropDown displays entry 0 first, so the
     * purchase button uses the first OTM until the user picks another.
     */
    private int selectedIndex = 0;
    /**
     * Read from the intent before setupDropDown runs, because that method both filters and handles
     * an empty list by this flag.
     */
    private boolean viewOnly = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (Config.IS_COMMON || Config.IS_CUSTOM_WITH_COMMON_UI) {
            setContentView(R.layout.activity_mfu_otm);
        } else {
            setContentView(R.layout.custom_activity_otm);
        }

        final ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeAsUpIndicator(
                ContextCompat.getDrawable(MfuOtmActivity.this, R.drawable.ic_back_arrow_white)
        );

        // A missing "viewOnly" extra means purchase mode.
        viewOnly = getIntent().getBooleanExtra("viewOnly", false);
        TextView purchaseButton = findViewById(R.id.btn_purchase);

        if (!viewOnly) {
            actionBar.setTitle("Select One Time Mandate");
            setup();
            if (purchaseButton != null) {
                purchaseButton.setOnClickListener(v -> {
                    // Only "S", in any case, sends a SIP. Any other value, including a missing
                    // extra, sends a purchase.
                    if ("S".equalsIgnoreCase(getIntent().getStringExtra("subTxnType"))) {
                        mfuSip(prepareMfuSipRequest(otmList.get(selectedIndex)));
                    } else {
                        mfuPurchase(prepareMfuPurchaseRequest(otmList.get(selectedIndex)));
                    }
                });
            }
        } else {
            // Only the view-only branch loads banks, and it hides every view that belongs to
            // purchasing.
            bankList = (List<BankBean>) getIntent().getSerializableExtra("bankList");
            actionBar.setTitle("View OTMs");
            purchaseButton.setVisibility(View.GONE);
            findViewById(R.id.tvTotalAmount).setVisibility(View.GONE);
            findViewById(R.id.total_amount).setVisibility(View.GONE);
            findViewById(R.id.tvChoose).setVisibility(View.GONE);
            findViewById(R.id.tvCutOffNote).setVisibility(View.GONE);
            findViewById(R.id.create_otm).setVisibility(View.VISIBLE);
            findViewById(R.id.create_otm).setOnClickListener(v -> showBankSelectionDialog());
        }
        // Runs in both modes and must come after viewOnly is set.
        setupDropDown();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar up arrow acts the same as the back button.
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void mfuSip(MfuSipTransactionDto requestDto) {
        if (NetworkUtil.isConnectedToInternet(this)) {
            // The page is hidden and a progress bar shown while the request is pending. Both
            // callbacks restore the page.
            findViewById(R.id.page_container).setVisibility(View.GONE);
            findViewById(R.id.progress_bar).setVisibility(View.VISIBLE);
            MfuRestClient.mfuSip(requestDto, new Callback<MfuTransactionResponse>() {
                @Override
                public void onResponse(Call<MfuTransactionResponse> call, Response<MfuTransactionResponse> response) {
                    MfuTransactionResponse mfuTransactionResponse = response.body();
                    // Retrofit gives a null body for unsuccessful responses. Those are routed to
                    // onFailure as an HttpException so the same error dialog and view restore
                    // apply. The return stops the rest of this method from running a second time.
                    if (mfuTransactionResponse == null) {
                        onFailure(call, new HttpException(response));
                        return;
                    }
                    // Code 1 is success. Admin builds show a confirmation dialog that leads home.
                    // Other builds open the payment gateway screen with the primary holder's link,
                    // the order reference and the amount.
                    if (mfuTransactionResponse.getCode() == 1) {
                        if (Config.IS_ADMIN) {
                            new AlertDialog.Builder(MfuOtmActivity.this)
                                    .setTitle("Great!")
                                    .setMessage("Your transaction is successfully posted and is awaiting your client's final approval!\nPlease ask your client to submit the OTP sent on their mobile phone or approve the link sent on their E mail.")
                                    .setPositiveButton("Back to Dashboard", (dialog, which) -> Utility.goToHome(MfuOtmActivity.this))
                                    .show();
                        } else {
                            Intent intent = new Intent(MfuOtmActivity.this, MfuPaymentGatewayActivity.class);
                            intent.putExtra("payment_url", mfuTransactionResponse.getPrimaryHolderLink());
                            intent.putExtra("ids", ids);
                            intent.putExtra("subTxnType", getIntent().getStringExtra("subTxnType"));
                            intent.putExtra("can", getIntent().getStringExtra("can"));
                            intent.putExtra("orderReferenceNumber", mfuTransactionResponse.getOrderReferenceNumber());
                            intent.putExtra("totalAmount", total);
                            intent.putExtra("title", "Approve Transaction");
                            startActivity(intent);
                        }
                    } else {
                        // Builds the error text from the message and the list of errors. For
                        // example, message "Invalid" with errors A and B gives "Invalid\n\n-
                        // A\n\n- B\n".
                        StringBuffer buffer = new StringBuffer("");
                        if (mfuTransactionResponse.getMessage() != null) {
                            buffer.append(mfuTransactionResponse.getMessage() + "\n");
                        }
                        if (mfuTransactionResponse.getErrors() != null && mfuTransactionResponse.getErrors().size() > 0) {
                            for (String error : mfuTransactionResponse.getErrors()) {
                                buffer.append("\n- " + error + "\n");
                            }
                        }
                        DialogUtil.showDialog(
                                MfuOtmActivity.this,
                                getString(R.string.dialog_title_error),
                                buffer.toString()
                        );
                    }
                    // Restores the page for both outcomes, success and error, after the dialog or
                    // the next activity has been started.
                    findViewById(R.id.page_container).setVisibility(View.VISIBLE);
                    findViewById(R.id.progress_bar).setVisibility(View.GONE);
                }

                @Override
                public void onFailure(Call<MfuTransactionResponse> call, Throwable throwable) {
                    findViewById(R.id.page_container).setVisibility(View.VISIBLE);
                    findViewById(R.id.progress_bar).setVisibility(View.GONE);
                    // The generic error text is joined directly with the exception's message.
                    String error = getString(R.string.error_generic_with_error_code) + throwable.getMessage();
                    DialogUtil.showDialog(
                            MfuOtmActivity.this,
                            getString(R.string.dialog_title_error),
                            error
                    );
                }
            });
        } else {
            // Without a connection no request is made and the page is left as it is.
            Toast.makeText(this, getString(R.string.internet_connection_error), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Builds the SIP request from intent extras, the EUIN stored in the session, the total and the
     * chosen OTM. The OTM supplies both the mandate block and the payment bank.
     */
    private MfuSipTransactionDto prepareMfuSipRequest(OtmBean selectedOtm) {
        MfuSipTransactionDto requestDto = new MfuSipTransactionDto();
        requestDto.setArn(Config.getArn(this));
        requestDto.setEuin(SessionUtil.getValueForKey(this, "MFU_EUIN"));
        requestDto.setCan(getIntent().getStringExtra("can"));
        requestDto.setPaymentAmount(Double.toString(total));

        // The extra must be present, since equals is called on it. Only "Y" attaches the holders.
        String jointHolderFlag = getIntent().getStringExtra("jointHolderFlag");
        requestDto.setJointHolderFlag(jointHolderFlag);
        if (jointHolderFlag.equals("Y")) {
            // Each holder is mapped to its type and PAN, in list order.
            List<HolderBean> holderList = (List<HolderBean>) getIntent().getSerializableExtra("holderList");
            List<MfuTransactionHolderDto> holders = new ArrayList<>();
            for (HolderBean holder : holderList) {
                MfuTransactionHolderDto transactionHolderDto = new MfuTransactionHolderDto();
                transactionHolderDto.setType(holder.getHolderType());
                transactionHolderDto.setPan(holder.getHolderPan());
                holders.add(transactionHolderDto);
            }
            requestDto.setHolders(holders);
        }

        // OTM details
        requestDto.setOtmBankAccountType(selectedOtm.getBankAccountType());
        requestDto.setOtmBankAccountNo(selectedOtm.getBankAccountNo());
        requestDto.setOtmBankMicrNo(selectedOtm.getBankMicr());
        requestDto.setOtmBankIfscCode(selectedOtm.getBankIfsc());
        requestDto.setOtmBankId(selectedOtm.getBankId());
        requestDto.setOtmMaximumAmount(selectedOtm.getMaxAmount());
        requestDto.setOtmPerpetualFlag(selectedOtm.getPerpetualFlag());
        // Converts OTM dates from "dd-MMM-yyyy" to "yyyy-MM-dd", both in English whatever the
        // device's language. If parsing fails, the dates from that point on stay unset.
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MMM-yyyy", Locale.ENGLISH);
        SimpleDateFormat resultDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        // The same Calendar is reused below to parse the SIP dates.
        Calendar calendar = Calendar.getInstance();
        try {
            calendar.setTime(dateFormat.parse(selectedOtm.getStartDate()));
            requestDto.setOtmStartDate(resultDateFormat.format(calendar.getTime()));
            calendar.setTime(dateFormat.parse(selectedOtm.getEndDate()));
            requestDto.setOtmEndDate(resultDateFormat.format(calendar.getTime()));
        } catch (ParseException e) {
            // Ignore this exception
        }
        // The OTM's PRN is used both as the mandate reference and, below, as the payment
        // reference.
        requestDto.setOtmPaymentReferenceNo(selectedOtm.getPrn());

        // Payment Details
        requestDto.setPaymentMode("DM");
        requestDto.setPaymentBankId(selectedOtm.getBankId());
        requestDto.setPaymentBankAccountType(selectedOtm.getBankAccountType());
        requestDto.setPaymentBankMicrNo(selectedOtm.getBankMicr());
        requestDto.setPaymentBankIfscCode(selectedOtm.getBankIfsc());
        requestDto.setPaymentBankAccountNo(selectedOtm.getBankAccountNo());
        requestDto.setPaymentReferenceNo(selectedOtm.getPrn());

        // SIP Details
        try {
            // Each object must hold every key read below, because getString throws JSONException
            // for a missing key. That exception is rethrown unchecked at the end and aborts the
            // click.
            JSONArray jsonArray = new JSONArray(getIntent().getStringExtra("selectedProducts"));
            List<MfuSystematicSchemeDto> sipSchemeList = new ArrayList<>();
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject object = jsonArray.getJSONObject(i);
                MfuSystematicSchemeDto sipSchemeDto = new MfuSystematicSchemeDto();
                // Set dividend option
                String dividend = object.getString("reinv_flag");
                // The reinvest flag maps Z to N, Y to R, and anything else, lower case included,
                // to P.
                if ("Z".equals(dividend)) {
                    sipSchemeDto.setDividendOption("N");
                } else if ("Y".equals(dividend)) {
                    sipSchemeDto.setDividendOption("R");
                } else {
                    sipSchemeDto.setDividendOption("P");
                }
                String frequency = object.getString("sip_freq");
                // Frequency codes are mapped in two steps. WD or OW become W. Then TW becomes F,
                // OM becomes M, H becomes S and Y becomes A. Any other code, such as Q, is passed
                // on unchanged. W from the first step matches none of the later tests.
                if ("WD".equalsIgnoreCase(frequency) || "OW".equalsIgnoreCase(frequency)) {
                    frequency = "W";
                }
                if ("TW".equalsIgnoreCase(frequency)) {
                    frequency = "F";
                } else if ("OM".equalsIgnoreCase(frequency)) {
                    frequency = "M";
                } else if ("H".equalsIgnoreCase(frequency)) {
                    frequency = "S";
                } else if ("Y".equalsIgnoreCase(frequency)) {
                    frequency = "A";
                }
                sipSchemeDto.setFrequency(frequency);
                sipSchemeDto.setDay(object.getString("sip_day"));
                try {
                    // Calendar.MONTH counts from zero, hence the +1. March gives 2, which is sent
                    // as "03". A bad start date leaves all four fields unset; a bad end date
                    // leaves only the end fields unset.
                    calendar.setTime(dateFormat.parse(object.getString("sip_st_date")));
                    sipSchemeDto.setStartMonth(String.format(Locale.ENGLISH, "%02d", (calendar.get(Calendar.MONTH) + 1)));
                    sipSchemeDto.setStartYear(Integer.toString(calendar.get(Calendar.YEAR)));
                    calendar.setTime(dateFormat.parse(object.getString("sip_en_date")));
                    sipSchemeDto.setEndMonth(String.format(Locale.ENGLISH, "%02d", (calendar.get(Calendar.MONTH) + 1)));
                    sipSchemeDto.setEndYear(Integer.toString(calendar.get(Calendar.YEAR)));
                } catch (ParseException e) {
                    // Ignore this exception
                }
                sipSchemeDto.setSchemeCode(object.getString("prod_code"));
                String folio = object.getString("folio");
                // "12345/6" gives folio "12345" with check digit "6". An empty folio becomes
                // "NEW", and "12345" stays as it is; both get an empty check digit. Text after a
                // second slash is dropped.
                if (folio.contains("/")) {
                    sipSchemeDto.setFolioNo(folio.split("/")[0]);
                    sipSchemeDto.setFolioCheckDigit(folio.split("/")[1]);
                } else {
                    if (folio.equals("")) {
                        sipSchemeDto.setFolioNo("NEW");
                    } else {
                        sipSchemeDto.setFolioNo(folio);
                    }
                    sipSchemeDto.setFolioCheckDigit("");
                }
                sipSchemeDto.setAmcCode(object.getString("amc_code"));
                sipSchemeDto.setTxnVolume(object.getString("txn_amount"));
                // "A" marks txn_amount as an amount.
                sipSchemeDto.setTxnVolumeType("A");
                sipSchemeList.add(sipSchemeDto);
            }
            requestDto.setSchemes(sipSchemeList);
        } catch (JSONException e) {
            // Rethrown unchecked, so the exception leaves the click listener and no request is
            // sent.
            throw new RuntimeException(e);
        }

        return requestDto;

    }

    private MfuPurchaseTransactionDto prepareMfuPurchaseRequest(OtmBean selectedOtm) {
        // Starts from the shared purchase fields and adds only the payment details from the OTM.
        // Unlike the SIP request, no mandate block is set.
        MfuPurchaseTransactionDto requestDto = prepareCommonRequest();

        // Payment Details
        requestDto.setPaymentMode("DM");
        requestDto.setPaymentBankId(selectedOtm.getBankId());
        requestDto.setPaymentBankAccountType(selectedOtm.getBankAccountType());
        requestDto.setPaymentBankMicrNo(selectedOtm.getBankMicr());
        requestDto.setPaymentBankIfscCode(selectedOtm.getBankIfsc());
        requestDto.setPaymentBankAccountNo(selectedOtm.getBankAccountNo());
        requestDto.setPaymentReferenceNo(selectedOtm.getPrn());

        return requestDto;

    }

    private void setupDropDown() {

        // Rebuilt from the "otmList" extra, which must be present. Status is only read in purchase
        // mode, because the || stops at viewOnly.
        otmList = new ArrayList<>();
        for (OtmBean otm : (List<OtmBean>) getIntent().getSerializableExtra("otmList")) {
            if (viewOnly || otm.getStatus().equals("1")) {

                otmList.add(otm);
            }
        }
        if (viewOnly) {
            findViewById(R.id.create_otm).setVisibility(View.VISIBLE);
        }
        // An empty list shows the "no OTM" view in view-only mode. In purchase mode it shows a
        // toast and closes the screen, because there is nothing to pay with.
        if (otmList.isEmpty()) {
            if (viewOnly) {
                findViewById(R.id.no_otm).setVisibility(View.VISIBLE);
                findViewById(R.id.page_container).setVisibility(View.GONE);
                findViewById(R.id.progress_bar).setVisibility(View.GONE);
            } else {
                Toast.makeText(this, "You do not have any supported OTMs associated with your account.", Toast.LENGTH_LONG).show();
                finish();
            }
        } else {
            displayOtm(0);
            // The dropdown is wired only when there is at least one OTM, so the selection dialog
            // never opens on an empty list.
            findViewById(R.id.otm_dropdown).setOnClickListener(view -> showSelectionDialog());
            findViewById(R.id.progress_bar).setVisibility(View.GONE);
            findViewById(R.id.page_container).setVisibility(View.VISIBLE);
        }
    }

    private void showSelectionDialog() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        ArrayAdapter<String> dialogSelectionAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        alertDialog.setTitle("Select OTM");

        // Items are added in otmList order, so the clicked position can be used directly as an
        // otmList index.
        for (OtmBean otm : otmList) {
            dialogSelectionAdapter.add(otm.getMmrn());
        }

        alertDialog.setNegativeButton("Cancel", (dialog, which) -> dialog.dismiss());
        alertDialog.setAdapter(dialogSelectionAdapter, (dialog, which) -> {
            displayOtm(which);
            dialog.dismiss();
        });
        alertDialog.show();
    }

    private void displayOtm(int index) {
        // Storing the index here is what makes the purchase button use the OTM now shown.
        selectedIndex = index;
        OtmBean selectedOtm = otmList.get(index);
        String mmrn = selectedOtm.getMmrn();
        ((TextView) findViewById(R.id.umrn_num)).setText(mmrn);
        ((TextView) findViewById(R.id.otm_validity)).setText(selectedOtm.getPerpetualFlag().equals("Y") ? "Perpetual" : selectedOtm.getEndDate());
        ((TextView) findViewById(R.id.otm_trx_limit)).setText(Utility.currencyFormat(Double.parseDouble(selectedOtm.getMaxAmount())));
        ((TextView) findViewById(R.id.bankName)).setText(selectedOtm.getBankName());
        ((TextView) findViewById(R.id.ac_num)).setText(selectedOtm.getBankAccountNo());
    }

    private void showBankSelectionDialog() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle("Select Bank");
        ArrayAdapter<String> dialogSelectionAdapter = new ArrayAdapter<>(this,
                android.R.layout.simple_list_item_1);
        // Each entry reads "account number - bank name", in bankList order, so the clicked
        // position indexes bankList.
        for (BankBean bank : bankList) {
            dialogSelectionAdapter.add(bank.getBankAccountNo() + " - " + bank.getBankName());
        }
        alertDialog.setNegativeButton("Cancel", (dialogInterface, i) -> dialogInterface.dismiss());
        alertDialog.setAdapter(dialogSelectionAdapter, (dialogInterface, which) -> {
            BankBean bank = bankList.get(which);
            // The chosen bank's name, account number, type, MICR and IFSC go to the create screen,
            // along with the CAN passed to this screen.
            Intent intent = new Intent(MfuOtmActivity.this, MfuCreateOtmActivity.class);
            intent.putExtra("BANK_NAME", bank.getBankName());
            intent.putExtra("AC_NO", bank.getBankAccountNo());
            intent.putExtra("AC_TYPE", bank.getBankAccountType());
            intent.putExtra("MICR_CODE", bank.getBankMicr());
            intent.putExtra("IFSC_CODE", bank.getBankIfsc());
            intent.putExtra("can", getIntent().getStringExtra("can"));
            startActivity(intent);
            dialogInterface.dismiss();
        });
        alertDialog.show();
    }
}
