package com.fenvora.finnsys.activity;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The profile saved at login; written with the start of the app.
 */
public class ProfileActivity extends AppCompatActivity {
}
