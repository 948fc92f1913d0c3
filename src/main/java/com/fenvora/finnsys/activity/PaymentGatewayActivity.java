/*
 * Shows a payment page in a WebView, loaded from the "payment_url" extra, and checks every
 * finished page for the gateway's return page. If the return URL has a PaymentStatus of SUCCESS,
 * it asks the server to delete the purchased cart items, then sends a notification request and
 * shows a success dialog. Any other status shows a failure dialog instead. Both dialogs lead back
 * to the home screen through Utility.goToHome. The cart deletion, the notification text and the
 * dialog message all take their data from the launching intent's extras and from session values.
 */
package com.fenvora.finnsys.activity;

import android.content.DialogInterface;
import android.os.Bundle;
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
import com.fenvora.finnsys.common.NetworkUtil;
import com.fenvora.finnsys.common.SessionUtil;
import com.fenvora.finnsys.common.Utility;

import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Response;

public class PaymentGatewayActivity extends AppCompatActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_gateway);

        getSupportActionBar().setTitle(getIntent().getStringExtra("title"));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(ContextCompat.getDrawable(this, R.drawable.ic_back_arrow_white));

        WebView webView = findViewById(R.id.gateway_webview);
        webView.getSettings().setJavaScriptEnabled(true);
         webView.setWebViewClient(new WebViewClient() {
             @Override
             public void onPageFinished(WebView view, String url) {
                 // Runs after every page load, including intermediate redirects, so the spinner is
                 // hidden once the first page finishes.
                 findViewById(R.id.progress_bar).setVisibility(View.GONE);
                 // The gateway redirects to the return page with the payment result in the query string
                 if (url.contains("txn.return.html")) {
                     // Splits the query string into name=value pairs. For example,
                     // "...txn.return.html?a=1&PaymentStatus=SUCCESS" gives the query
                     // "a=1&PaymentStatus=SUCCESS", then the pairs ["a=1",
                     // "PaymentStatus=SUCCESS"].
                     String[] params = url.split("\\?")[1].split("&");
                     for (String param : params) {
                         // This is a substring test, so it matches any pair whose text contains
                         // PaymentStatus. The value is the text after the first "=", and it is
                         // compared without regard to case, so "success" also counts.
                         if (param.contains("PaymentStatus")) {
                             if ("SUCCESS".equalsIgnoreCase(param.split("=")[1])) {
                                 // This is the only path that goes on to cart deletion, the
                                 // notification and the success dialog.
                                 clearCart();
                             }
                             else {
                                 // Any value other than SUCCESS, such as FAILED, lands here and
                                 // offers only a return to the home screen.
                                 new AlertDialog.Builder(PaymentGatewayActivity.this)
                                         .setTitle("Purchase failed!")
                                         .setMessage("Oops! your purchase could not be completed as the payment failed.")
                                         .setPositiveButton("Back to Dashboard", new DialogInterface.OnClickListener() {
                                             @Override
                                             public void onClick(DialogInterface dialogInterface, int i) {
                                                 Utility.goToHome(PaymentGatewayActivity.this);
                                             }
                                         })
                                         .show();
                             }
                         }
                     }
                 }
             }
        });
        webView.loadUrl(getIntent().getStringExtra("payment_url"));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Makes the toolbar's up arrow behave exactly like the system back action.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds a "deletecart" request from the investor id in the session and the "ids" extra. Every
     * outcome (response, response error, failure, or no connectivity) ends in the same
     * notification and success dialog, so a successful payment always reaches the confirmation
     * whatever happens to the cart request.
     */
    private void clearCart() {
        if (NetworkUtil.isConnectedToInternet(this)) {

            Map<String, Object> params = new HashMap<>();

            // Adds the login fields only when the session has stored them; otherwise the request
            // is sent without them.
            if (SessionUtil.hasKey(this, "username")) {
                params.put("log", SessionUtil.getValueForKey(this, "username"));
            }
            if (SessionUtil.hasKey(this, "password")) {
                params.put("pwd", SessionUtil.getValueForKey(this, "password"));
            }
            params.put("svc", "deletecart");
            params.put("invid", SessionUtil.getValueForKey(this, "currentInvestorId"));
            params.put("del", getIntent().getStringExtra("ids"));

            // All three callbacks do the same thing, so whether the deletion succeeds does not
            // change what the user sees.
            RestClient.callService(this, params, new GenericCallBackWrapper(PaymentGatewayActivity.this, new GenericResponseInterface<String>() {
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
        } else {
            // When offline, the cart deletion is skipped, but the notification request is still
            // made and the dialog is still shown.
            sendSuccessNotification();
            showSuccessDialog();
        }
    }

    private void showSuccessDialog() {
        // A subTxnType of "S" (any case) gets the debit-mandate activation message; any other
        // value, null included, gets the generic purchase message.
        String subTxnType = getIntent().getStringExtra("subTxnType");

        new AlertDialog.Builder(PaymentGatewayActivity.this)
                .setTitle("Transaction successful!")
                .setMessage("S".equalsIgnoreCase(subTxnType) ? "Congratulations it’s almost done! \nJust activate ur monthly Debit mandate from the link sent on your E mail, to complete your SIP set up process." :
                        "Congratulations! you have successfully completed the purchase.")
                .setPositiveButton("Back to Dashboard", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                        Utility.goToHome(PaymentGatewayActivity.this);
                    }
                })
                .show();
    }

    private void sendSuccessNotification() {
        // Only "N" (any case) is labelled Lumpsum. Everything else, including "S" and a missing
        // extra, is labelled SIP.
        String type = "N".equalsIgnoreCase(getIntent().getStringExtra("subTxnType")) ? "Lumpsum" : "SIP";
        Map<String, Object> params = new HashMap<>();
        if (SessionUtil.hasKey(this, "username")) {
            params.put("log", SessionUtil.getValueForKey(this, "username"));
        }
        if (SessionUtil.hasKey(this, "password")) {
            params.put("pwd", SessionUtil.getValueForKey(this, "password"));
        }
        params.put("svc", "msgtoclient");
        params.put("msgtyp", 3);
        params.put("ntitle", "Your " + type + " order submitted");
        // A missing "totalAmount" extra defaults to 0, so the text then reports an amount of zero
        // formatted by Utility.currencyFormat.
        params.put("nbody", "Transaction cart of Rs " + Utility.currencyFormat(getIntent().getDoubleExtra("totalAmount", 0)) + " under " + type + " has been submitted. The updates will reflect in your app within 3 days.");

        // The result is only printed to standard output and has no effect on the dialog, which is
        // shown independently.
        RestClient.callService(this, params, new GenericCallBackWrapper(PaymentGatewayActivity.this, new GenericResponseInterface<String>() {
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
