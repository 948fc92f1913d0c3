/*
 * Builds the investor home dashboard. It picks a layout from Config flags, binds views in init,
 * and starts several network requests: portfolio value, one article, recommended funds, and
 * gateway info, which then calls the home service. Each request's callback writes its results into
 * SessionUtil keys and updates the views. SessionUtil is the shared state. refreshPage, the
 * card-count checks, setAccountStatus and the click handlers all read the session keys these
 * callbacks write, so order matters. For example, GWNAME must be saved before callHomeService
 * reads it. Choosing a group member rewrites the session's current-investor keys, clears the
 * cached value and re-renders the page.
 */
package com.fenvora.finnsys.fragment;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.fenvora.finnsys.R;
import com.fenvora.finnsys.activity.ArticleDetailsActivity;
import com.fenvora.finnsys.activity.AssetAllocationActivity;
import com.fenvora.finnsys.activity.CalculatorActivity;
import com.fenvora.finnsys.activity.CartActivity;
import com.fenvora.finnsys.activity.GoalsActivity;
import com.fenvora.finnsys.activity.HomeActivity;
import com.fenvora.finnsys.activity.MyPurseActivity;
import com.fenvora.finnsys.activity.PanDetailsActivity;
import com.fenvora.finnsys.activity.SearchResultsActivity;
import com.fenvora.finnsys.activity.SelectInvestorActivity;
import com.fenvora.finnsys.api.GenericCallBackWrapper;
import com.fenvora.finnsys.api.GenericResponseInterface;
import com.fenvora.finnsys.api.RestClient;
import com.fenvora.finnsys.common.Config;
import com.fenvora.finnsys.common.DialogUtil;
import com.fenvora.finnsys.common.IFragmentVisibleListener;
import com.fenvora.finnsys.common.NetworkUtil;
import com.fenvora.finnsys.common.SessionUtil;
import com.fenvora.finnsys.common.Utility;
import com.fenvora.finnsys.model.KycStatusEnum;
import com.fenvora.finnsys.model.response.CheckKycResponse;
import com.github.mikephil.charting.utils.Utils;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * {@link DashboardFragment} is a {@link Fragment} subclass.
 * Use the {@link DashboardFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class DashboardFragment extends Fragment implements View.OnClickListener, IFragmentVisibleListener {

    /**
     * Header labels for the summed portfolio value and its CAGR, plus the heading shown above the
     * account-status card; refreshPage hides or shows that heading together with the card.
     */
    private TextView tvCurrentValue, tvCagr, tvAccountStatusLabel;
    /**
     * Pull-to-refresh container; its listener reruns the value, gateway/home, article and
     * recommended-fund requests.
     */
    private SwipeRefreshLayout swipeToRefresh;
    private TextView tvTitle, tvDescription, tvAdvisorName, tvDescription2, tvPostType, tvGoalCount, tvRecommendedFunds, tvCartCount, tvCartDetails, tvCartPendingItems, tvAccountStatus, tvStatusDetails, tvGoalsToTrack, tvAccountAction, tvGoodInvesting;
    private ImageView imgNews, imgAccountStatus;
    private CardView cvArticle, cvAccountStatus;
    private RelativeLayout rlNoGoalPresent, rlGoalPresent;
    private HorizontalScrollView scrollRecommendedFunds;

    /**
     * Display names for the group-member picker. Index 0 is always the primary investor, then the
     * secondary investors in stored JSON order, then "All Members" when groupId exists.
     * onItemSelected relies on this order to map a picked position back to a secondaryInvestors
     * entry.
     */
    private ArrayList<String> userList;
    /**
     * Spinners shown while a value request is in flight and cleared by its callbacks.
     */
    private ProgressBar progressCurrentValue, progressCagr;
    private LinearLayout llCartCount;

    public DashboardFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment DashboardFragment.
     */
    public static DashboardFragment newInstance() {
        return new DashboardFragment();
    }

    /**
     * Uses the common layout when either Config flag is set, otherwise the custom one. Both
     * layouts must contain every id that init, refreshPage and the count checks look up, because
     * the lookups are dereferenced without null checks.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        if (Config.IS_COMMON || Config.IS_CUSTOM_WITH_COMMON_UI) {
            return inflater.inflate(R.layout.fragment_dashboard, container, false);
        } else {
            return inflater.inflate(R.layout.custom_fragment_dashboard, container, false);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // init runs here rather than in onCreateView because it needs getView(), which only
        // returns the inflated view after onCreateView has returned it.
        init();
    }

    private void init() {
        swipeToRefresh = getView().findViewById(R.id.dashboard_fragment);

        // Every card registered with this listener is dispatched by view id in onClick.
        getView().findViewById(R.id.cvMyPurse).setOnClickListener(this);

        getView().findViewById(R.id.cvBetterThanSavings).setOnClickListener(this);
        getView().findViewById(R.id.cvInvestFD).setOnClickListener(this);
        getView().findViewById(R.id.cvInvestTaxSavings).setOnClickListener(this);
        getView().findViewById(R.id.cvLongTermWealth).setOnClickListener(this);
        getView().findViewById(R.id.cvForMonthlyIncome).setOnClickListener(this);
        getView().findViewById(R.id.cvVeryHighRisk).setOnClickListener(this);
        getView().findViewById(R.id.cvGoals).setOnClickListener(this);
        getView().findViewById(R.id.cvCart).setOnClickListener(this);

        getView().findViewById(R.id.cvSIPCalculator).setOnClickListener(this);
        getView().findViewById(R.id.cvLumpsumCalculator).setOnClickListener(this);
        getView().findViewById(R.id.cvEmiCalculator).setOnClickListener(this);

        // Views filled by setAccountStatus with either the KYC-pending or the account-pending
        // content.
        cvAccountStatus = getView().findViewById(R.id.cvAccountStatus);
        imgAccountStatus = getView().findViewById(R.id.imgAccountStatus);
        tvAccountStatus = getView().findViewById(R.id.tvAccountStatus);
        tvStatusDetails = getView().findViewById(R.id.tvStatusDetails);
        tvAccountAction = getView().findViewById(R.id.tvAccountAction);

        cvArticle = getView().findViewById(R.id.cvArticle);
        tvGoodInvesting = getView().findViewById(R.id.tvGoodInvesting);
        // Article fields are looked up inside cvArticle, so these ids only need to be unique
        // within that card.
        tvPostType = cvArticle.findViewById(R.id.tvPostType);
        tvTitle = cvArticle.findViewById(R.id.tvTitle);
        tvDescription = cvArticle.findViewById(R.id.tvDescription);
        tvDescription2 = cvArticle.findViewById(R.id.tvDescription2);
        imgNews = cvArticle.findViewById(R.id.imgNews);
        tvAdvisorName = getView().findViewById(R.id.tvAdvisorName);
        tvRecommendedFunds = getView().findViewById(R.id.tvRecommendedFunds);
        scrollRecommendedFunds = getView().findViewById(R.id.scrollRecommendedFunds);
        rlGoalPresent = getView().findViewById(R.id.rlGoalPresent);
        rlNoGoalPresent = getView().findViewById(R.id.rlNoGoalPresent);
        tvGoalCount = getView().findViewById(R.id.tvGoalCount);
        llCartCount = getView().findViewById(R.id.llCartCount);
        tvCartCount = getView().findViewById(R.id.tvCartCount);
        tvCartDetails = getView().findViewById(R.id.tvCartDetails);
        tvCartPendingItems = getView().findViewById(R.id.tvCartPendingItems);
        tvGoalsToTrack = getView().findViewById(R.id.tvGoalsToTrack);

        progressCurrentValue = getView().findViewById(R.id.progressCurrentValue);
        progressCagr = getView().findViewById(R.id.progressCagr);
        tvAccountStatusLabel = getView().findViewById(R.id.tvAccountStatusLabel);

        // Applies only while the logged-in investor is the one being viewed and there is no
        // non-empty groupId. In that case it strips the "(Group Head)" suffix, which
        // createUserList appends only when a groupId key exists, so the greeting built from
        // current_selected_user does not carry it.
        if (Utility.getCurrentInvestorId(getActivity()).equalsIgnoreCase(Utility.getInvestorId(getActivity()))) {
            if (!SessionUtil.hasKey(getActivity(), "groupId") || TextUtils.isEmpty(SessionUtil.getValueForKey(getActivity(), "groupId"))) {
                SessionUtil.saveValueForKey(getActivity(), "current_selected_user", SessionUtil.getValueForKey(getActivity(), "current_selected_user").replace("(Group Head)", ""));
            }
        }

        // Group users get the change-user row instead of the tagline, and rlTop only becomes
        // clickable here. The member picker in onClick is therefore reachable only when groupId is
        // present.
        if (SessionUtil.hasKey(getActivity(), "groupId")) {
            getView().findViewById(R.id.tvOneStopSolution).setVisibility(View.GONE);
            getView().findViewById(R.id.llChangeUser).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.rlTop).setOnClickListener(this);
        }
        tvCurrentValue = getView().findViewById(R.id.tvCurrentValue);
        tvCagr = getView().findViewById(R.id.tvCagr);
        // Re-fetches the value once per HomeActivity refresh flag, and only when a cached value
        // already exists. The flag is then set, so a recreated fragment reuses the cache. An empty
        // cache is instead handled by refreshPage, which requests the value when current_value is
        // empty.
        if (!((HomeActivity) getActivity()).isValueRefreshed() && !TextUtils.isEmpty(SessionUtil.getValueForKey(getActivity(),"current_value"))){
            getCurrentValue();
        }

        ((HomeActivity)getActivity()).setValueRefreshed(true);

        // The library spinner is stopped immediately. Progress is then shown by
        // progressCurrentValue and by the dialog that fetchPlatformInvestorInfo opens.
        swipeToRefresh.setOnRefreshListener(() -> {

            swipeToRefresh.setRefreshing(false);
            getCurrentValue();
            fetchPlatformInvestorInfo();
            getArticle();
            getRecommendedFunds();
        });

        // The advisor name comes only from the session; nothing on this screen requests it.
        tvAdvisorName.setText(SessionUtil.getValueForKey(getActivity(),"advisor_name"));
        // Built before any click can reach rlTop, so the picker always has entries.
        createUserList();
        // Also refreshes goal and cart counts, risk profile and account status, because this
        // request chains into callHomeService.
        fetchPlatformInvestorInfo();
        getArticle();
        getRecommendedFunds();
        rlGoalPresent.setOnClickListener(this);

        // Defaults to the individual view of the logged-in investor when no selection has been
        // stored. refreshPage and the picker branch on these two keys.
        if (TextUtils.isEmpty(SessionUtil.getValueForKey(getActivity(), "individualPortfolioView")))
            SessionUtil.saveValueForKey(getActivity(), "individualPortfolioView", Boolean.toString(true));
        if (TextUtils.isEmpty(SessionUtil.getValueForKey(getActivity(), "currentInvestorId")))
            SessionUtil.saveValueForKey(getActivity(), "currentInvestorId", SessionUtil.getValueForKey(getActivity(), "investorId"));

        // Renders the cards from the cached counts right away; callHomeService calls both checks
        // again once fresh counts are saved.
        checkGoalCount();
        checkCartCount();
    }

    /**
     * Example: investorName "A", a groupId key, and secondaryInvestors
     * [{"invname":"B"},{"invname":"C"}] produce ["A (Group Head)", "B", "C", "All Members"]. If
     * the stored JSON is malformed, the exception is printed, the names added so far are kept, and
     * "All Members" is still appended.
     */
    private void createUserList() {
        userList = new ArrayList<>();
        String investorName = SessionUtil.getValueForKey(getActivity(), "investorName");
        if (SessionUtil.hasKey(getActivity(), "groupId"))
            investorName += " (Group Head)";
        userList.add(investorName);

        if (SessionUtil.hasKey(getActivity(), "secondaryInvestors")) {
            try {
                JSONArray jsonArray = new JSONArray(SessionUtil.getValueForKey(getActivity(), "secondaryInvestors"));
                for (int i = 0; i < jsonArray.length(); i++) {
                    userList.add(jsonArray.getJSONObject(i).getString("invname"));
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Appended last, so the secondary investors keep positions 1..n, matching JSON indexes
        // 0..n-1.
        if (SessionUtil.hasKey(getActivity(), "groupId"))
            userList.add("All Members");

    }

    /**
     * Posts a "pandl" request with stored credentials. It sends invid in the individual view, or
     * group_id for the whole group. It sums every result's currval, shows the total and caches it
     * in current_value, and it caches a numeric CAGR for refreshPage.
     */
    private void getCurrentValue() {
        Map<String, Object> payloadKeyValue = new HashMap<>();
        if (SessionUtil.hasKey(getActivity(), "username"))
            payloadKeyValue.put("log", SessionUtil.getValueForKey(getActivity(), "username"));
        if (SessionUtil.hasKey(getActivity(), "password")) {
            payloadKeyValue.put("pwd", SessionUtil.getValueForKey(getActivity(), "password"));
        }
        payloadKeyValue.put("svc", "pandl");
        payloadKeyValue.put("tojson", 1);
        payloadKeyValue.put("retperc", 0);
        if (Utility.isIndividualPortfolioView(getActivity()))
            payloadKeyValue.put("invid", Utility.getCurrentInvestorId(getActivity()));
        else payloadKeyValue.put("group_id", SessionUtil.getValueForKey(getActivity(), "groupId"));
        // Shown before the call. It is hidden only after the results parse successfully or in
        // onFailure.
        progressCurrentValue.setVisibility(View.VISIBLE);
        RestClient.callService(getActivity(), payloadKeyValue, new GenericCallBackWrapper(getActivity(), new GenericResponseInterface<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                // Only a non-null body whose code is 1 changes any view or session value.
                if (response.body() != null) {

                    try {
                        JSONObject jsonObj = new JSONObject(response.body());
                        if (jsonObj.getInt("code") == 1) {


                            JSONArray jArray = null;
                            double currentValue = 0;
                            try {
                                jArray = jsonObj.getJSONArray("results");
                                for (int i = 0; i < jArray.length(); i++) {

                                    // Thousands separators are removed before parsing. Example:
                                    // "1,200.50" and "800" give 2000.5. A currval that still fails
                                    // to parse throws NumberFormatException, which is caught
                                    // below, so no view is updated.
                                    currentValue = currentValue + Double.parseDouble((jArray.getJSONObject(i).getString("currval")).replaceAll(",", ""));

                                }

                                // The total is shown with a rupee sign and Utility.currencyFormat;
                                // the cached copy below keeps the raw double.
                                tvCurrentValue.setText("₹" + Utility.currencyFormat(currentValue));

                                // optString returns an empty string when "cagr" is missing, so the
                                // whole CAGR block is skipped and the label keeps its previous
                                // text.
                                String cagr = jsonObj.optString("cagr");

                                if (!cagr.trim().equalsIgnoreCase("")) {
                                    // Validates the format by stripping "%", commas, dots and one
                                    // leading minus, then requiring digits only. Example:
                                    // "-12.34%" reduces to "1234", passes, and shows "-12.34%
                                    // P.A.". A word such as "NA" fails and shows "N/A" in red.
                                    if (!TextUtils.isDigitsOnly(cagr.replace("%", "")
                                            .replace(",", "")
                                            .replace(".", "")
                                            .replaceFirst("^-", ""))) {
                                        tvCagr.setText("N/A");
                                        tvCagr.setTextColor(ContextCompat.getColor(getActivity(), R.color.app_red));
                                    } else {
                                        tvCagr.setText(cagr + " P.A.");
                                        if (getActivity() != null) {
                                            // The sign picks the colour. Example: "-12.34%" parses
                                            // to -12.34 and turns red; zero or above uses the
                                            // green resource.
                                            if (Double.parseDouble(cagr.replace("%", "").replace(",", "")) >= 0)
                                                tvCagr.setTextColor(ContextCompat.getColor(getActivity(), R.color.color_23BC26));
                                            else
                                                tvCagr.setTextColor(ContextCompat.getColor(getActivity(), R.color.app_red));

                                            // Only a CAGR that passed the numeric check is cached,
                                            // so refreshPage can redraw it without another
                                            // request.
                                            SessionUtil.saveValueForKey(getActivity(), "cagr", jsonObj.optString("cagr"));
                                        }
                                    }
                                }
                                // Both spinners are hidden together, even when the CAGR was blank
                                // and left unchanged.
                                progressCagr.setVisibility(View.GONE);
                                progressCurrentValue.setVisibility(View.GONE);

                                // Stored as Double's string form, for example "2000.5".
                                // refreshPage parses it back with Double.parseDouble.
                                if (getActivity() != null)
                                    SessionUtil.saveValueForKey(getActivity(), "current_value", currentValue + "");
                                // Reveals the value row only after a successful load and wires the
                                // header tap to asset allocation.
                                setInitialState();

                            } catch (JSONException | NumberFormatException e) {
                                e.printStackTrace();
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onResponseError() {

            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                // The callback can arrive after the fragment has detached; getString and the
                // dialog both need an attached activity.
                if (getActivity() != null) {
                    // The message is the resource prefix followed by the throwable's own message.
                    String errorMessage = getString(R.string.error_current_value_with_error_code) + t.getMessage();
                    DialogUtil.showDialog(getActivity(), getString(R.string.dialog_title_error), errorMessage);
                    progressCurrentValue.setVisibility(View.GONE);
                    progressCagr.setVisibility(View.GONE);
                }
            }
        }));
    }

    /**
     * Posts "newsandarticles" with for_dashboard set and renders only the first returned post. An
     * empty list, a parse error or a failure leaves the article card as it was; only setArticle
     * makes it visible.
     */
    private void getArticle() {
        Map<String, Object> payloadKeyValue = new HashMap<>();
        if (SessionUtil.hasKey(getActivity(), "username"))
            payloadKeyValue.put("log", SessionUtil.getValueForKey(getActivity(), "username"));
        if (SessionUtil.hasKey(getActivity(), "password")) {
            payloadKeyValue.put("pwd", SessionUtil.getValueForKey(getActivity(), "password"));
        }
        payloadKeyValue.put("svc", "newsandarticles");
        payloadKeyValue.put("for_dashboard", 1);
        RestClient.callService(getActivity(), payloadKeyValue, new GenericCallBackWrapper(getActivity(), new GenericResponseInterface<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                if (response.body() != null) {
                    try {
                        JSONObject jsonObj = new JSONObject(response.body());
                        if (jsonObj.getInt("code") == 1) {
                            JSONArray posts = jsonObj.getJSONArray("posts");
                            // An empty posts array shows nothing; getJSONArray throws into the
                            // catch when "posts" is absent.
                            if (posts != null && posts.length() > 0)
                                setArticle(posts.getJSONObject(0));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onResponseError() {

            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
            }
        }));
    }

    /**
     * Fills the article card. The description is split at a word boundary across two text views,
     * and the type id is mapped to a label and badge colour.
     */
    private void setArticle(JSONObject posts) {
        try {
            tvTitle.setText(posts.optString("title"));

            // Roughly five lines of 12dp text fit in the first part of the description
            int size = (int) (Utility.dp2px(getActivity(), 180) / Utils.convertDpToPixel(12)) * 5;

            // optString returns an empty string for a missing "desc". That makes size 0, so the
            // first view gets empty text and the second is not touched.
            if (posts.optString("desc") != null) {
                // A long description is cut back to the last space inside the first size
                // characters, so no word is split. Example: size 75 with the last space at index
                // 70 gives size 71, and the first view shows characters 0 to 70, including that
                // space. With no space, the cut stays at 75, mid-word.
                if (posts.optString("desc").length() >= size) {
                    String text = posts.optString("desc").substring(0, size);
                    for (int i = text.length() - 1; i >= 0; i--) {
                        if (text.charAt(i) == ' ') {
                            size = i + 1;
                            break;
                        }
                    }
                } else {
                    // A short description fits entirely in the first view.
                    size = posts.optString("desc").length();
                }

                tvDescription.setText(posts.optString("desc").substring(0, size));
                // The second view is set only when text remains past the split point; otherwise it
                // keeps its earlier text.
                if (posts.optString("desc").length() > size)
                    tvDescription2.setText(posts.optString("desc").substring(size, posts.optString("desc").length() - 1));

            }

            // A missing id defaults to 0. Like any id outside 1 to 4, that leaves the label and
            // badge colour unchanged.
            int postType = posts.optInt("post_type_id", 0);
            switch (postType) {
                case 1:
                    tvPostType.setText("Article");
                    setBackGroundColor(tvPostType, "#6895F7");
                    break;
                case 2:
                    tvPostType.setText("News");
                    setBackGroundColor(tvPostType, "#E16E38");
                    break;
                case 3:
                    tvPostType.setText("Tips");
                    setBackGroundColor(tvPostType, "#9E7E59");
                    break;
                case 4:
                    tvPostType.setText("Announcement");
                    setBackGroundColor(tvPostType, "#9859A2");
                    break;
            }

            // Picasso loads the thumbnail asynchronously and only when a URL is present; otherwise
            // imgNews keeps whatever it showed before.
            if (!TextUtils.isEmpty(posts.optString("thumbnail"))) {
                Picasso.with(getActivity()).load(posts.optString("thumbnail")).into(imgNews);
            }

            // The lambda captures this post, so the details screen receives the whole post as a
            // JSON string under "current_article".
            cvArticle.setOnClickListener(v -> {
                Intent intent = new Intent(getActivity(), ArticleDetailsActivity.class);
                intent.putExtra("current_article", posts.toString());
                startActivity(intent);
            });

            // The heading and card are made visible only after every field is set; an exception
            // above leaves them as they were.
            tvGoodInvesting.setVisibility(View.VISIBLE);
            cvArticle.setVisibility(View.VISIBLE);
        } catch (Exception ex) {
            // The broad catch keeps any parse, substring or image-loading error in rendering from
            // crashing the dashboard.
            ex.printStackTrace();
        }
    }

    /**
     * Posts "fundrecom" and caches the raw "recom" array under recommended_funds, which
     * showAvailableSchemes reads when a category card is tapped. The section is shown only after
     * the cache is written. Until a request succeeds, category taps find no cache and do nothing.
     */
    private void getRecommendedFunds() {
        Map<String, Object> payloadKeyValue = new HashMap<>();
        if (SessionUtil.hasKey(getActivity(), "username"))
            payloadKeyValue.put("log", SessionUtil.getValueForKey(getActivity(), "username"));
        if (SessionUtil.hasKey(getActivity(), "password")) {
            payloadKeyValue.put("pwd", SessionUtil.getValueForKey(getActivity(), "password"));
        }
        payloadKeyValue.put("svc", "fundrecom");
        payloadKeyValue.put("risk_id", "fundrecom");
        RestClient.callService(getActivity(), payloadKeyValue, new GenericCallBackWrapper(getActivity(), new GenericResponseInterface<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                if (response.body() != null) {
                    // SessionUtil needs a live activity, so a response that arrives after
                    // detaching is dropped.
                    if (getActivity() != null) {
                        try {
                            JSONObject jsonObj = new JSONObject(response.body());
                            if (jsonObj.getInt("code") == 1) {
                                JSONArray recomArray = jsonObj.getJSONArray("recom");
                                if (recomArray != null) {
                                    SessionUtil.saveValueForKey(getActivity(), "recommended_funds", recomArray.toString());
                                    tvRecommendedFunds.setVisibility(View.VISIBLE);
                                    scrollRecommendedFunds.setVisibility(View.VISIBLE);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            @Override
            public void onResponseError() {

            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
            }
        }));
    }

    /**
     * Reads the stored risk profile once per click; callHomeService saves it. Category cards
     * compare it case-insensitively, so "Conservative" and "conservative" both match.
     */
    @Override
    public void onClick(View v) {
        String riskName = SessionUtil.getValueForKey(getActivity(), "risk_name");
        switch (v.getId()) {

            case R.id.cvBetterThanSavings:
            case R.id.cvMyPurse:
                // With no gateway name stored, the user is sent to PAN details first; otherwise
                // straight to the purse screen.
                if (TextUtils.isEmpty(Utility.getGwName(getActivity()))) {
                    startActivity(new Intent(getActivity(), PanDetailsActivity.class));
                } else {
                    startActivity(new Intent(getActivity(), MyPurseActivity.class));
                }
                break;

            case R.id.cvLongTermWealth:

                // This card warns both conservative and moderate profiles; the FD and tax-saving
                // cards warn only conservative ones. Every other profile goes straight to the
                // schemes for the category id.
                if (riskName.equalsIgnoreCase("conservative") || riskName.equalsIgnoreCase("moderate")) {
                    showUnsuitableRiskCategoryAlert(riskName, "5");
                } else {
                    showAvailableSchemes("5");
                }

                break;

            case R.id.cvInvestFD:

                // The category id passed on must match a catg_id in the cached recommendations, or
                // showAvailableSchemes starts nothing.
                if (riskName.equalsIgnoreCase("conservative")) {
                    showUnsuitableRiskCategoryAlert(riskName, "2");
                } else {
                    showAvailableSchemes("2");
                }

                break;

            case R.id.cvInvestTaxSavings:

                if (riskName.equalsIgnoreCase("conservative")) {
                    showUnsuitableRiskCategoryAlert(riskName, "4");
                } else {
                    showAvailableSchemes("4");
                }

                break;

            case R.id.cvForMonthlyIncome:

                if (riskName.equalsIgnoreCase("conservative") || riskName.equalsIgnoreCase("moderate")) {
                    showUnsuitableRiskCategoryAlert(riskName, "3");
                } else {
                    showAvailableSchemes("3");
                }

                break;


            case R.id.cvVeryHighRisk:

                if (riskName.equalsIgnoreCase("conservative") || riskName.equalsIgnoreCase("moderate")) {
                    showUnsuitableRiskCategoryAlert(riskName, "6");
                } else {
                    showAvailableSchemes("6");
                }

                break;

            // The goals card and the goal-count summary row open the same screen.
            case R.id.cvGoals:
            case R.id.rlGoalPresent:
                startActivity(new Intent(getActivity(), GoalsActivity.class));
                break;

            case R.id.cvCart:
                startActivity(new Intent(getActivity(), CartActivity.class));
                break;

            case R.id.cvSIPCalculator:
                Intent sipCalculatorIntent = new Intent(getActivity(), CalculatorActivity.class);
                // CalculatorActivity receives an int calculator_type; each of the three calculator
                // cards passes a different value.
                sipCalculatorIntent.putExtra("calculator_type", 1);
                startActivity(sipCalculatorIntent);
                break;

            case R.id.cvLumpsumCalculator:
                Intent lumpsumCalculatorIntent = new Intent(getActivity(), CalculatorActivity.class);
                lumpsumCalculatorIntent.putExtra("calculator_type", 2);
                startActivity(lumpsumCalculatorIntent);
                break;

            case R.id.cvEmiCalculator:
                Intent emiCalculatorIntent = new Intent(getActivity(), CalculatorActivity.class);
                emiCalculatorIntent.putExtra("calculator_type", 3);
                startActivity(emiCalculatorIntent);
                break;

            // Reachable only when init attached this listener, that is, when groupId exists. A
            // one-entry list gets an alert instead of the picker.
            case R.id.rlTop:
                if (userList.size() == 1) {
                    new AlertDialog.Builder(getActivity())
                            .setMessage("Oops - you have no members added in your group. Ask your distributor to add members in your Group, if you need.")
                            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .show();
                } else {
                    // The picker shows userList in order, and the listener receives the tapped
                    // index into that same list.
                    ListDialogFragment dialog = ListDialogFragment.newInstance("Group Members", "Please select group member to proceed", userList);
                    dialog.setListDialogListener(new ListDialogFragment.ListDialogListener() {
                        @Override
                        public void onItemSelected(final int position) {

                            // Tracks whether the pick differs from what is already shown.
                            // Re-picking the current member changes nothing and sends no requests.
                            boolean isSessionUpdated = false;
                            boolean isIndividualPortfolioViewOn = Utility.isIndividualPortfolioView(getActivity());

                            // "All Members" only switches to the group view if the individual view
                            // is currently on.
                            if (userList.get(position).equals("All Members")) {
                                if (isIndividualPortfolioViewOn) {
                                    isSessionUpdated = true;
                                    SessionUtil.saveValueForKey(getActivity(), "individualPortfolioView", Boolean.toString(false));
                                }
                            } else {

                                // Position 0 is the primary investor. It switches back when the
                                // screen is in the group view or is showing a secondary investor.
                                if (position == 0) {
                                    if (!isIndividualPortfolioViewOn || !Utility.getCurrentInvestorId(getActivity()).equalsIgnoreCase(SessionUtil.getValueForKey(getActivity(), "investorId"))) {
                                        isSessionUpdated = true;
                                        SessionUtil.saveValueForKey(getActivity(), "individualPortfolioView", Boolean.toString(true));
                                        SessionUtil.saveValueForKey(getActivity(), "currentInvestorId", SessionUtil.getValueForKey(getActivity(), "investorId"));
                                    }
                                } else {
                                    // Position p maps to secondaryInvestors[p - 1] because
                                    // userList holds the primary at index 0. Example: position 2
                                    // reads JSON index 1, and its invid becomes currentInvestorId.
                                    try {
                                        JSONArray jsonArray = new JSONArray(SessionUtil.getValueForKey(getActivity(), "secondaryInvestors"));
                                        JSONObject jsonObj = jsonArray.getJSONObject(position - 1);
                                        if (!isIndividualPortfolioViewOn || !Utility.getCurrentInvestorId(getActivity()).equalsIgnoreCase(jsonObj.getString("invid"))) {
                                            isSessionUpdated = true;
                                            SessionUtil.saveValueForKey(getActivity(), "individualPortfolioView", Boolean.toString(true));
                                            SessionUtil.saveValueForKey(getActivity(), "currentInvestorId", jsonObj.getString("invid"));
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                            if (isSessionUpdated) {
                                // The stored display name drives the greeting and the
                                // asset-allocation title, including any "(Group Head)" suffix from
                                // createUserList.
                                SessionUtil.saveValueForKey(getActivity(), "current_selected_user", userList.get(position));
                                // The colour index is position - 1, so the primary investor passes
                                // -1. When the primary investor is viewed individually, the colour
                                // is replaced by a fixed literal anyway.
                                String color = Utility.getSelectedColor(getActivity(), position - 1);
                                if (Utility.isIndividualPortfolioView(getActivity()) && Utility.getCurrentInvestorId(getActivity()).equalsIgnoreCase(SessionUtil.getValueForKey(getActivity(), "investorId")))
                                    color = "#0C4FDC";

                                SessionUtil.saveValueForKey(getActivity(), "selected_investor_color", color);
                                // Clearing the cached value and CAGR makes refreshPage find
                                // current_value empty and request it for the new selection.
                                // Meanwhile the labels are blanked and the spinners shown.
                                tvCurrentValue.setText("");
                                tvCagr.setText("");
                                progressCurrentValue.setVisibility(View.VISIBLE);
                                progressCagr.setVisibility(View.VISIBLE);
                                SessionUtil.saveValueForKey(getActivity(), "current_value", "");
                                SessionUtil.saveValueForKey(getActivity(), "cagr", "");

                                // The home service is keyed by invid, so it runs only for an
                                // individual view. Its callbacks dismiss the progress dialog
                                // opened here.
                                if (Utility.isIndividualPortfolioView(getActivity())) {
                                    Utility.showProgressDialog(getActivity());
                                    callHomeService();
                                }
                                // Runs after all session keys are written, because it reads them
                                // to choose the greeting, the value source and the card
                                // visibility.
                                refreshPage();
                            }
                        }
                    });

                    // Uses the platform fragment manager, matching this class's
                    // android.app.Fragment base.
                    dialog.show(getFragmentManager(), "ListDialog");
                }
                break;
        }
    }

    /**
     * Non-cancelable, so back or an outside tap cannot dismiss it. "Yes" continues to the same
     * category's schemes, and "No" only closes the dialog.
     */
    private void showUnsuitableRiskCategoryAlert(String riskName, String recommendationType) {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getActivity());
        builder.setCancelable(false);
        builder.setMessage("The category is not suitable for " + riskName + " Risk Profile. Do you still want to continue?")
                .setPositiveButton("Yes", (dialog, id) -> showAvailableSchemes(recommendationType))
                .setNegativeButton("No", (dialog, id) -> dialog.dismiss())
                .show();
    }

    /**
     * Shows one of three states from the session. An added account hides the card. A KYC status of
     * submitted, OK or accepted shows the pending-transaction-account card. Any other status shows
     * the KYC-pending card. The inputs, is_account_added and kyc_stat, are written by
     * callHomeService and checkKYCStatus.
     */
    private void setAccountStatus() {
        String kycStatus = SessionUtil.getValueForKey(getActivity(), "kyc_stat");

        // Checked first, so once an account is recorded the KYC status no longer matters.
        // callHomeService only ever writes "true" to this key.
        if (SessionUtil.getValueForKey(getActivity(), "is_account_added").equalsIgnoreCase("true")) {
            cvAccountStatus.setVisibility(View.GONE);
            tvAccountStatusLabel.setVisibility(View.GONE);
        } else if (kycStatus.equalsIgnoreCase(KycStatusEnum.SUBMITTED.name())
                || kycStatus.equalsIgnoreCase(KycStatusEnum.OK.name())
                || kycStatus.equalsIgnoreCase(KycStatusEnum.ACCEPTED.name())) {
            cvAccountStatus.setVisibility(View.VISIBLE);
            tvAccountStatusLabel.setVisibility(View.VISIBLE);

            imgAccountStatus.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_account));
            tvAccountStatus.setText("Transaction A/C Pending");
            tvStatusDetails.setText("Your Transaction A/C is not created yet");
            tvAccountAction.setText("Create Transaction A/C");
            // The listener is replaced on each call, so the card always opens the action for the
            // latest state.
            cvAccountStatus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), SelectInvestorActivity.class);
                    intent.putExtra("viewOnly", true);
                    startActivity(intent);
                }
            });

            // Only a submitted KYC is checked again remotely. checkKYCStatus calls back here only
            // when the status has changed, so the recursion stops once the stored status matches
            // the server.
            if (kycStatus.equalsIgnoreCase(KycStatusEnum.SUBMITTED.name())) checkKYCStatus();
        } else {
            cvAccountStatus.setVisibility(View.VISIBLE);
            tvAccountStatusLabel.setVisibility(View.VISIBLE);

            imgAccountStatus.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_finger));
            tvAccountStatus.setText("KYC Pending");
            tvStatusDetails.setText("Your KYC is not completed yet");
            tvAccountAction.setText("GET KYC DONE");
            cvAccountStatus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(getActivity(), PanDetailsActivity.class));
                }
            });
        }

    }

    /**
     * Silent when offline. A missing ARN or stored PAN logs the user out instead of querying. On
     * success, a changed status is saved and the card is re-rendered.
     */
    private void checkKYCStatus() {
        if (NetworkUtil.isConnectedToInternet(getActivity())) {

            String arn = Config.getArn(getActivity());
            String pan = SessionUtil.getValueForKey(getActivity(), "pan");
            if (TextUtils.isEmpty(arn) || TextUtils.isEmpty(pan)) {
                Utility.logout(getActivity());
                return;
            }
            String investorId = SessionUtil.getValueForKey(getActivity(), "investorId");

            Callback<CheckKycResponse> callback = new Callback<CheckKycResponse>() {
                @Override
                public void onResponse(Call<CheckKycResponse> call, Response<CheckKycResponse> response) {
                    CheckKycResponse checkKycResponse = response.body();
                    // Only a successful response whose status differs from the stored one,
                    // ignoring case, causes a save and a redraw.
                    if (checkKycResponse != null && checkKycResponse.isSuccess()) {

                        String kycStatus = checkKycResponse.getData().getKycStatus();
                        if (!kycStatus.equalsIgnoreCase(SessionUtil.getValueForKey(getActivity(), "kyc_stat"))) {
                            SessionUtil.saveValueForKey(getActivity(), "kyc_stat", kycStatus);
                            setAccountStatus();
                        }

                    }
                }

                @Override
                public void onFailure(Call<CheckKycResponse> call, Throwable t) {
                }
            };

            // Uses a typed Retrofit callback instead of GenericCallBackWrapper; failures are
            // ignored.
            RestClient.checkKYCStatus(arn, investorId, pan, callback);
        }
    }

    /**
     * Scans the cached recommendations for entries whose catg_id matches and starts the search
     * screen with that entry's scheme list. A search screen is started for every matching entry
     * that has a schemelist. With no cache, nothing happens.
     */
    private void showAvailableSchemes(String catId) {
        if (SessionUtil.hasKey(getActivity(), "recommended_funds")) {
            try {
                JSONArray recomendedFunds = new JSONArray(SessionUtil.getValueForKey(getActivity(), "recommended_funds"));
                for (int i = 0; i < recomendedFunds.length(); i++) {
                    JSONObject jsonObject = recomendedFunds.getJSONObject(i);
                    // optString yields an empty string for a missing catg_id, so such entries
                    // never match a category id.
                    if (jsonObject.optString("catg_id").equalsIgnoreCase(catId)) {
                        JSONArray schemeIds = jsonObject.optJSONArray("schemelist");
                        if (schemeIds != null) {
                            Intent intent = new Intent(getActivity(), SearchResultsActivity.class);
                            intent.putExtra("scheme_ids", schemeIds.toString());
                            intent.putExtra("recommendation_type", catId);
                            startActivity(intent);
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Posts the "home" request with device fields and the current investor id. It saves trading
     * permissions, the account-added flag, goal and cart counts and the risk profile into the
     * session, then redraws the cards. The progress dialog is dismissed on every path, including
     * the offline branch.
     */
    private void callHomeService() {
        if (getActivity() != null && NetworkUtil.isConnectedToInternet(getActivity())) {
            Map<String, Object> payloadKeyValue = new HashMap<>();
            if (SessionUtil.hasKey(getActivity(), "username"))
                payloadKeyValue.put("log", SessionUtil.getValueForKey(getActivity(), "username"));
            if (SessionUtil.hasKey(getActivity(), "password")) {
                payloadKeyValue.put("pwd", SessionUtil.getValueForKey(getActivity(), "password"));
            }
            payloadKeyValue.put("svc", "home");
            payloadKeyValue.put("dtyp", "A");
            payloadKeyValue.put("dver", "6.3.7");
            payloadKeyValue.put("dbn", 17);
            payloadKeyValue.put("did", Utility.getFirebaseToken(getActivity()));
            payloadKeyValue.put("invid", Utility.getCurrentInvestorId(getActivity()));

            RestClient.callService(getActivity(), payloadKeyValue, new GenericCallBackWrapper(getActivity(), new GenericResponseInterface<String>() {
                @Override
                public void onResponse(Call<String> call, Response<String> response) {
                    // Dismissed first so the dialog closes even if the body is null or fails to
                    // parse.
                    Utility.dismissProgressDialog();
                    if (getActivity() != null && response.body() != null) {
                        try {
                            JSONObject jsonObj = new JSONObject(response.body());
                            if (jsonObj.getInt("code") == 1) {
                                if (getActivity() != null) {
                                    // A missing or empty flag defaults to "true", "true" in any
                                    // case maps to "true", and any other value maps to "false".
                                    // allowsell below follows the same rule.
                                    if (jsonObj.has("allowswitch") && !jsonObj.getString("allowswitch").equalsIgnoreCase(""))
                                        if (jsonObj.getString("allowswitch").equalsIgnoreCase("true")) {
                                            SessionUtil.saveValueForKey(getActivity(), "allow_switch", "true");
                                        } else {
                                            SessionUtil.saveValueForKey(getActivity(), "allow_switch", "false");
                                        }
                                    else {
                                        SessionUtil.saveValueForKey(getActivity(), "allow_switch", "true");
                                    }
                                    if (jsonObj.has("allowsell") && !jsonObj.getString("allowsell").equalsIgnoreCase(""))
                                        if (jsonObj.getString("allowsell").equalsIgnoreCase("true")) {
                                            SessionUtil.saveValueForKey(getActivity(), "allow_sell", "true");
                                        } else {
                                            SessionUtil.saveValueForKey(getActivity(), "allow_sell", "false");
                                        }
                                    else
                                        SessionUtil.saveValueForKey(getActivity(), "allow_sell", "true");

                                    // GWNAME is written by fetchPlatformInvestorInfo before it
                                    // calls this method. Calls from the picker or
                                    // onFragmentVisible use whatever gateway was saved last.
                                    String GWName = SessionUtil.getValueForKey(getActivity(), "GWNAME");
                                    // The account counts as added when the gateway's own list is
                                    // non-empty. The generic inv_code_list is used as a fallback.
                                    // Nothing here resets the flag, so once "true" it stays true.
                                    if ("NSE".equalsIgnoreCase(GWName) && jsonObj.has("inv_iin_list") && jsonObj.optJSONArray("inv_iin_list") != null && jsonObj.optJSONArray("inv_iin_list").length() > 0) {
                                        SessionUtil.saveValueForKey(getActivity(), "is_account_added", "true");
                                    } else if ("MFU".equalsIgnoreCase(GWName) && jsonObj.has("inv_can_list") && jsonObj.optJSONArray("inv_can_list") != null && jsonObj.getJSONArray("inv_can_list").length() > 0) {
                                        SessionUtil.saveValueForKey(getActivity(), "is_account_added", "true");
                                    } else if (jsonObj.has("inv_code_list") && jsonObj.optJSONArray("inv_code_list") != null && jsonObj.getJSONArray("inv_code_list").length() > 0) {
                                        SessionUtil.saveValueForKey(getActivity(), "is_account_added", "true");
                                    }
                                    // getString throws when "goal" or "cart" is missing. That
                                    // skips the remaining saves, the count redraw and the
                                    // account-status update, while the keys above stay written.
                                    SessionUtil.saveValueForKey(getActivity(), "goalCount", jsonObj.getString("goal"));
                                    SessionUtil.saveValueForKey(getActivity(), "cartCount", jsonObj.getString("cart"));
                                    SessionUtil.saveValueForKey(getActivity(), "risk_name", jsonObj.optString("risk_name", ""));
                                    SessionUtil.saveValueForKey(getActivity(), "risk_id", jsonObj.optString("risk_id", ""));

                                }
                                // The counts are redrawn even if the activity check above failed,
                                // using whatever counts are cached.
                                checkGoalCount();
                                checkCartCount();
                            }
                            // The account card is only relevant to the logged-in investor's own
                            // view, and it is redrawn even when code is not 1.
                            if (Utility.getCurrentInvestorId(getActivity()).equalsIgnoreCase(Utility.getInvestorId(getActivity())))
                                setAccountStatus();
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
                }
            }));
        } else {
            Utility.dismissProgressDialog();
        }
    }

    /**
     * Posts "gettxngw", saves the first result's gateway name, then chains into callHomeService,
     * which closes the dialog opened here. Other outcomes close it here. Offline, nothing runs and
     * no dialog is opened.
     */
    private void fetchPlatformInvestorInfo() {
        if (NetworkUtil.isConnectedToInternet(getActivity())) {
            Map<String, Object> payloadKeyValue = new HashMap<>();
            if (SessionUtil.hasKey(getActivity(), "username"))
                payloadKeyValue.put("log", SessionUtil.getValueForKey(getActivity(), "username"));
            if (SessionUtil.hasKey(getActivity(), "password")) {
                payloadKeyValue.put("pwd", SessionUtil.getValueForKey(getActivity(), "password"));
            }
            payloadKeyValue.put("svc", "gettxngw");

            Utility.showProgressDialog(getActivity());
            RestClient.callService(getActivity(), payloadKeyValue, new GenericCallBackWrapper(getActivity(), new GenericResponseInterface<String>() {
                @Override
                public void onResponse(Call<String> call, Response<String> response) {
                    if (response.body() != null) {
                        try {
                            JSONObject jsonObj = new JSONObject(response.body());
                            if (jsonObj.getInt("code") == 1) {
                                JSONArray jArray = jsonObj.getJSONArray("results");
                                // Only the first result is used; an empty results array throws
                                // into the catch, which dismisses the dialog.
                                String GWNAME = jArray.getJSONObject(0).getString("GWNAME");
                                if (getActivity() != null)
                                    SessionUtil.saveValueForKey(getActivity(), "GWNAME", GWNAME);
                                callHomeService();
                            } else {
                                Utility.dismissProgressDialog();
                            }
                        } catch (JSONException e) {
                            Utility.dismissProgressDialog();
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
                }
            }));
        }
    }

    /**
     * Reveals the value row and the proceed area and makes the header open asset allocation titled
     * with current_selected_user. The getView check covers async callers after the view is gone.
     * Calling it again only replaces the listener.
     */
    private void setInitialState() {
        if (getView() != null) {
            getView().findViewById(R.id.llCurrentValue).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.rlProceed).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.cvHeader).setOnClickListener(v -> {
                Intent intent = new Intent(getActivity(), AssetAllocationActivity.class);
                intent.putExtra("investorName", SessionUtil.getValueForKey(getActivity(), "current_selected_user"));
                startActivity(intent);
            });
        }
    }

    /**
     * A non-empty count other than "0" shows the summary with the singular or plural suffix.
     * Example: "1" reads "1 target to track", and "3" reads "3 targets to track". Otherwise the
     * goals card and its heading are hidden. Only refreshPage shows them again.
     */
    private void checkGoalCount() {
        if (!TextUtils.isEmpty(SessionUtil.getValueForKey(getActivity(), "goalCount")) &&
                !SessionUtil.getValueForKey(getActivity(), "goalCount").equalsIgnoreCase("0")) {
            rlGoalPresent.setVisibility(View.VISIBLE);
            rlNoGoalPresent.setVisibility(View.GONE);
            tvGoalCount.setText(SessionUtil.getValueForKey(getActivity(), "goalCount"));
            if (SessionUtil.getValueForKey(getActivity(), "goalCount").equalsIgnoreCase("1"))
                tvGoalsToTrack.setText(" target to track");
            else tvGoalsToTrack.setText(" targets to track");
        } else {
            getView().findViewById(R.id.cvGoals).setVisibility(View.GONE);
            getView().findViewById(R.id.tvSetTargets).setVisibility(View.GONE);

        }
    }

    /**
     * Same rules as the goal check. A count like "2" reads "2 pending items in your cart" and
     * hides the plain cart description. Otherwise the cart card and its heading are hidden until
     * refreshPage shows them.
     */
    private void checkCartCount() {
        if (!TextUtils.isEmpty(SessionUtil.getValueForKey(getActivity(), "cartCount")) &&
                !SessionUtil.getValueForKey(getActivity(), "cartCount").equalsIgnoreCase("0")) {
            llCartCount.setVisibility(View.VISIBLE);
            tvCartDetails.setVisibility(View.GONE);
            tvCartCount.setText(SessionUtil.getValueForKey(getActivity(), "cartCount"));
            if (SessionUtil.getValueForKey(getActivity(), "cartCount").equalsIgnoreCase("1"))
                tvCartPendingItems.setText(" pending item in your cart");
            else tvCartPendingItems.setText(" pending items in your cart");


        } else {
            getView().findViewById(R.id.cvCart).setVisibility(View.GONE);

            getView().findViewById(R.id.tvMyCart).setVisibility(View.GONE);
        }
    }

    /**
     * Recolours the existing background in place, whether it is a shape, gradient or flat colour
     * drawable. Any other drawable type is left unchanged. Color.parseColor accepts the "#RRGGBB"
     * literals passed from setArticle.
     */
    private void setBackGroundColor(TextView textView, String color) {
        Drawable background = textView.getBackground();
        if (background instanceof ShapeDrawable) {
            // cast to 'ShapeDrawable'
            ShapeDrawable shapeDrawable = (ShapeDrawable) background;
            shapeDrawable.getPaint().setColor(Color.parseColor(color));
        } else if (background instanceof GradientDrawable) {
            // cast to 'GradientDrawable'
            GradientDrawable gradientDrawable = (GradientDrawable) background;
            gradientDrawable.setColor(Color.parseColor(color));
        } else if (background instanceof ColorDrawable) {
            ColorDrawable colorDrawable = (ColorDrawable) background;
            colorDrawable.setColor(Color.parseColor(color));
        }
    }

    /**
     * When this page is reported visible, it reloads home data for an individual view and then
     * redraws from the session.
     */
    @Override
    public void onFragmentVisible() {

        if (Utility.isIndividualPortfolioView(getActivity()))
            callHomeService();
        refreshPage();

    }

    /**
     * Redraws the greeting, the value (from cache, or a new request when the cache is empty) and
     * the cached CAGR. It sets card visibility by view mode. Cart and goal cards are shown here
     * and may be hidden again by the count checks once callHomeService saves zero counts.
     */
    private void refreshPage() {
        ((TextView) getView().findViewById(R.id.tvInvestorName)).setText("Hi " + SessionUtil.getValueForKey(getActivity(), "current_selected_user"));

        if (!TextUtils.isEmpty(SessionUtil.getValueForKey(getActivity(), "current_value"))) {
            // Parses the Double string that getCurrentValue cached; a blank value takes the else
            // branch instead.
            tvCurrentValue.setText("₹" + Utility.currencyFormat(Double.parseDouble(SessionUtil.getValueForKey(getActivity(), "current_value"))));
            setInitialState();
        } else getCurrentValue();

        // Uses the same format check as getCurrentValue. An empty cached CAGR, for example just
        // after a member switch, leaves the label blank until the request saves a new value.
        if (!TextUtils.isEmpty(SessionUtil.getValueForKey(getActivity(), "cagr"))) {
            String cagr = SessionUtil.getValueForKey(getActivity(), "cagr");
            if (!cagr.trim().equalsIgnoreCase("")) {
                if (!TextUtils.isDigitsOnly(cagr.replace("%", "")
                        .replace(",", "")
                        .replace(".", "")
                        .replaceFirst("^-", ""))) {
                    tvCagr.setText("N/A");
                    tvCagr.setTextColor(ContextCompat.getColor(getActivity(), R.color.app_red));
                } else {
                    if (Double.parseDouble(cagr.replace("%", "").replace(",", "")) >= 0)
                        tvCagr.setTextColor(ContextCompat.getColor(getActivity(), R.color.color_23BC26));
                    else
                        tvCagr.setTextColor(ContextCompat.getColor(getActivity(), R.color.app_red));

                    tvCagr.setText(cagr + " P.A.");
                }
            }

        }

        // The individual view shows the cart and goal sections; the account card appears only for
        // the logged-in investor. The group view hides all of these, because counts and KYC are
        // per investor.
        if (Utility.isIndividualPortfolioView(getActivity())) {
            getView().findViewById(R.id.cvCart).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.cvGoals).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.tvSetTargets).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.tvMyCart).setVisibility(View.VISIBLE);
            if (Utility.getCurrentInvestorId(getActivity()).equalsIgnoreCase(Utility.getInvestorId(getActivity())))
                setAccountStatus();
            else {
                getView().findViewById(R.id.cvAccountStatus).setVisibility(View.GONE);
                tvAccountStatusLabel.setVisibility(View.GONE);
            }
        } else {
            getView().findViewById(R.id.cvCart).setVisibility(View.GONE);
            getView().findViewById(R.id.cvGoals).setVisibility(View.GONE);
            getView().findViewById(R.id.cvAccountStatus).setVisibility(View.GONE);
            tvAccountStatusLabel.setVisibility(View.GONE);
            getView().findViewById(R.id.tvSetTargets).setVisibility(View.GONE);
            getView().findViewById(R.id.tvMyCart).setVisibility(View.GONE);
        }

    }
}
