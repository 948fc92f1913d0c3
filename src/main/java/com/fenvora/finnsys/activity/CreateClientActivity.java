package com.fenvora.finnsys.activity;

import androidx.appcompat.app.AppCompatActivity;

import com.kofigyan.stateprogressbar.StateProgressBar;

/**
 * The host of the account-opening steps; written with account opening.
 */
public class CreateClientActivity extends AppCompatActivity {
    public void setStateProgressBar(StateProgressBar.StateNumber stateNumber) {
    }

    public void showHideState(boolean show) {
    }
}
