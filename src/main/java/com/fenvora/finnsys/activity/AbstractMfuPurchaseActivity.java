/*
 * Base for purchase screens that turn a JSON list of selected products, passed in the intent, into
 * a purchase request and send it through MfuRestClient. A subclass calls setup first, which sums
 * the amounts into total and joins the product ids into ids. prepareCommonRequest then reads total
 * and the same intent extras to build the shared request fields, and the subclass passes the
 * finished request to mfuPurchase. The reply leads to one of three outcomes: an approval dialog
 * for admins, MfuPaymentGatewayActivity opened with the order details, or a dialog listing the
 * server's errors. The page container and the progress bar are swapped while the call is in
 * flight.
 */
package com.fenvora.finnsys.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;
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
import com.fenvora.finnsys.model.mfu.MfuPurchaseSchemeDto;
import com.fenvora.finnsys.model.mfu.MfuPurchaseTransactionDto;
import com.fenvora.finnsys.model.mfu.MfuTransactionHolderDto;
import com.fenvora.finnsys.model.mfu.MfuTransactionResponse;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;

public abstract class AbstractMfuPurchaseActivity extends AppCompatActivity {

    /**
     * Running sum of every product's txn_amount, built by setup. It starts at 0 and only grows, so
     * setup must run once per screen or amounts are counted twice.
     */
    protected double total = 0;
    /**
     * Product ids joined by commas in list order, for example ids 4 and 9 give "4,9". It stays
     * empty until setup runs and is later forwarded to the payment screen.
     */
    protected String ids = "";

    /**
     * Reads the selectedProducts extra as a JSON array and fills total and ids from it. For
     * products with txn_amount "100" and "250.5" and ids 4 and 9, total ends at 350.5 and ids at
     * "4,9".
     */
    protected void setup() {
        try {
            JSONArray selectedProducts = new JSONArray(getIntent().getStringExtra("selectedProducts"));
            for (int i = 0; i < selectedProducts.length(); i++) {
                JSONObject product = selectedProducts.getJSONObject(i);
                total += Double.parseDouble(product.getString("txn_amount"));
                // The total label is refreshed on every pass, so it ends up showing the full sum;
                // screens without this view skip the update.
                TextView txtTotalAmount = findViewById(R.id.total_amount);
                if (txtTotalAmount != null) {
                    txtTotalAmount.setText("Rs " + Utility.currencyFormat(total));
                }
                ids += product.getString("id");
                // A comma follows every id except the last, so no separator trails.
                if (i != selectedProducts.length() - 1) {
                    ids += ",";
                }
            }
        } catch (JSONException ex) {
            // A malformed array stops the loop, leaving total and ids holding only the products
            // read so far.
            ex.printStackTrace();
        }
    }

