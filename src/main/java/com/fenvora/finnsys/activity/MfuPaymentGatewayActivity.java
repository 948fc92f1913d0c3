/*
 * Hosts a payment page or a one-time-mandate approval page in a WebView, and decides the outcome
 * by polling a status service rather than reading the page. Intent extras choose the mode and
 * supply every identifier. When a page finishes loading, the status is checked at once if the URL
 * contains the gateway's return handler; otherwise a five-second timer is armed that runs the same
 * check when it expires. A check that finds no final state arms the timer again, so polling goes
 * on until a success or failure dialog appears or the screen is destroyed. An approved order first
 * clears the cart and sends a notification, then shows the success dialog.
 */
package com.fenvora.finnsys.activity;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.fenvora.finnsys.R;
import com.fenvora.finnsys.api.GenericCallBackWrapper;
import com.fenvora.finnsys.api.GenericResponseInterface;
import com.fenvora.finnsys.api.RestClient;
import com.fenvora.finnsys.api.mfu.MfuRestClient;
import com.fenvora.finnsys.common.DialogUtil;
import com.fenvora.finnsys.common.NetworkUtil;
import com.fenvora.finnsys.common.SessionUtil;
import com.fenvora.finnsys.common.Utility;
import com.fenvora.finnsys.model.mfu.mandates.MfuGetMandateStatusResponse;
import com.fenvora.finnsys.model.mfu.transactions.MfuOrderStatusResponse;

import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;

public class MfuPaymentGatewayActivity extends AppCompatActivity {

