package com.fenvora.finnsys.activity;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The launcher; written with the start of the app.
 */
public class SplashActivity extends AppCompatActivity {
}
