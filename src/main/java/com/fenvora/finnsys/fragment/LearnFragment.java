/*
 * Shows an investor's learning screen: a header with the portfolio's current value and CAGR, and a
 * list of posts from the server that can be filtered by type. On view creation, init binds the
 * views. It then either shows values cached in the session or asks the profit-and-loss service,
 * and it always requests the posts. The latest post array is kept in postArray, which the inner
 * adapter reads for its count and its rows, so every fetch replaces that array and then notifies
 * the adapter. Swipe-to-refresh re-runs both requests, and onFragmentVisible repeats the header
 * refresh when the host reports that the fragment is shown again.
 */
package com.fenvora.finnsys.fragment;

import android.app.Fragment;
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
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.fenvora.finnsys.R;
import com.fenvora.finnsys.activity.ArticleDetailsActivity;
import com.fenvora.finnsys.activity.AssetAllocationActivity;
import com.fenvora.finnsys.api.GenericCallBackWrapper;
import com.fenvora.finnsys.api.GenericResponseInterface;
import com.fenvora.finnsys.api.RestClient;
import com.fenvora.finnsys.common.Config;
import com.fenvora.finnsys.common.DialogUtil;
import com.fenvora.finnsys.common.IFragmentVisibleListener;
import com.fenvora.finnsys.common.SessionUtil;
import com.fenvora.finnsys.common.Utility;
import com.github.mikephil.charting.utils.Utils;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

public class LearnFragment extends Fragment implements IFragmentVisibleListener{

    private SwipeRefreshLayout swipeToRefresh;
    private RecyclerView rvNewsAndArticles;
    private NewsAndArticlesAdapter newsAndArticlesAdapter;
    /**
     * Posts from the last news response. It is null until the first response arrives, and each
     * response first resets it to an empty array.
     */
    private JSONArray postArray;
    /**
     * Post type id sent as post_type_id. It stays null, meaning no filter, until the user picks an
     * option, and nothing here clears it afterwards, so later refreshes keep the chosen filter.
     */
    private String postTypeIdfilter;
    private TextView tvAdvisorName;
    private TextView tvCurrentValue;
    private TextView tvCagr;
    private TextView tvGoodInvesting;

