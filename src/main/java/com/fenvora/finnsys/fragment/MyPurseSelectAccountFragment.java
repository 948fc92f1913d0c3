/*
 * Shows the folios held under one scheme's AMC, lets the user pick one and then opens the account
 * details screen for it. newInstance packs the scheme JSON into the arguments, and init parses it,
 * wires the list and the proceed button, then calls getAccountList to fill schemeAccounts from the
 * server. The adapter draws one row per folio and fetches each row's balance units to work out a
 * current value from the scheme's NAV. A row selection stores actualFolio, folioNumber, investorId
 * and selectedFolioPosition, which makeDefault and goToMyPurseAccountDetails later read. With
 * several folios, proceeding first asks to make the choice default and posts it; an empty list, a
 * non-1 code or a single folio skips straight to the details screen.
 */
package com.fenvora.finnsys.fragment;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fenvora.finnsys.R;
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
import com.fenvora.finnsys.model.icici.response.CheckImpsAllowedResponse;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MyPurseSelectAccountFragment extends Fragment {
    private RecyclerView rvAccount;
    private RelativeLayout rlProceed, rlMain;
    private TextView tvSchemeName;
    private SchemeAccountsAdapter schemeAccountsAdapter;
    /**
     * Starts as an empty array so getItemCount returns 0 until the fetch replaces it with the
     * response's "results" array.
     */
    private JSONArray schemeAccounts = new JSONArray();
    /**
     * Parsed from the argument in init; its string form goes to the details screen and its "NAV"
     * value prices every row.
     */
    private JSONObject schemeMasterResult;
    /**
     * amcId is sent as "amcid" in both requests; folioNumber and investorId stay empty strings
     * until a row is chosen, so navigating without a selection passes empty values.
     */
    private String amcId, folioNumber = "", investorId = "";
    /**
     * -1 means no row is chosen yet; the proceed button and the row binding both test against it.
     */
    private int selectedFolioPosition = -1;
    /**
     * Holds the chosen row's "actualfolio" value, which makeDefault sends as "folio"; it can
     * differ from the folio text shown in the row.
     */
    private String actualFolio = "";

    /**
     * The scheme object travels as a JSON string in the Bundle and is turned back into a
     * JSONObject in init.
     */
    public static MyPurseSelectAccountFragment newInstance(String schemeMasterResult) {
        MyPurseSelectAccountFragment fragment = new MyPurseSelectAccountFragment();
        Bundle bundle = new Bundle();
        bundle.putString("schemeMasterResult", schemeMasterResult);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Both layouts must contain the ids that init looks up, because init reads them the same
        // way whichever layout is used.
        if (!Config.IS_COMMON && !Config.IS_CUSTOM_WITH_COMMON_UI) {
            return inflater.inflate(R.layout.custom_fragment_my_purse_select_account, container, false);
        } else {
            return inflater.inflate(R.layout.fragment_my_purse_select_account, container, false);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // init runs here rather than in onCreateView because it reads views through getView(),
        // which is only set once onCreateView has returned.
        init();
    }

    private void init() {
        tvSchemeName = getView().findViewById(R.id.tvSchemeName);
        rvAccount = getView().findViewById(R.id.rvAccount);
        rlProceed = getView().findViewById(R.id.rlProceed);
        rlMain = getView().findViewById(R.id.rlMain);
        TextView tvGroupHeadName = getView().findViewById(R.id.tvGroupHeadName);
        TextView tvGroupHeadEmail = getView().findViewById(R.id.tvGroupHeadEmail);
        TextView tvAdvisor = getView().findViewById(R.id.tvAdvisor);
        Utility.setHeader(getActivity(), tvGroupHeadName, tvGroupHeadEmail, tvAdvisor);


        // handling recyclerView and Its Adapter
        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        rvAccount.setLayoutManager(linearLayoutManager);
        schemeAccountsAdapter = new SchemeAccountsAdapter();
        rvAccount.setAdapter(schemeAccountsAdapter);

        // Three outcomes: a selection among several folios opens the make-default dialog; a
        // selection with one folio navigates directly; no selection shows a toast. For example,
        // with 3 folios and row 1 chosen the dialog appears.
        rlProceed.setOnClickListener(v -> {
            /**
             * If there is more than 1 account in the JSONArray
             * then we need to make an ALERT POPUP
             * which asks the user to make either of these as a DEFAULT
             */
            if (selectedFolioPosition != -1 && schemeAccounts != null && schemeAccounts.length() > 1) {
                // Cancelling is turned off on both the builder and the dialog, so the user must
                // press PROCEED or CANCEL.
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                alertDialog.setCancelable(false);
                alertDialog.setTitle("Make Default");
                alertDialog.setMessage("Are you sure you want to make this folio default?");
                alertDialog.setPositiveButton("PROCEED",
                        (dialog, which) -> {
                            // makeDefault runs asynchronously and navigates on its own only when
                            // the server returns code 1; the dialog is dismissed without waiting
                            // for that.
                            makeDefault();
                            dialog.dismiss();
                        }).setNegativeButton("CANCEL",
                        (dialog, which) -> dialog.dismiss());
                final AlertDialog alert = alertDialog.create();
                alert.setCanceledOnTouchOutside(false);
                alert.setCancelable(false);
                alert.show();
            } else {
                if (selectedFolioPosition == -1) {
                    Toast.makeText(getActivity(), "Please select Folio", Toast.LENGTH_LONG).show();
                } else {
                    // Same transaction as goToMyPurseAccountDetails: the details screen is added
                    // on top with a back stack entry.
                    MyPurseAccountDetailsFragment myPurseAccountDetailsFragment = MyPurseAccountDetailsFragment.newInstance(schemeMasterResult.toString(), folioNumber, investorId);
                    getActivity().getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, myPurseAccountDetailsFragment).addToBackStack("Select Account").setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).commit();
                }
            }
        });

        // Any parse error is only printed, which leaves schemeMasterResult and amcId null for the
        // later request and navigation.
        if (getArguments() != null) {
            try {
                schemeMasterResult = new JSONObject(getArguments().getString("schemeMasterResult"));
                tvSchemeName.setText(schemeMasterResult.optString("SCHEME_NAME", ""));
                // A missing AMC_ID becomes an empty string rather than null.
                amcId = schemeMasterResult.optString("AMC_ID", "");

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * GET the Scheme Accounts (folios) of this AMC.
         * When successful, we'll get a JSONArray (schemeAccounts)
         */
        getAccountList();
    }

    /**
     * Builds a form map for the "mypursefoliomaster" service. Credentials are added only if they
     * exist in the session. "invid" is added only when "individualPortfolioView" parses to true;
     * Boolean.parseBoolean gives false for null or any text other than "true". Long.parseLong
     * throws if "currentInvestorId" is not numeric.
     */
    private void getAccountList() {
        if (NetworkUtil.isConnectedToInternet(getActivity())) {
            Map<String, Object> requestModel = new HashMap<>();
            if (SessionUtil.hasKey(getActivity(), "username")) {
                requestModel.put("log", SessionUtil.getValueForKey(getActivity(), "username"));
            }
            if (SessionUtil.hasKey(getActivity(), "password")) {
                requestModel.put("pwd", SessionUtil.getValueForKey(getActivity(), "password"));
            }
            requestModel.put("svc", "mypursefoliomaster");
            requestModel.put("amcid", amcId);
            requestModel.put("tojson", "1");
            if (Boolean.parseBoolean(SessionUtil.getValueForKey(getActivity(), "individualPortfolioView"))) {
                requestModel.put("invid", Long.parseLong(SessionUtil.getValueForKey(getActivity(), "currentInvestorId")));
            }
            // Every callback path below dismisses this dialog first.
            Utility.showProgressDialog(getActivity());
            RestClient.callService(getActivity(), requestModel, new GenericCallBackWrapper(getActivity(), new GenericResponseInterface<String>() {
                @Override
                public void onResponse(Call<String> call, Response<String> response) {
                    Utility.dismissProgressDialog();
                    // A null body only dismisses the progress dialog; no message is shown and the
                    // list stays empty.
                    if (response.body() != null) {
                        try {
                            JSONObject baseJsonObj = new JSONObject(response.body());
                            // Code 1 is success: the main layout is revealed and the adapter gets
                            // the new array.
                            if (baseJsonObj.getInt("code") == 1) {
                                rlMain.setVisibility(View.VISIBLE);
                                schemeAccounts = baseJsonObj.getJSONArray("results");
                                // An empty result pops the top back stack entry and opens details
                                // with empty folio values, so the user never sees an empty list.
                                if (schemeAccounts != null && schemeAccounts.length() > 0) {
                                    schemeAccountsAdapter.notifyDataSetChanged();
                                } else {
                                    getActivity().getSupportFragmentManager().popBackStack();
                                    goToMyPurseAccountDetails();
                                }
                            } else {
                                // Any code other than 1 also goes straight to details, with
                                // folioNumber and investorId still empty.
                                goToMyPurseAccountDetails();
                            }
                        } catch (JSONException jsonException) {
                            // Reached when the body is not JSON or lacks "code" or, on success,
                            // "results".
                            DialogUtil.showErrorDialogAndPressBack(getActivity(), "Error", getString(R.string.generic_error));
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
                    DialogUtil.showErrorDialogAndPressBack(getActivity(), "Error", getString(R.string.generic_error));
                }
            }));
        } else {
            // No request is made without a connection; the user sees the no-internet dialog
            // instead.
            Utility.dismissProgressDialog();
            DialogUtil.showNoInternetConnectionDialog(getActivity());
        }
    }

    /**
     * Sends the same service and parameters as getAccountList plus "folio" set to actualFolio, so
     * a row must have been selected first. It moves on to details only on code 1; any other code
     * leaves the user on this screen.
     */
    private void makeDefault() {
        if (NetworkUtil.isConnectedToInternet(getActivity())) {
            Map<String, Object> requestModel = new HashMap<>();
            if (SessionUtil.hasKey(getActivity(), "username")) {
                requestModel.put("log", SessionUtil.getValueForKey(getActivity(), "username"));
            }
            if (SessionUtil.hasKey(getActivity(), "password")) {
                requestModel.put("pwd", SessionUtil.getValueForKey(getActivity(), "password"));
            }
            requestModel.put("svc", "mypursefoliomaster");
            requestModel.put("amcid", amcId);
            requestModel.put("tojson", "1");
            requestModel.put("folio", actualFolio);
            if (Boolean.parseBoolean(SessionUtil.getValueForKey(getActivity(), "individualPortfolioView"))) {
                requestModel.put("invid", Long.parseLong(SessionUtil.getValueForKey(getActivity(), "currentInvestorId")));
            }
            Utility.showProgressDialog(getActivity());
            RestClient.callService(getActivity(), requestModel, new GenericCallBackWrapper(getActivity(), new GenericResponseInterface<String>() {
                @Override
                public void onResponse(Call<String> call, Response<String> response) {
                    Utility.dismissProgressDialog();
                    if (response.body() != null) {
                        try {
                            JSONObject baseJsonObj = new JSONObject(response.body());
                            if (baseJsonObj.getInt("code") == 1) {
                                goToMyPurseAccountDetails();
                            }
                        } catch (JSONException jsonException) {
                            // Reached when the body is not JSON or has no "code" field.
                            DialogUtil.showErrorDialogAndPressBack(getActivity(), "Error", getString(R.string.generic_error));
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
                    DialogUtil.showErrorDialogAndPressBack(getActivity(), "Error", getString(R.string.generic_error));
                }
            }));
        } else {
            Utility.dismissProgressDialog();
            DialogUtil.showNoInternetConnectionDialog(getActivity());
        }
    }

    /**
     * Adds the details screen instead of replacing this one and records a "Select Account" back
     * stack entry. It calls schemeMasterResult.toString(), so the argument must have parsed.
     */
    private void goToMyPurseAccountDetails() {
        MyPurseAccountDetailsFragment myPurseAccountDetailsFragment = MyPurseAccountDetailsFragment.newInstance(schemeMasterResult.toString(), folioNumber, investorId);
        getActivity().getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, myPurseAccountDetailsFragment).addToBackStack("Select Account").setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).commit();
    }

    /**
     * Reads the fragment's schemeAccounts, selectedFolioPosition and selection fields directly, so
     * it only works as an inner class of this fragment.
     */
    private class SchemeAccountsAdapter extends RecyclerView.Adapter<SchemeAccountsAdapter.AccountViewHolder> {
        @Override
        public int getItemViewType(int position) {
            return position;
        }

        @Override
        public int getItemCount() {
            // Read on every layout pass, so replacing schemeAccounts and then calling
            // notifyDataSetChanged is enough to refresh the list.
            return schemeAccounts.length();
        }

        @Override
        public AccountViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View rowView;
            if (!Config.IS_COMMON && !Config.IS_CUSTOM_WITH_COMMON_UI) {
                rowView = LayoutInflater.from(parent.getContext()).inflate(R.layout.custom_item_account_info, parent, false);
            } else {
                rowView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_account_info, parent, false);
            }
            return new AccountViewHolder(rowView);
        }

        @Override
        public void onBindViewHolder(AccountViewHolder holder, int position) {
            try {
                // A missing "investor_name" or "folio" shows as an empty string because optString
                // is used.
                JSONObject accountObject = schemeAccounts.getJSONObject(position);
                holder.tvAccountHolderName.setText(accountObject.optString("investor_name"));
                holder.tvFolioNumber.setText(accountObject.optString("folio"));
                // The old listener is removed before setChecked, so the programmatic check below
                // does not fire it and re-record a selection.
                holder.rbAccount.setOnCheckedChangeListener(null);
                // Only the selected row shows the check mark and the make-default label; every
                // other row is reset, because binding can run again after notifyDataSetChanged.
                if (selectedFolioPosition == position) {
                    holder.llImageCheck.setVisibility(View.VISIBLE);
                    holder.tvMakeDefault.setVisibility(View.VISIBLE);
                    holder.rbAccount.setChecked(true);
                } else {
                    holder.llImageCheck.setVisibility(View.GONE);
                    holder.tvMakeDefault.setVisibility(View.GONE);
                    holder.rbAccount.setChecked(false);
                }
                // With exactly one folio, binding row 0 selects it, records its values, pops the
                // top back stack entry and opens details with no tap. This happens on every bind
                // of that row.
                if (schemeAccounts.length() == 1) {
                    holder.rbAccount.setChecked(true);
                    holder.tvMakeDefault.setVisibility(View.GONE);

                    actualFolio = accountObject.optString("actualfolio");
                    folioNumber = holder.tvFolioNumber.getText().toString();
                    investorId = accountObject.optString("investor_id");
                    selectedFolioPosition = position;
                    getActivity().getSupportFragmentManager().popBackStack();
                    goToMyPurseAccountDetails();
                } else {
                    // Tapping anywhere on the row checks its radio button, which fires the
                    // listener set further down.
                    holder.rlAccount.setOnClickListener(v -> holder.rbAccount.setChecked(true));
                }
                // Each bind sends its own balance request for the row's displayed folio number,
                // and the reply fills this holder's views.
                checkImpsAllowed(holder.tvCurrentValue, holder.tvBalanceUnits, holder.progressCurrentValue, holder.progressBalanceUnits, holder.tvFolioNumber.getText().toString());
                // Records the tapped row and rebinds every row, so the one chosen before loses its
                // check. For example, tapping row 2 while row 0 is selected sets
                // selectedFolioPosition to 2 and unchecks row 0.
                holder.rbAccount.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    if (isChecked) {
                        try {
                            actualFolio = accountObject.optString("actualfolio");
                            folioNumber = holder.tvFolioNumber.getText().toString();
                            // getAdapterPosition returns -1 for a detached holder;
                            // getJSONObject(-1) then throws and the catch below only prints it.
                            investorId = schemeAccounts.getJSONObject(holder.getAdapterPosition()).optString("investor_id");
                            selectedFolioPosition = position;
                            notifyDataSetChanged();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            } catch (JSONException jsonException) {
                jsonException.printStackTrace();
            }
        }

        /**
         * Builds the request from the ARN held in Config, the folio number and a fixed scheme
         * code. Without a connection nothing is sent, and the row's progress bars stay visible.
         */
        private void checkImpsAllowed(TextView tvCurrentValue, TextView tvBalanceUnits, ProgressBar progressCurrentValue, ProgressBar progressBalanceUnits, String folioNo) {
            if (NetworkUtil.isConnectedToInternet(getActivity())) {
                CheckImpsAllowedRequest checkImpsAllowedRequest = new CheckImpsAllowedRequest();
                checkImpsAllowedRequest.setArn(Config.getArn(getActivity()));
                checkImpsAllowedRequest.setFolioNo(folioNo);
                checkImpsAllowedRequest.setSchemeCode("1565");
                IciciRestClient.checkImpsAllowed(checkImpsAllowedRequest, new Callback<CheckImpsAllowedResponse>() {
                    @Override
                    public void onResponse(Call<CheckImpsAllowedResponse> call, Response<CheckImpsAllowedResponse> response) {
                        // The progress bars are hidden on every reply, including a null body,
                        // which leaves the text fields unchanged.
                        progressCurrentValue.setVisibility(View.GONE);
                        progressBalanceUnits.setVisibility(View.GONE);
                        if (response.body() != null) {
                            CheckImpsAllowedResponse checkImpsAllowedResponse = response.body();
                            // On code 1 the current value is NAV times balance units. For example,
                            // NAV 25.5 and 100 units give 2550.0, which Utility.currencyFormat
                            // formats after the "Rs. " prefix. optDouble returns NaN when "NAV" is
                            // missing.
                            if (checkImpsAllowedResponse.getCode() == 1) {
                                // The main layout is also revealed here, not only after the folio
                                // list loads.
                                rlMain.setVisibility(View.VISIBLE);
                                tvBalanceUnits.setText(checkImpsAllowedResponse.getBalanceUnits().toString());
                                tvCurrentValue.setText("Rs. " + Utility.currencyFormat(schemeMasterResult.optDouble("NAV") * checkImpsAllowedResponse.getBalanceUnits()));
                            } else {
                                // A code other than 1 shows dashes so the row does not keep
                                // spinning or show stale numbers.
                                tvBalanceUnits.setText("-");
                                tvCurrentValue.setText("-");
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<CheckImpsAllowedResponse> call, Throwable t) {
                        // On failure the progress bars are hidden and the value fields keep
                        // whatever the layout holds.
                        progressCurrentValue.setVisibility(View.GONE);
                        progressBalanceUnits.setVisibility(View.GONE);
                    }
                });
            }
        }

        /**
         * Looks up each row view once, so binding does not search the row again.
         */
        public class AccountViewHolder extends RecyclerView.ViewHolder {
            private TextView tvAccountHolderName, tvFolioNumber, tvCurrentValue, tvBalanceUnits, tvMakeDefault;
            private LinearLayout llImageCheck;
            private RadioButton rbAccount;
            private RelativeLayout rlAccount;
            private ProgressBar progressCurrentValue, progressBalanceUnits;

            public AccountViewHolder(@NonNull View itemView) {
                super(itemView);
                tvAccountHolderName = itemView.findViewById(R.id.tvAccountHolderName);
                tvFolioNumber = itemView.findViewById(R.id.tvFolioNumber);
                tvCurrentValue = itemView.findViewById(R.id.tvCurrentValue);
                tvBalanceUnits = itemView.findViewById(R.id.tvBalanceUnits);
                tvMakeDefault = itemView.findViewById(R.id.tvMakeDefault);
                llImageCheck = itemView.findViewById(R.id.llImageCheck);
                rbAccount = itemView.findViewById(R.id.rbAccount);
                rlAccount = itemView.findViewById(R.id.rlAccount);
                progressCurrentValue = itemView.findViewById(R.id.progressCurrentValue);
                progressBalanceUnits = itemView.findViewById(R.id.progressBalanceUnits);
            }
        }
    }
}
