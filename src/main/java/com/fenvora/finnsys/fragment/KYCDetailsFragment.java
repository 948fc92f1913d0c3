/*
 * Collects gender, city of birth and an income slab, and checks each has been given. It writes
 * them into the host VideoKYCActivity's shared kycData and pushes VideoKycFragment in its
 * CAPTURE_VIDEO state. Because it writes straight into the activity's object and casts
 * getActivity(), it must be hosted by VideoKYCActivity.
 */
package com.fenvora.finnsys.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RadioGroup;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.fenvora.finnsys.R;
import com.fenvora.finnsys.activity.VideoKYCActivity;
import com.fenvora.finnsys.common.DialogUtil;
import com.fenvora.finnsys.common.IFragmentVisibleListener;
import com.google.android.material.textfield.TextInputLayout;
import com.kofigyan.stateprogressbar.StateProgressBar;

/**
 * Step three of KYC: the details the documents don't give (gender, city of birth, annual income)
 * go into kycData; the video step follows.
 */
public class KYCDetailsFragment extends Fragment implements IFragmentVisibleListener {

    /** Annual income slabs; the n-th slab's code is 30 + n ("31" = below 1 lakh ... "36"). */
    private static final String[] INCOMES = {"Select", "Below 1 Lakh", "1 Lac to 5 Lacs", "5 Lacs to 10 Lacs",
            "10 Lacs to 25 Lacs", "25 Lacs to 1 Crore", "Above 1 Crore"};
    private RadioGroup rgGender;
    private TextInputLayout inputPlaceOfBirth;
    private Spinner spIncome;

    public static KYCDetailsFragment newInstance() {
        return new KYCDetailsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_kyc_details, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rgGender = view.findViewById(R.id.rgGender);
        inputPlaceOfBirth = view.findViewById(R.id.inputPlaceOfBirth);
        spIncome = view.findViewById(R.id.spIncome);
        // Position 0 is the "Select" prompt, which the Proceed check rejects.
        spIncome.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, INCOMES));
        view.findViewById(R.id.rlProceed).setOnClickListener(v -> {
            String placeOfBirth = inputPlaceOfBirth.getEditText().getText().toString().trim();
            // Checks run in order and show one dialog for the first missing value.
            if (rgGender.getCheckedRadioButtonId() == View.NO_ID) {
                DialogUtil.showDialog(getActivity(), "Error", "Gender is required.");
            } else if (TextUtils.isEmpty(placeOfBirth)) {
                DialogUtil.showDialog(getActivity(), "Error", "City of Birth is required.");
            } else if (spIncome.getSelectedItemPosition() == 0) {
                DialogUtil.showDialog(getActivity(), "Error", "Annual Income is required.");
            } else {
                VideoKYCActivity.KycData kycData = ((VideoKYCActivity) getActivity()).kycData;
                // Any checked button other than rdMale is stored as "F".
                kycData.invGender = rgGender.getCheckedRadioButtonId() == R.id.rdMale ? "M" : "F";
                kycData.invBirthPlace = placeOfBirth;
                // E.g. "5 Lacs to 10 Lacs" at position 3 is stored as "33".
                kycData.invIncome = String.valueOf(30 + spIncome.getSelectedItemPosition());
                // Added onto the back stack, so Back returns here with the entries still set.
                getActivity().getSupportFragmentManager().beginTransaction()
                        .add(R.id.fragment_container, VideoKycFragment.newInstance(VideoKycFragment.DocumentState.CAPTURE_VIDEO))
                        .addToBackStack(VideoKycFragment.class.getName())
                        .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                        .commit();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Sets the progress bar again on every resume, including a return from the video step.
        onFragmentVisible();
    }

    @Override
    public void onFragmentVisible() {
        ((VideoKYCActivity) getActivity()).setStateProgressBar(StateProgressBar.StateNumber.THREE);
        ((VideoKYCActivity) getActivity()).showHideState(true);
    }
}
