/*
 * Shows a list of payment choices and opens the chosen payment screen, passing on the caller's
 * "iin", "selectedProducts" and "subTxnType" extras unchanged. Net banking and UPI both open
 * NetBankingActivity and differ only in their "paymentMode" extra, "OL" or "UPI". The third choice
 * opens OtmActivity and sends no payment mode. The Config flags decide which layout is used.
 */
package com.fenvora.finnsys.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.fenvora.finnsys.R;
import com.fenvora.finnsys.common.Config;

public class PaymentOptionActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Either flag selects the common layout. Whichever layout is used must define all three
        // container ids looked up below.
        if (Config.IS_COMMON || Config.IS_CUSTOM_WITH_COMMON_UI)
            setContentView(R.layout.activity_payment_option);
        else
            setContentView(R.layout.custom_activity_payment_option);

        getSupportActionBar().setTitle("Select Payment Option");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(ContextCompat.getDrawable(this, R.drawable.ic_back_arrow_white));

        findViewById(R.id.net_banking_container).setOnClickListener(view -> {
            Intent intent = new Intent(PaymentOptionActivity.this, NetBankingActivity.class);
            intent.putExtra("iin", getIntent().getStringExtra("iin"));
            intent.putExtra("selectedProducts", getIntent().getStringExtra("selectedProducts"));
            intent.putExtra("subTxnType", getIntent().getStringExtra("subTxnType"));
            // "OL" marks the net banking route. The UPI listener reuses the same activity with
            // "UPI" instead.
            intent.putExtra("paymentMode", "OL");
            startActivity(intent);
        });
        // OtmActivity gets only the three passed-through extras and no "paymentMode".
        findViewById(R.id.otm_container).setOnClickListener(view -> {
            Intent intent = new Intent(PaymentOptionActivity.this, OtmActivity.class);
            intent.putExtra("iin", getIntent().getStringExtra("iin"));
            intent.putExtra("selectedProducts", getIntent().getStringExtra("selectedProducts"));
            intent.putExtra("subTxnType", getIntent().getStringExtra("subTxnType"));
            startActivity(intent);
        });
        findViewById(R.id.upi_container).setOnClickListener(view -> {
            Intent intent = new Intent(PaymentOptionActivity.this, NetBankingActivity.class);
            intent.putExtra("iin", getIntent().getStringExtra("iin"));
            intent.putExtra("selectedProducts", getIntent().getStringExtra("selectedProducts"));
            intent.putExtra("subTxnType", getIntent().getStringExtra("subTxnType"));
            intent.putExtra("paymentMode", "UPI");
            startActivity(intent);
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handles only the up arrow, which acts as back; every other item is left to the
        // superclass.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
