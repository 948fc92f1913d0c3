/*
 * Shows the user's mutual fund holdings as an expandable card list with a header row and a
 * trailing "redeemed" link, and adds data fetched per card from several remote services. The
 * holdings come from investmentList, which the parent class holds, after filterInvestments drops
 * excluded asset and scheme types. Once the view is built, one request loads investor names for
 * every folio into folioInvestorNames. Each card, when first bound, can trigger a request for its
 * 52-week NAV range and risk name. Every response writes into the shared beans or maps and then
 * asks the adapter to rebind, so binding always reads from that shared state. Card buttons open
 * scheme details, buy/sell/switch carts, or map the scheme to the host activity's goal.
 */
package com.fenvora.finnsys.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fenvora.finnsys.R;
import com.fenvora.finnsys.activity.AddToCartActivity;
import com.fenvora.finnsys.activity.AddToRedeemSwitchCartActivity;
import com.fenvora.finnsys.activity.MyInvestmentsActivity;
import com.fenvora.finnsys.activity.MyInvestmentsActivityV2;
import com.fenvora.finnsys.activity.SchemeDetailActivity;
import com.fenvora.finnsys.api.GenericCallBackWrapper;
import com.fenvora.finnsys.api.GenericResponseInterface;
import com.fenvora.finnsys.api.RestClient;
import com.fenvora.finnsys.common.Config;
import com.fenvora.finnsys.common.DialogUtil;
import com.fenvora.finnsys.common.NetworkUtil;
import com.fenvora.finnsys.common.SessionUtil;
import com.fenvora.finnsys.common.UIVersion;
import com.fenvora.finnsys.common.Utility;
import com.fenvora.finnsys.model.InvestmentBean;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Cards are drawn by the inner adapter; the rest of the class supplies the data it reads and the
 * network calls that fill it in.
 */
public class MutualFundFragment extends AbstractInvestmentFragment {

    /**
     * Created in onCreateView; network callbacks call notify methods on it, so it must exist
     * before any request is started.
     */
    private InvestmentsAdapter investmentsAdapter;
    /**
     * Adapter position of the card last expanded by a tap, or 0 when none has been. Position 0 is
     * always the header, so 0 can never be a real card.
     */
    private int currentPositionOpen = 0;
    /**
     * Adapter positions whose 52-week range request has already been sent. Only presence matters;
     * the stored value is always true.
     */
    private HashMap<Integer, Boolean> high52ApiCalled = new HashMap<>();
    /**
     * Investor display names keyed by AMC id followed by folio number, filled by
     * fetchAllFoliosForAmc and read when each card is bound.
     */
    private HashMap<String, String> folioInvestorNames = new HashMap<>();

