/*
 * Drives the investor dashboard screen. Once the view exists, init wires the tap targets and shows
 * or hides sections from Config flags. refreshPage then requests the "pandl" service, and that
 * callback fills the totals and asset rows and starts the XIRR, SIP/STP and SWP count requests. A
 * second chain asks for the gateway name, then the "home" service, and may end in a KYC status
 * check. Most shared state lives in SessionUtil keys (current investor, individualPortfolioView,
 * groupId, cached cagr, xirr and current_value), which onItemSelected rewrites before it triggers
 * a fresh load.
 */
package com.fenvora.finnsys.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.fenvora.finnsys.R;
import com.fenvora.finnsys.activity.CalculatorActivity;
import com.fenvora.finnsys.activity.FSChangeUserActivityV2;
import com.fenvora.finnsys.activity.FSConsolidatePortfolioActivity;
import com.fenvora.finnsys.activity.HomeActivity;
import com.fenvora.finnsys.activity.LatestTransactionsActivity;
import com.fenvora.finnsys.activity.MyInvestmentsActivityV2;
import com.fenvora.finnsys.activity.MySipActivityV2;
import com.fenvora.finnsys.api.GenericCallBackWrapper;
import com.fenvora.finnsys.api.GenericResponseInterface;
import com.fenvora.finnsys.api.RestClient;
import com.fenvora.finnsys.common.AppConstants;
import com.fenvora.finnsys.common.Config;
import com.fenvora.finnsys.common.DialogUtil;
import com.fenvora.finnsys.common.IFragmentVisibleListener;
import com.fenvora.finnsys.common.NetworkUtil;
import com.fenvora.finnsys.common.SessionUtil;
import com.fenvora.finnsys.common.Utility;
import com.fenvora.finnsys.model.AssetBean;
import com.fenvora.finnsys.model.KycStatusEnum;
import com.fenvora.finnsys.model.response.CheckKycResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Every tappable view set up in init routes to the single onClick switch. IFragmentVisibleListener
 * lets the host activity call onFragmentVisible when this page comes back into view.
 */
public class DashboardFragmentV2 extends Fragment implements View.OnClickListener, IFragmentVisibleListener {

    /**
     * The SIP, STP and SWP counts are written only by the getSIPCount and getSWPCount callbacks,
     * and onItemSelected blanks them while a new investor loads.
     */
    private TextView tvSIPCount, tvSTPCount, tvSWPCount, tvAdvisorName;
    /**
     * purchaseCost and pandl are set back to zero at the start of each setData call and then
     * summed over every result row. Their ratio gives the absolute-return percentage.
     */
    private double purchaseCost = 0.0;
    private double divReinv = 0.0;
    private double divPaid = 0.0;
    private double pandl = 0.0;
    private double currentValue = 0;
    private TextView tvCurrentValueString;
    private LinearLayout calcLayout;
    private LinearLayout consolidatedLayout;
    private SwipeRefreshLayout swipeToRefresh;
    /**
     * Built by createUserList: the primary investor name comes first, then secondary investor
     * names, then "All Members" when a group exists. onClick reads its size to decide whether a
     * change-user screen is worth opening.
     */
    private ArrayList<String> userList;
    private CardView cardAssetDetails;
    private ProgressBar progressAssetAllocation;
    private ProgressBar progressCurrentValue;
    private ProgressBar progressCagr;
    /**
     * Holds the last link returned by getDownloadLink, which is the same value passed straight to
     * downloadDocument.
     */
    private String capSummaryDownloadLink;
    private TextView tvCurrentValue;

    /**
     * Static factory for the host, which keeps the no-argument constructor as the only way the
     * fragment is built.
     */
    public static DashboardFragmentV2 newInstance() {
        return new DashboardFragmentV2();
    }

    private TextView tvCagr;
    private TextView tvAbsReturns;
    private TextView tvProfitLoss;
    private TextView tvInvestedValue;

    private RecyclerView mAssetRecyclerView;
    /**
     * assetList is replaced wholesale by setData and then appended to or updated in place by
     * fetchXirr. AssetAdapter reads this field directly, so each change is followed by
     * notifyDataSetChanged.
     */
    private List<AssetBean> assetList;
    /**
     * A single adapter instance is created in init and reused for every refresh. It always reads
     * the current assetList field, even after setData swaps in a new list.
     */
    private AssetAdapter adapter;

    public DashboardFragmentV2() {
        // Required empty public constructor
    }

    /**
     * Only inflates the layout. All view lookups wait for onViewCreated, because init reads every
     * view through getView(), which is set only after this returns.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_dashboard_v2, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // init runs after super so that getView() returns the inflated layout. Every findViewById
        // in init depends on that.
        init();
    }

    /**
     * Binds views, applies Config visibility flags and seeds session defaults, then starts the
     * value load and the gateway/home chain. The text views must be bound before refreshPage,
     * because refreshPage writes the greeting and tvCagr synchronously. The recycler, assetList
     * and adapter are set up last, and the setData and fetchXirr response handlers use them.
     */
    private void init() {
        swipeToRefresh = getView().findViewById(R.id.dashboard_fragment);
        LinearLayout llCapitalSummary = getView().findViewById(R.id.llCapitalSummary);
        llCapitalSummary.setOnClickListener(this);
        getView().findViewById(R.id.llViewFolios).setOnClickListener(this);
        getView().findViewById(R.id.llConsolidated).setOnClickListener(this);
        getView().findViewById(R.id.llviewTrxLayout).setOnClickListener(this);
        getView().findViewById(R.id.cvLumpsumCalculator).setOnClickListener(this);
        getView().findViewById(R.id.cvSIPCalculator).setOnClickListener(this);
        getView().findViewById(R.id.cvEmiCalculator).setOnClickListener(this);

        // With XIRR off, the headline returns figure is the CAGR string from the pandl response,
        // so the label is renamed to match. Otherwise the layout's own label stays.
        if (!Config.isXirrShownOnDashboard()) {
            TextView tvReturnsLabel = getView().findViewById(R.id.tv_returns_label);
            tvReturnsLabel.setText("Returns (CAGR)");
        }

        tvAdvisorName = getView().findViewById(R.id.tvAdvisorName);
        cardAssetDetails = getView().findViewById(R.id.cardAssetDetails);
        progressAssetAllocation = getView().findViewById(R.id.progressAssetAllocation);
        // The asset card stays hidden, with its spinner showing, until a successful pandl response
        // reaches getCurrentValue's callback.
        cardAssetDetails.setVisibility(View.GONE);
        progressAssetAllocation.setVisibility(View.VISIBLE);

        progressCurrentValue = getView().findViewById(R.id.progressCurrentValue);
        progressCagr = getView().findViewById(R.id.progressCagr);

        tvCurrentValueString = getView().findViewById(R.id.tvCurrentValueString);

        tvSIPCount = getView().findViewById(R.id.tvSIPCount);
        tvSWPCount = getView().findViewById(R.id.tvSWPCount);
        tvSTPCount = getView().findViewById(R.id.tvSTPCount);

        consolidatedLayout = getView().findViewById(R.id.consolidatedLayout);
        // Each optional dashboard section below is shown only when its Config flag is true and
        // collapsed with GONE otherwise, so it takes no space.
        if (Config.isConsolidatedPortfolioShown()) {
            consolidatedLayout.setVisibility(View.VISIBLE);
        } else {
            consolidatedLayout.setVisibility(View.GONE);
        }

        if (Config.isDownloadPortfolioShownOnDashboard()) {
            llCapitalSummary.setVisibility(View.VISIBLE);
        } else {
            llCapitalSummary.setVisibility(View.GONE);
        }

        // The transactions container is toggled here, while its inner clickable row
        // llviewTrxLayout was already wired above.
        LinearLayout viewTrxLayout = getView().findViewById(R.id.viewTrxLayout);
        if (Config.isViewTransactionShownOnDashboard()) {
            viewTrxLayout.setVisibility(View.VISIBLE);
        } else {
            viewTrxLayout.setVisibility(View.GONE);
        }

        calcLayout = getView().findViewById(R.id.calcLayout);
        if (Config.isCalculatorsShownOnDashboard()) {
            calcLayout.setVisibility(View.VISIBLE);
        } else {
            calcLayout.setVisibility(View.GONE);
        }

        getView().findViewById(R.id.sipLL).setOnClickListener(this);
        getView().findViewById(R.id.stpLL).setOnClickListener(this);
        getView().findViewById(R.id.swpLL).setOnClickListener(this);

        tvAbsReturns = getView().findViewById(R.id.tvAbsReturns);

        // The label is fixed here. The value beside it is written by getCurrentValue's callback
        // once the totals are summed.
        tvCurrentValueString.setText("Current Value");

        // Runs only when the current investor is the logged-in investor and no non-empty groupId
        // is stored. It strips the "(Group Head)" tag from the stored display name, for example
        // "Name (Group Head)" becomes "Name " with its trailing space kept. The tag is the one
        // createUserList and onItemSelected append for group heads.
        if (Utility.getCurrentInvestorId(getActivity()).equalsIgnoreCase(Utility.getInvestorId(getActivity())) && (!SessionUtil.hasKey(getActivity(), "groupId") || TextUtils.isEmpty(SessionUtil.getValueForKey(getActivity(), "groupId")))) {
            // in case of single investor remove the name (group head) if presents
            String currentSelectedUser = SessionUtil.getValueForKey(getActivity(), "current_selected_user");
            SessionUtil.saveValueForKey(getActivity(), "current_selected_user", currentSelectedUser.replace("(Group Head)", ""));
        }

        // Whenever a groupId key exists, even an empty one, the tagline gives way to the
        // change-user row. rlTop then becomes clickable and reaches the rlTop case in onClick.
        if (SessionUtil.hasKey(getActivity(), "groupId")) {
            getView().findViewById(R.id.tvOneStopSolution).setVisibility(View.GONE);
            getView().findViewById(R.id.llChangeUser).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.rlTop).setOnClickListener(this);
        }

