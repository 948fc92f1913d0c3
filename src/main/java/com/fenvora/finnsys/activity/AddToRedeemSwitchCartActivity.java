package com.fenvora.finnsys.activity;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Adds a sell or switch line to the cart; written with the holdings.
 */
public class AddToRedeemSwitchCartActivity extends AppCompatActivity {
}
