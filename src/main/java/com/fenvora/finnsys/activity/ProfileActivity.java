/*
 * Shows the profile held in the session: name, email, birth date, PAN and mobile. The proceed
 * button closes the screen, and when it was opened from login it first sends the user to the home.
 * showProfile is static so that any view holding the same field ids can be filled the same way.
 */
package com.fenvora.finnsys.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.fenvora.finnsys.R;
import com.fenvora.finnsys.common.SessionUtil;
import com.fenvora.finnsys.common.Utility;

/**
 * The profile saved at login; in the login flow (FROM = LOGIN_FLOW) it goes on to the home.
 */
public class ProfileActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        setTitle("Profile");
        showProfile(getWindow().getDecorView());
        findViewById(R.id.rlProceed).setOnClickListener(v -> {
            // Without the LOGIN_FLOW marker the button only finishes, returning to the caller.
            if ("LOGIN_FLOW".equals(getIntent().getStringExtra("FROM"))) {
                Utility.goToHome(this);
            }
            finish();
        });
    }

    /** Fills layout_profile under root from the session. */
    public static void showProfile(View root) {
        // Keys and view ids pair by index, so both arrays must keep the same order and length; the
        // loop is bounded by ids.length.
        String[] keys = {"investorName", "investorEmail", "investorDob", "pan", "mobile"};
        int[] ids = {R.id.tvName, R.id.tvEmail, R.id.tvDob, R.id.tvPan, R.id.tvMobile};
        for (int i = 0; i < ids.length; i++) {
            ((TextView) root.findViewById(ids[i])).setText(SessionUtil.getValueForKey(root.getContext(), keys[i]));
        }
    }
}
