/*
 * Lists an investor's transaction accounts for the configured transaction gateway, then sends the
 * user to checkout with a chosen account, to a mandate screen, or to account creation after a KYC
 * check. On create, the activity asks the server for the gateway setup, saves its settings in the
 * session, converts the gateway's account list into iinList and builds the inner adapter over that
 * list. The adapter reads gwName, iinList, viewOnly and jointNames straight from the activity, so
 * rows exist only after the gateway fetch succeeds. For the "NSE" gateway, expanding a row calls
 * fetchIinDetails, which parses an XML reply, attaches it to the row's bean and asks the adapter
 * to rebind that row. The bottom proceed bar leads through checkKYCStatus to an account creation
 * screen.
 */
package com.fenvora.finnsys.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fenvora.finnsys.R;
import com.fenvora.finnsys.api.GenericCallBackWrapper;
import com.fenvora.finnsys.api.GenericResponseInterface;
import com.fenvora.finnsys.api.RestClient;
import com.fenvora.finnsys.common.Config;
import com.fenvora.finnsys.common.ConversionHelper;
import com.fenvora.finnsys.common.DialogUtil;
import com.fenvora.finnsys.common.NetworkUtil;
import com.fenvora.finnsys.common.SessionUtil;
import com.fenvora.finnsys.common.URLConstants;
import com.fenvora.finnsys.common.Utility;
import com.fenvora.finnsys.model.InvestorIinBean;
import com.fenvora.finnsys.model.KycStatusEnum;
import com.fenvora.finnsys.model.OtmBean;
import com.fenvora.finnsys.model.nse.IinDetailsRequest;
import com.fenvora.finnsys.model.response.CheckKycResponse;

