/*
 * Shows a dropdown of three address documents and swaps the matching child fragment into
 * poa_container. The three child fragments are built once in onCreate and reused, and each reports
 * back through showHideDropdown. Back presses and permission results go to whichever child is in
 * the container at the time. Each resume marks step two in the activity's progress bar again.
 */
package com.fenvora.finnsys.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;

import com.fenvora.finnsys.R;
import com.fenvora.finnsys.activity.VideoKYCActivity;
import com.fenvora.finnsys.common.IAddressKYCListener;
import com.fenvora.finnsys.common.IFragmentBackPressedListener;
import com.fenvora.finnsys.common.IFragmentVisibleListener;
import com.kofigyan.stateprogressbar.StateProgressBar;

/**
 * Step two of KYC, the proof of address: a dropdown picks the document (Aadhaar, driving licence
 * or passport) whose fragment is shown below it. The dropdown hides once a document is uploaded;
 * the back key and permission answers go on to the document's fragment.
 */
public class POAFragment extends Fragment implements IAddressKYCListener, IFragmentBackPressedListener, IFragmentVisibleListener {

    /**
     * Position i in this array picks documentFragments[i], so the two arrays must keep the same
     * order.
     */
    private static final String[] DOCUMENTS = {"Aadhaar", "Driving Licence", "Passport"};
    /**
     * Built once per POAFragment in onCreate. Switching back to a document reuses the same child
     * fragment instead of making a new one.
     */
    private Fragment[] documentFragments;
    private View llDocumentType;

    public static POAFragment newInstance() {
        return new POAFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AadhaarKYCFragment aadhaar = AadhaarKYCFragment.newInstance();
        aadhaar.setAddressKYCListener(this);
        DLKYCFragment drivingLicence = DLKYCFragment.newInstance();
        drivingLicence.setAddressKYCListener(this);
        PassportKYCFragment passport = PassportKYCFragment.newInstance();
        passport.setAddressKYCListener(this);
        // Same index order as DOCUMENTS: 0 Aadhaar, 1 driving licence, 2 passport.
        documentFragments = new Fragment[]{aadhaar, drivingLicence, passport};
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_poa, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        llDocumentType = view.findViewById(R.id.llDocumentType);
        Spinner spDocumentType = view.findViewById(R.id.spDocumentType);
        spDocumentType.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, DOCUMENTS));
        spDocumentType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View itemView, int position, long id) {
                // The spinner also reports its first selection, position 0, when it is laid out.
                // The identity check skips the replace when the chosen fragment is already in the
                // container, so that child is not torn down and added again.
                if (currentDocument() != documentFragments[position]) {
                    getChildFragmentManager().beginTransaction().replace(R.id.poa_container, documentFragments[position]).commit();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Returns the child in poa_container, or null before the first selection's transaction has
     * run.
     */
    private Fragment currentDocument() {
        return getChildFragmentManager().findFragmentById(R.id.poa_container);
    }

    @Override
    public void showHideDropdown(boolean show) {
        // GONE rather than INVISIBLE, so the row also gives up its layout space.
        llDocumentType.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    @Override
    public boolean backPressed() {
        // Returns false when no child is shown or the child doesn't implement the listener, which
        // leaves the back key to the caller. Otherwise the child's answer decides.
        return currentDocument() instanceof IFragmentBackPressedListener && ((IFragmentBackPressedListener) currentDocument()).backPressed();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the document on show gets the result. When no document is shown, the result is
        // dropped.
        if (currentDocument() != null) {
            currentDocument().onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resuming runs the same step-two marking as onFragmentVisible.
        onFragmentVisible();
    }

    /**
     * The host activity must be a VideoKYCActivity, or these casts throw ClassCastException.
     */
    @Override
    public void onFragmentVisible() {
        ((VideoKYCActivity) getActivity()).setStateProgressBar(StateProgressBar.StateNumber.TWO);
        ((VideoKYCActivity) getActivity()).showHideState(true);
    }
}
