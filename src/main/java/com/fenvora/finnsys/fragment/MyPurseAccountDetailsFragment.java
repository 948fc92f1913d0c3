/*
 * Shows the details of one purse holding for a folio and drives adding and withdrawing money for
 * it. init wires the buttons and reads the arguments, then either fills placeholder values through
 * showEmptyFolio or loads the holding through RestClient, whose success chains into fetchMyBalance
 * for units and the redeemable amount. A withdrawal runs as a fixed chain: amount dialog,
 * getRedeemBankDetails, bank picker, sendOtp(SEND), OTP dialog, sendOtp(VALIDATE), redeemSubmit,
 * then a fetchMyBalance refresh. The fields withdrawalAmount, banks, selectedBankPosition, otpId
 * and otp carry state between these asynchronous steps, so each step relies on the earlier ones
 * having set them. Adding money only packs the entry as JSON and hands it to
 * SelectInvestorActivity.
 */
package com.fenvora.finnsys.fragment;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fenvora.finnsys.R;
import com.fenvora.finnsys.activity.SelectInvestorActivity;
import com.fenvora.finnsys.api.GenericCallBackWrapper;
import com.fenvora.finnsys.api.GenericResponseInterface;
import com.fenvora.finnsys.api.RestClient;
import com.fenvora.finnsys.api.icici.IciciRestClient;
import com.fenvora.finnsys.common.Config;
import com.fenvora.finnsys.common.DialogUtil;
import com.fenvora.finnsys.common.NetworkUtil;
import com.fenvora.finnsys.common.SessionUtil;
import com.fenvora.finnsys.common.Utility;
import com.fenvora.finnsys.model.icici.request.CheckImpsAllowedRequest;
import com.fenvora.finnsys.model.icici.request.GetRedeemBankDetailsRequest;
import com.fenvora.finnsys.model.icici.request.RedeemSubmitRequest;
import com.fenvora.finnsys.model.icici.request.SendTransactionOtpRequest;
import com.fenvora.finnsys.model.icici.request.enums.OtpModeEnum;
import com.fenvora.finnsys.model.icici.response.CheckImpsAllowedResponse;
import com.fenvora.finnsys.model.icici.response.GetRedeemBankDetailsResponse;
import com.fenvora.finnsys.model.icici.response.RedeemSubmitResponse;
import com.fenvora.finnsys.model.icici.response.SendTransactionOtpResponse;
import com.squareup.picasso.Picasso;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

/**
 * The fragment keeps all flow state in its fields, so a new instance built by the framework starts
 * the withdrawal chain from scratch; only the three bundle arguments survive recreation.
 */
public class MyPurseAccountDetailsFragment extends Fragment {

    private TextView tvSchemeName, tvFolioNumber, tvLatestNav, tvRiskScore, tvXIRR, tvUnits, tvProfitLoss, tvPassbook, tvViewPassbook;
    private RelativeLayout rlAdd, rlWithdraw, rlMain;
    private CardView cvPassbook;
    /**
     * Parsed from the "schemeMasterResult" argument in init; supplies AMC and scheme fields for
     * the add-money payload, the AMC logo id, the NAV used for the holding value and the
     * placeholder values in showEmptyFolio.
     */
    private JSONObject schemeMasterResult;
    /**
     * folioWithoutChkDigit is the part of folio before the first "/", and it is what every
     * redemption request sends; withdrawalAmount keeps the raw text typed in the withdraw dialog
     * until redeemSubmit sends it.
     */
    private String folio = "", folioWithoutChkDigit = "", investorId = "", withdrawalAmount, investorName = "", schemeName = "", otp = "", otpId = "";
    private ImageView imgPassbook, imgViewPassbook;
    /**
     * Set only when fetchMyBalance succeeds; the withdraw dialog shows it and rejects any amount
     * greater than it.
     */
    private Double redeemableAmount;
    /**
     * Bank list from the latest getRedeemBankDetails response; the adapter and redeemSubmit both
     * index it with selectedBankPosition.
     */
    private List<GetRedeemBankDetailsResponse.BankDto> banks;
    /**
     * -1 means no bank picked yet; the bank dialog's Done button refuses to go on while it is -1,
     * which is what lets redeemSubmit index banks without a range check.
     */
    private int selectedBankPosition = -1;