import java.io.IOException;
import java.io.Serializable;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SelectInvestorActivity extends AppCompatActivity {
    /**
     * Accounts for the current gateway, set only by fetchPlatformInvestorInfo. It stays null when
     * the gateway reply has no account list, and every click handler and callback indexes it by
     * adapter position.
     */
    private List<InvestorIinBean> iinList;
    /**
     * Created only when iinList is non-empty. fetchIinDetails uses it to refresh a row once
     * details arrive.
     */
    private InvestorAdapter investorAdapter;
    private TextView tvGroupHeadName, tvGroupHeadEmail, tvAdvisor;
    /**
     * Account id and investor name of the row last tapped. Click handlers set them just before
     * copying them into an outgoing intent.
     */
    private String selectedIin, selectedIinName;

    /**
     * Read from the "viewOnly" extra. When true, rows only offer mandate viewing and the bar title
     * changes.
     */
    private boolean viewOnly = false;
    /**
     * Guards the one-time auto-expansion of the first row, so later rebinds or a user collapse are
     * not overridden.
     */
    private boolean openFirstTime = false;
    /**
     * Holder names of the cart, from the "joint_names" extra. It is null when the extra is absent,
     * and TextUtils.isEmpty treats that as no joint-holder constraint.
     */
    private String jointNames = "";
    /**
     * Null until the gateway fetch succeeds. While null, every gateway comparison falls through to
     * its last branch.
     */
    private String gwName;
    /**
     * Set when any account has a single holder and passed on to CreateClientActivity. Once true,
     * it is never reset while this activity lives.
     */
    private boolean singleUserPresent = false;
    /**
     * Cleared in onCreate when the viewed investor differs from the logged-in one, so the fetch
     * callback does not show the bottom proceed bar again.
     */
    private boolean showProceedButton = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The view ids looked up below must exist in both layouts, because the lookups do not
        // depend on which layout was inflated.
        if(Config.IS_COMMON || Config.IS_CUSTOM_WITH_COMMON_UI) {
            setContentView(R.layout.activity_select_investor);
        } else {
            setContentView(R.layout.custom_activity_select_investor);
        }

        viewOnly = getIntent().getBooleanExtra("viewOnly", false);
        String title = viewOnly ? "Transaction Accounts" : "Select Transaction Account";
        getSupportActionBar().setTitle(title);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(ContextCompat.getDrawable(this, R.drawable.ic_back_arrow_white));

        tvGroupHeadName = findViewById(R.id.tvGroupHeadName);
        tvGroupHeadEmail = findViewById(R.id.tvGroupHeadEmail);
        tvAdvisor = findViewById(R.id.tvAdvisor);
        Utility.setHeader(this, tvGroupHeadName, tvGroupHeadEmail, tvAdvisor);

        // With no stored gateway name, the bar goes to PAN entry. Otherwise it computes
        // singleUserPresent and always runs the KYC check, even when no account exists.
        findViewById(R.id.rlProceed).setOnClickListener(v -> {
            if(TextUtils.isEmpty(Utility.getGwName(SelectInvestorActivity.this))) {
                startActivity(new Intent(SelectInvestorActivity.this, PanDetailsActivity.class));
            } else {
                if(iinList != null && iinList.size() != 0) {
                    for (InvestorIinBean iinBean : iinList) {
                        int totalJointUsers = 0;
                        if("NSE".equalsIgnoreCase(gwName)) {
                            // The holder count is the number of parts after splitting the
                            // lowercased tag on "joint". For example, "a joint b" gives 2 and "a"
                            // gives 1, so a value below 2 marks a single-holder account.
                            // String.split drops trailing empty parts, so "a joint" also gives 1.
                            totalJointUsers = iinBean.getIinTag() != null ? iinBean.getIinTag().toLowerCase().split("joint").length : 0;
                        } else if("MFU".equalsIgnoreCase(gwName)) {
                            totalJointUsers = iinBean.getCanTag() != null ? iinBean.getCanTag().toLowerCase().split("joint").length : 0;
                        } else {
                            totalJointUsers = iinBean.getCodeTag() != null ? iinBean.getCodeTag().toLowerCase().split("joint").length : 0;
                        }
                        // The loop stops at the first single-holder account, since one is enough
                        // to set the flag.
                        if(totalJointUsers < 2) {
                            singleUserPresent = true;
                            break;
                        }
                    }
                    // The KYC check runs whether or not a single-holder account was found; only
                    // the flag it forwards differs.
                    checkKYCStatus();
                } else {
                    checkKYCStatus();
                }
            }
        });

        fetchPlatformInvestorInfo();

        if(getIntent() != null) {
            jointNames = getIntent().getStringExtra("joint_names");
        }

        // When the investor being viewed is not the logged-in investor, the bottom bar is hidden
        // here, and showProceedButton keeps it hidden later.
        if(!Utility.getCurrentInvestorId(this).equalsIgnoreCase(Utility.getInvestorId(this))) {
            showProceedButton = false;
            findViewById(R.id.rlProceed).setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar up arrow acts like the system back button.
        if(item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void fetchPlatformInvestorInfo() {
        if (NetworkUtil.isConnectedToInternet(this)) {
            Map<String, Object> req = new HashMap<>();
            // Session credentials are sent only when stored. "svc" selects the gateway lookup and
            // "invid" names the investor whose accounts are listed.
            if (SessionUtil.hasKey(this, "username")) {
                req.put("log", SessionUtil.getValueForKey(this, "username"));
            }
            if (SessionUtil.hasKey(this, "password")) {
                req.put("pwd", SessionUtil.getValueForKey(this, "password"));
            }
            req.put("svc", "gettxngw");
            req.put("invid", SessionUtil.getValueForKey(this, "currentInvestorId"));

            // Each callback below dismisses this progress dialog.
            Utility.showProgressDialog(this);
            RestClient.callService(this, req, new GenericCallBackWrapper(this, new GenericResponseInterface<String>() {
                @Override
                public void onResponse(Call<String> call, Response<String> response) {
                    Utility.dismissProgressDialog();
                    if (response.body() != null) {
                        JSONObject jsonObject = null;
                        try {
                            jsonObject = new JSONObject(response.body());
                            // Code 0 means no gateway is configured, and only an error dialog
                            // appears. Code 1 carries the gateway in the first element of
                            // "results". Any other code changes nothing on screen.
                            if (jsonObject.getInt("code") == 0) {
                                DialogUtil.showErrorDialog(SelectInvestorActivity.this, "Transaction Gateway Not Found", "Transaction Gateway is not configured for your MFD. Please contact your MFD to resolve " +
                                        "this issue.");
                            } else if (jsonObject.getInt("code") == 1) {
                                // Only the first gateway is used, even if the server returns more.
                                JSONObject gateway = jsonObject.getJSONArray("results").getJSONObject(0);
                                gwName = gateway.getString("GWNAME");
                                if ("NSE".equalsIgnoreCase(gwName)) {
                                    // fetchIinDetails later reads these session keys, so they must
                                    // be saved before any NSE row is expanded.
                                    SessionUtil.saveValueForKey(SelectInvestorActivity.this, "NSE_BROK_CODE", gateway.getString("NSE_BROK_CODE"));
                                    SessionUtil.saveValueForKey(SelectInvestorActivity.this, "NSE_APPL_ID", gateway.getString("NSE_APPL_ID"));
                                    SessionUtil.saveValueForKey(SelectInvestorActivity.this, "NSE_PWD", gateway.getString("NSE_PWD"));
                                    SessionUtil.saveValueForKey(SelectInvestorActivity.this, "NSE_EUIN", gateway.getString("NSE_EUIN"));
                                    // The list field is first read as a string. An empty value
                                    // then leaves iinList null instead of reaching getJSONArray,
                                    // which would throw JSONException.
                                    if (!TextUtils.isEmpty(gateway.getString("INV_IIN_LIST"))) {
                                        iinList = ConversionHelper.convertToInvestorIinList(gwName, gateway.getJSONArray("INV_IIN_LIST"));
                                    }
                                } else if("MFU".equalsIgnoreCase(gwName)) {
                                    SessionUtil.saveValueForKey(SelectInvestorActivity.this, "MFU_EUIN", gateway.getString("MFU_EUIN"));
                                    if(!TextUtils.isEmpty(gateway.getString("INV_CAN_LIST"))) {
                                        iinList = ConversionHelper.convertToInvestorIinList(gwName, gateway.getJSONArray("INV_CAN_LIST"));
                                    }
                                } else {
                                    // Any gateway name other than "NSE" or "MFU" takes this branch
                                    // and reads the code list.
                                    SessionUtil.saveValueForKey(SelectInvestorActivity.this, "BSE_USER_ID", gateway.getString("BSE_USER_ID"));
                                    SessionUtil.saveValueForKey(SelectInvestorActivity.this, "BSE_MEMBER_ID", gateway.getString("BSE_MEMBER_ID"));
                                    SessionUtil.saveValueForKey(SelectInvestorActivity.this, "BSE_PWD", gateway.getString("BSE_PWD"));
                                    SessionUtil.saveValueForKey(SelectInvestorActivity.this, "BSE_EUIN", gateway.getString("BSE_EUIN"));
                                    if (!TextUtils.isEmpty(gateway.getString("INV_CODE_LIST"))) {
                                        iinList = ConversionHelper.convertToInvestorIinList(gwName, gateway.getJSONArray("INV_CODE_LIST"));
                                    }
                                }

                                // The recycler and adapter are built only when at least one
                                // account exists, which keeps getItemCount from reading a null
                                // list.
                                if(iinList != null && iinList.size() > 0) {
                                    RecyclerView rvInvestors = findViewById(R.id.investor_recycler);
                                    rvInvestors.setHasFixedSize(true);
                                    rvInvestors.setLayoutManager(new LinearLayoutManager(SelectInvestorActivity.this));

                                    investorAdapter = new InvestorAdapter();
                                    rvInvestors.setAdapter(investorAdapter);
                                    rvInvestors.setVisibility(View.VISIBLE);
                                    // In view-only mode the bottom bar is shown unless the viewed
                                    // investor differs from the logged-in one. In selection mode
                                    // the select-account hint is shown instead.
                                    if (viewOnly && showProceedButton) {
                                        findViewById(R.id.rlProceed).setVisibility(View.VISIBLE);
                                    } else {
                                        findViewById(R.id.tvSelectAccount).setVisibility(View.VISIBLE);
                                    }
                                } else {
                                    // With no accounts, the empty-account card replaces the hint.
                                    findViewById(R.id.tvSelectAccount).setVisibility(View.GONE);
                                    findViewById(R.id.cvNoAccount).setVisibility(View.VISIBLE);
                                }
                            }
                        } catch (JSONException e) {
                            // A missing field or malformed JSON is reported with the parser's
                            // message appended to the generic error text.
                            String errorMessage = getString(R.string.error_generic_with_error_code) + e.getMessage();
                            DialogUtil.showErrorDialog(SelectInvestorActivity.this, getString(R.string.dialog_title_error), errorMessage);
                        }
                    }
                }

                @Override
                public void onResponseError() {
                    // Only the progress dialog is closed here; this class shows no message for
                    // this path.
                    Utility.dismissProgressDialog();
                }

                @Override
                public void onFailure(Call<String> call, Throwable t) {
                    Utility.dismissProgressDialog();
                    String errorMessage = getString(R.string.error_generic_with_error_code) + t.getMessage();
                    DialogUtil.showErrorDialog(SelectInvestorActivity.this, getString(R.string.dialog_title_error), errorMessage);
                }
            }));
        } else {
            DialogUtil.showNoInternetConnectionDialog(this);
        }
    }

    /**
     * Loads holder details for one NSE account on demand. It is called from displayExpanded while
     * the row's holding is null. It needs the NSE session keys saved by fetchPlatformInvestorInfo
     * and a non-null investorAdapter. The position is captured for the callback, so iinList must
     * keep the same order until the reply arrives.
     */
    private void fetchIinDetails(final int position) {
        if (NetworkUtil.isConnectedToInternet(this)) {
            String brokerCode = SessionUtil.getValueForKey(SelectInvestorActivity.this, "NSE_BROK_CODE");
            String applicationId = SessionUtil.getValueForKey(SelectInvestorActivity.this, "NSE_APPL_ID");
            String password = SessionUtil.getValueForKey(SelectInvestorActivity.this, "NSE_PWD");

            IinDetailsRequest request = new IinDetailsRequest();
            request.setApplicationId(applicationId);
            request.setBrokerCode(brokerCode);
            request.setPassword(password);
            request.setIin(iinList.get(position).getIin());

            // The app path is removed and the rest of the base URL is URL-encoded so it can travel
            // as a request value. UTF-8 is always supported by Java, so the catch does not run in
            // practice.
            String baseUrl = URLConstants.getBaseUrl(this).replace("/finnsys/app/", "");
            try {
                baseUrl = URLEncoder.encode(baseUrl, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            // The logged-in user's session credentials and the API name go alongside the NSE
            // request.
            Map<String, Object> extraReq = new HashMap<>();
            extraReq.put("userName", SessionUtil.getValueForKey(SelectInvestorActivity.this, "username"));
            extraReq.put("password", SessionUtil.getValueForKey(SelectInvestorActivity.this, "password"));
            extraReq.put("baseUrl", baseUrl);
            extraReq.put("apiName", "IIN_DETAILS");

            RestClient.callIinDetails(request, extraReq, new Callback<String>() {
                @Override
                public void onResponse(Call<String> call, Response<String> response) {
                    if (response.body() == null) {
                        // A missing body shows the HTTP status code appended to the generic error
                        // text. The row keeps its spinner.
                        String errorMessage = getString(R.string.error_generic_with_error_code) + response.code();
                        DialogUtil.showDialog(SelectInvestorActivity.this, getString(R.string.dialog_title_error), errorMessage);
                        return;
                    }
                    Map<String, Object> resultMap = parseIinDetails(response.body());
                    // Only a return code of "0" counts as success. The service_response map goes
                    // to the bean, and notifyItemChanged rebinds the row so displayExpanded runs
                    // again. Any other code, or a parse failure giving null, leaves the row
                    // unchanged.
                    if(resultMap != null && "0".equals(resultMap.get("code"))) {
                        iinList.get(position).setAdditionalData((Map) resultMap.get("serviceResponse"));
                        investorAdapter.notifyItemChanged(position);
                    }
                }

                @Override
                public void onFailure(Call<String> call, Throwable t) {
                    Utility.dismissProgressDialog();
                    String errorMessage = getString(R.string.error_generic_with_error_code) + t.getMessage();
                    DialogUtil.showDialog(SelectInvestorActivity.this, getString(R.string.dialog_title_error), errorMessage);
                }
            });
        } else {
            Toast.makeText(this, getString(R.string.internet_connection_error), Toast.LENGTH_SHORT).show();
        }
    }

    protected Map<String, Object> parseIinDetails(String response) {
        // With namespaces off, nextTag moves past the prolog and whitespace to the root start tag.
        // Any parse or read error is printed and null is returned, which the caller treats as a
        // failed lookup.
        XmlPullParser parser = Xml.newPullParser();
        try {
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(new StringReader(response));
            parser.nextTag();
            return readIinDetailsResponse(parser);
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    private Map<String, Object> readIinDetailsResponse(XmlPullParser parser) throws XmlPullParserException, IOException {
        Map<String, Object> resp = new HashMap<String, Object>();
        // The root must be DataSet or require throws. The result holds at most "code", a String,
        // and "serviceResponse", a Map of String to String.
        parser.require(XmlPullParser.START_TAG, null, "DataSet");
        // Walks every event up to the end of the document. Text events have a null name, so they
        // match neither branch.
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            String name = parser.getName();
            // The two next calls step into the element's text and then onto its end tag. For
            // example, a service_return_code element holding 0 stores "0" under "code".
            if ("service_return_code".equals(name)) {
                parser.next();
                resp.put("code", parser.getText());
                parser.next();
            } else if("service_response".equals(name) && parser.getEventType() == XmlPullParser.START_TAG) {
                Map<String, String> curMap = new HashMap<String, String>();
                // Reads flat child elements. Each pass takes the child's name at its start tag,
                // steps to its text, then steps onto its end tag. The loop stops at the first end
                // tag met between children, which is service_response's own.
                while(parser.next() != XmlPullParser.END_TAG) {
                    String childName = parser.getName();
                    parser.next();
                    String childText = parser.getText();
                    // An empty child has no text event, so the parser already sits on the child's
                    // end tag and getText gives null. The pass is skipped, and the loop's next
                    // call moves on to the following child.
                    if(childText == null) {
                        continue;
                    }
                    curMap.put(childName, childText);
                    parser.next();
                }
                // If the document holds more than one service_response, the last one wins.
                resp.put("serviceResponse", curMap);
            }
        }
        return resp;
    }

    private void checkKYCStatus() {
        if (NetworkUtil.isConnectedToInternet(this)) {
            Utility.showProgressDialog(this);

            // Asks for the KYC status of the session investor and PAN under Config.getArn, then
            // picks the next screen from the reply.
            RestClient.checkKYCStatus(Config.getArn(this), SessionUtil.getValueForKey(this, "investorId"), SessionUtil.getValueForKey(this, "pan"),
                    new Callback<CheckKycResponse>() {
                        @Override
                        public void onResponse(Call<CheckKycResponse> call, Response<CheckKycResponse> response) {
                            Utility.dismissProgressDialog();
                            CheckKycResponse checkKycResponse = response.body();
                            if (checkKycResponse == null) {
                                String errorMessage = getString(R.string.error_generic_with_error_code) + response.code();
                                DialogUtil.showDialog(SelectInvestorActivity.this, getString(R.string.dialog_title_error), errorMessage);
                            } else if (checkKycResponse.isSuccess()) {
                                String kycStatusStr = checkKycResponse.getData().getKycStatus();
                                // If the server says UNKNOWN but the session kyc_stat is
                                // SUBMITTED, OK or ACCEPTED, or is_account_added is "true", the
                                // flow goes straight to client creation. All comparisons ignore
                                // case, so a server "unknown" with session kyc_stat "ok" takes
                                // this branch.
                                if(kycStatusStr.equalsIgnoreCase(KycStatusEnum.UNKNOWN.name()) && (SessionUtil.getValueForKey(SelectInvestorActivity.this,
                                        "kyc_stat").equalsIgnoreCase(KycStatusEnum.SUBMITTED.name())
                                        || SessionUtil.getValueForKey(SelectInvestorActivity.this,
                                        "kyc_stat").equalsIgnoreCase(KycStatusEnum.OK.name()) || SessionUtil.getValueForKey(SelectInvestorActivity.this,
                                        "kyc_stat").equalsIgnoreCase(KycStatusEnum.ACCEPTED.name()) ||
                                        SessionUtil.getValueForKey(SelectInvestorActivity.this, "is_account_added").equalsIgnoreCase("true"))) {
                                    Intent intent = new Intent(SelectInvestorActivity.this, CreateClientActivity.class);
                                    intent.putExtra("isKycFlow", false);
                                    intent.putExtra("single_user_present", singleUserPresent);
                                    startActivity(intent);
                                } else if(kycStatusStr.equalsIgnoreCase(KycStatusEnum.UNKNOWN.name())) {
                                    if(Config.IS_ADMIN) {
                                        DialogUtil.showDialog(SelectInvestorActivity.this, "KYC not done!", "As per our records, your client is not KYC compliant. Please ask your client to complete KYC " +
                                                "before creating transaction account.");
                                    } else {
                                        startActivity(new Intent(SelectInvestorActivity.this, PanDetailsActivity.class));
                                    }
                                } else if(kycStatusStr.equalsIgnoreCase(KycStatusEnum.FAILED.name()) || kycStatusStr.equalsIgnoreCase(KycStatusEnum.REJECTED.name())) {
                                    if(Config.IS_ADMIN) {
                                        DialogUtil.showDialog(SelectInvestorActivity.this, "KYC not done!", "As per our records, your client is not KYC compliant. Please ask your client to complete KYC " +
                                                "before creating transaction account.");
                                    } else {
                                        startActivity(new Intent(SelectInvestorActivity.this, PanDetailsActivity.class));
                                    }
                                } else {
                                    // Every other status counts as compliant. MFU opens CAN
                                    // creation; every other gateway opens client creation with the
                                    // single-holder flag.
                                    if ("MFU".equalsIgnoreCase(gwName)) {
                                        startActivity(new Intent(SelectInvestorActivity.this, MfuCreateCanActivity.class));
                                    } else {
                                        Intent intent = new Intent(SelectInvestorActivity.this, CreateClientActivity.class);
                                        intent.putExtra("isKycFlow", false);
                                        intent.putExtra("single_user_present", singleUserPresent);
                                        startActivity(intent);
                                    }
                                }
                            } else {
                                // When isSuccess is false, the server's own message is shown.
                                DialogUtil.showDialog(SelectInvestorActivity.this, getString(R.string.dialog_title_error), checkKycResponse.getMessage());
                            }
                        }

                        @Override
                        public void onFailure(Call<CheckKycResponse> call, Throwable t) {
                            // On a network failure, the dialog closes and the throwable's message
                            // is shown after the generic error text.
                            Utility.dismissProgressDialog();
                            String errorMessage = getString(R.string.error_generic_with_error_code) + t.getMessage();
                            DialogUtil.showDialog(SelectInvestorActivity.this, getString(R.string.dialog_title_error), errorMessage);
                        }
                    });
        } else {
            Toast.makeText(this, getString(R.string.internet_connection_error), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Binds one card per account in iinList and reads the activity's fields directly. It must be
     * created only after gwName and iinList are set, which the fetch callback ensures.
     */
    private class InvestorAdapter extends RecyclerView.Adapter<InvestorAdapter.InvestorViewHolder> {
        @Override
        public int getItemCount() {
            // Safe from null here because the adapter is attached only when iinList has entries.
            return iinList.size();
        }

        /**
         * Caches the card's view lookups. Every id must exist in both item layouts.
         */
        public class InvestorViewHolder extends RecyclerView.ViewHolder {
            protected CardView container;
            protected TextView investorName;
            protected TextView investorIin;
            protected ImageView accordianIcon;
            protected RelativeLayout iinDetailsContainer;
            protected ProgressBar progress;
            protected RelativeLayout iinDetail;
            protected TextView holding;
            protected TextView pan;
            protected TextView taxStatus;
            protected TextView bankAccount;
            protected TextView nominee;
            public RelativeLayout rlViewMandates;
            public RelativeLayout rlProceed;
            public LinearLayout llTop;
            public LinearLayout llBottom;
            public LinearLayout llButtons;
            public RelativeLayout rlTop;


            public InvestorViewHolder(View v) {
                super(v);
                container = v.findViewById(R.id.card_view);
                investorName = v.findViewById(R.id.investor_name);
                investorIin = v.findViewById(R.id.investor_iin);
                accordianIcon = v.findViewById(R.id.ic_accordian);
                iinDetailsContainer = v.findViewById(R.id.iin_detail_container);
                progress = v.findViewById(R.id.progress_bar);
                iinDetail = v.findViewById(R.id.iin_detail);
                holding = v.findViewById(R.id.holding);
                pan = v.findViewById(R.id.pan);
                taxStatus = v.findViewById(R.id.tax_status);
                bankAccount = v.findViewById(R.id.bank_account);
                nominee = v.findViewById(R.id.nominee);
                rlViewMandates = v.findViewById(R.id.rlViewMandates);
                rlProceed = v.findViewById(R.id.rlProceed);
                llTop = v.findViewById(R.id.llTop);
                llBottom = v.findViewById(R.id.llBottom);
                llButtons = v.findViewById(R.id.llButtons);
                rlTop = v.findViewById(R.id.rlTop);
            }
        }

        @Override
        public InvestorViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            View view;
            // The layout choice uses the same config flags as the activity layout in onCreate.
            if(Config.IS_COMMON || Config.IS_CUSTOM_WITH_COMMON_UI) {
                view = LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.item_investor, viewGroup, false);
            } else {
                view = LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.custom_item_investor, viewGroup, false);
            }
            return new InvestorViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final InvestorViewHolder holder, final int position) {
            final InvestorIinBean investorIinBean = iinList.get(position);
            final String iin = investorIinBean.getIin();

            // Only the first bind of position 0 forces it open. After that, the bean's flag alone
            // decides.
            if(position == 0 && !openFirstTime) {
                openFirstTime = true;
                investorIinBean.setExpanded(true);
            }

            if ("NSE".equalsIgnoreCase(gwName)) {
                // The name shown turns each "joint" into "+", so "a joint b" becomes "a + b". The
                // replace is case-sensitive, unlike the lowercased split used for counting, and
                // the tag for the current gateway must not be null.
                holder.investorName.setText(investorIinBean.getIinTag().replace("joint", "+"));
            } else if("MFU".equalsIgnoreCase(gwName)) {
                holder.investorName.setText(investorIinBean.getCanTag().replace("joint", "+"));
            } else {
                holder.investorName.setText(investorIinBean.getCodeTag().replace("joint", "+"));
            }
            holder.investorIin.setText("Transaction Id - " + iin);
            // A tap flips the bean's flag and redraws this holder directly without notifying the
            // adapter. Because the state lives in the bean, a recycled view shows it correctly on
            // the next bind.
            holder.rlTop.setOnClickListener(v -> {
                investorIinBean.setExpanded(!investorIinBean.isExpanded());
                displayExpanded(holder, position);
            });
            displayExpanded(holder, position);

            if(investorIinBean.isIinActive()) {
                // Mandate viewing is wired only for active accounts. NSE passes the id and name,
                // MFU passes the CAN with its bank and OTM lists, and other gateways pass only the
                // id. The target always opens in view-only mode.
                holder.rlViewMandates.setOnClickListener(v -> {
                    selectedIin = iin;
                    selectedIinName = investorIinBean.getInvestorName();
                    Intent intent;
                    if ("NSE".equalsIgnoreCase(gwName)) {
                        intent = new Intent(SelectInvestorActivity.this, OtmActivity.class);
                        intent.putExtra("iin", selectedIin);
                        intent.putExtra("iinName", selectedIinName);
                    } else if("MFU".equalsIgnoreCase(gwName)) {
                        intent = new Intent(SelectInvestorActivity.this, MfuOtmActivity.class);
                        intent.putExtra("can", selectedIin);
                        intent.putExtra("bankList", (Serializable) investorIinBean.getBankList());
                        intent.putExtra("otmList", (Serializable) investorIinBean.getOtmList());
                    } else {
                        intent = new Intent(SelectInvestorActivity.this, BseMandateActivity.class);
                        intent.putExtra("iin", selectedIin);
                    }
                    intent.putExtra("viewOnly", true);
                    startActivity(intent);
                });
            }

            // A view-only active row keeps just the mandates button, an inactive row hides all
            // buttons, and an active row in selection mode shows the buttons with proceed wired.
            if (viewOnly || !investorIinBean.isIinActive()) {
                if(investorIinBean.isIinActive()) {
                    holder.rlProceed.setVisibility(View.GONE);
                    holder.llButtons.setVisibility(View.VISIBLE);
                } else {
                    holder.llButtons.setVisibility(View.GONE);
                }
                holder.container.setOnClickListener(null);
            } else {
                holder.llButtons.setVisibility(View.VISIBLE);
                holder.rlProceed.setOnClickListener(v -> {
                    selectedIin = iin;
                    selectedIinName = investorIinBean.getInvestorName();
                    // Guards against an account with an empty id.
                    if (TextUtils.isEmpty(selectedIin)) {
                        Toast.makeText(SelectInvestorActivity.this, "Please select an account.", Toast.LENGTH_LONG).show();
                    } else {
                        // The cart holder count stays 0 without a joint_names extra, and 0 accepts
                        // any account.
                        int cartJointUsers = 0;
                        if(!TextUtils.isEmpty(jointNames)) {
                            cartJointUsers = jointNames.toLowerCase().split("joint").length;
                        }

                        int totalJointUsers = 0;
                        if("NSE".equalsIgnoreCase(gwName)) {
                            totalJointUsers = !TextUtils.isEmpty(investorIinBean.getIinTag()) ? investorIinBean.getIinTag().toLowerCase().split("joint").length : 0;
                        } else if("MFU".equalsIgnoreCase(gwName)) {
                            totalJointUsers = !TextUtils.isEmpty(investorIinBean.getCanTag()) ? investorIinBean.getCanTag().toLowerCase().split("joint").length : 0;
                        } else {
                            totalJointUsers = !TextUtils.isEmpty(investorIinBean.getCodeTag()) ? investorIinBean.getCodeTag().toLowerCase().split("joint").length : 0;
                        }

                        // Only counts are compared, not names. Example: a cart of "x joint y"
                        // gives 2, so an account tagged "x joint y" (also 2) goes on, while one
                        // tagged "x" (1) gets the mismatch dialog.
                        if (totalJointUsers == cartJointUsers || cartJointUsers == 0) {
                            String subTxnType = getIntent().getStringExtra("subTxnType");
                            // An MFU SIP, subTxnType "S" compared ignoring case, cannot go on when
                            // the account has no active OTM. The dialog can only be closed by its
                            // buttons and offers a view-only OTM list for this CAN.
                            if("MFU".equalsIgnoreCase(gwName) && ("S".equalsIgnoreCase(subTxnType))
                                    && getActiveOtmCount(investorIinBean.getOtmList()) == 0) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(SelectInvestorActivity.this);
                                builder.setCancelable(false);
                                builder.setTitle("No Approved OTMs").setMessage("You do not have any approved OTMs in your account. Please wait for any " +
                                        "recently created OTMs to be approved or create a new OTM before registering an SIP.")
                                        .setPositiveButton("VIEW OTMS", (dialog, which) -> {
                                            Intent intent = new Intent(SelectInvestorActivity.this, MfuOtmActivity.class);
                                            intent.putExtra("can", selectedIin);
                                            intent.putExtra("bankList", (Serializable) investorIinBean.getBankList());
                                            intent.putExtra("otmList", (Serializable) investorIinBean.getOtmList());
                                            intent.putExtra("viewOnly", true);
                                            startActivity(intent);
                                        }).setNeutralButton("CLOSE", (dialog, which) -> {
                                    // Do nothing
                                }).show();
                            } else {
                                // Checkout receives the account id and name, extras for the
                                // gateway, and selectedProducts and subTxnType passed through
                                // unchanged from this activity's intent.
                                Intent intent = new Intent(SelectInvestorActivity.this, CheckoutActivity.class);
                                intent.putExtra("iin", selectedIin);
                                intent.putExtra("iinName", selectedIinName);
                                if ("BSE".equalsIgnoreCase(gwName)) {
                                    intent.putExtra("bankAccountNo", investorIinBean.getBankAccount());
                                } else if("MFU".equalsIgnoreCase(gwName)) {
                                    intent.putExtra("can", selectedIin);
                                    // Holding "SI" sends jointHolderFlag "N". Any other value
                                    // sends "Y" together with the holder list. getHolding must not
                                    // be null here.
                                    if(investorIinBean.getHolding().equals("SI")) {
                                        intent.putExtra("jointHolderFlag", "N");
                                    } else {
                                        intent.putExtra("jointHolderFlag", "Y");
                                        intent.putExtra("holderList", (Serializable) investorIinBean.getHolderList());
                                    }
                                    // Bank and OTM lists are attached only for subTxnType "N" or
                                    // "S", compared case-sensitively, unlike the OTM check above.
                                    if("N".equals(subTxnType) || "S".equals(subTxnType)) {
                                        intent.putExtra("bankList", (Serializable) investorIinBean.getBankList());
                                        intent.putExtra("otmList", (Serializable) investorIinBean.getOtmList());
                                    }
                                }
                                intent.putExtra("selectedProducts", getIntent().getStringExtra("selectedProducts"));
                                intent.putExtra("subTxnType", subTxnType);
                                startActivity(intent);
                            }
                        } else {
                            DialogUtil.showDialog(SelectInvestorActivity.this, "",
                                    "The transaction account selected has joint holders that not matches to joint holders in schemes in cart.");
                        }
                    }
                });
            }
        }

        //display accordian
        private void displayExpanded(InvestorViewHolder holder, int position) {
            // Reads the expanded flag from the bean so the state survives recycling. For NSE, a
            // missing holding shows the spinner and starts fetchIinDetails, whose rebind brings
            // the row back here to fill the fields once getHolding is non-null.
            InvestorIinBean investorIinBean = iinList.get(position);
            if (investorIinBean.isExpanded()) {
                holder.accordianIcon.setImageResource(R.drawable.ic_up);
                holder.iinDetailsContainer.setVisibility(View.VISIBLE);

                if("NSE".equalsIgnoreCase(gwName)) {
                    if(investorIinBean.getHolding() == null) {
                        holder.progress.setVisibility(View.VISIBLE);
                        holder.iinDetail.setVisibility(View.GONE);
                        fetchIinDetails(position);
                    } else {
                        holder.holding.setText(investorIinBean.getHolding());
                        holder.pan.setText(investorIinBean.getPan());
                        // getTaxStatus must not be null once holding is present, since it is
                        // uppercased without a check.
                        holder.taxStatus.setText(investorIinBean.getTaxStatus().toUpperCase());
                        String bankAcc;
                        // Keeps only the last four digits, so "123456789" becomes "xxxx6789".
                        // Values shorter than four characters are shown unmasked.
                        if (!TextUtils.isEmpty(investorIinBean.getBankAccount()) && investorIinBean.getBankAccount().length() >= 4) {
                            bankAcc = "xxxx" + investorIinBean.getBankAccount().substring(investorIinBean.getBankAccount().length() - 4);
                        } else {
                            bankAcc = investorIinBean.getBankAccount();
                        }
                        holder.bankAccount.setText(bankAcc);
                        holder.nominee.setText(investorIinBean.getNominee());

                        holder.progress.setVisibility(View.GONE);
                        holder.iinDetail.setVisibility(View.VISIBLE);
                    }
                } else if("MFU".equalsIgnoreCase(gwName)) {
                    // MFU details arrive with the account list, so there is no fetch. Only the
                    // first bank account, always masked to its last four characters, and the first
                    // nominee are shown.
                    holder.holding.setText(investorIinBean.getHolding());
                    holder.pan.setText(investorIinBean.getPan());
                    holder.taxStatus.setText(investorIinBean.getTaxStatus().toUpperCase());
                    String bankAcc;
                    if(investorIinBean.getBankList() != null && investorIinBean.getBankList().size() > 0) {
                        bankAcc = investorIinBean.getBankList().get(0).getBankAccountNo();
                        bankAcc = "xxxx" + bankAcc.substring(bankAcc.length() - 4);
                        holder.bankAccount.setText(bankAcc);
                    }

                    if(investorIinBean.getNomineeList() != null && investorIinBean.getNomineeList().size() > 0) {
                        holder.nominee.setText(investorIinBean.getNomineeList().get(0).getNomineeName());
                    }

                    holder.progress.setVisibility(View.GONE);
                    holder.iinDetail.setVisibility(View.VISIBLE);
                } else {
                    // Other gateways hide the top detail section, show "-" for an empty PAN and
                    // show the bank account unmasked.
                    holder.iinDetail.setVisibility(View.VISIBLE);
                    holder.progress.setVisibility(View.GONE);
                    holder.pan.setText(TextUtils.isEmpty(investorIinBean.getPan()) ? "-" : investorIinBean.getPan());
                    holder.bankAccount.setText(investorIinBean.getBankAccount());
                    holder.llTop.setVisibility(View.GONE);
                }
            } else {
                // Collapsing only hides the details. Fetched data stays on the bean, so reopening
                // needs no new request.
                holder.accordianIcon.setImageResource(R.drawable.ic_down);
                holder.iinDetailsContainer.setVisibility(View.GONE);
            }
        }

        private int getActiveOtmCount(List<OtmBean> otmList) {
            // Counts OTMs whose status equals "1", ignoring case. A count of 0 blocks an MFU SIP
            // in the proceed handler.
            int count = 0;
            for(OtmBean otmBean : otmList) {
                if(otmBean.getStatus().equalsIgnoreCase("1")) {
                    count++;
                }
            }

            return count;
        }
    }
}
