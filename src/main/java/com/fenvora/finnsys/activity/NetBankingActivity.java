package com.fenvora.finnsys.activity;

import androidx.appcompat.app.AppCompatActivity;

/**
 * NSE purchase by net banking or UPI; written with the NSE gateway.
 */
public class NetBankingActivity extends AppCompatActivity {
}
