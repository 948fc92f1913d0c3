package com.fenvora.finnsys.activity;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The latest transactions; written with the home tabs.
 */
public class LatestTransactionsActivity extends AppCompatActivity {
}
