package com.fenvora.finnsys.fragment;

import androidx.fragment.app.Fragment;

/**
 * The proof-of-identity step of KYC; written with KYC.
 */
public class POIFragment extends Fragment {
    public static POIFragment newInstance() {
        return new POIFragment();
    }
}
