package com.fenvora.finnsys.activity;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The home screen with the bottom menu's tabs; written with the start of the app.
 */
public class HomeActivity extends AppCompatActivity {
    private boolean valueRefreshed;

    public void setFragment(String tag) {
    }

    public boolean isValueRefreshed() {
        return valueRefreshed;
    }

    public void setValueRefreshed(boolean valueRefreshed) {
        this.valueRefreshed = valueRefreshed;
    }
}
