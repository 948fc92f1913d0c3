package com.fenvora.finnsys.activity;

import androidx.appcompat.app.AppCompatActivity;

/**
 * PAN entry before KYC; written with KYC.
 */
public class PanDetailsActivity extends AppCompatActivity {
}
