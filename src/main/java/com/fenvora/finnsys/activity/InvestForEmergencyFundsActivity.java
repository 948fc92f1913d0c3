package com.fenvora.finnsys.activity;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Investing for emergency funds; written with the holdings and goals.
 */
public class InvestForEmergencyFundsActivity extends AppCompatActivity {
}
