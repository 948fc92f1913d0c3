package com.fenvora.finnsys.activity;

import androidx.appcompat.app.AppCompatActivity;

import com.kofigyan.stateprogressbar.StateProgressBar;

/**
 * The host of the KYC steps; written with KYC.
 */
public class VideoKYCActivity extends AppCompatActivity {
    public static String dateFormat = "dd/MM/yyyy";
    public static String userPhotoImageURL;
    public final KycData kycData = new KycData();

    public static class KycData {
        public String invName, invGender, invDob, invPan, invAddress, invCity, invState, invPincode,
                invBirthPlace, invIncome, invLast4DigitsOfAadhaar;
    }

    public void setStateProgressBar(StateProgressBar.StateNumber stateNumber) {
    }

    public void showHideState(boolean show) {
    }
}