    /**
     * Read once from the intent. When true, the screen loads approveLink and polls mandate status;
     * when false, it loads payment_url and polls order status.
     */
    private boolean isOtmRequest;
    /**
     * The single pending status wait. Every path that arms a new one cancels this first, so at
     * most one countdown is live at a time.
     */
    private CountDownTimer timer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_gateway);
        getSupportActionBar().setTitle(getIntent().getStringExtra("title"));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(ContextCompat.getDrawable(this, R.drawable.ic_back_arrow_white));
        WebView webView = findViewById(R.id.gateway_webview);
        webView.getSettings().setJavaScriptEnabled(true);
        isOtmRequest = getIntent().getBooleanExtra("isOtmRequest", false);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // The spinner is hidden after the first finished load and stays hidden for later
                // pages.
                findViewById(R.id.progress_bar).setVisibility(View.GONE);
                // Each page the gateway loads takes over the wait begun by the page before it, so
                // one chain of status checks runs however many pages it loads.
                if (timer != null) {
                    timer.cancel();
                }
                if (isOtmRequest) {
                    // Reaching the return handler means the bank step is over, so the status is
                    // checked at once instead of after the delay.
                    if (url.contains("EPayeezNetResHandler.do")) {
                        getMandateStatus();
                    } else {
                        startTimer();
                    }
                } else {
                    if (url.contains("CalinMFUPGResponseHandler.do")) {
                        // Passing false marks this as the return-page check, which lets an
                        // Approved status clear the cart for every order type.
                        getOrderStatus(false);
                    } else {
                        startTimer();
                    }
                }
            }
        });
        if (isOtmRequest) {
            webView.loadUrl(getIntent().getStringExtra("approveLink"));
        } else {
            webView.loadUrl(getIntent().getStringExtra("payment_url"));
        }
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
     * Arms a five-second countdown. The one-second ticks do nothing; only onFinish matters, and it
     * runs the status check for the current mode.
     */
    private void startTimer() {
        // A status reply that comes after the screen is gone starts no new wait.
        if (isDestroyed()) {
            return;
        }
        if (timer != null) {
            timer.cancel();
        }
        timer = new CountDownTimer(5000, 1000) {
            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                if (isOtmRequest) {
                    getMandateStatus();
                } else {
                    getOrderStatus(true);
                }
            }
        }.start();
    }

    @Override
    protected void onDestroy() {
        // Cancels a pending countdown so its onFinish cannot start a status call for a destroyed
        // screen.
        if (timer != null) {
            timer.cancel();
        }
        super.onDestroy();
    }

    /**
     * Fetches the status for the intent's orderReferenceNumber and can extras and maps it to an
     * outcome. startTimerOnFailure is true when the timer calls this and false when the return
     * page does. With no network, nothing is sent and no timer is armed, so polling stops.
     */
    private void getOrderStatus(boolean startTimerOnFailure) {
        if (NetworkUtil.isConnectedToInternet(this)) {
            MfuRestClient.mfuOrderStatus(getIntent().getStringExtra("orderReferenceNumber"), getIntent().getStringExtra("can"), new Callback<MfuOrderStatusResponse>() {
                @Override
                public void onResponse(Call<MfuOrderStatusResponse> call, Response<MfuOrderStatusResponse> response) {
                    MfuOrderStatusResponse orderStatusResponse = response.body();
                    // An empty body goes to onFailure wrapped in an HttpException, so it shows the
                    // same error dialog as a transport failure and ends polling.
                    if (orderStatusResponse == null) {
                        onFailure(call, new HttpException(response));
                        return;
                    }
                    // Any code other than 1 shows no dialog and arms no timer, so the page is left
                    // as it is.
                    if (orderStatusResponse.getCode() == 1) {
                        // Approved clears the cart unless this is a timer check of a subTxnType N
                        // order whose paymentMode is not DM. Example: a timer call with subTxnType
                        // N, paymentMode OT and status Approved makes the inner test true, so its
                        // negation skips this branch. The status is neither Rejected nor Canceled,
                        // so startTimer polls again until the return page runs a check with false.
                        if (!(startTimerOnFailure && "N".equalsIgnoreCase(getIntent().getStringExtra("subTxnType")) && !"DM".equalsIgnoreCase(getIntent().getStringExtra("paymentMode"))) && "Approved".equalsIgnoreCase(orderStatusResponse.getStatus())) {
                            clearCart();
                        } else if ("Rejected".equalsIgnoreCase(orderStatusResponse.getStatus()) || "Canceled".equalsIgnoreCase(orderStatusResponse.getStatus())) {
                            new AlertDialog.Builder(MfuPaymentGatewayActivity.this)
                                    .setTitle("Transaction failed!")
                                    .setMessage("Oops! your Transaction could not be completed due to an error.")
                                    .setPositiveButton("Back to Dashboard", (dialog, which) -> {
                                        Utility.goToHome(MfuPaymentGatewayActivity.this);
                                    })
                                    .show();
                        } else {
                            // Statuses that are pending or not recognised keep polling every five
                            // seconds.
                            startTimer();
                        }
                    }
                }

                @Override
                public void onFailure(Call<MfuOrderStatusResponse> call, Throwable t) {
                    // The throwable's message is appended to the generic text, so an empty body
                    // shows the HttpException's HTTP status description.
                    String message = getString(R.string.error_generic_with_error_code) + t.getMessage();
                    DialogUtil.showDialog(MfuPaymentGatewayActivity.this, getString(R.string.dialog_title_error), message);
                }
            });
        }
    }

    /**
     * Uses the same polling scheme as getOrderStatus, keyed by the can and mmrn extras. It has no
     * exception for the first call, and both outcome dialogs close this screen instead of going
     * home.
     */
    private void getMandateStatus() {
        if (NetworkUtil.isConnectedToInternet(this)) {
            MfuRestClient.mfuGetMandateStatus(getIntent().getStringExtra("can"), getIntent().getStringExtra("mmrn"),
                    new Callback<MfuGetMandateStatusResponse>() {
                        @Override
                        public void onResponse(Call<MfuGetMandateStatusResponse> call, Response<MfuGetMandateStatusResponse> response) {
                            MfuGetMandateStatusResponse mandateStatusResponse = response.body();
                            if (mandateStatusResponse == null) {
                                onFailure(call, new HttpException(response));
                                return;
                            }
                            if (mandateStatusResponse.getCode() == 1) {
                                // An aggregate status of PA or AK is treated as a submitted
                                // request. This test runs before the failure test.
                                if ("PA".equalsIgnoreCase(mandateStatusResponse.getMmrnAggrStatus()) || "AK".equalsIgnoreCase(mandateStatusResponse.getMmrnAggrStatus())) {
                                    new AlertDialog.Builder(MfuPaymentGatewayActivity.this)
                                            .setTitle("Request Successful!")
                                            .setMessage("Your OTM creation request is successfully submitted to the bank. Please wait for the OTM to be approved before submitting a SIP.")
                                            .setPositiveButton("Close", (dialog, which) -> finish())
                                            .show();
                                } else if ("CL".equalsIgnoreCase(mandateStatusResponse.getMmrnRegStatus())
                                        || "PR".equalsIgnoreCase(mandateStatusResponse.getMmrnRegStatus())
                                        || "RA".equalsIgnoreCase(mandateStatusResponse.getMmrnAggrStatus())
                                        || "PR".equalsIgnoreCase(mandateStatusResponse.getMmrnAggrStatus())
                                        || "PF".equalsIgnoreCase(mandateStatusResponse.getMmrnAggrStatus())
                                        || "AC".equalsIgnoreCase(mandateStatusResponse.getMmrnAggrStatus())) {
                                    // Reached when the registration status is CL or PR, or the
                                    // aggregate status is RA, PR, PF or AC; these cases are
                                    // treated as failed.
                                    new AlertDialog.Builder(MfuPaymentGatewayActivity.this)
                                            .setTitle("Request failed!")
                                            .setMessage("Oops! your OTM creation request failed due to an error.")
                                            .setPositiveButton("Close", (dialog, which) -> finish())
                                            .show();
                                } else {
                                    // Any other combination re-arms the timer, including null
                                    // statuses, since equalsIgnoreCase returns false for null.
                                    startTimer();
                                }
                            }
                        }

                        @Override
                        public void onFailure(Call<MfuGetMandateStatusResponse> call, Throwable t) {
                            String message = getString(R.string.error_generic_with_error_code) + t.getMessage();
                            DialogUtil.showDialog(MfuPaymentGatewayActivity.this, getString(R.string.dialog_title_error), message);
                        }
                    });
        }
    }

    /**
     * Deletes the paid items named by the ids extra from the current investor's cart, then reports
     * success whatever the deletion returns, because all three callbacks send the notification and
     * show the dialog. With no network it does nothing at all, so no success dialog appears.
     */
    private void clearCart() {
        if (NetworkUtil.isConnectedToInternet(this)) {
            Map<String, Object> hashMap = new HashMap<>();
            // Login fields are added only when the session holds them; svc names the server
            // operation.
            if (SessionUtil.hasKey(this, "username")) {
                hashMap.put("log", SessionUtil.getValueForKey(this, "username"));
            }

            if (SessionUtil.hasKey(this, "password")) {
                hashMap.put("pwd", SessionUtil.getValueForKey(this, "password"));
            }
            hashMap.put("svc", "deletecart");
            hashMap.put("invid", SessionUtil.getValueForKey(this, "currentInvestorId"));
            hashMap.put("del", getIntent().getStringExtra("ids"));
            RestClient.callService(this, hashMap, new GenericCallBackWrapper(this, new GenericResponseInterface<String>() {
                @Override
                public void onResponse(Call<String> call, Response<String> response) {
                    sendSuccessNotification();
                    showSuccessDialog();
                }

                @Override
                public void onResponseError() {
                    sendSuccessNotification();
                    showSuccessDialog();
                }

                @Override
                public void onFailure(Call<String> call, Throwable t) {
                    sendSuccessNotification();
                    showSuccessDialog();
                }
            }));
        }
    }

    /**
     * Shown after clearCart finishes; its only button sends the user to the home screen.
     */
    private void showSuccessDialog() {
        new AlertDialog.Builder(this)
                .setTitle("Transaction successful!")
                .setMessage("Congratulations! you have successfully completed the Transaction.")
                .setPositiveButton("Back to Dashboard", (dialog, which) -> {
                    Utility.goToHome(MfuPaymentGatewayActivity.this);
                })
                .show();
    }

    /**
     * Builds a client message whose title and body call the order Lumpsum when subTxnType is N and
     * SIP otherwise. Example: subTxnType N gives the title "Your Lumpsum order submitted"; a
     * missing totalAmount extra formats as 0. Its result is only printed to standard output and
     * never affects the dialog.
     */
    private void sendSuccessNotification() {
        String orderType;
        if ("N".equalsIgnoreCase(getIntent().getStringExtra("subTxnType"))) {
            orderType = "Lumpsum";
        } else {
            orderType = "SIP";
        }

        Map<String, Object> params = new HashMap<>();
        if (SessionUtil.hasKey(this, "username")) {
            params.put("log", SessionUtil.getValueForKey(this, "username"));
        }

        if (SessionUtil.hasKey(this, "password")) {
            params.put("pwd", SessionUtil.getValueForKey(this, "password"));
        }
        params.put("svc", "msgtoclient");
        params.put("msgtyp", 3);
        params.put("ntitle", "Your " + orderType + " order submitted");
        params.put("nbody", "Transaction cart of Rs " + Utility.currencyFormat(getIntent().getDoubleExtra("totalAmount", 0))
                + " under " + orderType + " has been submitted. The updates will reflect in your app within 3 days.");
        RestClient.callService(this, params, new GenericCallBackWrapper(this, new GenericResponseInterface<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                System.out.println("done");
            }

            @Override
            public void onResponseError() {
                System.out.println("fail");
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                System.out.println("fail");
            }
        }));
    }
}