    public static LearnFragment newInstance() {
        return new LearnFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
       // The custom layouts are used only when both IS_COMMON and IS_CUSTOM_WITH_COMMON_UI are
       // false. Either layout must contain every id that init and setInitialState look up.
       return (!Config.IS_COMMON && !Config.IS_CUSTOM_WITH_COMMON_UI) ? inflater.inflate(R.layout.custom_fragment_learn, container, false) : inflater.inflate(R.layout.fragment_learn, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // init reaches views through getView(), which is only set once onCreateView has returned,
        // so it runs here and not earlier.
        init();
    }

    private void init() {
        swipeToRefresh = getView().findViewById(R.id.learn_fragment);
        rvNewsAndArticles = getView().findViewById(R.id.rvNewsAndArticles);
        tvAdvisorName = getView().findViewById(R.id.tvAdvisorName);
        tvGoodInvesting = getView().findViewById(R.id.tvGoodInvesting);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        rvNewsAndArticles.setLayoutManager(linearLayoutManager);

        // The adapter reads postArray, which is still null at this point, so the list starts empty
        // until getNewsAndArticles responds.
        newsAndArticlesAdapter = new NewsAndArticlesAdapter();
        rvNewsAndArticles.setAdapter(newsAndArticlesAdapter);

        tvAdvisorName.setText(SessionUtil.getValueForKey(getActivity(), "advisor_name"));

        TextView tvInvestorName = getView().findViewById(R.id.tvInvestorName);
        tvInvestorName.setText("Hi "+SessionUtil.getValueForKey(getActivity(), "current_selected_user"));

        tvCurrentValue = getView().findViewById(R.id.tvCurrentValue);
        tvCagr = getView().findViewById(R.id.tvCagr);

        //Get current value
        if(!TextUtils.isEmpty(SessionUtil.getValueForKey(getActivity(), "current_value"))) {
            // A cached current_value skips the network call: it is parsed as a double, formatted,
            // and setInitialState reveals the value panel. getCurrentValue runs only when the
            // cache is empty, and it stores its total so that later visits take this branch.
            tvCurrentValue.setText("₹"+ Utility.currencyFormat(Double.parseDouble(SessionUtil.getValueForKey(getActivity(), "current_value"))));
            setInitialState();
        } else {
            getCurrentValue();
        }

        // A cached CAGR is shown as stored. Its text colour is only set on the network path in
        // getCurrentValue.
        if(!TextUtils.isEmpty(SessionUtil.getValueForKey(getActivity(), "cagr"))) {
            tvCagr.setText(SessionUtil.getValueForKey(getActivity(), "cagr")+" P.A");
        }

        swipeToRefresh.setOnRefreshListener(() -> {
           // The spinner is hidden at once rather than when the calls finish; getNewsAndArticles
           // shows its own progress dialog instead. Both requests run again here even when
           // current_value is cached.
           swipeToRefresh.setRefreshing(false);
            getCurrentValue();
            getNewsAndArticles();
        });

        getNewsAndArticles();

        // The four labels map to post type ids 1 to 4. The switch below must stay in step with the
        // labels added to options and with the ids handled in onBindViewHolder.
        getView().findViewById(R.id.imgFilter).setOnClickListener(v -> {
           final ArrayList<String> options = new ArrayList<>();
           options.add("Article");
           options.add("News");
           options.add("Tips");
           options.add("Announcement");

            ListDialogFragment listDialogFragment = ListDialogFragment.newInstance("Filter", "Please select from below options to filter the list", options);
            listDialogFragment.setListDialogListener(pos -> {
                switch (options.get(pos)) {
                    case "Article":
                        postTypeIdfilter = "1";
                        break;

                    case "News":
                        postTypeIdfilter = "2";
                        break;

                    case "Tips":
                        postTypeIdfilter = "3";
                        break;

                    case "Announcement":
                        postTypeIdfilter = "4";
                        break;
                }
                // The stored filter persists, and the list is fetched again with it.
                getNewsAndArticles();
            });
            listDialogFragment.show(getActivity().getFragmentManager(), "ListDialog");
        });

    }

    /**
     * Requests the pandl service and sums currval over all result rows into one total. Credentials
     * are sent only when they are present in the session. The request covers one investor in
     * individual portfolio view and the whole group otherwise.
     */
    private void getCurrentValue() {
        Map<String, Object> requestMap = new HashMap<>();

        if (SessionUtil.hasKey(getActivity(), "username")) {
            requestMap.put("log", SessionUtil.getValueForKey(getActivity(), "username"));
        }
        if (SessionUtil.hasKey(getActivity(), "password")) {
            requestMap.put("pwd", SessionUtil.getValueForKey(getActivity(), "password"));
        }

        requestMap.put("svc", "pandl");
        requestMap.put("tojson", 1);

        //Do we require return percentage ? Currently passed as 0
        requestMap.put("retperc", 0);

        if (Utility.isIndividualPortfolioView(getActivity())) {
            requestMap.put("invid", Utility.getCurrentInvestorId(getActivity()));

        } else {
            requestMap.put("group_id", SessionUtil.getValueForKey(getActivity(), "groupId"));
        }

        RestClient.callService(getActivity(), requestMap, new GenericCallBackWrapper<>(getActivity(), new GenericResponseInterface<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {

                if (response.body() != null) {
                    JSONObject responseJSON;
                    try {
                        responseJSON = new JSONObject(response.body());
                        // Only code 1 counts as success; any other code leaves the header as it
                        // was.
                        if (responseJSON.getInt("code") == 1) {
                            double currentValue = 0.0;
                            JSONArray results = responseJSON.getJSONArray("results");
                            for (int i = 0; i < results.length(); i++) {
                                // currval arrives as text that may hold thousands separators, so
                                // commas are stripped before parsing. For example, rows of
                                // "1,20,000.50" and "30,000" sum to 150000.5. A row without
                                // currval throws JSONException, which is caught below and abandons
                                // the whole update.
                                currentValue+=Double.parseDouble(results.getJSONObject(i).getString("currval").replaceAll(",", ""));
                            }
                            // The value panel is revealed before the total is written into it.
                            // Both steps happen in the same callback, so no gap shows on screen.
                            setInitialState();
                            tvCurrentValue.setText("₹"+Utility.currencyFormat(currentValue));
                            String cagrStringWithPercent = responseJSON.optString("cagr");

                            // optString returns an empty string when cagr is absent, so a blank
                            // value skips the whole CAGR update, including the cache write.
                            if(!cagrStringWithPercent.trim().equalsIgnoreCase("")) {
                                tvCagr.setText(cagrStringWithPercent+" P.A.");
                                // The callback can arrive after the fragment has left its
                                // activity. The colour lookup and the session write both need a
                                // context, so they run only while one is attached.
                                if(getActivity()!=null) {
                                    // The sign picks the colour once "%" and "," are removed. For
                                    // example, "-3.25%" becomes -3.25 and gets app_red, while
                                    // "12.4%" becomes 12.4 and gets color_23BC26. Zero counts as
                                    // non-negative.
                                    if(Double.parseDouble(cagrStringWithPercent.replace("%", "").replace(",", ""))>=0) {
                                        tvCagr.setTextColor(ContextCompat.getColor(getActivity(), R.color.color_23BC26));
                                    } else {
                                        tvCagr.setTextColor(ContextCompat.getColor(getActivity(), R.color.app_red));
                                    }

                                    SessionUtil.saveValueForKey(getActivity(), "cagr", responseJSON.optString("cagr"));
                                }
                            }
                            // The total is stored as the string form of the double, for example
                            // "150000.5", which init and onFragmentVisible parse back on later
                            // visits.
                            SessionUtil.saveValueForKey(getActivity(), "current_value", currentValue+"");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onResponseError() {
                // An error response changes nothing on screen, so the header keeps whatever it
                // showed before.
                Utility.dismissProgressDialog();
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                Utility.dismissProgressDialog();
                if (getActivity() != null) {
                    // The throwable's message is appended directly to the string resource to form
                    // the dialog text.
                    String msg = getString(R.string.error_current_value_with_error_code) + t.getMessage();
                    DialogUtil.showDialog(getActivity(), getString(R.string.dialog_title_error), msg);
                }
            }
        }));
    }


    /**
     * Requests newsandarticles, adding post_type_id when a filter is set. The progress dialog
     * shown here is dismissed on every callback path.
     */
    private void getNewsAndArticles() {
        Map<String, Object> requestMap = new HashMap<>();

        if (SessionUtil.hasKey(getActivity(), "username")) {
            requestMap.put("log", SessionUtil.getValueForKey(getActivity(), "username"));
        }
        if (SessionUtil.hasKey(getActivity(), "password")) {
            requestMap.put("pwd", SessionUtil.getValueForKey(getActivity(), "password"));
        }
        requestMap.put("svc", "newsandarticles");
        if(!TextUtils.isEmpty(postTypeIdfilter)) {
            requestMap.put("post_type_id", postTypeIdfilter);
        }


        Utility.showProgressDialog(getActivity());
        RestClient.callService(getActivity(), requestMap, new GenericCallBackWrapper<>(getActivity(), new GenericResponseInterface<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                Utility.dismissProgressDialog();
                // The array is reset before parsing, so a null body, a non-success code or a parse
                // error all end with an empty list instead of the previous posts.
                postArray = new JSONArray();
                if (response.body() != null) {
                    JSONObject responseJSON;
                    try {
                        responseJSON = new JSONObject(response.body());
                        if (responseJSON.getInt("code") == 1) {
                            postArray = responseJSON.getJSONArray("posts");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                 // The whole data set is notified because postArray was replaced wholesale, not
                 // edited item by item.
                 newsAndArticlesAdapter.notifyDataSetChanged();
                 // tvGoodInvesting is only ever made visible here. Once a fetch has returned
                 // posts, a later empty result leaves it shown.
                 if (postArray.length() > 0) {
                    tvGoodInvesting.setVisibility(View.VISIBLE);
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

    /**
     * Switches the header from its intro state to the value state: the value panel and proceed row
     * appear, tvOneStopSolution is hidden, and tapping the header card opens
     * AssetAllocationActivity with the selected investor's name. The null check matters because
     * this can run from a network callback after the view is gone. Calling it again only re-sets
     * the same visibilities and replaces the listener.
     */
    private void setInitialState() {
        if(getView()!=null) {
            getView().findViewById(R.id.llCurrentValue).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.rlProceed).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.tvOneStopSolution).setVisibility(View.GONE);

            getView().findViewById(R.id.cvHeader).setOnClickListener(v -> {
                Intent assetIntent = new Intent(getActivity(), AssetAllocationActivity.class);
                assetIntent.putExtra("investorName", SessionUtil.getValueForKey(getActivity(), "current_selected_user"));
                startActivity(assetIntent);
            });
        }
    }


    private class NewsAndArticlesAdapter extends RecyclerView.Adapter<NewsAndArticlesAdapter.NewsAndArticlesViewHolder> {

        @Override
        public int getItemCount() {
            // postArray is null before the first response, so the count is zero then.
            if (postArray!=null) {
                return postArray.length();
            }
            return 0;
        }

        @Override
        public NewsAndArticlesViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Row layouts follow the same Config rule as the fragment layout.
            View view = (!Config.IS_COMMON && !Config.IS_CUSTOM_WITH_COMMON_UI) ? LayoutInflater.from(parent.getContext()).inflate(R.layout.custom_item_article, parent, false) : LayoutInflater.from(parent.getContext()).inflate(R.layout.item_article, parent, false);
            return new NewsAndArticlesViewHolder(view);
        }

        @Override
        public void onBindViewHolder(NewsAndArticlesViewHolder holder, int position) {
            try {
                final JSONObject postObject = postArray.getJSONObject(position);
                holder.tvTitle.setText(postObject.optString("title"));

                // The description is split between two views. Characters per line are estimated as
                // a 180dp width divided by 12dp per character, and tvDescription gets four such
                // lines. If both helpers convert dp to pixels at the same density, that is 15
                // characters per line and 60 in total on any screen.
                int maxCharactersPerLine = (int)(Utility.dp2px(getActivity(), 180) / Utils.convertDpToPixel(12));
                int maxFirstPartLength = maxCharactersPerLine * 4;
                int firstPartLength = maxFirstPartLength;
                if (postObject.optString("desc") != null) {
                    // Short descriptions are shown whole; long ones are cut at the last space
                    firstPartLength = Math.min(maxFirstPartLength, postObject.optString("desc").length());
                    String tempSubstring = postObject.optString("desc").substring(0, firstPartLength);
                    if (postObject.optString("desc").length() > firstPartLength) {
                        // The walk goes back from the cut to the last space and cuts just after
                        // it, so no word is split. For example, with a 60-character limit and a
                        // space at index 55, firstPartLength becomes 56 and the space stays in the
                        // first part. With no space at all, the hard cut at the limit is kept.
                        for (int i = tempSubstring.length()-1; i >=0; i--) {
                            if (tempSubstring.charAt(i) == ' ') {
                                firstPartLength = i+1;
                                break;
                            }
                        }
                    }

                    holder.tvDescription.setText(postObject.optString("desc").substring(0, firstPartLength));
                    // The second view is cleared explicitly when nothing remains, because recycled
                    // holders would otherwise keep a previous row's text.
                    if (postObject.optString("desc").length() > firstPartLength) {
                        holder.tvDescription2.setText(postObject.optString("desc").substring(firstPartLength));
                    } else {
                        holder.tvDescription2.setText("");
                    }
                }

                // A missing id defaults to 0, which matches no case, so tvPostType is left exactly
                // as the holder last had it.
                int postTypeId = postObject.optInt("post_type_id", 0);


                switch (postTypeId) {
                    case 1:
                        holder.tvPostType.setText("Article");
                        setBackGroundColor(holder.tvPostType, "#6895F7");
                        break;

                    case 2:
                        holder.tvPostType.setText("News");
                        setBackGroundColor(holder.tvPostType, "#E16E38");
                        break;

                    case 3:
                        holder.tvPostType.setText("Tips");
                        setBackGroundColor(holder.tvPostType, "#9E7E59");
                        break;

                    case 4:
                        holder.tvPostType.setText("Announcement");
                        setBackGroundColor(holder.tvPostType, "#9859A2");
                        break;

                }

                //Picasso downloads image on thread
                if (!TextUtils.isEmpty(postObject.optString("thumbnail"))) {
                    // With an empty thumbnail no load starts, and imgNews keeps whatever image the
                    // recycled holder already held.
                    Picasso.with(getActivity()).load(postObject.optString("thumbnail")).into(holder.imgNews);
                }

                // The tapped post and the entire current array are passed as JSON strings.
                // postArray is read at click time, so the extras reflect the latest fetch, not the
                // one that bound the row.
                holder.cvArticle.setOnClickListener(v -> {
                    Intent intent = new Intent(getActivity(), ArticleDetailsActivity.class);
                    intent.putExtra("current_article", postObject.toString());
                    intent.putExtra("all_articles", postArray.toString());

                    startActivity(intent);
                });

            } catch (Exception e) {
                // Any exception while binding is only logged, which can leave the row partly
                // filled.
                e.printStackTrace();
            }
        }

        /**
         * Holds the row's views, looked up once per inflated row so that binding does no further
         * lookups. tvAction is looked up but never used in onBindViewHolder.
         */
        public class NewsAndArticlesViewHolder extends RecyclerView.ViewHolder {

            private TextView tvPostType;
            private TextView tvTitle;
            private TextView tvDescription;
            private TextView tvDescription2;
            private ImageView imgNews;
            private TextView tvAction;
            private CardView cvArticle;

            public NewsAndArticlesViewHolder(View itemView) {
                super(itemView);
                tvPostType = itemView.findViewById(R.id.tvPostType);
                tvTitle = itemView.findViewById(R.id.tvTitle);
                tvDescription = itemView.findViewById(R.id.tvDescription);
                tvDescription2 = itemView.findViewById(R.id.tvDescription2);
                imgNews = itemView.findViewById(R.id.imgNews);
                tvAction = itemView.findViewById(R.id.tvAction);
                cvArticle = itemView.findViewById(R.id.cvArticle);
            }
        }
    }

    /**
     * Recolours the label's background in place for the three drawable kinds that have a colour
     * setter; any other background is left unchanged. Color.parseColor throws on a malformed
     * string, and every caller passes a fixed literal.
     */
    private void setBackGroundColor(TextView tv, String colorCode) {
        Drawable background = tv.getBackground();
        if (background instanceof ShapeDrawable) {
            // cast to 'ShapeDrawable'
            ShapeDrawable shapeDrawable = (ShapeDrawable) background;
            shapeDrawable.getPaint().setColor(Color.parseColor(colorCode));
        } else if (background instanceof GradientDrawable) {
            // cast to 'GradientDrawable'
            GradientDrawable gradientDrawable = (GradientDrawable) background;
            gradientDrawable.setColor(Color.parseColor(colorCode));
        } else if (background instanceof ColorDrawable) {
            ColorDrawable colorDrawable = (ColorDrawable) background;
            colorDrawable.setColor(Color.parseColor(colorCode));
        }
    }

    @Override
    public void onFragmentVisible() {
        // Called by the host through IFragmentVisibleListener to repeat init's greeting and header
        // refresh, so that changes made elsewhere show up. It relies on views and fields set in
        // init, so it must only run after onViewCreated.
        TextView tvInvestorName = getView().findViewById(R.id.tvInvestorName);
        tvInvestorName.setText("Hi "+SessionUtil.getValueForKey(getActivity(), "current_selected_user"));

        //Get current value
        if(!TextUtils.isEmpty(SessionUtil.getValueForKey(getActivity(), "current_value"))) {
            // As in init, only an empty current_value cache leads to a network request. A cached
            // total is shown without a new fetch.
            tvCurrentValue.setText("₹"+ Utility.currencyFormat(Double.parseDouble(SessionUtil.getValueForKey(getActivity(), "current_value"))));
            setInitialState();
        } else {
            getCurrentValue();
        }

        if(!TextUtils.isEmpty(SessionUtil.getValueForKey(getActivity(), "cagr"))) {
            tvCagr.setText(SessionUtil.getValueForKey(getActivity(), "cagr")+" P.A");
        }
    }
}