    /**
     * Stores the scheme master JSON as a string together with the folio and investor id under the
     * keys that init reads back.
     */
    public static MyPurseAccountDetailsFragment newInstance(String schemeMasterResult, String folio,String investorId) {
        MyPurseAccountDetailsFragment myPurseAccountDetailsFragment = new MyPurseAccountDetailsFragment();
        Bundle bundle = new Bundle();
        bundle.putString("schemeMasterResult", schemeMasterResult);
        bundle.putString("folio", folio);
        bundle.putString("investorId", investorId);
        myPurseAccountDetailsFragment.setArguments(bundle);
        return myPurseAccountDetailsFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v;
        // The custom layout is used only when both IS_COMMON and IS_CUSTOM_WITH_COMMON_UI are
        // false; every other combination gets the common layout, and both layouts must hold the
        // same view ids that init looks up.
        if (!Config.IS_COMMON && !Config.IS_CUSTOM_WITH_COMMON_UI) {
            v = inflater.inflate(R.layout.custom_fragment_my_purse_account_details, container, false);
        } else {
            v = inflater.inflate(R.layout.fragment_my_purse_account_details, container, false);
        }
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        init();
    }

    /**
     * Runs from onViewCreated, so getView() is already set and every findViewById here returns
     * views from the inflated layout.
     */
    private void init() {
        tvSchemeName = getView().findViewById(R.id.tvSchemeName);
        tvFolioNumber = getView().findViewById(R.id.tvFolioNumber);
        tvLatestNav = getView().findViewById(R.id.tvLatestNav);
        tvRiskScore = getView().findViewById(R.id.tvRiskScore);
        tvUnits = getView().findViewById(R.id.tvUnits);
        tvXIRR = getView().findViewById(R.id.tvXIRR);
        tvProfitLoss = getView().findViewById(R.id.tvProfitLoss);
        rlAdd = getView().findViewById(R.id.rlAdd);
        rlWithdraw = getView().findViewById(R.id.rlWithdraw);
        cvPassbook = getView().findViewById(R.id.cvPassbook);
        rlMain = getView().findViewById(R.id.rlMain);
        imgPassbook = getView().findViewById(R.id.imgPassbook);
        tvPassbook = getView().findViewById(R.id.tvPassbook);
        tvViewPassbook = getView().findViewById(R.id.tvViewPassbook);
        imgViewPassbook = getView().findViewById(R.id.imgViewPassbook);

        TextView tvGroupHeadName = getView().findViewById(R.id.tvGroupHeadName);
        TextView tvGroupHeadEmail = getView().findViewById(R.id.tvGroupHeadEmail);
        TextView tvAdvisor = getView().findViewById(R.id.tvAdvisor);

        Utility.setHeader(getActivity(), tvGroupHeadName, tvGroupHeadEmail, tvAdvisor);

        // The add-money dialog builds a one-item JSON array for SelectInvestorActivity; the amount
        // is only checked for being non-empty, not for its format.
        rlAdd.setOnClickListener(v -> {
            AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();
            View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_my_purse_add_money, null);
            dialogView.findViewById(R.id.tvCancel).setOnClickListener(v1 -> {
                dialog.dismiss();
            });
            EditText etAmount = dialogView.findViewById(R.id.etAmount);
            dialogView.findViewById(R.id.tvAddNow).setOnClickListener(v1 -> {
                if (!TextUtils.isEmpty(etAmount.getText().toString())) {
                    // JSONObject.get and getString throw when a key is missing, so one missing
                    // scheme master field aborts the launch, and the catch only prints it after
                    // the dialog has already closed.
                    try {
                        dialog.dismiss();
                        JSONArray jsonArray = new JSONArray();
                        JSONObject additionObj = new JSONObject();
                        additionObj.put("amc_code", schemeMasterResult.get("AMC_CODE"));
                        additionObj.put("amc_name", schemeMasterResult.get("AMC_NAME"));
                        additionObj.put("prod_code", schemeMasterResult.getString("PLATFORM_SCHEME_CODE"));
                        additionObj.put("prod_name", schemeMasterResult.get("SCHEME_NAME"));
                        additionObj.put("reinv_flag", schemeMasterResult.get("REINVEST_TAG"));
                        additionObj.put("folio", folio);
                        additionObj.put("txn_amount", etAmount.getText().toString());
                        additionObj.put("sub_txn_type", "N");
                        // The entry is marked sub_txn_type "N" with id "-1", and the same "N" is
                        // passed again as the subTxnType extra.
                        additionObj.put("id", "-1");

                        jsonArray.put(additionObj);
                        Intent intent = new Intent(getActivity(), SelectInvestorActivity.class);
                        intent.putExtra("selectedProducts", jsonArray.toString());
                        intent.putExtra("subTxnType", "N");
                        startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    Toast.makeText(getActivity(), "Please enter amount", Toast.LENGTH_LONG).show();
                }
            });
            dialog.setView(dialogView);
            dialog.show();
        });

        rlWithdraw.setOnClickListener(v -> {
            AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();
            View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_my_purse_withdraw_money, null);
            dialogView.findViewById(R.id.tvCancel).setOnClickListener(v1 -> {
                dialog.dismiss();
            });
            EditText etAmount = dialogView.findViewById(R.id.etAmount);
            ((TextView) dialogView.findViewById(R.id.tvTotalAmount)).setText(tvProfitLoss.getText().toString());
            ((TextView) dialogView.findViewById(R.id.tvWithdrawableAmount)).setText("₹ " + Utility.currencyFormat(redeemableAmount));
            dialogView.findViewById(R.id.tvWithdrawNow).setOnClickListener(v1 -> {
                // Accepts digits with an optional point and optional decimals, or a point followed
                // by digits: "250", "250.", "12.5" and ".5" pass, while "", "-5" and "1.2.3" fall
                // through to the toast; with 500 redeemable, typing 600 shows the limit toast and
                // 500 goes on.
                if (etAmount.getText().toString().matches("\\d+\\.?\\d*|\\.\\d+")) {
                    if (Double.parseDouble(etAmount.getText().toString()) > redeemableAmount) {
                        Toast.makeText(getActivity(), "You can only withdraw upto ₹ " + Utility.currencyFormat(redeemableAmount) + " today.", Toast.LENGTH_LONG).show();
                    } else {
                        // The validated text is kept as typed and sent as is by redeemSubmit later
                        // in the chain.
                        withdrawalAmount = etAmount.getText().toString();
                        dialog.dismiss();
                        getRedeemBankDetails();
                    }
                } else {
                    Toast.makeText(getActivity(), "Please enter amount to withdraw", Toast.LENGTH_LONG).show();
                }
            });
            dialog.setView(dialogView);
            dialog.show();
        });