        tvCurrentValue = getView().findViewById(R.id.tvCurrentValue);
        tvProfitLoss = getView().findViewById(R.id.tvProfitLoss);
        tvInvestedValue = getView().findViewById(R.id.tvInvestedValue);
        tvCagr = getView().findViewById(R.id.tvCagr);

        // Writes the greeting and starts the pandl request. The tvCagr, tvCurrentValue and related
        // fields it touches were all bound just above.
        refreshPage();

        ((HomeActivity) getActivity()).setValueRefreshed(true);

        // The swipe spinner is stopped at once, because getCurrentValue shows its own progress
        // dialog. A swipe reloads only the value chain, not the greeting, the home service or the
        // KYC check.
        swipeToRefresh.setOnRefreshListener(() -> {
            swipeToRefresh.setRefreshing(false);
            getCurrentValue();
        });

        // The advisor name is read once from the session. Selecting another investor does not
        // change it.
        tvAdvisorName.setText(SessionUtil.getValueForKey(getActivity(), "advisor_name"));

        // Builds the member list before any tap on rlTop can read its size.
        createUserList();

        // Starts the gateway lookup, whose success then calls callHomeService. The gateway name
        // has to be cached before the home response decides whether an account is added.
        fetchPlatformInvestorInfo();

        // Defaults to the individual view when the key is empty, so later scope checks send invid
        // rather than group_id.
        if (TextUtils.isEmpty(SessionUtil.getValueForKey(getActivity(), "individualPortfolioView"))) {
            SessionUtil.saveValueForKey(getActivity(), "individualPortfolioView", Boolean.toString(true));
        }

        // When no investor has been selected yet, the logged-in investorId becomes the current
        // investor.
        if (TextUtils.isEmpty(SessionUtil.getValueForKey(getActivity(), "currentInvestorId"))) {
            SessionUtil.saveValueForKey(getActivity(), "currentInvestorId", SessionUtil.getValueForKey(getActivity(), "investorId"));
        }

        mAssetRecyclerView = getView().findViewById(R.id.rvAssetAllocation);
        LinearLayoutManager layoutManager
                = new LinearLayoutManager(getActivity());
        mAssetRecyclerView.setLayoutManager(layoutManager);

        // Starts empty, so the adapter reports zero rows until setData or fetchXirr fills the
        // list.
        assetList = new ArrayList<>();

