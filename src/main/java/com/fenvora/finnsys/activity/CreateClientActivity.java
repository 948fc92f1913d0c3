package com.fenvora.finnsys.activity;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.fenvora.finnsys.R;
import com.fenvora.finnsys.common.IFragmentBackPressedListener;
import com.fenvora.finnsys.common.IFragmentVisibleListener;
import com.fenvora.finnsys.fragment.CreateClientInvestorDetailsFragment;
import com.kofigyan.stateprogressbar.StateProgressBar;

/**
 * Opens a transaction account: hosts the steps (investor details, contact and bank, signatures) in
 * fragment_container, each added over the last, under the step bar. Started from the KYC flow
 * ("isKycFlow" true) and from SelectInvestorActivity ("isKycFlow" false, "single_user_present").
 */
public class CreateClientActivity extends AppCompatActivity {
    private StateProgressBar stateProgressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_client);
        stateProgressBar = findViewById(R.id.stateProgressBar);
        getSupportFragmentManager().addOnBackStackChangedListener(() -> {
            if (currentFragment() instanceof IFragmentVisibleListener) {
                ((IFragmentVisibleListener) currentFragment()).onFragmentVisible();
            }
        });
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, CreateClientInvestorDetailsFragment.newInstance()).commit();
        }
    }

    private Fragment currentFragment() {
        return getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    public void setStateProgressBar(StateProgressBar.StateNumber stateNumber) {
        stateProgressBar.setCurrentStateNumber(stateNumber);
    }

    public void showHideState(boolean show) {
        stateProgressBar.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onBackPressed() {
        if (currentFragment() instanceof IFragmentBackPressedListener && ((IFragmentBackPressedListener) currentFragment()).backPressed()) {
            return;
        }
        super.onBackPressed();
    }

    // Utility asks for camera and storage permissions on the activity; the step that asked gets the answer.
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (currentFragment() != null) {
            currentFragment().onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
