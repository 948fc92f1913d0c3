package com.fenvora.finnsys.activity;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.fenvora.finnsys.R;
import com.fenvora.finnsys.common.IFragmentBackPressedListener;
import com.fenvora.finnsys.common.IFragmentVisibleListener;
import com.fenvora.finnsys.fragment.KYCHomeFragment;
import com.kofigyan.stateprogressbar.StateProgressBar;

/**
 * The host of the KYC steps: each step is added on top of the last in fragment_container, with a
 * back-stack entry; the step bar shows which of the four steps is on screen. The camera and gallery
 * results reach the step that asked through the activity's own onActivityResult, left as it is.
 */
public class VideoKYCActivity extends AppCompatActivity {
    /** The date pattern of the KYC forms, of recognised dates and of kycData.invDob. */
    public static String dateFormat = "dd/MM/yyyy";
    /** The uploaded photo of the user (the PAN image) that the KYC video is matched with. */
    public static String userPhotoImageURL;
    public final KycData kycData = new KycData();
    private StateProgressBar stateProgressBar;

    /** What the steps learn about the investor, sent with updateinvestor once KYC is submitted. */
    public static class KycData {
        public String invName, invGender, invDob, invPan, invAddress, invCity, invState, invPincode,
                invBirthPlace, invIncome, invLast4DigitsOfAadhaar;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_kyc);
        stateProgressBar = findViewById(R.id.stateProgressBar);
        getSupportFragmentManager().addOnBackStackChangedListener(() -> {
            Fragment top = currentFragment();
            if (top instanceof IFragmentVisibleListener) {
                ((IFragmentVisibleListener) top).onFragmentVisible();
            } else {
                showHideState(false);
            }
        });
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, KYCHomeFragment.newInstance()).commit();
        }
    }

    /** The step on top (the last one added). */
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
        Fragment top = currentFragment();
        if (!(top instanceof IFragmentBackPressedListener) || !((IFragmentBackPressedListener) top).backPressed()) {
            super.onBackPressed();
        }
    }

    /** The steps ask for permissions through the activity; the answer goes to the step on top. */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Fragment top = currentFragment();
        if (top != null) {
            top.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
