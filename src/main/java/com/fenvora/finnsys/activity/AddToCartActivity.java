package com.fenvora.finnsys.activity;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Adds a lumpsum or SIP line to the cart; written with the cart.
 */
public class AddToCartActivity extends AppCompatActivity {
}
