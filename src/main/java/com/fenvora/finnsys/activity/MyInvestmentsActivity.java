package com.fenvora.finnsys.activity;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The holdings host; written with the holdings and goals.
 */
public class MyInvestmentsActivity extends AppCompatActivity {
    public String goalId;
}