    /**
     * Factory that stores the holdings in the fragment arguments under "param1".
     */
    public static MutualFundFragment newInstance(List<InvestmentBean> investmentList) {
        MutualFundFragment fragment = new MutualFundFragment();
        Bundle args = new Bundle();
        // Copied into an ArrayList because Bundle.putSerializable needs a Serializable object and
        // the List interface is not one.
        args.putSerializable("param1", new ArrayList<>(investmentList));
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Inflates one of two layouts, reads the portfolio mode, attaches the adapter, sets
     * empty-state visibility and starts the folio-name request.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view;
        // The common layout is used when either shared-UI flag is set; otherwise the custom layout
        // is used.
        if (Config.IS_COMMON || Config.IS_CUSTOM_WITH_COMMON_UI)
            view = inflater.inflate(R.layout.fragment_mutual_fund, container, false);
        else
            view = inflater.inflate(R.layout.custom_fragment_mutual_fund, container, false);

        // Boolean.parseBoolean gives true only for the text "true" in any case, so a missing
        // session value (null) turns into false, which is group view.
        individualPortfolioView = Boolean.parseBoolean(SessionUtil.getValueForKey(getActivity(), "individualPortfolioView"));

        RecyclerView listView = view.findViewById(R.id.investments_recycler);
        // Fixed size is allowed because the list's own bounds do not depend on the contents of its
        // cards.
        listView.setHasFixedSize(true);
        listView.setLayoutManager(new LinearLayoutManager(getActivity()));

        investmentsAdapter = new InvestmentsAdapter();
        listView.setAdapter(investmentsAdapter);
        // Needs investmentList to be ready already, since it decides between the list and the
        // no-investments container.
        updateUI(view);
        // Started after the adapter is attached, so the notifyDataSetChanged in its callback
        // reaches a live adapter.
        fetchAllFoliosForAmc();
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Keeps each holding that is not of an excluded asset or scheme type id. If the host intent
     * carries "assetFilterType", a holding must also have that asset type, compared without regard
     * to case. Input order is kept, and an empty input gives an empty list. It calls
     * getActivity(), so the fragment must be attached.
     */
    @Override
    protected List<InvestmentBean> filterInvestments(List<InvestmentBean> investmentList) {
        List<InvestmentBean> filteredList = new ArrayList<>();

        for (InvestmentBean bean : investmentList) {
            // Skip excluded asset and scheme types
            int assetTypeId = bean.getAssetTypeId();
            int schemeTypeId = bean.getSchemeTypeId();
            // A holding is dropped if any one of these ids matches. For example, asset type 2 with
            // scheme type 42 is dropped because of the scheme type alone.
            if (!(assetTypeId == 4 || assetTypeId == 5 || assetTypeId == 6
                    || schemeTypeId == 5 || schemeTypeId == 42 || schemeTypeId == 53 || schemeTypeId == 54)) {
                // The filter comes from the intent that started the host activity, so every
                // holding checked in one pass is matched against the same value.
                Intent intent = getActivity().getIntent();
                if (intent.hasExtra("assetFilterType")) {
                    if (getActivity().getIntent().getStringExtra("assetFilterType").equalsIgnoreCase(bean.getAssetType())) {
                        filteredList.add(bean);
                    }
                } else {
                    filteredList.add(bean);
                }
            }
        }

        return filteredList;
    }

    /**
     * Rebinds every card and then reapplies the list or empty-state visibility to the current root
     * view.
     */
    @Override
    protected void reloadScreen() {
        investmentsAdapter.notifyDataSetChanged();
        updateUI(getView());
    }


    /**
     * Exactly one of the recycler and the no-investments container is visible: the list when there
     * is at least one holding, the container when there are none.
     */
    private void updateUI(View view) {
        if (investmentList.size() > 0) {
            view.findViewById(R.id.investments_recycler).setVisibility(View.VISIBLE);
            view.findViewById(R.id.no_investments_container).setVisibility(View.GONE);
        } else {
            view.findViewById(R.id.investments_recycler).setVisibility(View.GONE);
            view.findViewById(R.id.no_investments_container).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Puts the 52-week high and low on a classic card. It shows spinners first, swaps them for
     * values once the bean has both, and otherwise asks for them once per adapter position. When
     * fetchHighLow succeeds, the bean changes and the row is rebound, and this method then takes
     * the value path.
     */
    private void displayHighLow(InvestmentBean investmentBean, InvestmentsAdapter.InvestmentViewHolder holder, int position) {
        holder.high52.setVisibility(View.GONE);
        holder.low52.setVisibility(View.GONE);

        // Reset on every bind because holders are recycled; without it, a recycled card could keep
        // another scheme's values.
        holder.high52Progress.setVisibility(View.VISIBLE);
        holder.low52Progress.setVisibility(View.VISIBLE);

        // Both values must be present. A bean with only one of them still counts as unloaded.
        if (investmentBean.getHighValue() != null && investmentBean.getLowValue() != null) {
            holder.high52.setText("₹" + Utility.currencyFormat(investmentBean.getHighValue()));
            holder.low52.setText("₹" + Utility.currencyFormat(investmentBean.getLowValue()));

            holder.high52.setVisibility(View.VISIBLE);
            holder.low52.setVisibility(View.VISIBLE);

            holder.high52Progress.setVisibility(View.GONE);
            holder.low52Progress.setVisibility(View.GONE);
        } else if (!high52ApiCalled.containsKey(position)) {
            high52ApiCalled.put(position, true);
            fetchHighLow(investmentBean, investmentBean.getFolioNumber(), position);
        }
    }

    /**
     * Same logic as the overload above, for the v2 holder. The two holder classes share no type,
     * so each needs its own overload.
     */
    private void displayHighLow(InvestmentBean investmentBean, InvestmentsAdapter.InvestmentViewHolderV2 holder, int position) {
        holder.high52.setVisibility(View.GONE);
        holder.low52.setVisibility(View.GONE);

        holder.high52Progress.setVisibility(View.VISIBLE);
        holder.low52Progress.setVisibility(View.VISIBLE);

        if (investmentBean.getHighValue() != null && investmentBean.getLowValue() != null) {
            holder.high52.setText("₹" + Utility.currencyFormat(investmentBean.getHighValue()));
            holder.low52.setText("₹" + Utility.currencyFormat(investmentBean.getLowValue()));

            holder.high52.setVisibility(View.VISIBLE);
            holder.low52.setVisibility(View.VISIBLE);

            holder.high52Progress.setVisibility(View.GONE);
            holder.low52Progress.setVisibility(View.GONE);
        } else if (!high52ApiCalled.containsKey(position)) {
            high52ApiCalled.put(position, true);
            fetchHighLow(investmentBean, investmentBean.getFolioNumber(), position);
        }
    }

    /**
     * Asks for the scheme's NAV range and risk name by scheme id and writes them into the bean.
     * Only a response with code 1 changes anything. Missing fields become 0 for the NAV values and
     * "-" for the risk. folioNo is not sent.
     */
    protected void fetchHighLow(final InvestmentBean investmentBean, String folioNo, final int position) {
        // With no connection nothing is sent and the card keeps its spinners.
        if (NetworkUtil.isConnectedToInternet(getActivity())) {
            Map<String, Object> params = new HashMap<>();
            params.put("sid", investmentBean.getSchemeId());

            RestClient.callFinnsysParent("finnsysnav.asp", params, new GenericCallBackWrapper<>(getActivity(), new GenericResponseInterface<String>() {
                @Override
                public void onResponse(Call<String> call, Response<String> response) {

                    if (response.body() != null) {
                        try {
                            JSONObject jsonObject = new JSONObject(response.body());
                            // getInt throws JSONException when "code" is absent; the catch below
                            // only prints it.
                            if (jsonObject.getInt("code") == 1) {
                                investmentBean.setHighValue(jsonObject.optDouble("Max_Nav", 0));
                                investmentBean.setLowValue(jsonObject.optDouble("Min_Nav", 0));
                                investmentBean.setRiskCategory(jsonObject.optString("Risk_Name", "-"));
                                // The captured position is the adapter position at bind time;
                                // rebinding it makes displayHighLow and the risk view read the
                                // updated bean.
                                investmentsAdapter.notifyItemChanged(position);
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
     * Writes the formatted cost value with a rupee prefix into a classic card. The hide-then-show
     * pair leaves the field visible in the end.
     */
    private void displayCostValue(InvestmentBean investmentBean, InvestmentsAdapter.InvestmentViewHolder holder) {
        holder.netInvestment.setVisibility(View.GONE);

        holder.netInvestment.setText("₹" + Utility.currencyFormat(investmentBean.getCostValue()));
        holder.netInvestment.setVisibility(View.VISIBLE);
    }

    /**
     * Same as the overload above, for the v2 card.
     */
    private void displayCostValue(InvestmentBean investmentBean, InvestmentsAdapter.InvestmentViewHolderV2 holder) {
        holder.netInvestment.setVisibility(View.GONE);

        holder.netInvestment.setText("₹" + Utility.currencyFormat(investmentBean.getCostValue()));
        holder.netInvestment.setVisibility(View.VISIBLE);
    }

    /**
     * Loads the folio master for either one investor or the whole group, builds a display name per
     * folio and refreshes all cards. With no connection it only shows a toast, so cards keep empty
     * investor names.
     */
    private void fetchAllFoliosForAmc() {
        if (NetworkUtil.isConnectedToInternet(getActivity())) {
            Map<String, Object> params = new HashMap<>();
            // Each credential is added only if its session key exists; a missing key means the
            // parameter is left out, not sent empty.
            if (SessionUtil.hasKey(getActivity(), "username"))
                params.put("log", SessionUtil.getValueForKey(getActivity(), "username"));
            if (SessionUtil.hasKey(getActivity(), "password"))
                params.put("pwd", SessionUtil.getValueForKey(getActivity(), "password"));
            params.put("svc", "invfoliomaster");
            // Individual view scopes the request to the current investor id; group view scopes it
            // to the group id.
            if (individualPortfolioView)
                params.put("invid", SessionUtil.getValueForKey(getActivity(), "currentInvestorId"));
            else
                params.put("group_id", SessionUtil.getValueForKey(getActivity(), "groupId"));

            RestClient.callService(getActivity(), params, new GenericCallBackWrapper(getActivity(), new GenericResponseInterface<String>() {
                @Override
                public void onResponse(Call<String> call, Response<String> response) {

                    // The response can arrive after the fragment has been detached. Without this
                    // check, the adapter refresh below would run with no activity.
                    if (getActivity() != null) {
                        if (response.body() != null) {
                            try {
                                JSONObject jsonObject = new JSONObject(response.body());
                                JSONArray responseArray = null;
                                // Code 0 means no folios, code 1 means a "results" array, and any
                                // other code leaves the array null. Both of the first two give no
                                // entries, so the map is left unchanged.
                                if (jsonObject.getInt("code") == 0) {
                                    responseArray = new JSONArray();
                                } else {
                                    if (jsonObject.getInt("code") == 1) {
                                        responseArray = jsonObject.getJSONArray("results");
                                    }
                                }
                                if (responseArray != null && responseArray.length() > 0) {
                                    for (int i = 0; i < responseArray.length(); i++) {
                                        JSONObject folio = responseArray.getJSONObject(i);

                                        // Builds the name as primary holder plus up to two joint
                                        // holders joined by " + ". For example, "A" with
                                        // joint_name1 "B" and no joint_name2 gives "A + B".
                                        String investorName = folio.optString("investor_name", "");

                                        if (!TextUtils.isEmpty(folio.optString("joint_name1", ""))) {
                                            investorName += " + " + folio.optString("joint_name1", "");
                                        }

                                        if (!TextUtils.isEmpty(folio.optString("joint_name2", ""))) {
                                            investorName += " + " + folio.optString("joint_name2", "");
                                        }

                                        // The key is the AMC id followed directly by the folio,
                                        // and missing fields become empty strings. A later row
                                        // with the same key replaces an earlier one.
                                        folioInvestorNames.put(folio.optString("amcid", "") + folio.optString("folio", ""), investorName);
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            // Also runs after a parse error, so cards rebind with whatever names
                            // were stored before the error.
                            if (getActivity() != null) {
                                investmentsAdapter.notifyDataSetChanged();
                            }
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
        } else {
            Toast.makeText(getActivity(), getString(R.string.internet_connection_error), Toast.LENGTH_SHORT).show();
        }
    }

    private void mapGoalToScheme(String goalId, String folioNo, int schemeId) {
        Map<String, Object> params = new HashMap<>();
        if (SessionUtil.hasKey(getActivity(), "username"))
            params.put("log", SessionUtil.getValueForKey(getActivity(), "username"));
        if (SessionUtil.hasKey(getActivity(), "password"))
            params.put("pwd", SessionUtil.getValueForKey(getActivity(), "password"));
        params.put("svc", "goalmapping");
        params.put("gid", goalId);
        params.put("folio", folioNo);
        params.put("scheme_id", schemeId);
        params.put("todo", 1);

        // Every callback path dismisses this dialog: success, response error and failure.
        Utility.showProgressDialog(getActivity());
        RestClient.callService(getActivity(), params, new GenericCallBackWrapper(getActivity(), new GenericResponseInterface<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                Utility.dismissProgressDialog();
                if (response.body() != null) {
                    try {
                        JSONObject jsonObject = new JSONObject(response.body());
                        // getActivity() is not checked here, so this callback expects the fragment
                        // to still be attached.
                        if (jsonObject.getInt("code") == 1) {
                            getActivity().finish();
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
                Toast.makeText(getActivity(), getString(R.string.generic_error), Toast.LENGTH_LONG).show();
            }
        }));
    }

    /**
     * Loads one scheme's master record and uses it in one of two ways. If investmentBean is null,
     * it opens SchemeDetailActivity with the record's fields behind a progress dialog. If not, it
     * writes the risk name into the given views and bean and rebinds the given position. The
     * card's details button uses the first way by passing nulls and 0.
     */
    private void getSchemeDetails(String schemeId, final ProgressBar progressBarRisk, final TextView tvRisk, final InvestmentBean investmentBean, final int position) {
        if (NetworkUtil.isConnectedToInternet(getActivity())) {
            Map<String, Object> params = new HashMap<>();
            params.put("sid", schemeId);
            params.put("gwname", SessionUtil.getValueForKey(getActivity(), "GWNAME"));

            // The blocking dialog is used only for the navigation case; the in-card case has its
            // own risk spinner.
            if (investmentBean == null)
                Utility.showProgressDialog(getActivity());

            RestClient.callFinnsysParent("master.scheme.php", params, new Callback<String>() {
                @Override
                public void onResponse(Call<String> call, Response<String> response) {
                    Utility.dismissProgressDialog();

                    if (response.body() != null && getActivity() != null) {
                        try {
                            JSONObject jsonObject = new JSONObject(response.body());
                            // This service reports success with code 0, unlike the code 1 the
                            // other services here use, and its array is named "result".
                            if (jsonObject.getInt("code") == 0) {

                                JSONArray jsonArray = jsonObject.getJSONArray("result");
                                if (jsonArray.length() > 0) {
                                    JSONObject schemeDetailsJsonObject = jsonArray.getJSONObject(0);
                                    // Only the first record is used; later ones are ignored.
                                    if (investmentBean == null) {
                                        Intent intent = new Intent(getActivity(), SchemeDetailActivity.class);
                                        intent.putExtra("schemeName", schemeDetailsJsonObject.optString("SCHEME_NAME"));
                                        intent.putExtra("amcId", schemeDetailsJsonObject.optString("AMC_ID"));
                                        intent.putExtra("assetType", schemeDetailsJsonObject.optString("ASSET_TYPE"));
                                        intent.putExtra("schemeType", schemeDetailsJsonObject.optString("SCHEME_TYPE"));

                                        // "change" is left out of the extras when the field is
                                        // JSON null, so the detail screen can tell that it is
                                        // absent from an empty value.
                                        if (!schemeDetailsJsonObject.isNull("CHANGE")) {
                                            intent.putExtra("change", schemeDetailsJsonObject.optString("CHANGE"));
                                        }

                                        intent.putExtra("nav", schemeDetailsJsonObject.optString("NAV"));
                                        intent.putExtra("navDate", schemeDetailsJsonObject.optString("NAV_DATE"));
                                        intent.putExtra("riskName", schemeDetailsJsonObject.optString("RISK_NAME"));
                                        intent.putExtra("sid", schemeId);
                                        startActivity(intent);
                                    } else {
                                        // optString with "" as fallback turns a missing RISK_NAME
                                        // into "", which takes the "-" branch.
                                        if (!TextUtils.isEmpty(schemeDetailsJsonObject.optString("RISK_NAME", ""))) {
                                            progressBarRisk.setVisibility(View.GONE);
                                            tvRisk.setText(schemeDetailsJsonObject.optString("RISK_NAME"));
                                            tvRisk.setTextColor(Utility.getRiskColor(getActivity(), schemeDetailsJsonObject.optString("RISK_NAME")));

                                            investmentBean.setRiskCategory(schemeDetailsJsonObject.optString("RISK_NAME"));

                                            investmentsAdapter.notifyItemChanged(position);
                                        } else {
                                            tvRisk.setTextColor(ContextCompat.getColor(getActivity(), R.color.black));
                                            tvRisk.setText("-");
                                            progressBarRisk.setVisibility(View.GONE);

                                            investmentBean.setRiskCategory("-");
                                        }
                                    }
                                } else {
                                    Toast.makeText(getActivity(), getString(R.string.generic_error), Toast.LENGTH_LONG).show();
                                }
                            } else {
                                // A non-zero code leads to an error dialog that names the gateway
                                // from the GWNAME session value and the scheme id, so the user can
                                // report the scheme.
                                String message = "Unable to fetch scheme details for " + SessionUtil.getValueForKey(getActivity(), "GWNAME") +
                                        " scheme with scheme id " + schemeId + ". Please contact your MFD if the problem persists.";
                                DialogUtil.showErrorDialog(getActivity(), getString(R.string.dialog_title_error), message);
                            }
                        } catch (JSONException e) {
                            // Parse errors show the generic error text followed by the exception
                            // message.
                            String message = getString(R.string.error_generic_with_error_code) + e.getMessage();
                            DialogUtil.showErrorDialog(getActivity(), getString(R.string.dialog_title_error), message);
                        }
                    }
                }

                @Override
                public void onFailure(Call<String> call, Throwable t) {
                    // Dismissed before the attachment check so that a dialog shown earlier is
                    // closed even if the fragment has been detached.
                    Utility.dismissProgressDialog();

                    if (getActivity() != null) {
                        String message = getString(R.string.error_generic_with_error_code) + t.getMessage();
                        DialogUtil.showErrorDialog(getActivity(), getString(R.string.dialog_title_error), message);
                    }
                }
            });
        } else {
            // Offline: no request is sent and an error dialog is shown instead.
            Utility.dismissProgressDialog();
            DialogUtil.showErrorDialog(getActivity(), getString(R.string.dialog_title_error), getString(R.string.internet_connection_error));
        }
    }

    @Override
    protected void updateInvestorSelection(String selectedInvestor) {
    }

    @Override
    protected void updateSortingSelection(String selectedSorting) {
    }

    /**
     * Lays out one header row, then one card per holding, then one footer row with the
     * redeemed-transactions link. Card rows use the v2 or classic layout according to the
     * configured UI version.
     */
    private class InvestmentsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * View type ids shared by getItemViewType, onCreateViewHolder and onBindViewHolder; each
         * id picks one layout and one holder class.
         */
        private final int VIEW_TYPE_HEADER = 1;
        private final int VIEW_TYPE_ITEM = 2;
        private final int VIEW_TYPE_REDEEMED = 3;
        private final int VIEW_TYPE_ITEM_V2 = 4;

        /**
         * Two rows are added for the header and the footer. For example, 3 holdings give 5 rows:
         * header at 0, cards at 1 to 3, footer at 4. With no holdings there are still 2 rows.
         */
        @Override
        public int getItemCount() {
            return investmentList.size() + 2;
        }

        /**
         * Position 0 and the last position are fixed. All rows in between share one card type,
         * chosen by the UI version.
         */
        @Override
        public int getItemViewType(final int position) {
            if (position == 0)
                return VIEW_TYPE_HEADER;
            else if (position == getItemCount() - 1)
                return VIEW_TYPE_REDEEMED;
            else if (Config.getUIVersion() == UIVersion.v2)
                return VIEW_TYPE_ITEM_V2;
            else
                return VIEW_TYPE_ITEM;
        }

        /**
         * Creates the holder that matches each view type. The classic card layout also depends on
         * the same shared-UI flags that choose the fragment layout.
         */
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view;

            if (viewType == VIEW_TYPE_REDEEMED) {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_textview_redeeemed, parent, false);
                return new RedeemedViewHolder(view);
            } else if (viewType == VIEW_TYPE_HEADER) {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_app_header, parent, false);
                return new HeaderViewHolder(view);
            } else if (viewType == VIEW_TYPE_ITEM_V2) {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_mutual_fund_v2, parent, false);
                return new InvestmentViewHolderV2(view);
            } else {
                if (Config.IS_COMMON || Config.IS_CUSTOM_WITH_COMMON_UI)
                    view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_mutual_fund, parent, false);
                else
                    view = LayoutInflater.from(parent.getContext()).inflate(R.layout.custom_item_mutual_fund, parent, false);
                return new InvestmentViewHolder(view);
            }
        }

        /**
         * Binds by view type. For cards, adapter position p reads investmentList.get(p - 1)
         * because of the header row. Every view a card touches is set or reset here, because
         * holders are recycled between positions.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {

            if (getItemViewType(position) == VIEW_TYPE_REDEEMED) {
                final RedeemedViewHolder redeemedViewHolder = (RedeemedViewHolder) viewHolder;

                // The redeemed link is hidden when this screen is already showing redeemed
                // holdings.
                if (getActivity().getIntent().getBooleanExtra("view_redeemed", false)) {
                    redeemedViewHolder.tvRedeemedTransactions.setVisibility(View.GONE);
                }

                // The host must be MyInvestmentsActivityV2 under v2 and MyInvestmentsActivity
                // otherwise, or the cast throws. A non-empty goalId hides the link in goal-mapping
                // mode.
                if (Config.getUIVersion() == UIVersion.v2) {
                    if (!TextUtils.isEmpty(((MyInvestmentsActivityV2) getActivity()).goalId)) {
                        redeemedViewHolder.tvRedeemedTransactions.findViewById(R.id.tvRedeemedTransactions).setVisibility(View.GONE);
                    }
                } else {
                    if (!TextUtils.isEmpty(((MyInvestmentsActivity) getActivity()).goalId)) {
                        redeemedViewHolder.tvRedeemedTransactions.findViewById(R.id.tvRedeemedTransactions).setVisibility(View.GONE);
                    }
                }

                // Opens the same investments screen again with "view_redeemed" set, which the
                // checks above and the card binding read from the intent.
                redeemedViewHolder.tvRedeemedTransactions.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (Config.getUIVersion() == UIVersion.v2) {

                            Intent goalRedeemed = new Intent(getActivity(), MyInvestmentsActivityV2.class);
                            goalRedeemed.putExtra("view_redeemed", true);
                            startActivity(goalRedeemed);

                        } else {
                            Intent goalRedeemed = new Intent(getActivity(), MyInvestmentsActivity.class);
                            goalRedeemed.putExtra("view_redeemed", true);
                            startActivity(goalRedeemed);
                        }
                    }
                });
            } else if (getItemViewType(position) == VIEW_TYPE_HEADER) {
                // The header is filled by Utility.setHeader from its three text views.
                HeaderViewHolder holder = (HeaderViewHolder) viewHolder;
                Utility.setHeader(getActivity(), holder.tvGroupHeadName, holder.tvGroupHeadEmail, holder.tvAdvisor);
            } else if (getItemViewType(position) == VIEW_TYPE_ITEM_V2) {

                final InvestmentViewHolderV2 holder = (InvestmentViewHolderV2) viewHolder;
                // Position p holds holding p - 1. For example, position 1 is the first holding.
                final InvestmentBean investmentBean = investmentList.get(position - 1);
                StringBuilder folioText;
                folioText = new StringBuilder("Folio # " + investmentBean.getFolioNumber());
                // Only the first true flag, in the order SIP, STP, SWP, is shown. The same tag is
                // kept on the holder and later sent as the "sipStp" cart extra.
                if (investmentBean.isSIP()) {
                    folioText.append(" (SIP)");
                    holder.sipOrSTP = "(SIP)";
                } else if (investmentBean.isSTP()) {
                    folioText.append(" (STP)");
                    holder.sipOrSTP = "(STP)";
                } else if (investmentBean.isSWP()) {
                    folioText.append(" (SWP)");
                    holder.sipOrSTP = "(SWP)";
                } else {
                    // Cleared so a recycled holder does not pass on the tag of the last holding it
                    // showed.
                    holder.sipOrSTP = null;
                }
                holder.folioNumber.setText(folioText);
                holder.schemeName.setText(investmentBean.getSchemeName());
                holder.tvAssetType.setText(investmentBean.getAssetType());
                holder.nav.setText("₹" + Utility.currencyFormat(investmentBean.getNav()));

                displayHighLow(investmentBean, holder, position);
                if (!TextUtils.isEmpty(investmentBean.getStartDate()))
                    holder.tvStartDate.setText(investmentBean.getStartDate());

                // replace removes every "MF-", so "MF-Equity" is shown as "Equity".
                holder.assetClass.setText(investmentBean.getSchemeType().replace("MF-", ""));

                // Redeemed holdings show "-" in place of CAGR. Otherwise the color is chosen by
                // whether the CAGR text contains a minus sign.
                if (getActivity().getIntent().getBooleanExtra("view_redeemed", false)) {
                    holder.tvCagr.setText("-");
                } else {
                    holder.tvCagr.setText(investmentBean.getCagr() + " P.A.");

                    if (investmentBean.getCagr().contains("-")) {
                        holder.tvCagr.setTextColor(ContextCompat.getColor(getActivity(), R.color.F03233
                        ));
                    } else {
                        holder.tvCagr.setTextColor(ContextCompat.getColor(getActivity(), R.color.color_23BC26));
                    }
                }

                holder.lastTrxDate.setText(investmentBean.getLastTransactionDate());
                holder.tvNetGainLoss.setText("₹" + Utility.currencyFormat(investmentBean.getProfitLoss()));

                // With no risk name yet, the bean gets "-" and the spinner stays visible. A later
                // rebind, for example after fetchHighLow, then takes the first branch.
                if (investmentBean.getRiskCategory() != null) {
                    holder.progressRisk.setVisibility(View.GONE);
                    holder.riskCategory.setTextColor(Utility.getRiskColor(getActivity(), investmentBean.getRiskCategory()));
                    holder.riskCategory.setText(investmentBean.getRiskCategory());
                } else {
                    investmentBean.setRiskCategory("-");
                    holder.progressRisk.setVisibility(View.VISIBLE);
                }

                // Gain or loss as a percentage of cost. For example, current 11000 and cost 10000
                // give (11000 - 10000) / 10000 * 100 = 10.00%.
                Double gainLossPercent = (investmentBean.getCurrentValue() - investmentBean.getCostValue()) / investmentBean.getCostValue() * 100;
                holder.xirr.setText(String.format("%.2f", gainLossPercent) + "%");

                if (investmentBean.getXirr().contains("-")) {
                    holder.xirr.setTextColor(ContextCompat.getColor(getActivity(), R.color.F03233));
                } else {
                    holder.xirr.setTextColor(ContextCompat.getColor(getActivity(), R.color.color_23BC26));
                }

                // Done through the helper so that both card types format the cost the same way.
                displayCostValue(investmentBean, holder);
                holder.currentValue.setText("₹" + Utility.currencyFormat(investmentBean.getCurrentValue()));

                // Transactions are offered only in individual portfolio view; in group view the
                // button is hidden.
                if (individualPortfolioView) {
                    holder.rlTransact.setVisibility(View.VISIBLE);
                    holder.rlTransact.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            // The action is chosen by the button's label, which the goal-mapping
                            // block further down sets. Labels such as "ALREADY MAPPED" match
                            // neither branch, so a tap does nothing.
                            if (holder.tvTransact.getText().toString().equalsIgnoreCase("MAP TO TARGET")) {
                                if (Config.getUIVersion() == UIVersion.v2) {
                                    mapGoalToScheme(((MyInvestmentsActivityV2) getActivity()).goalId, investmentBean.getActualFolio(), investmentBean.getSchemeId());
                                } else {
                                    mapGoalToScheme(((MyInvestmentsActivity) getActivity()).goalId, investmentBean.getActualFolio(), investmentBean.getSchemeId());
                                }
                            } else if (holder.tvTransact.getText().toString().equalsIgnoreCase("TRANSACT")) {
                                // Option indexes depend on permissions: Buy Lumpsum is 0 and Buy
                                // SIP is 1. Sell is 2 if allowed, and Switch comes after it if
                                // allowed.
                                ArrayList<String> optionList = new ArrayList<>();
                                optionList.add("Buy Lumpsum");
                                optionList.add("Buy SIP");

                                if (Utility.allowSell(getActivity()))
                                    optionList.add("Sell");

                                if (Utility.allowSwitch(getActivity()))
                                    optionList.add("Switch");

                                ListDialogFragment dialogFragment = ListDialogFragment.newInstance("", "", optionList);
                                dialogFragment.setListDialogListener(new ListDialogFragment.ListDialogListener() {
                                    @Override
                                    public void onItemSelected(int position) {

                                        // Indexes 0 and 1 always mean the two buy options, which
                                        // go to the purchase cart with the scheme and folio.
                                        if (position == 0 || position == 1) {
                                            Intent cartIntent = new Intent(getActivity(), AddToCartActivity.class);

                                            if (position == 0)
                                                cartIntent.putExtra("sub_txn_type", "N"); //NEW PURCHASE
                                            else
                                                cartIntent.putExtra("sub_txn_type", "S"); //SIP PURCHASE

                                            cartIntent.putExtra("sid", investmentBean.getSchemeId());
                                            cartIntent.putExtra("folio", investmentBean.getActualFolio());
                                            startActivity(cartIntent);
                                        } else if (position == 2 || position == 3) {
                                            Intent cartIntent = new Intent(getActivity(), AddToRedeemSwitchCartActivity.class);
                                            // Index 2 is Sell only if selling is allowed;
                                            // otherwise it is Switch. For example, with sell off
                                            // and switch on, the list is [Buy Lumpsum, Buy SIP,
                                            // Switch], and picking 2 sends "W".
                                            if (position == 2 && Utility.allowSell(getActivity()))
                                                cartIntent.putExtra("sub_txn_type", "R"); //Redemption
                                            else
                                                cartIntent.putExtra("sub_txn_type", "W"); //Switch

                                            cartIntent.putExtra("sid", investmentBean.getSchemeId());
                                            cartIntent.putExtra("investorName", investmentBean.getInvestorName());
                                            cartIntent.putExtra("folio", investmentBean.getActualFolio());
                                            cartIntent.putExtra("currentValue", investmentBean.getCurrentValue());
                                            cartIntent.putExtra("balanceUnits", investmentBean.getBalanceUnits());
                                            cartIntent.putExtra("sipStp", holder.sipOrSTP);
                                            cartIntent.putExtra("currentNavDate", investmentBean.getCurrentNavDate());
                                            startActivity(cartIntent);
                                        }
                                    }
                                });
                                // Shown through the activity's platform fragment manager, so the
                                // host activity has to be attached when the button is tapped.
                                dialogFragment.show(getActivity().getFragmentManager(), "ListDialog");
                            }
                        }
                    });
                } else {
                    holder.rlTransact.setVisibility(View.GONE);
                }

                // Passing null views and bean makes getSchemeDetails open the scheme detail
                // screen, not update the card.
                holder.rlDetails.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        getSchemeDetails("" + investmentBean.getSchemeId(), null, null, null, 0);
                    }
                });

                // getMappedGoalName must not be null, because trim is called on it. Blank or
                // whitespace-only names are shown as "NA".
                if (TextUtils.isEmpty(investmentBean.getMappedGoalName().trim())) {
                    holder.mappedGoalName.setText("NA");
                    holder.mappedGoalName.setTextColor(ContextCompat.getColor(getActivity(), R.color.app_orange));
                } else {
                    holder.mappedGoalName.setText(investmentBean.getMappedGoalName());
                    holder.mappedGoalName.setTextColor(ContextCompat.getColor(getActivity(), R.color.black));
                }

                // Expands or collapses this card. When it expands, the card expanded before it is
                // collapsed through its bean and rebound, so at most one card is expanded at a
                // time.
                holder.rlMain.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // The expanded state is read from the view here, but stored in the bean so
                        // that later binds can restore it.
                        if (holder.llDetails.getVisibility() == View.GONE) {
                            holder.llDetails.setVisibility(View.VISIBLE);
                            holder.imgExpandCollapse.setRotation(0);
                            investmentBean.setExpanded(true);

                            // Position 0 means nothing is open yet. The same position is skipped
                            // so the card does not collapse itself.
                            if (currentPositionOpen != 0 && currentPositionOpen != position) {
                                investmentList.get(currentPositionOpen - 1).setExpanded(false);
                                notifyItemChanged(currentPositionOpen);
                            }
                            // Position is captured from this bind. If rows are inserted or moved
                            // before a tap, this captured value may no longer match the row's
                            // current position.
                            currentPositionOpen = position;
                            investmentList.get(currentPositionOpen - 1).setExpanded(true);
                        } else {
                            holder.llDetails.setVisibility(View.GONE);
                            holder.imgExpandCollapse.setRotation(180);
                            investmentBean.setExpanded(false);
                        }
                    }
                });

                // In goal-mapping mode (host has a non-empty goalId), the button becomes "ALREADY
                // MAPPED" for mapped holdings and "MAP TO TARGET" otherwise. The click handler
                // above reads this label.
                if (Config.getUIVersion() == UIVersion.v2) {
                    if (getActivity() instanceof MyInvestmentsActivityV2 &&
                            !TextUtils.isEmpty(((MyInvestmentsActivityV2) getActivity()).goalId)) {

                        if (!TextUtils.isEmpty(investmentBean.getMappedGoalName())) {
                            holder.tvTransact.setText("ALREADY MAPPED");
                            holder.rlTransact.setBackgroundColor(Color.parseColor("#4C564E"));
                        } else {
                            holder.tvTransact.setText("MAP TO TARGET");
                            holder.rlTransact.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.color_23BC26));
                        }
                    }
                } else {
                    if (getActivity() instanceof MyInvestmentsActivity &&
                            !TextUtils.isEmpty(((MyInvestmentsActivity) getActivity()).goalId)) {

                        if (!TextUtils.isEmpty(investmentBean.getMappedGoalName())) {
                            holder.tvTransact.setText("ALREADY MAPPED");
                            holder.rlTransact.setBackgroundColor(Color.parseColor("#4C564E"));
                        } else {
                            holder.tvTransact.setText("MAP TO TARGET");
                            holder.rlTransact.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.color_23BC26));
                        }
                    }
                }

                // The bean's stored state is applied last, so recycled views match their holding
                // whatever the view looked like before.
                if (investmentBean.isExpanded()) {
                    holder.llDetails.setVisibility(View.VISIBLE);
                    holder.imgExpandCollapse.setRotation(0);
                } else {
                    holder.llDetails.setVisibility(View.GONE);
                    holder.imgExpandCollapse.setRotation(180);
                }

                // Uses the same AMC-id-plus-folio key that fetchAllFoliosForAmc builds. If there
                // is no entry yet, get returns null and the TextView shows empty text until the
                // names load and the list is rebound.
                holder.tvUserName.setText(folioInvestorNames.get(investmentBean.getAmcId() + investmentBean.getFolioNumber()));
                holder.progressUserName.setVisibility(View.GONE);

            } else {
                // Classic card binding follows the v2 branch, with these differences: an AMC logo,
                // balance units, a hidden CAGR row for redeemed holdings, an uncolored CAGR, and
                // XIRR text in place of the computed gain percentage.
                final InvestmentViewHolder holder = (InvestmentViewHolder) viewHolder;
                final InvestmentBean investmentBean = investmentList.get(position - 1);
                StringBuilder folioText;
                folioText = new StringBuilder("Folio # " + investmentBean.getFolioNumber());
                if (investmentBean.isSIP()) {
                    folioText.append(" (SIP)");
                    holder.sipOrSTP = "(SIP)";
                } else if (investmentBean.isSTP()) {
                    folioText.append(" (STP)");
                    holder.sipOrSTP = "(STP)";
                } else if (investmentBean.isSWP()) {
                    folioText.append(" (SWP)");
                    holder.sipOrSTP = "(SWP)";
                } else {
                    holder.sipOrSTP = null;
                }
                holder.folioNumber.setText(folioText);
                holder.schemeName.setText(investmentBean.getSchemeName());
                holder.nav.setText("₹" + Utility.currencyFormat(investmentBean.getNav()));

                displayHighLow(investmentBean, holder, position);
                if (!TextUtils.isEmpty(investmentBean.getStartDate()))
                    holder.tvStartDate.setText(investmentBean.getStartDate());

                // Picasso loads the AMC logo asynchronously from the URL Utility builds from the
                // AMC id.
                Picasso.with(getActivity()).load(Utility.getImageUrl(investmentBean.getAmcId())).into(holder.imgBank);
                holder.assetClass.setText(investmentBean.getSchemeType().replace("MF-", ""));
                // getBalanceUnits must not be null here, because toString is called on it.
                holder.balanceUnits.setText(investmentBean.getBalanceUnits().toString());

                // For redeemed holdings the whole CAGR row is hidden, where the v2 card shows "-".
                if (getActivity().getIntent().getBooleanExtra("view_redeemed", false))
                    holder.rlCagr.setVisibility(View.GONE);
                else
                    holder.tvCagr.setText(investmentBean.getCagr() + " P.A.");

                holder.lastTrxDate.setText(investmentBean.getLastTransactionDate());
                holder.tvNetGainLoss.setText("₹" + Utility.currencyFormat(investmentBean.getProfitLoss()));

                if (investmentBean.getRiskCategory() != null) {
                    holder.progressRisk.setVisibility(View.GONE);
                    holder.riskCategory.setTextColor(Utility.getRiskColor(getActivity(), investmentBean.getRiskCategory()));
                    holder.riskCategory.setText(investmentBean.getRiskCategory());
                } else {
                    investmentBean.setRiskCategory("-");
                    holder.progressRisk.setVisibility(View.VISIBLE);
                }

                // XIRR is shown as the bean's own text with a per-annum suffix, without the color
                // rule the v2 card applies.
                holder.xirr.setText(investmentBean.getXirr() + " P.A.");

                displayCostValue(investmentBean, holder);
                holder.currentValue.setText("₹" + Utility.currencyFormat(investmentBean.getCurrentValue()));

                // Same transact flow as the v2 card: the label chooses between goal mapping and
                // the buy/sell/switch dialog.
                if (individualPortfolioView) {
                    holder.rlTransact.setVisibility(View.VISIBLE);
                    holder.rlTransact.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            if (holder.tvTransact.getText().toString().equalsIgnoreCase("MAP TO TARGET")) {
                                if (Config.getUIVersion() == UIVersion.v2) {
                                    mapGoalToScheme(((MyInvestmentsActivityV2) getActivity()).goalId, investmentBean.getActualFolio(), investmentBean.getSchemeId());
                                } else {
                                    mapGoalToScheme(((MyInvestmentsActivity) getActivity()).goalId, investmentBean.getActualFolio(), investmentBean.getSchemeId());
                                }
                            } else if (holder.tvTransact.getText().toString().equalsIgnoreCase("TRANSACT")) {
                                ArrayList<String> optionList = new ArrayList<>();
                                optionList.add("Buy Lumpsum");
                                optionList.add("Buy SIP");

                                if (Utility.allowSell(getActivity()))
                                    optionList.add("Sell");

                                if (Utility.allowSwitch(getActivity()))
                                    optionList.add("Switch");

                                // Option indexes follow the same permission-dependent order as in
                                // the v2 card.
                                ListDialogFragment dialogFragment = ListDialogFragment.newInstance("", "", optionList);
                                dialogFragment.setListDialogListener(new ListDialogFragment.ListDialogListener() {
                                    @Override
                                    public void onItemSelected(int position) {

                                        if (position == 0 || position == 1) {
                                            Intent cartIntent = new Intent(getActivity(), AddToCartActivity.class);

                                            if (position == 0)
                                                cartIntent.putExtra("sub_txn_type", "N"); //NEW PURCHASE
                                            else
                                                cartIntent.putExtra("sub_txn_type", "S"); //SIP PURCHASE

                                            cartIntent.putExtra("sid", investmentBean.getSchemeId());
                                            cartIntent.putExtra("folio", investmentBean.getActualFolio());
                                            startActivity(cartIntent);
                                        } else if (position == 2 || position == 3) {
                                            Intent cartIntent = new Intent(getActivity(), AddToRedeemSwitchCartActivity.class);
                                            // Index 2 means Sell only when selling is allowed;
                                            // otherwise it is the Switch entry.
                                            if (position == 2 && Utility.allowSell(getActivity()))
                                                cartIntent.putExtra("sub_txn_type", "R"); //Redemption
                                            else
                                                cartIntent.putExtra("sub_txn_type", "W"); //Switch

                                            cartIntent.putExtra("sid", investmentBean.getSchemeId());
                                            cartIntent.putExtra("investorName", investmentBean.getInvestorName());
                                            cartIntent.putExtra("folio", investmentBean.getActualFolio());
                                            cartIntent.putExtra("currentValue", investmentBean.getCurrentValue());
                                            cartIntent.putExtra("balanceUnits", investmentBean.getBalanceUnits());
                                            cartIntent.putExtra("sipStp", holder.sipOrSTP);
                                            cartIntent.putExtra("currentNavDate", investmentBean.getCurrentNavDate());
                                            startActivity(cartIntent);
                                        }
                                    }
                                });
                                dialogFragment.show(getActivity().getFragmentManager(), "ListDialog");
                            }
                        }
                    });
                } else {
                    holder.rlTransact.setVisibility(View.GONE);
                }

                // Opens the scheme detail screen through getSchemeDetails with null views and
                // bean.
                holder.rlDetails.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        getSchemeDetails("" + investmentBean.getSchemeId(), null, null, null, 0);
                    }
                });

                // Blank goal names are shown as "NA" in orange; mapped names are shown in black.
                if (TextUtils.isEmpty(investmentBean.getMappedGoalName().trim())) {
                    holder.mappedGoalName.setText("NA");
                    holder.mappedGoalName.setTextColor(ContextCompat.getColor(getActivity(), R.color.app_orange));
                } else {
                    holder.mappedGoalName.setText(investmentBean.getMappedGoalName());
                    holder.mappedGoalName.setTextColor(ContextCompat.getColor(getActivity(), R.color.black));
                }

                // Same single-open expand rule as the v2 card, sharing currentPositionOpen, so
                // both card types take part in it.
                holder.rlMain.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        if (holder.llDetails.getVisibility() == View.GONE) {
                            holder.llDetails.setVisibility(View.VISIBLE);
                            holder.imgExpandCollapse.setRotation(0);
                            investmentBean.setExpanded(true);

                            // Collapses the previously open card through its bean and a rebind,
                            // unless nothing is open or it is this card.
                            if (currentPositionOpen != 0 && currentPositionOpen != position) {
                                investmentList.get(currentPositionOpen - 1).setExpanded(false);
                                notifyItemChanged(currentPositionOpen);
                            }
                            currentPositionOpen = position;
                            investmentList.get(currentPositionOpen - 1).setExpanded(true);
                        } else {
                            holder.llDetails.setVisibility(View.GONE);
                            holder.imgExpandCollapse.setRotation(180);
                            investmentBean.setExpanded(false);
                        }
                    }
                });

                // Goal-mapping labels are set only when the host carries a goalId; the cast is
                // guarded by instanceof.
                if (Config.getUIVersion() == UIVersion.v2) {
                    if (getActivity() instanceof MyInvestmentsActivityV2 &&
                            !TextUtils.isEmpty(((MyInvestmentsActivityV2) getActivity()).goalId)) {

                        if (!TextUtils.isEmpty(investmentBean.getMappedGoalName())) {
                            holder.tvTransact.setText("ALREADY MAPPED");
                            holder.rlTransact.setBackgroundColor(Color.parseColor("#4C564E"));
                        } else {
                            holder.tvTransact.setText("MAP TO TARGET");
                            holder.rlTransact.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.color_23BC26));
                        }
                    }
                } else {
                    if (getActivity() instanceof MyInvestmentsActivity &&
                            !TextUtils.isEmpty(((MyInvestmentsActivity) getActivity()).goalId)) {

                        if (!TextUtils.isEmpty(investmentBean.getMappedGoalName())) {
                            holder.tvTransact.setText("ALREADY MAPPED");
                            holder.rlTransact.setBackgroundColor(Color.parseColor("#4C564E"));
                        } else {
                            holder.tvTransact.setText("MAP TO TARGET");
                            holder.rlTransact.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.color_23BC26));
                        }
                    }
                }

                // Restores the expanded state from the bean so recycled classic cards show the
                // right state.
                if (investmentBean.isExpanded()) {
                    holder.llDetails.setVisibility(View.VISIBLE);
                    holder.imgExpandCollapse.setRotation(0);
                } else {
                    holder.llDetails.setVisibility(View.GONE);
                    holder.imgExpandCollapse.setRotation(180);
                }

                // Looked up with the same key built from AMC id and folio. The spinner is hidden
                // at once, even when no name has loaded yet.
                holder.tvUserName.setText(folioInvestorNames.get(investmentBean.getAmcId() + investmentBean.getFolioNumber()));
                holder.progressUserName.setVisibility(View.GONE);
            }
        }

        /**
         * Holds the footer link that opens redeemed holdings.
         */
        public class RedeemedViewHolder extends RecyclerView.ViewHolder {
            TextView tvRedeemedTransactions;

            public RedeemedViewHolder(View itemView) {
                super(itemView);
                tvRedeemedTransactions = itemView.findViewById(R.id.tvRedeemedTransactions);
            }
        }

        /**
         * Holds the three header text views that Utility.setHeader fills.
         */
        public class HeaderViewHolder extends RecyclerView.ViewHolder {
            TextView tvGroupHeadName, tvGroupHeadEmail, tvAdvisor;

            public HeaderViewHolder(View itemView) {
                super(itemView);
                tvGroupHeadName = itemView.findViewById(R.id.tvGroupHeadName);
                tvGroupHeadEmail = itemView.findViewById(R.id.tvGroupHeadEmail);
                tvAdvisor = itemView.findViewById(R.id.tvAdvisor);
            }
        }

        /**
         * Caches the views of a v2 card. Fields with no matching id in the layout are null, so
         * binding must not use them on this holder.
         */
        public class InvestmentViewHolderV2 extends RecyclerView.ViewHolder {
            /**
             * SIP, STP or SWP tag from the last bind, or null. The transact dialog sends it to the
             * redeem/switch cart.
             */
            private String sipOrSTP;
            private TextView folioNumber, tvAssetType, schemeName, nav, high52, low52, assetClass, balanceUnits,
                    lastTrxDate, riskCategory, xirr, netInvestment, currentValue,
                    mappedGoalName, tvNetGainLoss, tvTransact, tvStartDate, tvCagr;
            private ProgressBar progressUserName, progressRisk, high52Progress, low52Progress;
            private RelativeLayout rlMain, rlDetails, rlTransact,rlCagr;
            private LinearLayout llDetails;
            private ImageView imgExpandCollapse;
            private TextView tvUserName;

            public InvestmentViewHolderV2(View view) {
                super(view);
                folioNumber = view.findViewById(R.id.folio_number);
                tvAssetType = view.findViewById(R.id.tvAssetType);
                schemeName = view.findViewById(R.id.scheme_name);
                nav = view.findViewById(R.id.nav);
                high52 = view.findViewById(R.id.high52);
                low52 = view.findViewById(R.id.low52);
                high52Progress = view.findViewById(R.id.high52Progress);
                low52Progress = view.findViewById(R.id.low52Progress);
                assetClass = view.findViewById(R.id.asset_class);
                balanceUnits = view.findViewById(R.id.balance_units);
                lastTrxDate = view.findViewById(R.id.last_trx_date);
                riskCategory = view.findViewById(R.id.risk_category);
                xirr = view.findViewById(R.id.xirr);
                netInvestment = view.findViewById(R.id.net_investment);
                currentValue = view.findViewById(R.id.current_value);
                mappedGoalName = view.findViewById(R.id.goal_name);
                tvNetGainLoss = view.findViewById(R.id.tvNetGainLoss);
                tvTransact = view.findViewById(R.id.tvTransact);
                tvStartDate = view.findViewById(R.id.tvStartDate);
                rlMain = view.findViewById(R.id.rlMain);
                llDetails = view.findViewById(R.id.llDetails);
                imgExpandCollapse = view.findViewById(R.id.imgExpandCollapse);
                rlDetails = view.findViewById(R.id.rlDetails);
                rlTransact = view.findViewById(R.id.rlTransact);
                tvUserName = view.findViewById(R.id.tvUserName);
                progressUserName = view.findViewById(R.id.progressUserName);
                progressRisk = view.findViewById(R.id.progressRisk);
                tvCagr = view.findViewById(R.id.tvCagr);
                rlCagr = view.findViewById(R.id.rlCagr);
            }
        }

        /**
         * Caches the views of a classic card. It adds the AMC logo view and has no asset type
         * text.
         */
        public class InvestmentViewHolder extends RecyclerView.ViewHolder {
            private String sipOrSTP;
            private TextView folioNumber, schemeName, nav, high52, low52, assetClass, balanceUnits,
                    lastTrxDate, riskCategory, xirr, netInvestment, currentValue,
                    mappedGoalName, tvNetGainLoss, tvTransact, tvStartDate,tvCagr;
            private ProgressBar progressUserName, progressRisk, high52Progress, low52Progress;
            private RelativeLayout rlMain, rlDetails, rlCagr,rlTransact;
            private LinearLayout llDetails;
            private ImageView imgExpandCollapse, imgBank;
            private TextView tvUserName;

            public InvestmentViewHolder(View view) {
                super(view);
                folioNumber = view.findViewById(R.id.folio_number);
                schemeName = view.findViewById(R.id.scheme_name);
                nav = view.findViewById(R.id.nav);
                high52 = view.findViewById(R.id.high52);
                low52 = view.findViewById(R.id.low52);
                high52Progress = view.findViewById(R.id.high52Progress);
                low52Progress = view.findViewById(R.id.low52Progress);
                assetClass = view.findViewById(R.id.asset_class);
                balanceUnits = view.findViewById(R.id.balance_units);
                lastTrxDate = view.findViewById(R.id.last_trx_date);
                riskCategory = view.findViewById(R.id.risk_category);
                xirr = view.findViewById(R.id.xirr);
                netInvestment = view.findViewById(R.id.net_investment);
                currentValue = view.findViewById(R.id.current_value);
                mappedGoalName = view.findViewById(R.id.goal_name);
                tvNetGainLoss = view.findViewById(R.id.tvNetGainLoss);
                tvTransact = view.findViewById(R.id.tvTransact);
                tvStartDate = view.findViewById(R.id.tvStartDate);
                imgBank = view.findViewById(R.id.imgBank);
                rlMain = view.findViewById(R.id.rlMain);
                llDetails = view.findViewById(R.id.llDetails);
                imgExpandCollapse = view.findViewById(R.id.imgExpandCollapse);
                rlDetails = view.findViewById(R.id.rlDetails);
                rlTransact = view.findViewById(R.id.rlTransact);
                tvUserName = view.findViewById(R.id.tvUserName);
                progressUserName = view.findViewById(R.id.progressUserName);
                progressRisk = view.findViewById(R.id.progressRisk);
                tvCagr = view.findViewById(R.id.tvCagr);
                rlCagr = view.findViewById(R.id.rlCagr);
            }
        }
    }
}