    /**
     * Sends the request only when a network is present; otherwise a short toast is shown and
     * nothing else changes. While the call runs the page is hidden behind the progress bar, and
     * every outcome below restores both views.
     */
    protected void mfuPurchase(MfuPurchaseTransactionDto mfuPurchaseTransactionDto) {
        if (NetworkUtil.isConnectedToInternet(this)) {
            findViewById(R.id.page_container).setVisibility(View.GONE);
            findViewById(R.id.progress_bar).setVisibility(View.VISIBLE);
            MfuRestClient.mfuPurchase(mfuPurchaseTransactionDto, new Callback<MfuTransactionResponse>() {
                @Override
                public void onResponse(Call<MfuTransactionResponse> call, Response<MfuTransactionResponse> response) {
                    MfuTransactionResponse mfuTransactionResponse = response.body();
                    // A missing body, as Retrofit gives for a non-2xx status, is routed to
                    // onFailure as an HttpException, so the error dialog shows the HTTP status.
                    if (mfuTransactionResponse == null) {
                        onFailure(call, new HttpException(response));
                        return;
                    }
                    // A code of 1 is the only success case; any other code goes to the error
                    // dialog.
                    if (mfuTransactionResponse.getCode() == 1) {
                        // Admins only see a confirmation dialog, because the client still has to
                        // approve; its button returns to home.
                        if (Config.IS_ADMIN) {
                            new AlertDialog.Builder(AbstractMfuPurchaseActivity.this)
                                    .setTitle("Great!")
                                    .setMessage("Your transaction is successfully posted and is awaiting your client's final approval!\n" +
                                            "Please ask your client to submit the OTP sent on their mobile phone or approve the link sent on their E mail.")
                                    .setPositiveButton("Back to Dashboard", (dialogInterface, i) -> Utility.goToHome(AbstractMfuPurchaseActivity.this))
                                    .show();
                        } else {
                            // Everyone else continues to the payment gateway with the primary
                            // holder's link, the order reference, and the totals and intent values
                            // gathered earlier.
                            Intent intent = new Intent(AbstractMfuPurchaseActivity.this, MfuPaymentGatewayActivity.class);
                            intent.putExtra("payment_url", mfuTransactionResponse.getPrimaryHolderLink());
                            intent.putExtra("ids", ids);
                            intent.putExtra("subTxnType", getIntent().getStringExtra("subTxnType"));
                            intent.putExtra("totalAmount", total);
                            intent.putExtra("can", getIntent().getStringExtra("can"));
                            intent.putExtra("orderReferenceNumber", mfuTransactionResponse.getOrderReferenceNumber());
                            intent.putExtra("paymentMode", getIntent().getStringExtra("paymentMode"));
                            // The gateway title follows paymentMode, compared without case. "UP"
                            // gives "UPI", "OT" gives "Net Banking", and any other value,
                            // including a missing one, gives "Approve Transaction".
                            if ("UP".equalsIgnoreCase(getIntent().getStringExtra("paymentMode"))) {
                                intent.putExtra("title", "UPI");
                            } else if ("OT".equalsIgnoreCase(getIntent().getStringExtra("paymentMode"))) {
                                intent.putExtra("title", "Net Banking");
                            } else {
                                intent.putExtra("title", "Approve Transaction");
                            }
                            startActivity(intent);
                        }
                    } else {
                        // The error text is the server message on its own line, followed by each
                        // listed error as a dash item. A message "Failed" with errors ["A"] gives
                        // "Failed\n\n- A\n".
                        StringBuffer stringBuffer = new StringBuffer("");
                        if (mfuTransactionResponse.getMessage() != null) {
                            stringBuffer.append(mfuTransactionResponse.getMessage() + "\n");
                        }
                        if (mfuTransactionResponse.getErrors() != null && mfuTransactionResponse.getErrors().size() > 0) {
                            for (String error : mfuTransactionResponse.getErrors()) {
                                stringBuffer.append("\n- " + error + "\n");
                            }
                        }
                        DialogUtil.showDialog(AbstractMfuPurchaseActivity.this, getString(R.string.dialog_title_error), stringBuffer.toString());
                    }
                    // Reached for success and error alike, so the page is shown again even after
                    // the gateway screen has been started.
                    findViewById(R.id.page_container).setVisibility(View.VISIBLE);
                    findViewById(R.id.progress_bar).setVisibility(View.GONE);
                }

                @Override
                public void onFailure(Call<MfuTransactionResponse> call, Throwable t) {
                    // Restores the page first, then appends the throwable's message to the generic
                    // error text.
                    findViewById(R.id.page_container).setVisibility(View.VISIBLE);
                    findViewById(R.id.progress_bar).setVisibility(View.GONE);
                    String errorMsg = getString(R.string.error_generic_with_error_code) + t.getMessage();
                    DialogUtil.showDialog(AbstractMfuPurchaseActivity.this, getString(R.string.dialog_title_error), errorMsg);
                }
            });
        } else {
            Toast.makeText(this, getString(R.string.internet_connection_error), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Builds the fields every purchase shares from intent extras and session values. It reads
     * total, so setup must already have run. The amount is total as Double.toString renders it, so
     * 350.5 becomes "350.5".
     */
    protected MfuPurchaseTransactionDto prepareCommonRequest() {
        MfuPurchaseTransactionDto mfuPurchaseTransactionDto = new MfuPurchaseTransactionDto();
        mfuPurchaseTransactionDto.setArn(Config.getArn(this));
        mfuPurchaseTransactionDto.setEuin(SessionUtil.getValueForKey(this, "MFU_EUIN"));
        mfuPurchaseTransactionDto.setCan(getIntent().getStringExtra("can"));
        mfuPurchaseTransactionDto.setPaymentAmount(Double.toString(total));
        String jointHolderFlag = getIntent().getStringExtra("jointHolderFlag");
        mfuPurchaseTransactionDto.setJointHolderFlag(jointHolderFlag);
        // Holders are attached only when the flag is exactly "Y". The jointHolderFlag extra must
        // be present, and for "Y" the holderList extra must hold the HolderBean list.
        if (jointHolderFlag.equals("Y")) {
            List<HolderBean> holderBeans = (List<HolderBean>) getIntent().getSerializableExtra("holderList");
            List<MfuTransactionHolderDto> mfuTransactionHolderDtos = new ArrayList<>();
            for (HolderBean holderBean : holderBeans) {
                MfuTransactionHolderDto mfuTransactionHolderDto = new MfuTransactionHolderDto();
                mfuTransactionHolderDto.setType(holderBean.getHolderType());
                mfuTransactionHolderDto.setPan(holderBean.getHolderPan());
                mfuTransactionHolderDtos.add(mfuTransactionHolderDto);
            }
            mfuPurchaseTransactionDto.setHolders(mfuTransactionHolderDtos);
        }
        try {
            // Parses the same selectedProducts array again and produces one scheme per product, in
            // the same order as setup's ids.
            JSONArray selectedProducts = new JSONArray(getIntent().getStringExtra("selectedProducts"));
            List<MfuPurchaseSchemeDto> schemes = new ArrayList<>();
            for (int i = 0; i < selectedProducts.length(); i++) {
                JSONObject product = selectedProducts.getJSONObject(i);
                MfuPurchaseSchemeDto mfuPurchaseSchemeDto = new MfuPurchaseSchemeDto();

                // reinv_flag maps to the dividend option: "Z" becomes "N", "Y" becomes "R", and
                // anything else becomes "P".
                String dividendOption = product.getString("reinv_flag");
                if ("Z".equals(dividendOption)) {
                    mfuPurchaseSchemeDto.setDividendOption("N");
                } else if ("Y".equals(dividendOption)) {
                    mfuPurchaseSchemeDto.setDividendOption("R");
                } else {
                    mfuPurchaseSchemeDto.setDividendOption("P");
                }
                mfuPurchaseSchemeDto.setSchemeCode(product.getString("prod_code"));

                String folio = product.getString("folio");
                // A folio such as "12345/6" is split at the slash into number "12345" and check
                // digit "6"; anything after a second slash is dropped.
                if (folio.contains("/")) {
                    mfuPurchaseSchemeDto.setFolioNo(folio.split("/")[0]);
                    mfuPurchaseSchemeDto.setFolioCheckDigit(folio.split("/")[1]);
                } else {
                    // An empty folio is sent as "NEW", and a folio without a slash is sent
                    // unchanged; both get an empty check digit.
                    if (folio.equals("")) {
                        mfuPurchaseSchemeDto.setFolioNo("NEW");
                    } else {
                        mfuPurchaseSchemeDto.setFolioNo(folio);
                    }
                    mfuPurchaseSchemeDto.setFolioCheckDigit("");
                }

                mfuPurchaseSchemeDto.setAmcCode(product.getString("amc_code"));
                mfuPurchaseSchemeDto.setTxnVolume(product.getString("txn_amount"));
                // Every scheme is a purchase by amount, with txn_amount as the volume.
                mfuPurchaseSchemeDto.setTxnVolumeType("A");
                schemes.add(mfuPurchaseSchemeDto);
            }
            mfuPurchaseTransactionDto.setSchemes(schemes);
        } catch (JSONException ex) {
            // A bad product entry aborts with an unchecked exception rather than returning a
            // request with missing schemes.
            throw new RuntimeException(ex);
        }
        return mfuPurchaseTransactionDto;
    }
}
