package com.fenvora.finnsys.activity;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The SIP, lumpsum and EMI calculators; written with the home tabs.
 */
public class CalculatorActivity extends AppCompatActivity {
}