        adapter = new AssetAdapter();
        mAssetRecyclerView.setAdapter(adapter);
    }

    /**
     * Example: with a groupId and two secondary investors, the list is ["<name> (Group Head)",
     * first, second, "All Members"], four entries in all. If the secondaryInvestors JSON does not
     * parse, only the primary name and possibly "All Members" remain. Names without an "invname"
     * field raise JSONException, which stops the loop at that entry.
     */
    private void createUserList() {
        userList = new ArrayList<>();
        String primaryUserName = SessionUtil.getValueForKey(getActivity(), "investorName");
        if (SessionUtil.hasKey(getActivity(), "groupId")) {
            primaryUserName = primaryUserName + " (Group Head)";
        }
        userList.add(primaryUserName);
        // secondaryInvestors is stored as a JSON array string whose objects carry "invname" and
        // "invid". onItemSelected searches the same array by "invid".
        if (SessionUtil.hasKey(getActivity(), "secondaryInvestors")) {
            JSONArray secondaryInvestors = null;
            try {
                secondaryInvestors = new JSONArray(SessionUtil.getValueForKey(getActivity(), "secondaryInvestors"));

                for (int i = 0; i < secondaryInvestors.length(); i++) {
                    userList.add(secondaryInvestors.getJSONObject(i).getString("invname"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (SessionUtil.hasKey(getActivity(), "groupId")) {
            // Appended last, so the group-wide entry always follows the individual names.
            userList.add("All Members");
        }
    }

    /**
     * Asks the "sipstp" service for counts only. A single success response (code 1) carries both
     * sipcount and stpcount. Without a connection nothing is sent, and failures and error
     * responses are ignored, so the count views keep their previous text.
     */
    private void getSIPCount() {
        if (NetworkUtil.isConnectedToInternet(getActivity())) {

            Map<String, Object> serviceParams = new HashMap<>();

            if (SessionUtil.hasKey(getActivity(), "username")) {
                serviceParams.put("log", SessionUtil.getValueForKey(getActivity(), "username"));
            }

            if (SessionUtil.hasKey(getActivity(), "password")) {
                serviceParams.put("pwd", SessionUtil.getValueForKey(getActivity(), "password"));
            }

            serviceParams.put("svc", "sipstp");
            serviceParams.put("tojson", "1");
            serviceParams.put("rep", "1");
            serviceParams.put("countsonly", "1");

            // Scope selection shared by every portfolio request here: the individual view sends
            // the current investor's invid, and the group view sends the stored groupId as
            // group_id.
            if (Utility.isIndividualPortfolioView(getActivity()))
                serviceParams.put("invid", Utility.getCurrentInvestorId(getActivity()));
            else
                serviceParams.put("group_id", SessionUtil.getValueForKey(getActivity(), "groupId"));

            RestClient.callService(getActivity(), serviceParams, new GenericCallBackWrapper(getActivity(), new GenericResponseInterface<String>() {
                @Override
                public void onResponse(Call<String> call, Response<String> response) {
                    if (response.body() != null) {
                        try {
                            JSONObject jsonRes = new JSONObject(response.body());
                            // Any code other than 1 leaves the counts untouched. A missing field
                            // throws JSONException, which is caught and only logged.
                            if (jsonRes.getInt("code") == 1) {
                                tvSIPCount.setText(Integer.toString(jsonRes.getInt("sipcount")));
                                tvSTPCount.setText(Integer.toString(jsonRes.getInt("stpcount")));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onFailure(Call<String> call, Throwable t) {
                }

                @Override
                public void onResponseError() {
                }
            }));
        }
    }

    /**
     * Same request shape as getSIPCount but against the "swpstp" service. Only swpcount is read
     * from a successful response.
     */
    private void getSWPCount() {
        if (NetworkUtil.isConnectedToInternet(getActivity())) {

            Map<String, Object> serviceParams = new HashMap<>();

            if (SessionUtil.hasKey(getActivity(), "username")) {
                serviceParams.put("log", SessionUtil.getValueForKey(getActivity(), "username"));
            }

            if (SessionUtil.hasKey(getActivity(), "password")) {
                serviceParams.put("pwd", SessionUtil.getValueForKey(getActivity(), "password"));
            }

            serviceParams.put("svc", "swpstp");
            serviceParams.put("tojson", "1");
            serviceParams.put("rep", "1");
            serviceParams.put("countsonly", "1");

            if (Utility.isIndividualPortfolioView(getActivity()))
                serviceParams.put("invid", Utility.getCurrentInvestorId(getActivity()));
            else
                serviceParams.put("group_id", SessionUtil.getValueForKey(getActivity(), "groupId"));

            RestClient.callService(getActivity(), serviceParams, new GenericCallBackWrapper(getActivity(), new GenericResponseInterface<String>() {
                @Override
                public void onResponse(Call<String> call, Response<String> response) {
                    if (response.body() != null) {
                        try {
                            JSONObject jsonRes = new JSONObject(response.body());
                            if (jsonRes.getInt("code") == 1) {
                                tvSWPCount.setText(Integer.toString(jsonRes.getInt("swpcount")));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onFailure(Call<String> call, Throwable t) {
                }

                @Override
                public void onResponseError() {
                }
            }));
        }
    }

    /**
     * The central value load. It builds a "pandl" request scoped to the current investor or group,
     * puts the screen into its loading state, and on success fills totals, asset rows and CAGR,
     * then chains fetchXirr and the two count requests. Unlike the count requests it does not
     * check connectivity first, so the outcome arrives through RestClient's callbacks.
     */
    private void getCurrentValue() {
        Map<String, Object> serviceParams = new HashMap<>();

        if (SessionUtil.hasKey(getActivity(), "username")) {
            serviceParams.put("log", SessionUtil.getValueForKey(getActivity(), "username"));
        }

        if (SessionUtil.hasKey(getActivity(), "password")) {
            serviceParams.put("pwd", SessionUtil.getValueForKey(getActivity(), "password"));
        }

        serviceParams.put("svc", "pandl");
        serviceParams.put("tojson", 1);
        serviceParams.put("retperc", 0);

        if (Utility.isIndividualPortfolioView(getActivity()))
            serviceParams.put("invid", Utility.getCurrentInvestorId(getActivity()));
        else
            serviceParams.put("group_id", SessionUtil.getValueForKey(getActivity(), "groupId"));

        // Loading state: card hidden and the asset, value and CAGR spinners shown. Each callback
        // path below dismisses the progress dialog opened next.
        cardAssetDetails.setVisibility(View.GONE);
        progressAssetAllocation.setVisibility(View.VISIBLE);
        progressCurrentValue.setVisibility(View.VISIBLE);
        progressCagr.setVisibility(View.VISIBLE);

        Utility.showProgressDialog(getActivity());

        RestClient.callService(getActivity(), serviceParams, new GenericCallBackWrapper(getActivity(), new GenericResponseInterface<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                // The count requests fire on every response, whatever the body or code, so SIP,
                // STP and SWP counts refresh even when the value data is unusable.
                Utility.dismissProgressDialog();
                getSIPCount();
                getSWPCount();

                // The getView check skips all view work once the fragment's view is gone, although
                // the dialog dismissal and count requests above still ran.
                if (getView() != null && response.body() != null) {
                    try {
                        JSONObject jsonRes = new JSONObject(response.body());

                        if (jsonRes.getInt("code") == 1) {
                            // The XIRR response merges per-asset values into assetList by asset
                            // name. Those names come from the rows setData builds just below.
                            fetchXirr();
                            cardAssetDetails.setVisibility(View.VISIBLE);
                            progressAssetAllocation.setVisibility(View.GONE);

                            // setData fills profit/loss, absolute return and the asset rows. The
                            // loop below then sums the same rows again for the headline totals.
                            // Example: currval "1,200.50" and "300" give 1500.5, because commas
                            // are removed before parsing.
                            setData(jsonRes);
                            JSONArray resultArr = jsonRes.getJSONArray("results");

                            double totalCurrentValue = 0;
                            double totalPurchaseValue = 0;

                            for (int i = 0; i < resultArr.length(); i++) {
                                JSONObject jsonObject = resultArr.getJSONObject(i);
                                // A value that is not numeric once commas are removed throws
                                // NumberFormatException. It is caught below, and the later steps
                                // are skipped, so the current-value spinner stays visible.
                                totalCurrentValue += Double.parseDouble(jsonObject.getString("currval").replaceAll(",", ""));
                                totalPurchaseValue += Double.parseDouble(jsonObject.getString("purcost").replaceAll(",", ""));
                            }

                            setInitialState();

                            tvCurrentValue.setText("₹" + Utility.currencyFormat(totalCurrentValue));
                            tvInvestedValue.setText("₹" + Utility.currencyFormat(totalPurchaseValue));

                            // optString gives "" when "cagr" is absent, so trim is never called on
                            // null. When it is blank the CAGR spinner is left for fetchXirr or
                            // refreshPage to settle, and the cached cagr is not overwritten.
                            String cagr = jsonRes.optString("cagr");
                            if (!cagr.trim().equalsIgnoreCase("")) {
                                // Only with XIRR display off does the CAGR figure reach tvCagr.
                                // Otherwise fetchXirr owns tvCagr and progressCagr, and CAGR is
                                // only cached.
                                if (!Config.isXirrShownOnDashboard()) {
                                    if (!cagr.trim().equalsIgnoreCase("")) {
                                        // Numeric test: drop "%", commas, the dot and one leading
                                        // minus, then require digits only. Example: "-12.34%"
                                        // becomes "1234", which passes. It then parses as -12.34,
                                        // shows red as "-12.34% P.A.", and zero or above shows
                                        // green. Text such as "abc" fails and shows "N/A" in red.
                                        if (!TextUtils.isDigitsOnly(cagr.replace("%", "").replace(",", "").replace(".", "").replaceFirst("^-", ""))) {
                                            tvCagr.setText("N/A");
                                            tvCagr.setTextColor(ContextCompat.getColor(getActivity(), R.color.app_red));
                                        } else {
                                            if (Double.parseDouble(cagr.replace("%", "").replace(",", "")) >= 0.0) {
                                                tvCagr.setTextColor(ContextCompat.getColor(getActivity(), R.color.color_23BC26));
                                            } else {
                                                tvCagr.setTextColor(ContextCompat.getColor(getActivity(), R.color.app_red));
                                            }
                                            tvCagr.setText(cagr + " P.A.");
                                        }
                                    }
                                    progressCagr.setVisibility(View.GONE);
                                }
                                if (getActivity() != null) {
                                    // The raw CAGR string is cached so refreshPage can show it
                                    // immediately on the next visit, before this request returns.
                                    SessionUtil.saveValueForKey(getActivity(), "cagr", jsonRes.optString("cagr"));
                                }
                            }
                            // The total is cached as a plain double string, for example "1500.5",
                            // without the rupee formatting used on screen.
                            progressCurrentValue.setVisibility(View.GONE);
                            if (getActivity() != null) {
                                SessionUtil.saveValueForKey(getActivity(), "current_value", "" + totalCurrentValue);
                            }
                        }
                    } catch (JSONException | NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                // A transport failure shows an error dialog with the throwable's message appended
                // and stops the value and CAGR spinners. The asset spinner and the count requests
                // are left as they are.
                Utility.dismissProgressDialog();
                if (getActivity() != null) {
                    String errorMessage = getString(R.string.error_current_value_with_error_code) + t.getMessage();
                    DialogUtil.showDialog(getActivity(), getString(R.string.dialog_title_error), errorMessage);
                    progressCurrentValue.setVisibility(View.GONE);
                    progressCagr.setVisibility(View.GONE);
                }
            }

            @Override
            public void onResponseError() {
                // Error responses only close the dialog, so every spinner set above keeps showing.
                Utility.dismissProgressDialog();
            }
        }));
    }

    /**
     * Routes each tapped view by id. Most branches just open a screen, the capital summary starts
     * a network request, and rlTop first checks the member list.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.llConsolidated:
                startActivity(new Intent(getActivity(), FSConsolidatePortfolioActivity.class));
                break;
            case R.id.llviewTrxLayout:
                startActivity(new Intent(getActivity(), LatestTransactionsActivity.class));
                break;
            case R.id.llViewFolios:
                startActivity(new Intent(getActivity(), MyInvestmentsActivityV2.class));
                break;
            case R.id.llCapitalSummary:
                // No screen opens here. The report link is requested first and opened from its
                // callback.
                getDownloadLink();
                break;
            case R.id.stpLL:
                // The SIP, STP and SWP rows share one activity. The "screen" extra ("sip", "stp"
                // or "swp") tells it which list to show.
                Intent stpIntent = new Intent(getActivity(), MySipActivityV2.class);
                stpIntent.putExtra("screen", "stp");
                startActivity(stpIntent);
                break;
            case R.id.sipLL:
                Intent sipIntent = new Intent(getActivity(), MySipActivityV2.class);
                sipIntent.putExtra("screen", "sip");
                startActivity(sipIntent);
                break;
            case R.id.swpLL:
                Intent intent = new Intent(getActivity(), MySipActivityV2.class);
                intent.putExtra("screen", "swp");
                startActivity(intent);
                break;
            case R.id.cvSIPCalculator:
                // One calculator activity serves all three cards. calculator_type is 1 for the SIP
                // card, 2 for the lumpsum card and 3 for the EMI card.
                Intent calculatorIntent = new Intent(getActivity(), CalculatorActivity.class);
                calculatorIntent.putExtra("calculator_type", 1);
                startActivity(calculatorIntent);
                break;
            case R.id.cvLumpsumCalculator:
                calculatorIntent = new Intent(getActivity(), CalculatorActivity.class);
                calculatorIntent.putExtra("calculator_type", 2);
                startActivity(calculatorIntent);
                break;
            case R.id.cvEmiCalculator:
                calculatorIntent = new Intent(getActivity(), CalculatorActivity.class);
                calculatorIntent.putExtra("calculator_type", 3);
                startActivity(calculatorIntent);
                break;
            case R.id.rlTop:
                // A one-entry list means only the primary name was added. The dialog replaces the
                // change-user screen, and return skips startActivityForResult.
                if (userList.size() == 1) {
                    new AlertDialog.Builder(getActivity())
                            .setMessage("Oops - you have no members added in your group. Ask your distributor to add members in your Group, if you need.")
                            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .show();
                    return;
                }
                // The chosen investor comes back through onActivityResult under the Change_User
                // request code.
                startActivityForResult(new Intent(getActivity(), FSChangeUserActivityV2.class), AppConstants.Change_User);
                break;
        }
    }

    /**
     * Applies a member chosen on the change-user screen. "-1" means the whole group, the logged-in
     * investorId means the primary investor, and any other id is looked up among the secondaries.
     * A reload happens only when the selection actually changes. The colour slot is 0 for the
     * primary, index+1 for a secondary and 4 for the group.
     */
    public void onItemSelected(String investorId) {
        boolean refreshRequired = false;
        boolean individualPortfolioView = Utility.isIndividualPortfolioView(getActivity());
        // Default colour, kept when nothing changes or the secondary lookup fails.
        String selectedColor = "#0C4FDC";

        // "-1" selects the whole group
        if (investorId.equals("-1")) {
            // Switching to the group happens only from the individual view. Choosing "-1" while
            // already in the group view changes nothing.
            if (individualPortfolioView) {
                SessionUtil.saveValueForKey(getActivity(), "individualPortfolioView", Boolean.toString(false));
                SessionUtil.saveValueForKey(getActivity(), "current_selected_user", "All Members");
                refreshRequired = true;
                selectedColor = Utility.getSelectedColor(getActivity(), 4);
            }
        } else if (!investorId.equalsIgnoreCase(SessionUtil.getValueForKey(getActivity(), "investorId"))) {
            JSONObject investor = null;
            int index = 0;
            try {
                JSONArray secondaryInvestors = new JSONArray(SessionUtil.getValueForKey(getActivity(), "secondaryInvestors"));
                for (int i = 0; i < secondaryInvestors.length(); i++) {
                    if (secondaryInvestors.getJSONObject(i).getString("invid").equalsIgnoreCase(investorId)) {
                        investor = secondaryInvestors.getJSONObject(i);
                        index = i;
                        break;
                    }
                }
                // A reload is needed when leaving the group view or when a different individual is
                // currently shown. Picking the investor already on screen is a no-op.
                if (!individualPortfolioView || !Utility.getCurrentInvestorId(getActivity()).equalsIgnoreCase(investor.getString("invid"))) {
                    refreshRequired = true;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Persists the secondary as the current investor, using the "invid" and "invname" from
            // the matched JSON entry.
            if (refreshRequired) {
                try {
                    SessionUtil.saveValueForKey(getActivity(), "individualPortfolioView", Boolean.toString(true));
                    SessionUtil.saveValueForKey(getActivity(), "currentInvestorId", investor.getString("invid"));
                    SessionUtil.saveValueForKey(getActivity(), "current_selected_user", investor.getString("invname"));
                    selectedColor = Utility.getSelectedColor(getActivity(), index + 1);
                } catch (JSONException e) {
                    e.printStackTrace();
                    selectedColor = "#0C4FDC";
                }
            }

        } else if (!individualPortfolioView || !Utility.getCurrentInvestorId(getActivity()).equalsIgnoreCase(SessionUtil.getValueForKey(getActivity(), "investorId"))) {
            SessionUtil.saveValueForKey(getActivity(), "individualPortfolioView", Boolean.toString(true));
            SessionUtil.saveValueForKey(getActivity(), "currentInvestorId", SessionUtil.getValueForKey(getActivity(), "investorId"));
            String primaryUserName = SessionUtil.getValueForKey(getActivity(), "investorName");
            if (SessionUtil.hasKey(getActivity(), "groupId")) {
                primaryUserName = primaryUserName + " (Group Head)";
            }
            SessionUtil.saveValueForKey(getActivity(), "current_selected_user", primaryUserName);
            refreshRequired = true;
            selectedColor = Utility.getSelectedColor(getActivity(), 0);
        }

        // Clears every figure, shows the spinners and empties the cached current_value and cagr.
        // This keeps refreshPage from redisplaying the previous investor's numbers while new data
        // loads.
        if (refreshRequired) {

            // The primary investor in individual view always gets the default colour, whatever
            // slot was chosen above.
            if (Utility.isIndividualPortfolioView(getActivity()) && Utility.getCurrentInvestorId(getActivity()).equalsIgnoreCase(SessionUtil.getValueForKey(getActivity(), "investorId"))) {
                selectedColor = "#0C4FDC";
            }

            SessionUtil.saveValueForKey(getActivity(), "selected_investor_color", selectedColor);
            tvCurrentValue.setText("");
            tvCagr.setText("");
            tvInvestedValue.setText("");
            tvProfitLoss.setText("");
            tvAbsReturns.setText("");
            tvSIPCount.setText("");
            tvSTPCount.setText("");
            tvSWPCount.setText("");
            progressCurrentValue.setVisibility(View.VISIBLE);
            progressCagr.setVisibility(View.VISIBLE);
            SessionUtil.saveValueForKey(getActivity(), "current_value", "");
            SessionUtil.saveValueForKey(getActivity(), "cagr", "");

            // The home service is called only in individual view, because it always sends the
            // current investor's invid.
            if (Utility.isIndividualPortfolioView(getActivity())) {
                Utility.showProgressDialog(getActivity());
                callHomeService();
            }

            // Rewrites the greeting from the new current_selected_user and reloads values for the
            // new scope.
            refreshPage();
        }
    }

    /**
     * Acts only while no account is recorded as added. Only SUBMITTED leads to a remote KYC check.
     * OK and ACCEPTED pass the outer test but trigger nothing.
     */
    private void setAccountStatus() {
        String kycStatus = SessionUtil.getValueForKey(getActivity(), "kyc_stat");

        if (!SessionUtil.getValueForKey(getActivity(), "is_account_added").equalsIgnoreCase("true")) {
            if (kycStatus.equalsIgnoreCase(KycStatusEnum.SUBMITTED.name()) || kycStatus.equalsIgnoreCase(KycStatusEnum.OK.name()) || kycStatus.equalsIgnoreCase(KycStatusEnum.ACCEPTED.name())) {
                if (kycStatus.equalsIgnoreCase(KycStatusEnum.SUBMITTED.name())) {
                    checkKYCStatus();
                }
            }
        }
    }

    /**
     * Asks for the KYC status of the logged-in investor, using the configured ARN and stored PAN.
     * If either is empty the user is logged out and no request is sent.
     */
    private void checkKYCStatus() {
        if (NetworkUtil.isConnectedToInternet(getActivity())) {
            String arn = Config.getArn(getActivity());
            String pan = SessionUtil.getValueForKey(getActivity(), "pan");

            if (TextUtils.isEmpty(arn) || TextUtils.isEmpty(pan)) {
                Utility.logout(getActivity());
                return;
            }

            // The logged-in investorId is sent, not the currently viewed one, because KYC belongs
            // to the account holder.
            RestClient.checkKYCStatus(arn, SessionUtil.getValueForKey(getActivity(), "investorId"), pan, new Callback<CheckKycResponse>() {
                @Override
                public void onResponse(Call<CheckKycResponse> call, Response<CheckKycResponse> response) {
                    CheckKycResponse checkKycResponse = response.body();
                    if (checkKycResponse != null && checkKycResponse.isSuccess()) {
                        String statusDesc = checkKycResponse.getData().getKycStatus();
                        // A changed status is stored and fed back into setAccountStatus. This call
                        // is reached only from a stored SUBMITTED status, and a value differing
                        // from it case-insensitively is not SUBMITTED, so the re-check normally
                        // does not send another request.
                        if (!statusDesc.equalsIgnoreCase(SessionUtil.getValueForKey(getActivity(), "kyc_stat"))) {
                            SessionUtil.saveValueForKey(getActivity(), "kyc_stat", statusDesc);
                            setAccountStatus();
                        }
                    }
                }

                @Override
                public void onFailure(Call<CheckKycResponse> call, Throwable t) {
                }
            });
        }
    }

    /**
     * Loads account flags for the current investor and stores them in the session: allow_switch,
     * allow_sell, is_account_added, goal and cart counts, and risk profile. setAccountStatus then
     * runs on any parseable response, including ones with a code other than 1.
     */
    private void callHomeService() {
        if (getActivity() == null) {
            return;
        }

        if (NetworkUtil.isConnectedToInternet(getActivity())) {

            Map<String, Object> serviceParams = new HashMap<>();

            if (SessionUtil.hasKey(getActivity(), "username")) {
                serviceParams.put("log", SessionUtil.getValueForKey(getActivity(), "username"));
            }

            if (SessionUtil.hasKey(getActivity(), "password")) {
                serviceParams.put("pwd", SessionUtil.getValueForKey(getActivity(), "password"));
            }

            serviceParams.put("svc", "home");
            serviceParams.put("dtyp", "A");
            serviceParams.put("dver", "6.3.7");
            serviceParams.put("dbn", 17);
            // The device token from Utility.getFirebaseToken goes out as "did" beside the fixed
            // device fields.
            serviceParams.put("did", Utility.getFirebaseToken(getActivity()));
            serviceParams.put("invid", Utility.getCurrentInvestorId(getActivity()));

            RestClient.callService(getActivity(), serviceParams, new GenericCallBackWrapper(getActivity(), new GenericResponseInterface<String>() {
                @Override
                public void onResponse(Call<String> call, Response<String> response) {
                    // Stops early when the fragment is detached or the body is empty, so neither
                    // the session writes nor setAccountStatus happen then.
                    if (getActivity() == null || response.body() == null) {
                        return;
                    }

                    try {
                        JSONObject jsonRes = new JSONObject(response.body());

                        if (jsonRes.getInt("code") == 1) {
                            if (getActivity() != null) {
                                // A missing or empty "allowswitch" stores "true". Otherwise only a
                                // case-insensitive "true" stores "true" and any other text, for
                                // example "no", stores "false". allowsell below follows the same
                                // rule.
                                if (jsonRes.has("allowswitch") && !jsonRes.getString("allowswitch").equalsIgnoreCase("")) {
                                    if (jsonRes.getString("allowswitch").equalsIgnoreCase("true"))
                                        SessionUtil.saveValueForKey(getActivity(), "allow_switch", "true");
                                    else
                                        SessionUtil.saveValueForKey(getActivity(), "allow_switch", "false");
                                } else {
                                    SessionUtil.saveValueForKey(getActivity(), "allow_switch", "true");
                                }

                                if (jsonRes.has("allowsell") && !jsonRes.getString("allowsell").equalsIgnoreCase("")) {
                                    if (jsonRes.getString("allowsell").equalsIgnoreCase("true"))
                                        SessionUtil.saveValueForKey(getActivity(), "allow_sell", "true");
                                    else
                                        SessionUtil.saveValueForKey(getActivity(), "allow_sell", "false");
                                } else {
                                    SessionUtil.saveValueForKey(getActivity(), "allow_sell", "true");
                                }

                                String GWNAME = SessionUtil.getValueForKey(getActivity(), "GWNAME");
                                // An account counts as added when the list for the cached gateway
                                // is non-empty: inv_iin_list for NSE, inv_can_list for MFU. The
                                // last branch checks inv_code_list for any gateway whose own list
                                // did not match. is_account_added is only ever set to "true" in
                                // this file and never cleared.
                                if ("NSE".equalsIgnoreCase(GWNAME) && jsonRes.has("inv_iin_list") && jsonRes.optJSONArray("inv_iin_list") != null && jsonRes.optJSONArray("inv_iin_list").length() > 0) {
                                    SessionUtil.saveValueForKey(getActivity(), "is_account_added", "true");
                                } else if ("MFU".equalsIgnoreCase(GWNAME) && jsonRes.has("inv_can_list") && jsonRes.optJSONArray("inv_can_list") != null && jsonRes.getJSONArray("inv_can_list").length() > 0) {
                                    SessionUtil.saveValueForKey(getActivity(), "is_account_added", "true");
                                } else if (jsonRes.has("inv_code_list") && jsonRes.optJSONArray("inv_code_list") != null && jsonRes.getJSONArray("inv_code_list").length() > 0) {
                                    SessionUtil.saveValueForKey(getActivity(), "is_account_added", "true");
                                }

                                // getString throws when "goal" or "cart" is missing. The catch
                                // then also skips setAccountStatus. The risk fields fall back to
                                // "".
                                SessionUtil.saveValueForKey(getActivity(), "goalCount", jsonRes.getString("goal"));
                                SessionUtil.saveValueForKey(getActivity(), "cartCount", jsonRes.getString("cart"));
                                SessionUtil.saveValueForKey(getActivity(), "risk_name", jsonRes.optString("risk_name", ""));
                                SessionUtil.saveValueForKey(getActivity(), "risk_id", jsonRes.optString("risk_id", ""));
                            }
                        }

                        // Reads the is_account_added value just stored, so a newly recorded
                        // account stops the KYC check.
                        setAccountStatus();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(Call<String> call, Throwable t) {
                }

                @Override
                public void onResponseError() {
                }
            }));
        }
    }

    /**
     * Asks the "gettxngw" service for the transaction gateway. The first result's GWNAME is cached
     * and then callHomeService runs, so the gateway-specific account check has its input. An empty
     * results array throws at getJSONObject(0), which is caught, and the home call is skipped.
     */
    private void fetchPlatformInvestorInfo() {
        if (NetworkUtil.isConnectedToInternet(getActivity())) {
            Map<String, Object> serviceParams = new HashMap<>();

            if (SessionUtil.hasKey(getActivity(), "username")) {
                serviceParams.put("log", SessionUtil.getValueForKey(getActivity(), "username"));
            }
            if (SessionUtil.hasKey(getActivity(), "password")) {
                serviceParams.put("pwd", SessionUtil.getValueForKey(getActivity(), "password"));
            }

            serviceParams.put("svc", "gettxngw");

            RestClient.callService(getActivity(), serviceParams, new GenericCallBackWrapper(getActivity(), new GenericResponseInterface<String>() {
                @Override
                public void onResponse(Call<String> call, Response<String> response) {
                    if (response.body() != null) {
                        try {
                            JSONObject jsonRes = new JSONObject(response.body());
                            if (jsonRes.getInt("code") == 1) {
                                JSONArray platformInfoArr = jsonRes.getJSONArray("results");
                                JSONObject platformObj = platformInfoArr.getJSONObject(0);
                                String GWNAME = platformObj.getString("GWNAME");

                                if (getActivity() != null) {
                                    SessionUtil.saveValueForKey(getActivity(), "GWNAME", GWNAME);
                                }

                                callHomeService();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onFailure(Call<String> call, Throwable t) {
                }

                @Override
                public void onResponseError() {
                }
            }));
        }
    }

    /**
     * Reveals the current-value block. It is called only after the totals have parsed, so a failed
     * parse leaves the block as it was.
     */
    private void setInitialState() {
        if (getView() != null) {
            getView().findViewById(R.id.llCurrentValue).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Called by the host when this page becomes visible again. It refreshes the home flags in
     * individual view and then reloads the whole page.
     */
    @Override
    public void onFragmentVisible() {
        if (Utility.isIndividualPortfolioView(getActivity())) {
            callHomeService();
        }
        refreshPage();
    }

    /**
     * Writes the greeting, starts the value load and immediately shows the cached XIRR or CAGR
     * string. This gives tvCagr a figure before the network answers. The KYC check runs only when
     * the logged-in investor is viewed individually.
     */
    private void refreshPage() {
        String investorName = SessionUtil.getValueForKey(getActivity(), "current_selected_user");

        ((TextView) getView().findViewById(R.id.tvInvestorName)).setText("Hi " + investorName);

        getCurrentValue();

        // Same numeric test and colouring as in getCurrentValue. An empty cache leaves tvCagr as
        // it is, for example blanked by onItemSelected.
        if (Config.isXirrShownOnDashboard()) {
            if (!TextUtils.isEmpty(SessionUtil.getValueForKey(getActivity(), "xirr"))) {
                String xirr = SessionUtil.getValueForKey(getActivity(), "xirr");
                if (!xirr.trim().equalsIgnoreCase("")) {
                    if (!TextUtils.isDigitsOnly(xirr.replace("%", "").replace(",", "").replace(".", "").replaceFirst("^-", ""))) {
                        tvCagr.setText("N/A");
                        tvCagr.setTextColor(ContextCompat.getColor(getActivity(), R.color.app_red));
                    } else {
                        if (Double.parseDouble(xirr.replace("%", "").replace(",", "")) >= 0.0) {
                            tvCagr.setTextColor(ContextCompat.getColor(getActivity(), R.color.color_23BC26));
                        } else {
                            tvCagr.setTextColor(ContextCompat.getColor(getActivity(), R.color.app_red));
                        }
                        tvCagr.setText(xirr + " P.A.");
                    }
                }
            }
        } else {
            if (!TextUtils.isEmpty(SessionUtil.getValueForKey(getActivity(), "cagr"))) {
                String cagr = SessionUtil.getValueForKey(getActivity(), "cagr");
                if (!cagr.trim().equalsIgnoreCase("")) {
                    if (!TextUtils.isDigitsOnly(cagr.replace("%", "").replace(",", "").replace(".", "").replaceFirst("^-", ""))) {
                        tvCagr.setText("N/A");
                        tvCagr.setTextColor(ContextCompat.getColor(getActivity(), R.color.app_red));
                    } else {
                        if (Double.parseDouble(cagr.replace("%", "").replace(",", "")) >= 0.0) {
                            tvCagr.setTextColor(ContextCompat.getColor(getActivity(), R.color.color_23BC26));
                        } else {
                            tvCagr.setTextColor(ContextCompat.getColor(getActivity(), R.color.app_red));
                        }
                        tvCagr.setText(cagr + " P.A.");
                    }
                }
            }
        }

        // Account status concerns the logged-in holder, so it is skipped for secondaries and the
        // group view.
        if (Utility.isIndividualPortfolioView(getActivity()) && Utility.getCurrentInvestorId(getActivity()).equalsIgnoreCase(Utility.getInvestorId(getActivity()))) {
            setAccountStatus();
        }
    }

    /**
     * Requests the "xirr" service for the current scope. With XIRR display on, the headline figure
     * goes to tvCagr and is cached. In every successful case the per-asset "assets" object is
     * merged into assetList, and the adapter is refreshed.
     */
    private void fetchXirr() {
        if (NetworkUtil.isConnectedToInternet(getActivity())) {

            Map<String, Object> serviceParams = new HashMap<>();

            if (SessionUtil.hasKey(getActivity(), "username")) {
                serviceParams.put("log", SessionUtil.getValueForKey(getActivity(), "username"));
            }

            if (SessionUtil.hasKey(getActivity(), "password")) {
                serviceParams.put("pwd", SessionUtil.getValueForKey(getActivity(), "password"));
            }

            serviceParams.put("svc", "xirr");
            serviceParams.put("constyp", "2");
            if (Utility.isIndividualPortfolioView(getActivity()))
                serviceParams.put("invid", Utility.getCurrentInvestorId(getActivity()));
            else
                serviceParams.put("group_id", SessionUtil.getValueForKey(getActivity(), "groupId"));

            RestClient.callService(getActivity(), serviceParams, new GenericCallBackWrapper(getActivity(), new GenericResponseInterface<String>() {
                @Override
                public void onResponse(Call<String> call, Response<String> response) {
                    if (response.body() != null) {
                        try {
                            JSONObject jsonRes = new JSONObject(response.body());
                            if (jsonRes.getInt("code") == 1) {
                                if (Config.isXirrShownOnDashboard()) {
                                    String xirr = jsonRes.getString("xirr");
                                    if (!xirr.trim().equalsIgnoreCase("")) {
                                        if (!TextUtils.isDigitsOnly(xirr.replace("%", "").replace(",", "").replace(".", "").replaceFirst("^-", ""))) {
                                            tvCagr.setText("N/A");
                                            tvCagr.setTextColor(ContextCompat.getColor(getActivity(), R.color.app_red));
                                        } else {
                                            // The text is set before the attachment check, while
                                            // the colour and the cached "xirr" value are applied
                                            // only when an activity is present.
                                            tvCagr.setText(xirr + " P.A.");
                                            if (getActivity() != null) {
                                                if (Double.parseDouble(xirr.replace("%", "").replace(",", "")) >= 0.0) {
                                                    tvCagr.setTextColor(ContextCompat.getColor(getActivity(), R.color.color_23BC26));
                                                } else {
                                                    tvCagr.setTextColor(ContextCompat.getColor(getActivity(), R.color.app_red));
                                                }
                                                SessionUtil.saveValueForKey(getActivity(), "xirr", jsonRes.optString("xirr"));
                                            }
                                        }
                                    }

                                    // The CAGR spinner is hidden even when the xirr string is
                                    // blank, in which case tvCagr keeps its earlier text.
                                    progressCagr.setVisibility(View.GONE);
                                }

                                // A missing "assets" object throws JSONException, and the catch
                                // skips both the merge and the adapter refresh.
                                JSONObject assets = jsonRes.getJSONObject("assets");

                                Iterator<?> keys = assets.keys();

                                while (keys.hasNext()) {
                                    String assetName = (String) keys.next();
                                    // Assets with an empty XIRR string are skipped, so their rows
                                    // keep the loading spinner.
                                    if (!"".equals(assets.getString(assetName))) {

                                        boolean found = false;

                                        // An asset name already built by setData only gets its
                                        // XIRR set in place. A name not present is appended as a
                                        // new row using the three-argument AssetBean constructor
                                        // with 0.0 and the XIRR string.
                                        for (AssetBean item : assetList
                                        ) {
                                            if (assetName.equals(item.getAssetName())) {
                                                item.setXirr(assets.getString(assetName));
                                                found = true;
                                                break;
                                            }
                                        }
                                        if (!found) {
                                            assetList.add(new AssetBean(assetName, 0.0, assets.getString(assetName)));
                                        }
                                    }
                                }
                            }
                            // Runs on every parseable body, even when code is not 1, so the list
                            // is redrawn with whatever state it holds.
                            adapter.notifyDataSetChanged();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onFailure(Call<String> call, Throwable t) {
                }

                @Override
                public void onResponseError() {
                }
            }));
        }
    }

    /**
     * Only an OK result for the Change_User request is applied. The "invId" extra from the
     * change-user screen is passed to onItemSelected.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK && requestCode == AppConstants.Change_User) {
            onItemSelected(data.getStringExtra("invId"));
        }
    }

    /**
     * Groups result rows by "assettype", summing current value and invested cost for each type. It
     * also derives total profit/loss and absolute return, then rebuilds assetList. Example: Equity
     * 100/80, Debt 50/50 and Equity 30/20 (current/invested) give Equity 130/100 and Debt 50/50
     * with purchaseCost 150. The shares come to Equity 66.67% and Debt 33.33%.
     */
    private void setData(JSONObject jsonObject) {
        try {
            JSONArray jArr = jsonObject.getJSONArray("results");
            Map<String, Double> currValMap = new HashMap<>();
            Map<String, Double> investedMap = new HashMap<>();
            // Only these two totals restart at zero, which keeps the return percentage tied to
            // this response's rows.
            pandl = 0.0;
            purchaseCost = 0.0;

            for (int i = 0; i < jArr.length(); i++) {
                JSONObject assetObj = jArr.getJSONObject(i);
                double currValue = Double.parseDouble(assetObj.getString("currval").replaceAll(",", ""));
                double invested = Double.parseDouble(assetObj.getString("purcost").replaceAll(",", ""));
                String assetName = assetObj.getString("assettype");
                double previousVal = 0;
                double previousInv = 0;
                if (currValMap.containsKey(assetName)) {
                    previousVal = currValMap.get(assetName);
                }

                if (investedMap.containsKey(assetName)) {
                    previousInv = investedMap.get(assetName);
                }

                previousInv = previousInv + invested;

                currValMap.put(assetName, previousVal + currValue);
                investedMap.put(assetName, previousInv);
                currentValue += currValue;
                // Parses "purcost" a second time, giving the same amount as invested above.
                // purchaseCost therefore equals the sum of every asset's invested value.
                purchaseCost += Double.parseDouble(assetObj.getString("purcost").replaceAll(",", ""));
                divReinv += Double.parseDouble(assetObj.getString("divreinv").replaceAll(",", ""));
                divPaid += Double.parseDouble(assetObj.getString("divpaid").replaceAll(",", ""));
                // "pl" carries each row's profit/loss, and their sum is the headline figure and
                // the return numerator.
                pandl += Double.parseDouble(assetObj.getString("pl").replaceAll(",", ""));
            }

            tvProfitLoss.setText("₹" + Utility.currencyFormat(pandl));

            // Absolute return = pandl / purchaseCost × 100, to two decimals. Example: pl total 30
            // on cost 150 gives "20.00%". A zero cost makes the double division NaN or an
            // infinity, which String.format prints as text rather than throwing.
            tvAbsReturns.setText(String.format("%.2f", pandl / purchaseCost * 100.0) + "%");

            // Zero and positive returns colour both views green, and negatives colour them red.
            if ((pandl / purchaseCost * 100.0) >= 0.0) {
                tvAbsReturns.setTextColor(ContextCompat.getColor(getActivity(), R.color.color_23BC26));
                tvProfitLoss.setTextColor(ContextCompat.getColor(getActivity(), R.color.color_23BC26));
            } else {
                tvAbsReturns.setTextColor(ContextCompat.getColor(getActivity(), R.color.app_red));
                tvProfitLoss.setTextColor(ContextCompat.getColor(getActivity(), R.color.app_red));
            }

            // A fresh list replaces the old one, so XIRR values merged by an earlier fetchXirr are
            // dropped. The rows show spinners until the next XIRR response fills them.
            assetList = new ArrayList<>();

            for (Map.Entry<String, Double> entry : currValMap.entrySet()) {
                // Each row's share is its invested cost over the total purchase cost, times 100.
                // It falls back to 0 when either amount is not positive. XIRR starts as null, so
                // the row shows its spinner.
                assetList.add(new AssetBean(entry.getKey(), entry.getValue(), investedMap.get(entry.getKey()), purchaseCost > 0.0 && investedMap.get(entry.getKey()) != null && investedMap.get(entry.getKey()) > 0.0 ? (investedMap.get(entry.getKey()) / purchaseCost) * 100 : 0, null));
            }
            // The row order comes from AssetBean's own comparison, not from the order of the
            // response.
            Collections.sort(assetList);
            getView().findViewById(R.id.rvAssetAllocation).setVisibility(View.VISIBLE);
            mAssetRecyclerView.setVisibility(View.VISIBLE);
            adapter.notifyDataSetChanged();
        } catch (JSONException | NumberFormatException e) {
            e.printStackTrace();
        }
    }

    /**
     * Renders assetList as allocation rows. It always uses the single item layout, and each row's
     * asset name opens the investments screen filtered to that asset.
     */
    private class AssetAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private static final int HEADER_VIEW = 0;
        private static final int ITEM_VIEW = 1;


        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Every view type inflates the same row layout, and getItemViewType only ever returns
            // ITEM_VIEW.
            return new AssetViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_dashboard_asset_allocation_v2, parent, false));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof AssetViewHolder) {
                AssetViewHolder vholder = (AssetViewHolder) holder;
                final AssetBean assetBean = assetList.get(position);
                // Alternating row shading: odd positions get one background colour and even
                // positions the other.
                if (position % 2 != 0) {
                    vholder.fullView.setBackgroundColor(Color.parseColor("#F1F1F1"));
                } else {
                    vholder.fullView.setBackgroundColor(Color.parseColor("#FFFFFF"));
                }
                // The label joins name and share with no space, for example "Equity(66.67%)".
                String assetPerc = String.format("%.2f", assetBean.getAssetPerc());
                vholder.assetName.setText(assetBean.getAssetName() + "(" + assetPerc + "%)");
                vholder.tvCurrentValue.setText("₹" + Utility.currencyFormat(assetBean.getValue()));
                vholder.tvInvestedValue.setText("₹" + Utility.currencyFormat(assetBean.getInvestedVal()));
                // A null XIRR leaves the row's spinner and XIRR text visibility untouched. A
                // non-null value replaces the spinner with the text.
                if (assetBean.getXirr() != null) {
                    vholder.xirr.setText(assetBean.getXirr());
                    vholder.xirr.setVisibility(View.VISIBLE);
                    vholder.xirrProgress.setVisibility(View.GONE);
                }

                // The asset name is passed as "assetFilterType", so the investments screen opens
                // on that asset only.
                vholder.assetName.setOnClickListener(v -> {
                    Intent intent = new Intent(getActivity(), MyInvestmentsActivityV2.class);
                    intent.putExtra("assetFilterType", assetBean.getAssetName());
                    startActivity(intent);
                });
                return;
            }

        }

        @Override
        public int getItemViewType(int position) {
            return ITEM_VIEW;
        }

        @Override
        public int getItemCount() {
            // Reads the outer field each time, so a list swapped in by setData is picked up on the
            // next notify.
            return assetList.size();
        }

        /**
         * Caches the row's subviews once per holder, so binding does no repeated lookups.
         */
        public class AssetViewHolder extends RecyclerView.ViewHolder {
            protected TextView assetName;
            protected LinearLayout fullView;
            protected TextView tvCurrentValue;
            protected TextView xirr;
            protected TextView tvInvestedValue;
            protected ProgressBar xirrProgress;

            public AssetViewHolder(View v) {
                super(v);

                assetName = v.findViewById(R.id.asset_name);
                fullView = v.findViewById(R.id.fullView);
                tvCurrentValue = v.findViewById(R.id.tvCurrentValue);
                xirr = v.findViewById(R.id.xirr);
                tvInvestedValue = v.findViewById(R.id.tvInvestedValue);
                xirrProgress = v.findViewById(R.id.xirr_progress);
            }
        }
    }

    /**
     * Asks for the capital-summary PDF link ("repname" capital, "usrtyp" I) for the current
     * investor or group. Note this scope key is "investor_id", not "invid". A progress dialog
     * covers the request, and a success opens the link.
     */
    private void getDownloadLink() {
        Map<String, Object> serviceParams;

        serviceParams = new HashMap<>();

        if (SessionUtil.hasKey(getActivity(), "username")) {
            serviceParams.put("log", SessionUtil.getValueForKey(getActivity(), "username"));
        }

        if (SessionUtil.hasKey(getActivity(), "password")) {
            serviceParams.put("pwd", SessionUtil.getValueForKey(getActivity(), "password"));
        }

        serviceParams.put("repname", "capital");
        serviceParams.put("usrtyp", "I");

        if (Utility.isIndividualPortfolioView(getActivity()))
            serviceParams.put("investor_id", Utility.getCurrentInvestorId(getActivity()));
        else
            serviceParams.put("group_id", SessionUtil.getValueForKey(getActivity(), "groupId"));

        Utility.showProgressDialog(getActivity());

        RestClient.getPDFDownloadLink(getActivity(), serviceParams,
                new GenericCallBackWrapper<String>(getActivity(), new GenericResponseInterface<String>() {

                    @Override
                    public void onResponse(Call<String> call, Response<String> response) {
                        Utility.dismissProgressDialog();

                        if (response.body() != null) {
                            try {
                                JSONObject jsonObject = new JSONObject(response.body());
                                // optInt defaults to 0, so a missing code takes the error branch.
                                // There getInt throws, and the broad catch shows its message
                                // instead.
                                if (jsonObject.optInt("code", 0) == 1) {
                                    // An absent "result" gives "", which is still passed on to
                                    // downloadDocument.
                                    capSummaryDownloadLink = jsonObject.optString("result", "");
                                    downloadDocument(capSummaryDownloadLink);
                                } else {
                                    String errorMessage = getString(R.string.error_generic_with_error_code) + " PDF API response code " + jsonObject.getInt("code");
                                    DialogUtil.showDialog(getActivity(), getString(R.string.dialog_title_error), errorMessage);
                                }
                            } catch (Exception jsonException) {
                                String errorMessage = getString(R.string.error_generic_with_error_code) + " PDF API error " + jsonException.getMessage();
                                DialogUtil.showDialog(getActivity(), getString(R.string.dialog_title_error), errorMessage);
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
                        // Transport failures show a toast rather than the dialog used for bad
                        // responses.
                        Toast.makeText(getActivity(), getString(R.string.generic_error), Toast.LENGTH_LONG).show();
                    }
                }));

    }

    /**
     * Hands the URL to whatever app handles ACTION_VIEW for it. If no app does, startActivity
     * throws, which getDownloadLink's catch turns into an error dialog.
     */
    private void downloadDocument(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(intent);
    }
}
