/*
 * Reads the ARN typed on this screen and saves it in the session under the key arn before moving
 * on. An empty entry is refused with a toast and the user stays here.
 */
package com.fenvora.finnsys.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.fenvora.finnsys.R;
import com.fenvora.finnsys.common.SessionUtil;

/**
 * The start screen when Config.IS_COMMON: takes the advisor's ARN (what Config.getArn then reads)
 * and goes on through the splash.
 */
public class ARNActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_arn);
        findViewById(R.id.rlProceed).setOnClickListener(v -> {
            // The entry is trimmed, so text made only of spaces counts as empty and is refused by
            // the check below.
            String arn = ((EditText) findViewById(R.id.etArn)).getText().toString().trim();
            if (TextUtils.isEmpty(arn)) {
                Toast.makeText(this, "ARN is required.", Toast.LENGTH_SHORT).show();
                return;
            }
            SessionUtil.saveValueForKey(this, "arn", arn);
            startActivity(new Intent(this, SplashActivity.class));
            // finish removes this screen from the back stack, so Back from the splash does not
            // return to ARN entry.
            finish();
        });
    }
}
