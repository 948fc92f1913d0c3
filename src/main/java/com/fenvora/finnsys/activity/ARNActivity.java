package com.fenvora.finnsys.activity;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The start screen when Config.IS_COMMON; written with the start of the app.
 */
public class ARNActivity extends AppCompatActivity {
}
