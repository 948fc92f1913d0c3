/*
 * Lets the user pick how to pay and forwards every extra it received, plus a paymentMode code, to
 * the next screen: OT and UP both open the net-banking screen, and DM opens the OTM screen.
 */
package com.fenvora.finnsys.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.fenvora.finnsys.R;
import com.fenvora.finnsys.common.Config;
import com.fenvora.finnsys.common.Utility;

public class MfuPaymentOptionActivity extends AppCompatActivity {
    private TextView tvGroupHeadName, tvGroupHeadEmail, tvAdvisor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Either configuration flag selects the common layout. When both are false the custom
        // layout is used, and it must contain the view ids looked up below or findViewById returns
        // null and the calls on its result fail.
        if (Config.IS_COMMON || Config.IS_CUSTOM_WITH_COMMON_UI) {
            setContentView(R.layout.activity_mfu_payment_option);
        } else {
            setContentView(R.layout.custom_activity_payment_option);
        }
        getSupportActionBar().setTitle("Select Payment Option");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(ContextCompat.getDrawable(this, R.drawable.ic_back_arrow_white));

        tvGroupHeadName = findViewById(R.id.tvGroupHeadName);
        tvGroupHeadEmail = findViewById(R.id.tvGroupHeadEmail);
        tvAdvisor = findViewById(R.id.tvAdvisor);
        // The three header views are filled by Utility.setHeader; the fields are not read again in
        // this class.
        Utility.setHeader(this, tvGroupHeadName, tvGroupHeadEmail, tvAdvisor);

        findViewById(R.id.net_banking_container).setOnClickListener(v -> {
            Intent intent = new Intent(this, MfuNetBankingActivity.class);
            // The incoming extras are copied first and putExtra comes after, so the new
            // paymentMode replaces any paymentMode already present. Later screens see only the
            // chosen code.
            intent.putExtras(getIntent().getExtras());
            intent.putExtra("paymentMode", "OT");
            startActivity(intent);
        });

        findViewById(R.id.otm_container).setOnClickListener(v -> {
            Intent intent = new Intent(this, MfuOtmActivity.class);
            intent.putExtras(getIntent().getExtras());
            intent.putExtra("paymentMode", "DM");
            startActivity(intent);
        });

        findViewById(R.id.upi_container).setOnClickListener(v -> {
            // UPI reuses the net-banking screen and differs only in its paymentMode code.
            Intent intent = new Intent(this, MfuNetBankingActivity.class);
            intent.putExtras(getIntent().getExtras());
            intent.putExtra("paymentMode", "UP");
            startActivity(intent);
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
}
