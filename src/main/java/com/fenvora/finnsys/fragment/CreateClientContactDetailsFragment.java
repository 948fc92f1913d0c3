package com.fenvora.finnsys.fragment;

import androidx.fragment.app.Fragment;

/**
 * The contact and bank step of account opening; written with account opening.
 */
public class CreateClientContactDetailsFragment extends Fragment {
    public static CreateClientContactDetailsFragment newInstance() {
        return new CreateClientContactDetailsFragment();
    }
}
