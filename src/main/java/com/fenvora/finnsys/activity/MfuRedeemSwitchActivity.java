/*
 * Submits a redemption or a switch order built from the intent extras, then routes the server's
 * answer to the user. onCreate first runs setup, which joins the selected product ids. It then
 * uses the subTxnType extra to pick the redeem or switch path. Each path turns the
 * selectedProducts JSON array into a DTO with one scheme entry per element and posts it through
 * MfuRestClient. Both callbacks lead to onTransactionResponse, which shows an approval dialog,
 * opens MfuPaymentGatewayActivity with the holder link and the joined ids, or lists the server's
 * errors. The intent extras are the only input, and each builder reads them again.
 */
package com.fenvora.finnsys.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.fenvora.finnsys.R;
import com.fenvora.finnsys.api.mfu.MfuRestClient;
import com.fenvora.finnsys.common.Config;
import com.fenvora.finnsys.common.DialogUtil;
import com.fenvora.finnsys.common.NetworkUtil;
import com.fenvora.finnsys.common.SessionUtil;
import com.fenvora.finnsys.common.Utility;
import com.fenvora.finnsys.model.HolderBean;
import com.fenvora.finnsys.model.mfu.MfuRedeemTransactionDto;
import com.fenvora.finnsys.model.mfu.MfuRedemptionSchemeDto;
import com.fenvora.finnsys.model.mfu.MfuSwitchSchemeDto;
import com.fenvora.finnsys.model.mfu.MfuSwitchTransactionDto;
import com.fenvora.finnsys.model.mfu.MfuTransactionHolderDto;
import com.fenvora.finnsys.model.mfu.MfuTransactionResponse;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MfuRedeemSwitchActivity extends AppCompatActivity {
    /**
     * Comma-joined id values of the selected products, filled once by setup and later passed to
     * the payment screen; after a parse error it holds only the ids read before the failure.
     */
    protected String ids = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mfu_redeem_switch);
        // setup runs before the request is sent, so ids is complete before any response callback
        // reads it.
        setup();
        // Any subTxnType other than R, compared case-insensitively and including a missing extra,
        // takes the switch path.
        if ("R".equalsIgnoreCase(getIntent().getStringExtra("subTxnType"))) {
            getSupportActionBar().setTitle("Redemption in progress");
            mfuRedeem(prepareRedeemRequest());
        } else {
            getSupportActionBar().setTitle("Switch in progress");
            mfuSwitch(prepareSwitchRequest());
        }
    }

    protected void setup() {
        try {
            JSONArray schemesArr = new JSONArray(getIntent().getStringExtra("selectedProducts"));
            for (int i = 0; i < schemesArr.length(); i++) {
                JSONObject obj = schemesArr.getJSONObject(i);
                // For products with ids 12 and 15 this yields "12,15"; the separator is skipped
                // after the last element, so there is no trailing comma.
                ids += obj.getString("id");
                if (i != schemesArr.length() - 1) {
                    ids += ",";
                }
            }
        } catch (JSONException e) {
            // A parse error is only logged here, and ids keeps what was joined so far; the request
            // builders parse the same extra again, and there the error is rethrown.
            e.printStackTrace();
        }
    }

    //Redeem Start
    private void mfuRedeem(MfuRedeemTransactionDto transactionDto) {
        // When offline the request is never sent and only a toast appears, so the screen keeps its
        // in-progress title.
        if (NetworkUtil.isConnectedToInternet(this)) {
            MfuRestClient.mfuRedeem(transactionDto, new Callback<MfuTransactionResponse>() {
                @Override
                public void onResponse(Call<MfuTransactionResponse> call, Response<MfuTransactionResponse> response) {
                    // Any HTTP response, including an error status, goes to onTransactionResponse;
                    // only transport or conversion failures reach onFailure.
                    onTransactionResponse(response);
                }

                @Override
                public void onFailure(Call<MfuTransactionResponse> call, Throwable t) {
                    // The throwable's message is appended directly after the generic error text.
                    String errorMessage = getString(R.string.error_generic_with_error_code) + t.getMessage();
                    DialogUtil.showDialog(MfuRedeemSwitchActivity.this, getString(R.string.dialog_title_error), errorMessage);
                }
            });
        } else {
            Toast.makeText(this, getString(R.string.internet_connection_error), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Builds the redemption request from intent extras; the payout flag is always N, and holder
     * entries are added only when jointHolderFlag is exactly Y.
     */
    protected MfuRedeemTransactionDto prepareRedeemRequest() {
        MfuRedeemTransactionDto transactionDto = new MfuRedeemTransactionDto();

        transactionDto.setCan(getIntent().getStringExtra("can"));
        transactionDto.setPayoutFlag("N");
        String jointHolderFlag = getIntent().getStringExtra("jointHolderFlag");
        transactionDto.setJointHolderFlag(jointHolderFlag);
        // The Y check is case-sensitive and is called on the extra itself, so jointHolderFlag must
        // be supplied; when it is Y, holderList must hold HolderBean items.
        if (jointHolderFlag.equals("Y")) {
            // Each holder contributes only its type and PAN, in list order.
            List<HolderBean> holderList = (List<HolderBean>) getIntent().getSerializableExtra("holderList");
            List<MfuTransactionHolderDto> transactionHolderList = new ArrayList<>();
            for (HolderBean holderBean : holderList) {
                MfuTransactionHolderDto holderDto = new MfuTransactionHolderDto();
                holderDto.setType(holderBean.getHolderType());
                holderDto.setPan(holderBean.getHolderPan());
                transactionHolderList.add(holderDto);
            }
            transactionDto.setHolders(transactionHolderList);
        }
        try {
            JSONArray jsonArray = new JSONArray(getIntent().getStringExtra("selectedProducts"));
            List<MfuRedemptionSchemeDto> schemes = new ArrayList<>();
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);

                MfuRedemptionSchemeDto redeemSchemeDto = new MfuRedemptionSchemeDto();
                redeemSchemeDto.setSchemeCode(jsonObject.getString("prod_code"));
                String folio = jsonObject.getString("folio");
                // A folio such as 1234/5 splits into folio number 1234 and check digit 5; without
                // a slash the whole value is the folio and the check digit is empty.
                if (folio.contains("/")) {
                    redeemSchemeDto.setFolioNo(folio.split("/")[0]);
                    redeemSchemeDto.setFolioCheckDigit(folio.split("/")[1]);
                } else {
                    redeemSchemeDto.setFolioNo(folio);
                    redeemSchemeDto.setFolioCheckDigit("");
                }
                redeemSchemeDto.setAmcCode(jsonObject.getString("amc_code"));
                // When all_units is N, a blank txn_amount means an order by units (txn_units, type
                // U) and otherwise by amount (txn_amount, type A); any other all_units value sends
                // an empty volume with type E.
                if ("N".equalsIgnoreCase(jsonObject.getString("all_units"))) {
                    if ("".equalsIgnoreCase(jsonObject.getString("txn_amount"))) {
                        redeemSchemeDto.setTxnVolume(jsonObject.getString("txn_units"));
                        redeemSchemeDto.setTxnVolumeType("U");
                    } else {
                        redeemSchemeDto.setTxnVolume(jsonObject.getString("txn_amount"));
                        redeemSchemeDto.setTxnVolumeType("A");
                    }
                } else {
                    redeemSchemeDto.setTxnVolume("");
                    redeemSchemeDto.setTxnVolumeType("E");
                }
                schemes.add(redeemSchemeDto);
            }
            transactionDto.setSchemes(schemes);
        } catch (JSONException e) {
            // Unlike setup, a malformed selectedProducts or a missing key here is rethrown
            // unchecked and escapes onCreate.
            throw new RuntimeException(e);
        }
        return transactionDto;
    }


    //Redeem End

    //Switch Start
    private void mfuSwitch(MfuSwitchTransactionDto transactionDto) {
        if (NetworkUtil.isConnectedToInternet(this)) {
            // Matches mfuRedeem step for step and differs only in the endpoint it posts to.
            MfuRestClient.mfuSwitch(transactionDto, new Callback<MfuTransactionResponse>() {
                @Override
                public void onResponse(Call<MfuTransactionResponse> call, Response<MfuTransactionResponse> response) {
                    onTransactionResponse(response);
                }

                @Override
                public void onFailure(Call<MfuTransactionResponse> call, Throwable t) {
                    String errorMessage = getString(R.string.error_generic_with_error_code) + t.getMessage();
                    DialogUtil.showDialog(MfuRedeemSwitchActivity.this, getString(R.string.dialog_title_error), errorMessage);
                }
            });
        } else {
            Toast.makeText(this, getString(R.string.internet_connection_error), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Builds the switch request; unlike redemption it also carries the ARN from Config and the
     * EUIN stored in the session under MFU_EUIN, and it sets no payout flag.
     */
    protected MfuSwitchTransactionDto prepareSwitchRequest() {
        MfuSwitchTransactionDto transactionDto = new MfuSwitchTransactionDto();
        transactionDto.setArn(Config.getArn(this));
        transactionDto.setEuin(SessionUtil.getValueForKey(this, "MFU_EUIN"));
        transactionDto.setCan(getIntent().getStringExtra("can"));
        String jointHolderFlag = getIntent().getStringExtra("jointHolderFlag");
        transactionDto.setJointHolderFlag(jointHolderFlag);
        if (jointHolderFlag.equals("Y")) {
            List<HolderBean> holderList = (List<HolderBean>) getIntent().getSerializableExtra("holderList");
            List<MfuTransactionHolderDto> transactionHolderList = new ArrayList<>();
            for (HolderBean holderBean : holderList) {
                MfuTransactionHolderDto holderDto = new MfuTransactionHolderDto();
                holderDto.setType(holderBean.getHolderType());
                holderDto.setPan(holderBean.getHolderPan());
                transactionHolderList.add(holderDto);
            }
            transactionDto.setHolders(transactionHolderList);
        }
        try {
            JSONArray jsonArray = new JSONArray(getIntent().getStringExtra("selectedProducts"));
            List<MfuSwitchSchemeDto> schemes = new ArrayList<>();

            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);

                MfuSwitchSchemeDto switchSchemeDto = new MfuSwitchSchemeDto();
                switchSchemeDto.setSourceSchemeCode(jsonObject.getString("prod_code"));
                // Each element names both the source scheme, prod_code, and the target scheme,
                // tgt_prod_code.
                switchSchemeDto.setTargetSchemeCode(jsonObject.getString("tgt_prod_code"));

                String dividendType = jsonObject.getString("tgt_reinv_flag");
                // tgt_reinv_flag Z maps to option N and Y maps to option R; any other value,
                // including an empty string, becomes P.
                if ("Z".equals(dividendType)) {
                    switchSchemeDto.setDividendOption("N");
                } else if ("Y".equals(dividendType)) {
                    switchSchemeDto.setDividendOption("R");
                } else {
                    switchSchemeDto.setDividendOption("P");
                }

                String folio = jsonObject.getString("folio");
                if (folio.contains("/")) {
                    switchSchemeDto.setFolioNo(folio.split("/")[0]);
                    switchSchemeDto.setFolioCheckDigit(folio.split("/")[1]);
                } else {
                    switchSchemeDto.setFolioNo(folio);
                    switchSchemeDto.setFolioCheckDigit("");
                }
                switchSchemeDto.setAmcCode(jsonObject.getString("amc_code"));

                // Same volume rule as redemption: units or amount when all_units is N, otherwise
                // an empty volume of type E.
                if ("N".equalsIgnoreCase(jsonObject.getString("all_units"))) {
                    if ("".equalsIgnoreCase(jsonObject.getString("txn_amount"))) {
                        switchSchemeDto.setTxnVolume(jsonObject.getString("txn_units"));
                        switchSchemeDto.setTxnVolumeType("U");
                    } else {
                        switchSchemeDto.setTxnVolume(jsonObject.getString("txn_amount"));
                        switchSchemeDto.setTxnVolumeType("A");
                    }
                } else {
                    switchSchemeDto.setTxnVolume("");
                    switchSchemeDto.setTxnVolumeType("E");
                }
                schemes.add(switchSchemeDto);
            }
            transactionDto.setSchemes(schemes);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        return transactionDto;
    }

    //Switch End
    private void onTransactionResponse(Response<MfuTransactionResponse> response) {
        // Retrofit leaves the body null for an unsuccessful HTTP status, and the generic error
        // then shows that status code; for example, a 500 reply appends 500.
        MfuTransactionResponse transactionResponse = response.body();
        if (transactionResponse == null) {
            DialogUtil.showDialog(this, getString(R.string.dialog_title_error), getString(R.string.error_generic_with_error_code) + response.code());
            return;
        }
        // Only code 1 counts as success; an admin gets a dialog whose button returns home, and
        // everyone else is sent to the gateway screen.
        if (transactionResponse.getCode() == 1) {
            if (Config.IS_ADMIN) {
                new AlertDialog.Builder(this)
                        .setTitle("Great!")
                        .setMessage("Your transaction is successfully posted and is awaiting your client's final approval!\n" +
                                "Please ask your client to submit the OTP sent on their mobile phone or approve the link sent on their E mail.")
                        .setPositiveButton("Back to Dashboard", (dialog, which) -> Utility.goToHome(this))
                        .show();
            } else {
                // The gateway screen receives the primary holder's link as payment_url, along with
                // the ids joined in setup and the original subTxnType and can extras; this screen
                // is not finished.
                Intent intent = new Intent(MfuRedeemSwitchActivity.this, MfuPaymentGatewayActivity.class);
                intent.putExtra("payment_url", transactionResponse.getPrimaryHolderLink());
                intent.putExtra("ids", ids);
                intent.putExtra("subTxnType", getIntent().getStringExtra("subTxnType"));
                intent.putExtra("can", getIntent().getStringExtra("can"));
                intent.putExtra("orderReferenceNumber", transactionResponse.getOrderReferenceNumber());
                intent.putExtra("title", "Approve Transaction");
                startActivity(intent);
            }
        } else {
            // The message comes first, followed by each error on a line of its own after a blank
            // line; for example, message Failed with errors A and B gives "Failed\n\n- A\n\n-
            // B\n".
            final StringBuffer errorMessage = new StringBuffer("");

            if (transactionResponse.getMessage() != null) {
                errorMessage.append(transactionResponse.getMessage() + "\n");
            }
            if (transactionResponse.getErrors() != null && transactionResponse.getErrors().size() > 0) {

                for (final String val : transactionResponse.getErrors()) {
                    errorMessage.append("\n- " + val + "\n");
                }
            }
            DialogUtil.showDialog(MfuRedeemSwitchActivity.this, getString(R.string.dialog_title_error), errorMessage.toString());
        }
    }
}
