package com.fenvora.finnsys.fragment;

import androidx.fragment.app.Fragment;

/**
 * The personal-details step of KYC; written with KYC.
 */
public class KYCDetailsFragment extends Fragment {
    public static KYCDetailsFragment newInstance() {
        return new KYCDetailsFragment();
    }
}
