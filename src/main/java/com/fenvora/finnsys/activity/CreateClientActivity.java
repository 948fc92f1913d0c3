/*
 * Hosts the account-opening steps on the StepsActivity base; setUpSteps receives the saved state,
 * the layout and the investor details fragment as the first step, and does the rest of the setup.
 */
package com.fenvora.finnsys.activity;

import android.os.Bundle;

import com.fenvora.finnsys.R;
import com.fenvora.finnsys.fragment.CreateClientInvestorDetailsFragment;

/**
 * Opens a transaction account: the steps are investor details, contact and bank, signatures.
 * Started from the KYC flow ("isKycFlow" true) and from SelectInvestorActivity ("isKycFlow" false,
 * "single_user_present").
 */
public class CreateClientActivity extends StepsActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setUpSteps(savedInstanceState, R.layout.activity_create_client, CreateClientInvestorDetailsFragment.newInstance());
    }
}
