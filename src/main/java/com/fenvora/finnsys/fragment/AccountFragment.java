/*
 * Shows the signed-in investor's profile and logs out when the logout row is tapped. The view is
 * inflated once in onCreateView, but the profile is filled only when the host calls
 * onFragmentVisible, which relies on getView() already being present.
 */
package com.fenvora.finnsys.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fenvora.finnsys.R;
import com.fenvora.finnsys.activity.ProfileActivity;
import com.fenvora.finnsys.common.IFragmentVisibleListener;
import com.fenvora.finnsys.common.Utility;

/**
 * The home's Account tab: the investor's profile from the session, and Logout.
 */
public class AccountFragment extends Fragment implements IFragmentVisibleListener {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_account, container, false);
        // Utility.logout is handed the host activity, so this click only works while the fragment
        // is attached.
        view.findViewById(R.id.rlLogout).setOnClickListener(v -> Utility.logout(getActivity()));
        return view;
    }

    @Override
    public void onFragmentVisible() {
        // The profile is redrawn each time the tab is reported visible, so session changes made
        // elsewhere show on return.
        ProfileActivity.showProfile(getView());
    }
}
