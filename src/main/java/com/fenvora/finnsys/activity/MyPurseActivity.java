package com.fenvora.finnsys.activity;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The My Purse host; written with My Purse.
 */
public class MyPurseActivity extends AppCompatActivity {
}
