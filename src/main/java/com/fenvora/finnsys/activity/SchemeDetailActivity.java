package com.fenvora.finnsys.activity;

import androidx.appcompat.app.AppCompatActivity;

/**
 * One scheme's details; written with search.
 */
public class SchemeDetailActivity extends AppCompatActivity {
}
