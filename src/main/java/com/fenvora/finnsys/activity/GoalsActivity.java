package com.fenvora.finnsys.activity;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The investor's goals; written with the holdings and goals.
 */
public class GoalsActivity extends AppCompatActivity {
}
