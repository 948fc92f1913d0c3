package com.fenvora.finnsys.activity;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Picks one of the investors registered on the mobile; written with the start of the app.
 */
public class ChooseUserActivity extends AppCompatActivity {
}
