package com.fenvora.finnsys.activity;

import androidx.appcompat.app.AppCompatActivity;

/**
 * NSE redemption and switch; written with the NSE gateway.
 */
public class RedeemSwitchActivity extends AppCompatActivity {
}
