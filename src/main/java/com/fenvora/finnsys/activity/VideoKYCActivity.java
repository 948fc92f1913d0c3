/*
 * Runs the KYC flow on StepsActivity, with the activity_video_kyc layout and KYCHomeFragment as
 * the first step. It also holds the data the steps fill in and share.
 */
package com.fenvora.finnsys.activity;

import android.os.Bundle;

import com.fenvora.finnsys.R;
import com.fenvora.finnsys.fragment.KYCHomeFragment;

/**
 * The host of the KYC steps: welcome, identity, address, details, video; the step bar shows which of
 * the four numbered steps is on screen.
 */
public class VideoKYCActivity extends StepsActivity {
    /** The date pattern of the KYC forms, of recognised dates and of kycData.invDob. */
    public static String dateFormat = "dd/MM/yyyy";
    /** The uploaded photo of the user (the PAN image) that the KYC video is matched with. */
    public static String userPhotoImageURL;
    /**
     * A field initializer, so each activity instance starts with an empty KycData. Its values are
     * not saved in the state bundle and are lost if the activity is recreated.
     */
    public final KycData kycData = new KycData();

    /** What the steps learn about the investor, sent with updateinvestor once KYC is submitted. */
    public static class KycData {
        /**
         * Every field is null until a step sets it.
         */
        public String invName, invGender, invDob, invPan, invAddress, invCity, invState, invPincode,
                invBirthPlace, invIncome, invLast4DigitsOfAadhaar;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Passing savedInstanceState lets setUpSteps skip adding KYCHomeFragment when the steps
        // are being restored.
        setUpSteps(savedInstanceState, R.layout.activity_video_kyc, KYCHomeFragment.newInstance());
    }
}
