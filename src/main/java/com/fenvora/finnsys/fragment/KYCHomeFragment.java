/*
 * Runs the KYC entry screen: it greets the investor by the stored name and, when the proceed
 * button is tapped, chains three asynchronous network calls before the POI step opens. An IP
 * lookup gates the flow by country. A channel login then returns an id pair that feeds an
 * onboarding login, whose own id pair is saved to the session before the POI fragment is added on
 * top. Each step reads credentials and investor details from SessionUtil, shows the shared
 * progress dialog around its call, and does nothing further once the fragment is detached.
 */
package com.fenvora.finnsys.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.fenvora.finnsys.R;
import com.fenvora.finnsys.api.RestClient;
import com.fenvora.finnsys.common.Config;
import com.fenvora.finnsys.common.DialogUtil;
import com.fenvora.finnsys.common.NetworkUtil;
import com.fenvora.finnsys.common.SessionUtil;
import com.fenvora.finnsys.common.Utility;
import com.fenvora.finnsys.model.request.ChannelLoginRequest;
import com.fenvora.finnsys.model.request.OnboardingLoginRequest;
import com.fenvora.finnsys.model.response.ChannelLoginResponse;
import com.fenvora.finnsys.model.response.IpApiJsonResponse;
import com.fenvora.finnsys.model.response.OnboardingLoginResponse;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class KYCHomeFragment extends Fragment {

    private RelativeLayout rlProceed;
    private ProgressBar progressBar;
    private TextView tvInvestorName;

    public static KYCHomeFragment newInstance() {
        return new KYCHomeFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The common layout is used when either flag is true and the custom one otherwise; both
        // must define rlProceed, progress_bar and tvInvestorName, because init looks them up with
        // no null checks.
        if (Config.IS_COMMON || Config.IS_CUSTOM_WITH_COMMON_UI) {
            return inflater.inflate(R.layout.fragment_kyc, container, false);
        } else {
            return inflater.inflate(R.layout.custom_fragment_kyc, container, false);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // init runs here rather than in onCreateView because it reaches views through getView(),
        // which returns the view only after onCreateView has returned it.
        init();
    }

    private void init() {
        rlProceed = getView().findViewById(R.id.rlProceed);
        progressBar = getView().findViewById(R.id.progress_bar);
        tvInvestorName = getView().findViewById(R.id.tvInvestorName);
        // The name is read from the session each time the view is created, so the greeting
        // reflects the session at that moment.
        tvInvestorName.setText("Hi " + SessionUtil.getValueForKey(getActivity(), "investorName"));
        rlProceed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkLocation();
            }
        });
    }

    private void checkLocation() {
        // The dialog is shown before the connectivity check, so both branches must dismiss it; the
        // offline branch does so at once.
        Utility.showProgressDialog(getActivity());
        if (NetworkUtil.isConnectedToInternet(getActivity())) {
            RestClient.ipApiJson(new Callback<IpApiJsonResponse>() {
                @Override
                public void onResponse(Call<IpApiJsonResponse> call, Response<IpApiJsonResponse> response) {
                    Utility.dismissProgressDialog();
                    // A callback can arrive after the fragment is detached; getActivity() is then
                    // null and getString or Toast would fail, so the callback stops here.
                    if (getActivity() == null) {
                        return;
                    }
                    IpApiJsonResponse ipApiResponse = response.body();
                    // Retrofit leaves body() null for non-2xx responses as well as empty ones, so
                    // both reach this generic error.
                    if (ipApiResponse == null) {
                        Toast.makeText(getActivity(), getString(R.string.generic_error), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // KYC may only proceed when the user's IP resolves to India
                    if ("IN".equalsIgnoreCase(ipApiResponse.getCountry())) {
                        // The progress dialog was dismissed at the top of onResponse; channelLogin
                        // shows its own.
                        channelLogin();
                    } else {
                        String message = "You are executing KYC from " + ipApiResponse.getCountryName() +
                                " however, as per KYC norms, KYC can only be executed when the user is physically present in India.";
                        DialogUtil.showDialog(getActivity(), "Invalid Country", message);
                    }
                }

                @Override
                public void onFailure(Call<IpApiJsonResponse> call, Throwable t) {
                    if (getActivity() != null) {
                        Utility.dismissProgressDialog();
                        Toast.makeText(getActivity(), getString(R.string.generic_error), Toast.LENGTH_LONG).show();
                    }
                }
            });
        } else {
            Utility.dismissProgressDialog();
            Toast.makeText(getActivity(), getString(R.string.internet_connection_error), Toast.LENGTH_SHORT).show();
        }
    }

    private void channelLogin() {
        // Same show-then-check order as checkLocation, so the offline branch below must dismiss
        // the dialog.
        Utility.showProgressDialog(getActivity());
        if (NetworkUtil.isConnectedToInternet(getActivity())) {
            ChannelLoginRequest request = new ChannelLoginRequest();
            request.setUserName(SessionUtil.getValueForKey(getActivity(), "username"));
            request.setPassword(SessionUtil.getValueForKey(getActivity(), "password"));
            request.setArn(Config.getArn(getActivity()));
            request.setInvestorId(SessionUtil.getValueForKey(getActivity(), "investorId"));
            // Platform, app name and version are fixed values sent with every request, alongside
            // the stored credentials, investor id and the ARN from Config.
            request.setPlatform("ANDROID");
            request.setAppName(getString(R.string.app_name));
            request.setAppVersion("6.3.7");
            RestClient.channelLogin(request, new Callback<ChannelLoginResponse>() {
                @Override
                public void onResponse(Call<ChannelLoginResponse> call, Response<ChannelLoginResponse> response) {
                    Utility.dismissProgressDialog();
                    if (getActivity() != null) {
                        if (null != response.body()) {
                            // The proceed button is made visible and the inline progress bar
                            // hidden before onboarding starts; a null body skips both this and the
                            // onboarding step without any message.
                            rlProceed.setVisibility(View.VISIBLE);
                            progressBar.setVisibility(View.GONE);
                            ChannelLoginResponse channelLoginResponse = response.body();
                            // Order matters: the response's id becomes onboardingLogin's loginId,
                            // passed as the first argument to RestClient.onboardingLogin, and its
                            // userId becomes the channelId set in the request body.
                            onboardingLogin(channelLoginResponse.getId(), channelLoginResponse.getUserId());
                        }
                    }
                }

                @Override
                public void onFailure(Call<ChannelLoginResponse> call, Throwable t) {
                    if (getActivity() != null) {
                        Utility.dismissProgressDialog();
                        Toast.makeText(getActivity(), getString(R.string.generic_error), Toast.LENGTH_LONG).show();
                    }
                }
            });
        } else {
            Utility.dismissProgressDialog();
            Toast.makeText(getActivity(), getString(R.string.internet_connection_error), Toast.LENGTH_SHORT).show();
        }
    }

    private void onboardingLogin(String loginId, String channelId) {
        // Unlike the other two methods, connectivity is checked before the dialog is shown, so the
        // offline branch has no dialog to dismiss.
        if (NetworkUtil.isConnectedToInternet(getActivity())) {
            Utility.showProgressDialog(getActivity());
            OnboardingLoginRequest request = new OnboardingLoginRequest();
            request.setEmail(SessionUtil.getValueForKey(getActivity(), "investorEmail"));
            request.setUserName(SessionUtil.getValueForKey(getActivity(), "username"));
            request.setPassword(SessionUtil.getValueForKey(getActivity(), "password"));
            request.setName(SessionUtil.getValueForKey(getActivity(), "investorName"));
            request.setChannelId(channelId);
            request.setPhone(SessionUtil.getValueForKey(getActivity(), "mobile"));
            request.setArn(Config.getArn(getActivity()));
            request.setInvestorId(SessionUtil.getValueForKey(getActivity(), "investorId"));
            RestClient.onboardingLogin(loginId, request, new Callback<OnboardingLoginResponse>() {
                @Override
                public void onResponse(Call<OnboardingLoginResponse> call, Response<OnboardingLoginResponse> response) {
                    Utility.dismissProgressDialog();
                    if (getActivity() != null) {
                        if (null != response.body()) {
                            OnboardingLoginResponse onboardingResponse = response.body();
                            // Either id is enough. A response with an id but an empty userId still
                            // saves both values, storing the empty userId as merchantId. The
                            // generic error appears only when both ids are null or empty.
                            if (!TextUtils.isEmpty(onboardingResponse.getId()) ||
                                    !TextUtils.isEmpty(onboardingResponse.getUserId())) {
                                // Both values are saved before the transaction, so the session
                                // already holds them when POIFragment is created and added.
                                SessionUtil.saveValueForKey(getActivity(),
                                        "authorization_token", onboardingResponse.getId());
                                SessionUtil.saveValueForKey(getActivity(),
                                        "merchantId", onboardingResponse.getUserId());
                                POIFragment fragment = POIFragment.newInstance();
                                // add rather than replace keeps this fragment underneath. The
                                // back-stack entry is named after POIFragment, so Back pops it and
                                // returns here.
                                getActivity().getSupportFragmentManager()
                                        .beginTransaction()
                                        .add(R.id.fragment_container, fragment)
                                        .addToBackStack(POIFragment.class.getName())
                                        .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                                        .commit();
                            } else {
                                Toast.makeText(getActivity(), getString(R.string.generic_error), Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(getActivity(), getString(R.string.generic_error), Toast.LENGTH_LONG).show();
                        }
                    }
                }

                @Override
                public void onFailure(Call<OnboardingLoginResponse> call, Throwable t) {
                    Utility.dismissProgressDialog();
                    if (getActivity() != null) {
                        // Only a throwable whose message equals "502", ignoring case, gets the
                        // profile-details message. The isEmpty check keeps a null message from
                        // reaching equalsIgnoreCase, so a null or empty message falls through to
                        // the generic error.
                        if (!TextUtils.isEmpty(t.getMessage()) &&
                                t.getMessage().equalsIgnoreCase("502")) {
                            Toast.makeText(getActivity(), "Your profile details are not correct. Please be accurate and try again.",
                                    Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(getActivity(), getString(R.string.generic_error), Toast.LENGTH_LONG).show();
                        }
                    }
                }
            });
        } else {
            Toast.makeText(getActivity(), getString(R.string.internet_connection_error), Toast.LENGTH_SHORT).show();
        }
    }

}