        // Opens the passbook for the full folio (check part included) on top of this fragment and
        // adds it to the back stack so back returns here; showEmptyFolio removes this listener
        // when there is no folio.
        cvPassbook.setOnClickListener(v -> {
            MyPursePassbookFragment myPursePassbookFragment = MyPursePassbookFragment.newInstance(folio);
            getActivity().getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, myPursePassbookFragment)
                    .addToBackStack(MyPursePassbookFragment.class.getName()).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).commit();
        });

        // Any exception while reading the arguments is only printed, so folio can stay "" and the
        // screen then takes the empty-folio path below.
        if (getArguments() != null) {
            try {
                schemeMasterResult = new JSONObject(getArguments().getString("schemeMasterResult"));
                folio = getArguments().getString("folio");
                // Example: "12345/67" gives "12345"; a folio without "/" is kept whole.
                folioWithoutChkDigit = folio.split("/")[0];
                investorId = getArguments().getString("investorId");
                String amcLogoId = schemeMasterResult.optString("AMC_ID");
                // The AMC_ID from the scheme master is turned into an image URL by
                // Utility.getImageUrl and loaded into the logo asynchronously by Picasso.
                Picasso.with(getActivity()).load(Utility.getImageUrl(amcLogoId))
                        .into((ImageView) getView().findViewById(R.id.imgMyPurseLogo));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Only a non-empty folio triggers the network load; without one the screen shows scheme
        // defaults and no withdrawal option.
        if (TextUtils.isEmpty(folio)) {
            showEmptyFolio();
        } else {
            getMyInvestmentsDetails();
        }
    }

    /**
     * Loads the holding summary; on a non-empty result it starts fetchMyBalance and leaves the
     * progress dialog open for fetchMyBalance to close, so the spinner covers both calls.
     */
    private void getMyInvestmentsDetails() {
        if (NetworkUtil.isConnectedToInternet(getActivity())) {
            Map<String, Object> params = new HashMap<>();
            // Stored username and password are sent only if the session holds them; the request is
            // still made without them.
            if (SessionUtil.hasKey(getActivity(), "username")) {
                params.put("log", SessionUtil.getValueForKey(getActivity(), "username"));
            }
            if (SessionUtil.hasKey(getActivity(), "password")) {
                params.put("pwd", SessionUtil.getValueForKey(getActivity(), "password"));
            }
            params.put("svc", "myinvestments");
            params.put("tojson", 1);
            params.put("schemeid", "15587");
            params.put("folio", folio);
            // A non-empty investorId selects that investor, otherwise the session's groupId is
            // sent instead.
            if (!TextUtils.isEmpty(investorId)) {
                params.put("invid", investorId);
            } else {
                params.put("group_id", SessionUtil.getValueForKey(getActivity(), "groupId"));
            }
            Utility.showProgressDialog(getActivity());
            RestClient.callService(getActivity(), params, new GenericCallBackWrapper(getActivity(), new GenericResponseInterface<String>() {
                @Override
                public void onResponse(Call<String> call, Response<String> response) {
                    if (response.body() != null) {
                        try {
                            JSONObject jsonObject = new JSONObject(response.body());
                            // code 1 with results fills the header from the first result; code 1
                            // with no results and code 0 both fall back to showEmptyFolio; any
                            // other code shows the generic error through
                            // showErrorDialogAndPressBack.
                            if (jsonObject.getInt("code") == 1) {
                                JSONArray results = jsonObject.getJSONArray("results");
                                if (results.length() > 0) {
                                    // Called before the fields are filled, but its result arrives
                                    // asynchronously later, so the header text is always set
                                    // first.
                                    fetchMyBalance();

                                    JSONObject result = results.getJSONObject(0);

                                    schemeName = result.optString("schemename");
                                    tvSchemeName.setText(schemeName);
                                    investorName = result.optString("invname");
                                    tvFolioNumber.setText("Folio Number: " + folio);
                                    tvLatestNav.setText(result.optString("currnav"));
                                    tvRiskScore.setText(result.optString("riskname"));
                                    tvXIRR.setText(result.optString("xirr") + " P.A");

                                } else {
                                    Utility.dismissProgressDialog();
                                    showEmptyFolio();
                                }
                            } else if (jsonObject.getInt("code") == 0) {
                                Utility.dismissProgressDialog();
                                showEmptyFolio();
                            } else {
                                Utility.dismissProgressDialog();
                                DialogUtil.showErrorDialogAndPressBack(getActivity(), "Error", getString(R.string.generic_error));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onResponseError() {
                    Utility.dismissProgressDialog();
                }

                @Override
                public void onFailure(Call<String> call, Throwable t) {
                    Utility.dismissProgressDialog();
                    if (getActivity() != null) {
                        Toast.makeText(getActivity(), getString(R.string.generic_error), Toast.LENGTH_LONG).show();
                    }
                }
            }));
        } else {
            Utility.dismissProgressDialog();
            Toast.makeText(getActivity(), getString(R.string.internet_connection_error), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Does not show a progress dialog itself; both callers open one first and this method closes
     * it in every path, including the offline one.
     */
    private void fetchMyBalance() {
        if (NetworkUtil.isConnectedToInternet(getActivity())) {
            CheckImpsAllowedRequest request = new CheckImpsAllowedRequest();
            request.setArn(Config.getArn(getActivity()));
            request.setFolioNo(folioWithoutChkDigit);
            request.setSchemeCode("1565");
            IciciRestClient.checkImpsAllowed(request, new retrofit2.Callback<CheckImpsAllowedResponse>() {
                @Override
                public void onResponse(Call<CheckImpsAllowedResponse> call, Response<CheckImpsAllowedResponse> response) {
                    Utility.dismissProgressDialog();
                    if (response.body() != null) {
                        CheckImpsAllowedResponse checkImpsAllowedResponse = response.body();
                        // On code 1 the main layout is made visible and units and the redeemable
                        // amount are refreshed; any other code shows the server message through
                        // showErrorDialogAndPressBack.
                        if (checkImpsAllowedResponse.getCode() == 1) {
                            rlMain.setVisibility(View.VISIBLE);
                            tvUnits.setText(checkImpsAllowedResponse.getBalanceUnits().toString());
                            redeemableAmount = checkImpsAllowedResponse.getRedeemableAmount();
                            // The shown value is the scheme master NAV times the balance units,
                            // e.g. NAV 10.5 and 200 units gives 2100 formatted as "₹ ..."; zero
                            // units shows "0" and hides the withdraw button.
                            if (checkImpsAllowedResponse.getBalanceUnits() != 0d) {
                                tvProfitLoss.setText("₹ " + Utility.currencyFormat(schemeMasterResult.optDouble("NAV") * checkImpsAllowedResponse.getBalanceUnits()));
                            } else {
                                tvProfitLoss.setText("0");
                                rlWithdraw.setVisibility(View.GONE);
                            }
                        } else {
                            DialogUtil.showErrorDialogAndPressBack(getActivity(), "Error", checkImpsAllowedResponse.getMessage());
                        }
                    }
                }

                @Override
                public void onFailure(Call<CheckImpsAllowedResponse> call, Throwable t) {
                    Utility.dismissProgressDialog();
                    if (getActivity() != null) {
                        String error = getString(R.string.error_generic_with_error_code) + t.getMessage();
                        DialogUtil.showErrorDialogAndPressBack(getActivity(), "Error", error);
                    }
                }
            });
        } else {
            Utility.dismissProgressDialog();
            DialogUtil.showNoInternetConnectionDialog(getActivity());
        }
    }

    /**
     * First network step of a withdrawal; it hides the main layout while the request runs, and
     * both callbacks restore it before showing anything.
     */
    private void getRedeemBankDetails() {
        if (NetworkUtil.isConnectedToInternet(getActivity())) {
            GetRedeemBankDetailsRequest request = new GetRedeemBankDetailsRequest();
            request.setArn(Config.getArn(getActivity()));
            request.setFolioNo(folioWithoutChkDigit);
            Utility.showProgressDialog(getActivity());
            rlMain.setVisibility(View.GONE);
            IciciRestClient.getRedeemBankDetails(request, new retrofit2.Callback<GetRedeemBankDetailsResponse>() {
                @Override
                public void onResponse(Call<GetRedeemBankDetailsResponse> call, Response<GetRedeemBankDetailsResponse> response) {
                    // The getActivity() check skips all UI work when the response arrives after
                    // the fragment has left its activity.
                    if (getActivity() != null) {
                        Utility.dismissProgressDialog();
                        rlMain.setVisibility(View.VISIBLE);
                        if (response.body() != null) {
                            GetRedeemBankDetailsResponse getRedeemBankDetailsResponse = response.body();
                            if (getRedeemBankDetailsResponse.getCode() == 1) {
                                // Reset before each new list so the user must pick again, even if
                                // a bank was picked during an earlier withdrawal.
                                selectedBankPosition = -1;
                                banks = getRedeemBankDetailsResponse.getBanks();
                                AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();
                                // Not cancelable, so the dialog closes only through Cancel or a
                                // valid Done.
                                dialog.setCancelable(false);
                                View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_my_purse_bank_list, null);

                                RecyclerView recyclerView = dialogView.findViewById(R.id.rvDialogRecyclerView);
                                recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
                                recyclerView.setAdapter(new BankAccountsAdapter());

                                dialogView.findViewById(R.id.tvCancel).setOnClickListener(v1 -> {
                                    dialog.dismiss();
                                });
                                dialogView.findViewById(R.id.tvDone).setOnClickListener(v1 -> {
                                    if (selectedBankPosition != -1) {
                                        dialog.dismiss();
                                        // With a bank picked, the chain goes on to request an OTP;
                                        // otp is still empty or the last typed value at this
                                        // point.
                                        sendOtp(OtpModeEnum.SEND);
                                    } else {
                                        Toast.makeText(getActivity(), "Please select a bank.", Toast.LENGTH_LONG).show();
                                    }
                                });
                                dialog.setView(dialogView);
                                dialog.show();
                            } else {
                                DialogUtil.showDialog(getActivity(), "Error", getRedeemBankDetailsResponse.getMessage());
                            }
                        }
                    }
                }

                @Override
                public void onFailure(Call<GetRedeemBankDetailsResponse> call, Throwable t) {
                    if (getActivity() != null) {
                        Utility.dismissProgressDialog();
                        rlMain.setVisibility(View.VISIBLE);
                        String error = getString(R.string.error_generic_with_error_code) + t.getMessage();
                        DialogUtil.showDialog(getActivity(), "Error", error);
                    }
                }
            });
        } else {
            DialogUtil.showNoInternetConnectionDialog(getActivity());
        }
    }

    /**
     * Serves three modes: SEND and RESEND store the returned otpId and open the OTP dialog, while
     * VALIDATE sends the typed otp with the stored otpId and, on success, goes on to redeemSubmit.
     */
    private void sendOtp(OtpModeEnum otpModeEnum) {
        if (NetworkUtil.isConnectedToInternet(getActivity())) {
            SendTransactionOtpRequest request = new SendTransactionOtpRequest();
            request.setArn(Config.getArn(getActivity()));
            request.setOtp(otp);
            request.setOtpId(otpId);
            request.setMode(otpModeEnum.getValue());
            request.setFolioNo(folioWithoutChkDigit);
            request.setPanNo(SessionUtil.getValueForKey(getActivity(), "pan"));
            Utility.showProgressDialog(getActivity());
            rlMain.setVisibility(View.GONE);
            IciciRestClient.sendTransactionOtp(request, new retrofit2.Callback<SendTransactionOtpResponse>() {
                @Override
                public void onResponse(Call<SendTransactionOtpResponse> call, Response<SendTransactionOtpResponse> response) {
                    if (getActivity() != null) {
                        Utility.dismissProgressDialog();
                        rlMain.setVisibility(View.VISIBLE);
                        if (response.body() != null) {
                            SendTransactionOtpResponse sendTransactionOtpResponse = response.body();
                            if (sendTransactionOtpResponse.getCode() == 1) {
                                // Only a successful VALIDATE reaches redeemSubmit; a failed one
                                // shows the server message and ends the chain, so the user starts
                                // again from the withdraw button.
                                if (OtpModeEnum.VALIDATE.equals(otpModeEnum)) {
                                    redeemSubmit();
                                } else {
                                    // The otpId is replaced on every SEND or RESEND, so a VALIDATE
                                    // always pairs the typed otp with the latest issued id.
                                    otpId = sendTransactionOtpResponse.getOtpId();
                                    AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
                                    alertDialog.setCancelable(false);
                                    View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_my_purse_enter_otp, null);
                                    EditText etOtp = dialogView.findViewById(R.id.etOtp);
                                    TextView tvResendOtp = dialogView.findViewById(R.id.tvResendOtp);
                                    dialogView.findViewById(R.id.tvCancel).setOnClickListener(v1 -> {
                                        alertDialog.dismiss();
                                    });
                                    dialogView.findViewById(R.id.tvDone).setOnClickListener(v1 -> {
                                        if (!TextUtils.isEmpty(etOtp.getText().toString())) {
                                            // The otp field is written before the dialog closes,
                                            // because the VALIDATE request built by sendOtp reads
                                            // it from this field.
                                            otp = etOtp.getText().toString();
                                            alertDialog.dismiss();
                                            sendOtp(OtpModeEnum.VALIDATE);
                                        } else {
                                            Toast.makeText(getActivity(), "Please enter a valid OTP.", Toast.LENGTH_LONG).show();
                                        }
                                    });
                                    alertDialog.setView(dialogView);
                                    alertDialog.show();
                                    // A 60-second countdown ticking every second shows the whole
                                    // seconds left, e.g. 59999 ms left shows "( 59 )"; the resend
                                    // listener is attached only in onFinish, so this code gives
                                    // the label no click action before then.
                                    new CountDownTimer(60 * 1000, 1000) {
                                        @Override
                                        public void onTick(long millisUntilFinished) {
                                            tvResendOtp.setText("RESEND OTP ( " + String.valueOf(millisUntilFinished / 1000) + " )");
                                        }

                                        @Override
                                        public void onFinish() {
                                            tvResendOtp.setText("RESEND OTP");
                                            tvResendOtp.setEnabled(true);
                                            // Resend closes the current OTP dialog and calls
                                            // sendOtp(RESEND), whose success opens a fresh dialog
                                            // with a new countdown.
                                            tvResendOtp.setOnClickListener(v1 -> {
                                                alertDialog.dismiss();
                                                sendOtp(OtpModeEnum.RESEND);
                                            });
                                        }
                                    }.start();
                                }
                            } else {
                                DialogUtil.showDialog(getActivity(), "Error", sendTransactionOtpResponse.getMessage());
                            }
                        }
                    }
                }

                @Override
                public void onFailure(Call<SendTransactionOtpResponse> call, Throwable t) {
                    if (getActivity() != null) {
                        Utility.dismissProgressDialog();
                        rlMain.setVisibility(View.VISIBLE);
                        String error = getString(R.string.error_generic_with_error_code) + t.getMessage();
                        DialogUtil.showDialog(getActivity(), "Error", error);
                    }
                }
            });
        } else {
            DialogUtil.showNoInternetConnectionDialog(getActivity());
        }
    }

    /**
     * Final withdrawal step; it depends on withdrawalAmount from the withdraw dialog, banks and
     * selectedBankPosition from the bank picker, and otpId from the last successful SEND or
     * RESEND.
     */
    private void redeemSubmit() {
        if (NetworkUtil.isConnectedToInternet(getActivity())) {
            RedeemSubmitRequest request = new RedeemSubmitRequest();
            request.setArn(Config.getArn(getActivity()));
            request.setFolioNo(folioWithoutChkDigit);
            request.setSchemeCode("1565");
            request.setRedemptionAmount(withdrawalAmount);
            // selectedBankPosition is not -1 here because the bank dialog's Done only continues
            // after a pick and nothing resets it before this call.
            request.setBankId(banks.get(selectedBankPosition).getBankId());
            request.setIfscCode(banks.get(selectedBankPosition).getIfscCode());
            request.setOtpId(otpId);
            Utility.showProgressDialog(getActivity());
            rlMain.setVisibility(View.GONE);
            IciciRestClient.redeemSubmit(request, new retrofit2.Callback<RedeemSubmitResponse>() {
                @Override
                public void onResponse(Call<RedeemSubmitResponse> call, Response<RedeemSubmitResponse> response) {
                    if (getActivity() != null) {
                        Utility.dismissProgressDialog();
                        rlMain.setVisibility(View.VISIBLE);
                        if (response.body() != null) {
                            RedeemSubmitResponse redeemSubmitResponse = response.body();
                            if (redeemSubmitResponse.getCode() == 1) {
                                // Confirming the success dialog reopens the spinner, hides the
                                // main layout and calls fetchMyBalance, which closes the spinner
                                // and refreshes units, value and the redeemable limit.
                                DialogUtil.dialogOKWithCallback(getActivity(), "Success", redeemSubmitResponse.getMessage(),
                                        (dialog, which) -> {
                                            Utility.showProgressDialog(getActivity());
                                            rlMain.setVisibility(View.GONE);
                                            fetchMyBalance();
                                        });
                            } else {
                                DialogUtil.showDialog(getActivity(), "Error", redeemSubmitResponse.getMessage());
                            }
                        }
                    }
                }

                @Override
                public void onFailure(Call<RedeemSubmitResponse> call, Throwable t) {
                    if (getActivity() != null) {
                        Utility.dismissProgressDialog();
                        rlMain.setVisibility(View.VISIBLE);
                        String error = getString(R.string.error_generic_with_error_code) + t.getMessage();
                        DialogUtil.showDialog(getActivity(), "Error", error);
                    }
                }
            });
        } else {
            DialogUtil.showNoInternetConnectionDialog(getActivity());
        }
    }

    /**
     * Fills the screen with scheme master defaults (NAV, name) and zero holdings, greys out the
     * passbook card, hides withdrawal and removes the passbook click listener so it cannot open
     * for a missing folio.
     */
    private void showEmptyFolio() {
        tvFolioNumber.setText("New folio will be created.");
        tvLatestNav.setText(schemeMasterResult.optString("NAV"));
        tvRiskScore.setText("Low");
        tvUnits.setText("0.0");
        tvXIRR.setText("0.00% P.A");
        tvProfitLoss.setText("₹ " + Utility.currencyFormat(0));
        imgPassbook.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.color_999));
        tvPassbook.setTextColor(ContextCompat.getColor(getActivity(), R.color.color_999));
        tvViewPassbook.setTextColor(ContextCompat.getColor(getActivity(), R.color.color_999));
        imgViewPassbook.setColorFilter(ContextCompat.getColor(getActivity(), R.color.color_999), PorterDuff.Mode.MULTIPLY);
        rlWithdraw.setVisibility(View.GONE);
        cvPassbook.setOnClickListener(null);
        tvSchemeName.setText(schemeMasterResult.optString("SCHEME_NAME", ""));
    }

    /**
     * Lists the banks from the last response as radio rows; picking a row writes the fragment's
     * selectedBankPosition, which the bank dialog's Done button reads.
     */
    private class BankAccountsAdapter extends RecyclerView.Adapter<BankAccountsAdapter.AccountViewHolder> {

        /**
         * Returning the position gives each row its own view type, so a holder is never reused for
         * a different position.
         */
        @Override
        public int getItemViewType(int position) {
            return position;
        }

        public class AccountViewHolder extends RecyclerView.ViewHolder {
            private TextView tvBankName, tvAccountNumber, tvIfscCode;
            private RadioButton rbAccount;
            private RelativeLayout rlAccount;

            public AccountViewHolder(View itemView) {
                super(itemView);
                tvBankName = itemView.findViewById(R.id.tvBankName);
                tvAccountNumber = itemView.findViewById(R.id.tvAccountNumber);
                tvIfscCode = itemView.findViewById(R.id.tvIfscCode);
                rbAccount = itemView.findViewById(R.id.rbAccount);
                rlAccount = itemView.findViewById(R.id.rlAccount);
            }
        }

        @Override
        public int getItemCount() {
            // Reads the field banks, so it must be set before the adapter is attached, as
            // getRedeemBankDetails does.
            return banks.size();
        }

        @Override
        public AccountViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_bank_info, parent, false);
            return new AccountViewHolder(view);
        }

        @Override
        public void onBindViewHolder(AccountViewHolder holder, int position) {
            GetRedeemBankDetailsResponse.BankDto bank = banks.get(position);
            holder.tvBankName.setText(bank.getBankName());
            holder.tvAccountNumber.setText(bank.getBankAccountNo());
            holder.tvIfscCode.setText(bank.getIfscCode());
            // The old listener is cleared first so the setChecked below cannot fire a listener
            // bound to an earlier position and change the selection while binding.
            holder.rbAccount.setOnCheckedChangeListener(null);
            if (selectedBankPosition == position) {
                holder.rbAccount.setChecked(true);
            } else {
                holder.rbAccount.setChecked(false);
            }
            // Tapping anywhere on the row checks its radio button, which then runs the change
            // listener below.
            holder.rlAccount.setOnClickListener(v -> {
                holder.rbAccount.setChecked(true);
            });
            // Only a change to checked records the position; notifyDataSetChanged then rebinds
            // every row so the previously picked radio is unchecked, keeping a single selection.
            holder.rbAccount.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if (isChecked) {
                    selectedBankPosition = position;
                    notifyDataSetChanged();
                }
            });
        }
    }
}
