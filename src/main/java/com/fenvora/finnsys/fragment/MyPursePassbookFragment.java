package com.fenvora.finnsys.fragment;

import androidx.fragment.app.Fragment;

/**
 * The folio's transactions; written with My Purse.
 */
public class MyPursePassbookFragment extends Fragment {
    public static MyPursePassbookFragment newInstance(String folio) {
        return new MyPursePassbookFragment();
    }
}
