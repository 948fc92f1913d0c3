/*
 * Collects signature images and a cancelled cheque image as Base64 JPEG strings, checks that the
 * required ones are present, and then registers the client through one of two gateway flows chosen
 * by the "GWNAME" session value. On the NSE path, createIin sends the customer request and
 * parseCreateCustomer reads the XML reply. saveNseIin then records the returned IIN with the
 * backend, createAccount posts the account record, and createAccountCallBack reports the result.
 * On the other path, createBseAccount posts the form with the images and saveBseClientCode records
 * the client code. The shared currentImage field routes a camera or gallery result into the slot
 * the user last tapped, and after a successful KYC-flow account the invest button runs the chain
 * getPurseInfo, getAccountList, startTransaction.
 */
package com.fenvora.finnsys.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.fenvora.finnsys.R;
import com.fenvora.finnsys.activity.CreateClientActivity;
import com.fenvora.finnsys.activity.SelectInvestorActivity;
import com.fenvora.finnsys.api.GenericCallBackWrapper;
import com.fenvora.finnsys.api.GenericResponseInterface;
import com.fenvora.finnsys.api.RestClient;
import com.fenvora.finnsys.common.AppConstants;
import com.fenvora.finnsys.common.Config;
import com.fenvora.finnsys.common.DialogUtil;
import com.fenvora.finnsys.common.IDialogCallback;
import com.fenvora.finnsys.common.IFragmentBackPressedListener;
import com.fenvora.finnsys.common.IFragmentVisibleListener;
import com.fenvora.finnsys.common.NetworkUtil;
import com.fenvora.finnsys.common.SessionUtil;
import com.fenvora.finnsys.common.URLConstants;
import com.fenvora.finnsys.common.Utility;
import com.fenvora.finnsys.model.nse.CreateCustomerRequest;
import com.fenvora.finnsys.model.request.AccountRequest;
import com.fenvora.finnsys.model.request.BseAccountRequest;
import com.fenvora.finnsys.model.response.AccountCreateResponse;
import com.fenvora.finnsys.model.response.BaseResponse;
import com.kofigyan.stateprogressbar.StateProgressBar;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Back-press, visibility and dialog callbacks are implemented here; dialogResponse receives the
 * Camera or Gallery choice made in the chooser that DialogUtil.dialogTakePhoto opens with this
 * fragment as its callback.
 */
public class CreateClientSignatureUploadFragment extends Fragment implements IFragmentBackPressedListener, IFragmentVisibleListener, IDialogCallback {
    /**
     * Each image slot has five views. The card wraps the whole slot, the linear layout is the
     * empty upload prompt, the relative layout holds the preview with its change link, and
     * setViews shows either the prompt or the preview.
     */
    private CardView cvUploadFirstSignature;
    private LinearLayout llUploadFirstSignature;
    private RelativeLayout rlFirstSignature;
    private ImageView imgFirstSignature;
    private TextView tvChangeFirstSignature;

    private CardView cvUploadSecondSignature;
    private LinearLayout llUploadSecondSignature;
    private RelativeLayout rlSecondSignature;
    private ImageView imgSecondSignature;
    private TextView tvChangeSecondSignature;

    private CardView cvUploadThirdSignature;
    private LinearLayout llUploadThirdSignature;
    private RelativeLayout rlThirdSignature;
    private ImageView imgThirdSignature;
    private TextView tvChangeThirdSignature;

    private CardView cvUploadCancelledCheque;
    private LinearLayout llUploadCancelledCheque;
    private RelativeLayout rlCancelledCheque;
    private ImageView imgCancelledCheque;
    private TextView tvChangeCancelledCheque;

    /**
     * rlProceed starts registration; rlTransact replaces it only after a successful account
     * creation in the KYC flow.
     */
    private RelativeLayout rlProceed, rlTransact;
    private TextView tvProceed;

    /**
     * Identifies which of the four image slots the next picked or captured image is written into.
     */
    public enum CurrentImage {
        FIRST_SIGNATURE, SECOND_SIGNATURE, THIRD_SIGNATURE, CANCELLED_CHEQUE
    }

    /**
     * UploadImageClickListener writes this before the chooser opens, and setImage reads it when
     * the result returns, so the value must survive the round trip through the camera or gallery
     * activity.
     */
    private CurrentImage currentImage = CurrentImage.FIRST_SIGNATURE;
    /**
     * Each value is a Base64 string of a compressed JPEG and stays null until an image is chosen.
     * Both isValidForm and setViews treat null or empty as not uploaded, and firstSignature may
     * already be filled from the "signature_image" session value in init.
     */
    private String firstSignature, secondSignature, thirdSignature, cancelledCheque;
    /**
     * Content URI given to the camera as EXTRA_OUTPUT; onActivityResult reads the captured photo
     * from this URI rather than from the returned Intent.
     */
    private Uri mImageUri;
    /**
     * Filled by getAccountList from the first returned folio row; stays "" when there are no rows,
     * and startTransaction sends whatever it holds.
     */
    private String folio = "";
    /**
     * Read once in init. "NSE" (any case) selects the IIN flow and anything else the BSE flow,
     * while isValidForm demands signatures only when it equals "BSE".
     */
    private String gwName = "";
    /**
     * Set by createIin to the dd-MMM-yyyy form of the dob argument and reused by createAccount; it
     * stays null when the date cannot be parsed.
     */
    private String nseFormattedDob;
    /**
     * IIN extracted from the create-customer reply, saved by saveNseIin and sent by createAccount
     * as the client code.
     */
    private String nseClientCode = "";
    /**
     * First row of the scheme master reply from getPurseInfo; getAccountList and startTransaction
     * read the AMC and scheme fields from it, so it must be set before either runs.
     */
    private JSONObject schemeMasterResult;



    /**
     * Creates the fragment with no arguments, whereas the form values read through getArguments
     * throughout come from a Bundle that this factory does not attach.
     */
    public static CreateClientSignatureUploadFragment newInstance() {
        return new CreateClientSignatureUploadFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Either layout can be inflated depending on the Config flags, so both must define every
        // view id that init looks up, or findViewById returns null and init fails on the first
        // listener it sets.
        if (Config.IS_COMMON || Config.IS_CUSTOM_WITH_COMMON_UI) {
            return inflater.inflate(R.layout.fragment_create_client_upload_signature, container, false);
        }
        return inflater.inflate(R.layout.custom_fragment_create_client_upload_signature, container, false);
    }

    /**
     * init runs here rather than in onCreateView because it reads every view through getView,
     * which is only non-null once onCreateView has returned the inflated layout.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        init();
    }

    /**
     * Binds the views, wires the slot and button listeners, restores a saved signature, applies
     * setViews and then hides the signature cards for NSE. The order matters because setViews
     * needs the bound views and firstSignature already restored.
     */
    private void init() {
        cvUploadFirstSignature = getView().findViewById(R.id.cvUploadFirstSignature);
        llUploadFirstSignature = getView().findViewById(R.id.llUploadFirstSignature);
        rlFirstSignature = getView().findViewById(R.id.rlFirstSignature);
        imgFirstSignature = getView().findViewById(R.id.imgFirstSignature);
        tvChangeFirstSignature = getView().findViewById(R.id.tvChangeFirstSignature);

        cvUploadSecondSignature = getView().findViewById(R.id.cvUploadSecondSignature);
        llUploadSecondSignature = getView().findViewById(R.id.llUploadSecondSignature);
        rlSecondSignature = getView().findViewById(R.id.rlSecondSignature);
        imgSecondSignature = getView().findViewById(R.id.imgSecondSignature);
        tvChangeSecondSignature = getView().findViewById(R.id.tvChangeSecondSignature);

        cvUploadThirdSignature = getView().findViewById(R.id.cvUploadThirdSignature);
        llUploadThirdSignature = getView().findViewById(R.id.llUploadThirdSignature);
        rlThirdSignature = getView().findViewById(R.id.rlThirdSignature);
        imgThirdSignature = getView().findViewById(R.id.imgThirdSignature);
        tvChangeThirdSignature = getView().findViewById(R.id.tvChangeThirdSignature);

        cvUploadCancelledCheque = getView().findViewById(R.id.cvUploadCancelledCheque);
        llUploadCancelledCheque = getView().findViewById(R.id.llUploadCancelledCheque);
        rlCancelledCheque = getView().findViewById(R.id.rlCancelledCheque);
        imgCancelledCheque = getView().findViewById(R.id.imgCancelledCheque);
        tvChangeCancelledCheque = getView().findViewById(R.id.tvChangeCancelledCheque);

        rlProceed = getView().findViewById(R.id.rlProceed);
        tvProceed = getView().findViewById(R.id.tvProceed);
        rlTransact = getView().findViewById(R.id.rlTransact);

        // Both the upload prompt and the change link of a slot get a listener for that same slot,
        // so tapping either one records the slot and opens the same Camera/Gallery chooser.
        llUploadFirstSignature.setOnClickListener(new UploadImageClickListener(CurrentImage.FIRST_SIGNATURE));
        tvChangeFirstSignature.setOnClickListener(new UploadImageClickListener(CurrentImage.FIRST_SIGNATURE));
        llUploadSecondSignature.setOnClickListener(new UploadImageClickListener(CurrentImage.SECOND_SIGNATURE));
        tvChangeSecondSignature.setOnClickListener(new UploadImageClickListener(CurrentImage.SECOND_SIGNATURE));
        llUploadThirdSignature.setOnClickListener(new UploadImageClickListener(CurrentImage.THIRD_SIGNATURE));
        tvChangeThirdSignature.setOnClickListener(new UploadImageClickListener(CurrentImage.THIRD_SIGNATURE));
        llUploadCancelledCheque.setOnClickListener(new UploadImageClickListener(CurrentImage.CANCELLED_CHEQUE));
        tvChangeCancelledCheque.setOnClickListener(new UploadImageClickListener(CurrentImage.CANCELLED_CHEQUE));

        gwName = SessionUtil.getValueForKey(getActivity(), "GWNAME");

        // Validation runs first, then the connectivity check, then the gateway branch. A failing
        // isValidForm shows its own toast, so nothing more is shown here.
        rlProceed.setOnClickListener(v -> {
            if(isValidForm()) {
                if(NetworkUtil.isConnectedToInternet(getActivity())) {
                    if("NSE".equalsIgnoreCase(gwName)) {
                        createIin();
                    }
                    else {
                        createBseAccount();
                    }
                }
                else {
                    Toast.makeText(getActivity(), getString(R.string.internet_connection_error), Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Starts the chain that loads the scheme, looks up a folio and opens
        // SelectInvestorActivity with a prepared purchase.
        getView().findViewById(R.id.rlInvestInFund).setOnClickListener(v -> {
            getPurseInfo();
        });

        getView().findViewById(R.id.rlInvestInOtherScheme).setOnClickListener(view -> {
            Utility.goToHome(getActivity());
        });

        // A signature kept in session under "signature_image" is decoded only for the preview and
        // is reused as firstSignature exactly as stored, so it counts as uploaded without passing
        // through setImage's resizing and re-encoding.
        if(!TextUtils.isEmpty(SessionUtil.getValueForKey(getActivity(), "signature_image"))) {
            byte[] imageBytes = Base64.decode(SessionUtil.getValueForKey(getActivity(), "signature_image"), Base64.DEFAULT);
            Bitmap bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
            imgFirstSignature.setImageBitmap(bitmap);
            firstSignature = SessionUtil.getValueForKey(getActivity(), "signature_image");
        }

        // setViews may already have hidden the second and third cards from the arguments; the NSE
        // branch below then hides all three signature cards, leaving only the cheque slot on that
        // path.
        setViews();

        if("NSE".equalsIgnoreCase(gwName)) {
            cvUploadFirstSignature.setVisibility(View.GONE);
            cvUploadSecondSignature.setVisibility(View.GONE);
            cvUploadThirdSignature.setVisibility(View.GONE);
        }
    }

    /**
     * Builds the NSE create-customer request from the session credentials and the form arguments,
     * then sends it. On return code "0" the first message is split on ':' and the trimmed text
     * after the first colon is taken as the IIN; for example "IIN: 5011" gives "5011". That IIN is
     * passed on to saveNseIin.
     */
    private void createIin() {
        String brokerCode, applId, pwd;
        brokerCode = SessionUtil.getValueForKey(getActivity(), "NSE_BROK_CODE");
        applId = SessionUtil.getValueForKey(getActivity(), "NSE_APPL_ID");
        pwd = SessionUtil.getValueForKey(getActivity(), "NSE_PWD");

        CreateCustomerRequest createCustomerRequest = new CreateCustomerRequest();

        CreateCustomerRequest.ServiceRequest serviceRequest = new CreateCustomerRequest.ServiceRequest();
        serviceRequest.setApplicationId(applId);
        serviceRequest.setPassword(pwd);
        serviceRequest.setBrokerCode(brokerCode);
        serviceRequest.investorName = getArguments().getString("applicantName1");
        serviceRequest.pan = getArguments().getString("pan1");
        String dob = getArguments().getString("dob");

        // Reformats the dob argument, for example "05/03/1990" becomes "05-Mar-1990", with the
        // month name taken from the default locale. If parsing fails the exception is only
        // printed, leaving serviceRequest.dob unset and nseFormattedDob null.
        DateFormat inputDateFormat = new SimpleDateFormat("dd/MM/yyyy");
        DateFormat outputDateFormat = new SimpleDateFormat("dd-MMM-yyyy");

        try {
            dob = outputDateFormat.format(inputDateFormat.parse(dob));
            serviceRequest.dob = dob;
            nseFormattedDob = dob;
        } catch (ParseException e) {
            e.printStackTrace();
        }

        serviceRequest.holdingNature = getArguments().getString("holdingNature");
        serviceRequest.taxStatus = getArguments().getString("taxStatus");
        serviceRequest.occupation = getArguments().getString("occupation");
        serviceRequest.addr1 = getArguments().getString("address1");
        serviceRequest.addr2 = getArguments().getString("address2");
        serviceRequest.city = getArguments().getString("city");
        serviceRequest.state = getArguments().getString("state");
        serviceRequest.pincode = getArguments().getString("pin");
        serviceRequest.mobileNo = getArguments().getString("mobile");
        serviceRequest.mobileRelation = getArguments().getString("mobileRelation");
        serviceRequest.email = getArguments().getString("email");
        serviceRequest.emailRelation = getArguments().getString("emailRelation");
        serviceRequest.bankName = getArguments().getString("bankCode");
        serviceRequest.accNo = getArguments().getString("accountNum");
        serviceRequest.accountType = getArguments().getString("accountType");
        serviceRequest.ifscCode  = getArguments().getString("ifscCode");

        serviceRequest.branchName = getArguments().getString("branchName");
        serviceRequest.branchAddr1 = getArguments().getString("branchName");

        // Joint-holder fields are filled only for holding natures JO, AS or ES. The second holder
        // always gets the fixed flags Y for valid PAN, N for exemption and Y for KYC, and the
        // third holder's flags, email and mobile are added only when applicantName3 is non-empty.
        if("JO".equalsIgnoreCase(serviceRequest.holdingNature)
                || "AS".equalsIgnoreCase(serviceRequest.holdingNature)
                || "ES".equalsIgnoreCase(serviceRequest.holdingNature)) {
            serviceRequest.jh1Name = getArguments().getString("applicantName2");
            serviceRequest.jh1Pan = getArguments().getString("pan2");
            serviceRequest.jh1ValidPan = "Y";
            serviceRequest.jh1Exemption = "N";
            serviceRequest.jh1Kyc = "Y";
            serviceRequest.jh1Email = getArguments().getString("email2");
            serviceRequest.jh1MobileNo = getArguments().getString("mobile2");
            serviceRequest.jh2Name = getArguments().getString("applicantName3");
            serviceRequest.jh2Pan = getArguments().getString("pan3");

            if(serviceRequest.jh2Name.length() > 0) {
                serviceRequest.jh2ValidPan = "Y";
                serviceRequest.jh2Exemption = "N";
                serviceRequest.jh2Kyc = "Y";
                serviceRequest.jh2Email = getArguments().getString("email3");
                serviceRequest.jh2MobileNo = getArguments().getString("mobile3");
            }
        }

        // Nominee data is sent only when the nomineeRequired flag is true and nomineeOpted equals
        // "Y", and then always as a single nominee of type "N" holding 100 percent.
        if(getArguments().getBoolean("nomineeRequired", false)) {
            serviceRequest.nomineeOpted  = getArguments().getString("nomineeOpted");
            if("Y".equalsIgnoreCase(serviceRequest.nomineeOpted)) {
                serviceRequest.noOfNominee = "1";
                serviceRequest.nominee1Type = "N";
                serviceRequest.nominee1Name = getArguments().getString("nomineeName");
                serviceRequest.nominee1Pan = getArguments().getString("nomineePan");
                serviceRequest.nominee1Relation = getArguments().getString("nomineeRelation");
                serviceRequest.nominee1Percent = "100";
            }
        }

        // NRI address and guardian details are exclusive because of the else-if, so when
        // nriDetailsRequired is true the guardian fields are skipped even if minor is also true.
        if(getArguments().getBoolean("nriDetailsRequired", false)) {
            serviceRequest.nriAddr1 = getArguments().getString("nriAddress1");
            serviceRequest.nriAddr2 = getArguments().getString("nriAddress2");
            serviceRequest.nriCity = getArguments().getString("nriCity");
            serviceRequest.nriPincode = getArguments().getString("nriPin");
            serviceRequest.nriState = getArguments().getString("nriState");
            serviceRequest.nriCountry = getArguments().getString("nriCountry");
        }
        else if(getArguments().getBoolean("minor", false)) {
            serviceRequest.guardianName = getArguments().getString("guardianName");
            serviceRequest.guardianPan = getArguments().getString("guardianPan");
            serviceRequest.guardianValidPan = "Y";
            serviceRequest.guardianExemption = "N";
            serviceRequest.guardianKyc = "Y";
        }

        createCustomerRequest.setRequest(serviceRequest);

        // The session base URL is stripped of "/finnsys/app/" and URL-encoded before it goes into
        // the meta map with the login and the "CREATE_CUSTOMER" api name. If encoding throws, the
        // stripped but unencoded value is sent instead.
        String baseUrl = URLConstants.getBaseUrl(getActivity()).replace("/finnsys/app/", "");
        try {
            baseUrl = URLEncoder.encode(baseUrl, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        Map<String, Object> metaMap = new HashMap<>();
        metaMap.put("userName", SessionUtil.getValueForKey(getActivity(), "username"));
        metaMap.put("password", SessionUtil.getValueForKey(getActivity(), "password"));
        metaMap.put("baseUrl", baseUrl);
        metaMap.put("apiName", "CREATE_CUSTOMER");

        // The progress dialog opened here is dismissed first in both callbacks, before any reply
        // is examined.
        Utility.showProgressDialog(getActivity());
        RestClient.callCreateCustomer(createCustomerRequest, metaMap, new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                Utility.dismissProgressDialog();

                // A null body and an XML parse failure both produce null data, and both lead to
                // the generic error dialog showing the HTTP status code.
                Map<String, Object> data = response.body() != null ? parseCreateCustomer(response.body()) : null;

                if (data == null) {
                    String message = getString(R.string.error_generic_with_error_code) + response.code();
                    DialogUtil.showDialog(getActivity(), getString(R.string.dialog_title_error), message);
                }
                else if("0".equals(data.get("code"))) {
                    if(data.containsKey("messages")) {
                        String message = ((List<String>) data.get("messages")).get(0);
                        saveNseIin(message.split(":")[1].trim());
                    }
                }
                else {
                    if(data.containsKey("messages")) {
                        // Every return message is joined into one alert, each one preceded by "\n-
                        // " and followed by a newline, so the whole list of problems appears in a
                        // single dialog.
                        StringBuffer sbError = new StringBuffer("");
                        for(String errorMessage : ((List<String>) data.get("messages"))) {
                            sbError.append("\n- ").append(errorMessage).append("\n");
                        }
                        new AlertDialog.Builder(getActivity())
                                .setTitle("Request failed!")
                                .setMessage(sbError)
                                .setPositiveButton("Close", (dialog, which) -> {
                                    dialog.dismiss();
                                }).show();
                    }
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                Utility.dismissProgressDialog();
                String message = getString(R.string.error_generic_with_error_code) + t.getMessage();
                DialogUtil.showDialog(getActivity(), getString(R.string.dialog_title_error), message);
            }
        });
    }


    /**
     * Stores the IIN in nseClientCode first, because createAccount reads it later, then records it
     * with the backend through the "savenseiin" service along with the holder names and tax data.
     * A reply code of 1 continues to createAccount; any other code tells the user the IIN exists
     * but is unassigned and returns home on OK.
     */
    private void saveNseIin(String iin) {
        nseClientCode = iin;
        Map<String, Object> params = new HashMap<>();
        // Login and password are added only when those session keys exist, so a missing key leaves
        // the parameter out rather than sending it empty.
        if (SessionUtil.hasKey(getActivity(), "username")) {
            params.put("log", SessionUtil.getValueForKey(getActivity(), "username"));
        }
        if (SessionUtil.hasKey(getActivity(), "password")) {
            params.put("pwd", SessionUtil.getValueForKey(getActivity(), "password"));
        }
        params.put("svc", "savenseiin");
        params.put("iin", iin);
        params.put("tax_status", getArguments().getString("taxStatus"));
        params.put("holding_nature", getArguments().getString("holdingNature"));
        params.put("primary_name", getArguments().getString("applicantName1"));
        params.put("jh1_name", getArguments().getString("applicantName2"));
        params.put("jh2_name", getArguments().getString("applicantName3"));
        params.put("guardian_name", getArguments().getString("guardianName"));
        Utility.showProgressDialog(getActivity());
        RestClient.callService(getActivity(), params, new GenericCallBackWrapper(getActivity(), new GenericResponseInterface<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                Utility.dismissProgressDialog();
                // A null body only dismisses the progress dialog and shows nothing, leaving the
                // user on this screen.
                if (response.body() != null) {
                    try {
                        JSONObject jsonObject = new JSONObject(response.body());
                        if (jsonObject.getInt("code") == 1) {
                            createAccount();
                        }
                        else {
                            DialogUtil.dialogOKWithCallback(getActivity(),
                                    "Error",
                                    "Your NSE IIN " + iin + " was created successfully however we failed to assign it to your investor account. Please contact your MFD to assign it manually.",
                                    (dialog, which) -> Utility.goToHome(getActivity()));
                        }
                    } catch (JSONException e) {
                        String message = getString(R.string.error_generic_with_error_code) + e.getMessage();
                        DialogUtil.showDialog(getActivity(), getString(R.string.dialog_title_error), message);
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
                String message = getString(R.string.error_generic_with_error_code) + t.getMessage();
                DialogUtil.showDialog(getActivity(), getString(R.string.dialog_title_error), message);
            }
        }));
    }

    /**
     * Namespace processing is turned off and the parser is moved to the first start tag before
     * reading. Any XmlPullParserException or IOException, including a root element other than
     * DataSet, makes this return null, which the caller treats as a failed request.
     */
    protected Map<String, Object> parseCreateCustomer(String in) {
        XmlPullParser parser = Xml.newPullParser();
        try {
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(new StringReader(in));
            parser.nextTag();
            return readCreateCustomerResponse(parser);
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Walks every event after the DataSet root and keeps only two elements: the
     * service_return_code text goes under "code", with a later one replacing an earlier one, and
     * every return_msg text is appended in document order to one list under "messages". Events
     * without a name, such as text, are skipped because getName returns null for them.
     */
    private Map<String, Object> readCreateCustomerResponse(XmlPullParser parser) throws XmlPullParserException, IOException {
        Map<String, Object> data = new HashMap<>();
        parser.require(XmlPullParser.START_TAG, null, "DataSet");
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            String name = parser.getName();

            if ("service_return_code".equals(name)) {
                // The first next() moves onto the element's text and the second onto its end tag,
                // so the loop's own next() steps past the element and its end tag is never matched
                // again.
                parser.next();
                data.put("code", parser.getText());
                parser.next();
            }
            else if("return_msg".equals(name)) {
                List<String> messages = new ArrayList<>();
                if(data.containsKey("messages")) {
                    messages = (List<String>) data.get("messages");
                }
                parser.next();
                messages.add(parser.getText());
                parser.next();
                data.put("messages", messages);
            }
        }
        return data;
    }

    /**
     * Wraps the address into lines of about 40 characters at single spaces. sb holds the current
     * line with a trailing space, and temp is that line plus the next word. When temp exceeds 40
     * the line is flushed and the word starts a new one, while a lone word longer than 40 is cut
     * into 40-character chunks. For example "12 Long Road" gives one line "12 Long Road ", and a
     * 45-letter word gives a 40-letter line followed by a 5-letter line. A null or empty address
     * yields an empty list.
     */
    private ArrayList<String> getSplittedAddressLine(String address) {
        ArrayList<String> addressLineList = new ArrayList<String>();

        final int ADDRESS_LINE_LENGTH = 40;

        if (!TextUtils.isEmpty(address)) {
            String[] addressSplit = address.split(" ");
            String temp = "";
            StringBuilder sb = new StringBuilder();
            for (String s : addressSplit) {
                temp = sb.toString();
                temp = temp + s;
                // The length check is on temp, which has no trailing space, so a line taken from
                // sb can be 41 characters including its final space.
                while (temp.length() > ADDRESS_LINE_LENGTH) {
                    if (sb.length() == 0) {
                        // single word greater than ADDRESS_LINE_LENGTH
                        addressLineList.add(temp.substring(0, ADDRESS_LINE_LENGTH));
                        temp = temp.substring(ADDRESS_LINE_LENGTH);
                        continue;
                    }
                    addressLineList.add(sb.toString());
                    sb = new StringBuilder();
                    temp = s;
                }
                sb = new StringBuilder();
                sb.append(temp).append(" ");
            }
            if (sb.length() > 0) {
                addressLineList.add(sb.toString());
            }
        }
        return addressLineList;
    }

    /**
     * Sends the BSE account request built from the arguments together with the four image strings,
     * and does nothing at all when there are no arguments. The progress dialog opened here is
     * dismissed only on the failure branches; on success control passes to saveBseClientCode,
     * whose callbacks dismiss it.
     */
    private void createBseAccount() {
        if (getArguments() != null) {
            Utility.showProgressDialog(getActivity());
            BseAccountRequest request = new BseAccountRequest();
            request.setUserName(SessionUtil.getValueForKey(getActivity(), "username"));
            request.setPassword(SessionUtil.getValueForKey(getActivity(), "password"));
            request.setBaseUrl(URLConstants.getBaseUrl(getActivity()).replace("/finnsys/app/", ""));
            request.setClientCode(getArguments().getString("clientCode", ""));

            request.setApplicantFirstName(getArguments().getString("applicantFirstName", ""));
            request.setApplicantLastName(getArguments().getString("applicantLastName", ""));
            request.setTaxStatus(getArguments().getString("taxStatus", ""));
            request.setApplicantGender(getArguments().getString("gender", ""));
            request.setApplicantDob(getArguments().getString("dob", ""));
            request.setOccupationCode(getArguments().getString("occupation", ""));
            request.setHoldingNature(getArguments().getString("holdingNature", ""));
            request.setSecondApplicantFirstName(getArguments().getString("secondApplicantFirstName", ""));
            request.setSecondApplicantLastName(getArguments().getString("secondApplicantLastName", ""));
            request.setThirdApplicantFirstName(getArguments().getString("thirdApplicantFirstName", ""));
            request.setThirdApplicantLastName(getArguments().getString("thirdApplicantLastName", ""));
            request.setSecondApplicantDob(getArguments().getString("secondApplicantDob", ""));
            request.setThirdApplicantDob(getArguments().getString("thirdApplicantDob", ""));
            request.setGuardianFirstName(getArguments().getString("guardianFirstName", ""));
            request.setGuardianLastName(getArguments().getString("guardianLastName", ""));
            request.setGuardianDob(getArguments().getString("guardianDob", ""));

            // The primary applicant is always marked non-exempt. Second and third applicants and
            // the guardian get exemption "N" and KYC type "K" only when their first name is
            // present, so absent holders keep whatever default the request object has.
            request.setApplicantPanExempt("N");

            if(!TextUtils.isEmpty(request.getSecondApplicantFirstName())) {
                request.setSecondApplicantPanExempt("N");
                request.setSecondApplicantKycType("K");
            }
            if(!TextUtils.isEmpty(request.getThirdApplicantFirstName())) {
                request.setThirdApplicantPanExempt("N");
                request.setThirdApplicantKycType("K");
            }
            if(!TextUtils.isEmpty(request.getGuardianFirstName())) {
                request.setGuardianPanExempt("N");
                request.setGuardianKycType("K");
            }

            request.setApplicantPan(getArguments().getString("pan1", ""));
            request.setSecondApplicantPan(getArguments().getString("pan2", ""));
            request.setThirdApplicantPan(getArguments().getString("pan3", ""));
            request.setGuardianPan(getArguments().getString("guardianPan", ""));

            // Exemption categories are always sent blank, matching the non-exempt flags set above.
            request.setApplicantPanExemptCategory("");
            request.setSecondApplicantPanExemptCategory("");
            request.setThirdApplicantPanExemptCategory("");
            request.setGuardianPanExemptCategory("");

            // Client type "P", default bank flag "Y" and dividend pay mode "02" are fixed values
            // sent as they are for every client.
            request.setClientType("P");
            request.setAccountType1(getArguments().getString("accountType", ""));
            request.setAccountTypeText1(getArguments().getString("accountType_text", ""));
            request.setAccountNo1(getArguments().getString("accountNum", ""));
            request.setIfscCode1(getArguments().getString("ifscCode", ""));
            request.setDefaultBankFlag1("Y");
            request.setDivPayMode("02");

            // address1 is wrapped into 40-character lines and only the first three are used. Lines
            // beyond the third are dropped, and missing lines are sent as "".
            ArrayList<String> addressLines = getSplittedAddressLine(getArguments().getString("address1"));

            if (addressLines.size() > 0) {
                request.setApplicantAddLine1(addressLines.get(0));
            } else {
                request.setApplicantAddLine1("");
            }
            if (addressLines.size() > 1) {
                request.setApplicantAddLine2(addressLines.get(1));
            } else {
                request.setApplicantAddLine2("");
            }
            if (addressLines.size() > 2) {
                request.setApplicantAddLine3(addressLines.get(2));
            } else {
                request.setApplicantAddLine3("");
            }

            request.setApplicantCity(getArguments().getString("city", ""));
            request.setApplicantState(getArguments().getString("state", ""));
            request.setApplicantStateText(getArguments().getString("state_text", ""));
            request.setApplicantPinCode(getArguments().getString("pin", ""));

            request.setApplicantEmail(getArguments().getString("email", ""));
            request.setApplicantEmailRelation(getArguments().getString("emailRelation", ""));
            request.setApplicantCommunicationMode("M");
            // NRI address fields are always sent empty on this path, whatever the arguments hold.
            request.setNriAddLine1("");
            request.setNriAddLine2("");
            request.setNriAddLine3("");
            request.setNriCity("");
            request.setNriPinCode("");
            request.setNriState("");
            request.setNriCountry("");
            request.setApplicantMobile(getArguments().getString("mobile", ""));
            request.setApplicantMobileRelation(getArguments().getString("mobileRelation", ""));
            request.setNomineeOpted(getArguments().getString("nomineeOpted", ""));
            request.setNomineeName1(getArguments().getString("nomineeName", ""));
            request.setNomineePan1(getArguments().getString("nomineePan", ""));
            request.setNomineeRelation1(getArguments().getString("nomineeRelation", ""));

            // Nominee percent 100 and minor flag "N" are added only when a nominee name is
            // present, so a blank nominee sends no share.
            if(!TextUtils.isEmpty(request.getNomineeName1())) {
                request.setNomineePercent1("100");
                request.setNomineeMinorFlag1("N");
            }

            request.setApplicantKycType("K");

            request.setPlaceOfBirth(getArguments().getString("placeOfBirth", ""));
            request.setCountryOfBirth(getArguments().getString("countryOfBirth", ""));
            
            request.setSourceOfWealth("01");
            request.setIncomeSlab(getArguments().getString("annualIncome", ""));

            // Maps the occupation code to a type letter: "01" and "43" give "B", "02" gives "S",
            // "05" gives "O", and any unlisted code, including the empty default, gives "X".
            // createAccount repeats this same table, so the two must be changed together.
            switch (getArguments().getString("occupation", "")) {
                case "01":
                case "43":
                    request.setOccupationType("B");
                    break;
                case "02":
                case "03":
                case "04":
                case "09":
                case "41":
                case "42":
                case "44":
                    request.setOccupationType("S");
                    break;
                case "05":
                case "06":
                case "07":
                case "08":
                case "99":
                    request.setOccupationType("O");
                    break;
                default:
                    request.setOccupationType("X");
                    break;
            }

            request.setBankName(getArguments().getString("bankName", ""));
            request.setBankBranch(getArguments().getString("branchName", ""));

            // The second and third signatures stay null when those slots were never filled, which
            // isValidForm allows when the matching applicant name is empty.
            request.setApplicantSignature(firstSignature);
            request.setSecondApplicantSignature(secondSignature);
            request.setThirdApplicantSignature(thirdSignature);
            request.setCancelledChequeImage(cancelledCheque);

            RestClient.createBseAccount(request, new Callback<BaseResponse>() {
                @Override
                public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                    if (response.body() != null) {
                        if (response.body().isSuccess()) {
                            // The success message is not shown here but carried into
                            // saveBseClientCode, which shows it only after the backend has
                            // recorded the code.
                            saveBseClientCode(response.body().getMessage());
                        } else {
                            Utility.dismissProgressDialog();
                            DialogUtil.showDialog(getActivity(), "Error", response.body().getMessage());
                        }
                    } else {
                        Utility.dismissProgressDialog();
                        String message = getString(R.string.error_generic_with_error_code) + "API response code - " + response.code();
                        DialogUtil.showDialog(getActivity(), getString(R.string.dialog_title_error), message);
                    }
                }

                @Override
                public void onFailure(Call<BaseResponse> call, Throwable t) {
                    Utility.dismissProgressDialog();
                    String message = getString(R.string.error_generic_with_error_code) + t.getMessage();
                    DialogUtil.showDialog(getActivity(), getString(R.string.dialog_title_error), message);
                }
            });
        }
    }

    /**
     * Records the client code with the backend through the "savebsecode" service, using the code
     * from the arguments rather than anything from the BSE reply. Holder names are sent as first
     * name, a space, then last name. Code 1 shows the carried success message and the other codes
     * explain that the code is unassigned; both return home when OK is pressed.
     */
    private void saveBseClientCode(String apiResMsg) {
        Map<String, Object> params = new HashMap<>();
        if (SessionUtil.hasKey(getActivity(), "username")) {
            params.put("log", SessionUtil.getValueForKey(getActivity(), "username"));
        }
        if (SessionUtil.hasKey(getActivity(), "password")) {
            params.put("pwd", SessionUtil.getValueForKey(getActivity(), "password"));
        }
        params.put("svc", "savebsecode");
        params.put("bsecode", getArguments().getString("clientCode"));
        params.put("tax_status", getArguments().getString("taxStatus"));
        params.put("holding_nature", getArguments().getString("holdingNature"));
        params.put("primary_name", getArguments().getString("applicantFirstName") + " " + getArguments().getString("applicantLastName"));
        params.put("jh1_name", getArguments().getString("secondApplicantFirstName") + " " + getArguments().getString("secondApplicantLastName"));
        params.put("jh2_name", getArguments().getString("thirdApplicantFirstName") + " " + getArguments().getString("thirdApplicantLastName"));
        params.put("guardian_name", getArguments().getString("guardianFirstName") + " " + getArguments().getString("guardianLastName"));
        params.put("bank_ac_no", getArguments().getString("accountNum"));
        params.put("bank_ifsc", getArguments().getString("ifscCode"));
        params.put("bank_ac_type", getArguments().getString("accountType"));
        Utility.showProgressDialog(getActivity());
        RestClient.callService(getActivity(), params, new GenericCallBackWrapper(getActivity(), new GenericResponseInterface<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                Utility.dismissProgressDialog();
                if (response.body() != null) {
                    try {
                        JSONObject jsonObject = new JSONObject(response.body());
                        if (jsonObject.getInt("code") == 1) {
                            DialogUtil.dialogOKWithCallback(getActivity(),
                                    "Success",
                                    apiResMsg,
                                    (dialog, which) -> Utility.goToHome(getActivity()));
                        }
                        else {
                            DialogUtil.dialogOKWithCallback(getActivity(),
                                    "Error",
                                    "Your BSE code was created successfully however we failed to assign it to your investor account. Please contact your MFD to assign it manually.",
                                    (dialog, which) -> Utility.goToHome(getActivity()));
                        }
                    } catch (JSONException e) {
                        String message = getString(R.string.error_generic_with_error_code) + e.getMessage();
                        DialogUtil.showDialog(getActivity(), getString(R.string.dialog_title_error), message);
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
                String message = getString(R.string.error_generic_with_error_code) + t.getMessage();
                DialogUtil.showDialog(getActivity(), getString(R.string.dialog_title_error), message);
            }
        }));
    }

    /**
     * Final NSE step, reached only after saveNseIin succeeds. It posts the account record using
     * nseFormattedDob and nseClientCode set by the earlier steps, and it sends display texts
     * ("state_text", "holdingNature_text", "accountType_text") where the NSE request sent codes.
     * Does nothing when there are no arguments.
     */
    private void createAccount() {
        if (getArguments() != null) {
            AccountRequest accountRequest = new AccountRequest();

            accountRequest.setUserName(SessionUtil.getValueForKey(getActivity(), "username"));
            accountRequest.setPassword(SessionUtil.getValueForKey(getActivity(), "password"));
            accountRequest.setBaseUrl(URLConstants.getBaseUrl(getActivity()).replace("/finnsys/app/", ""));

            accountRequest.setApplicantPan(getArguments().getString("pan1", ""));
            accountRequest.setApplicantName(getArguments().getString("applicantName1", ""));
            accountRequest.setApplicantDob(nseFormattedDob);
            accountRequest.setApplicantAddressLine1(getArguments().getString("address1", ""));
            accountRequest.setApplicantCity(getArguments().getString("city", ""));
            accountRequest.setApplicantState(getArguments().getString("state_text", ""));
            accountRequest.setApplicantPinCode(getArguments().getString("pin", ""));
            accountRequest.setApplicantEmail(getArguments().getString("email", ""));
            accountRequest.setApplicantMobile(getArguments().getString("mobile", ""));
            // setTaxStatus is called again further down with "taxStatusDesc", and that later call
            // wins; the tax status code itself goes in through setTaxStatusCode.
            accountRequest.setTaxStatus(getArguments().getString("taxStatus", ""));
            accountRequest.setPlaceOfBirth(getArguments().getString("placeOfBirth", ""));
            accountRequest.setCountryOfBirth(getArguments().getString("countryOfBirth", ""));
            accountRequest.setSourceOfWealth("01");
            accountRequest.setIncomeSlab(getArguments().getString("annualIncome", ""));

            switch (getArguments().getString("occupation", "")) {
                case "01":
                case "43":
                    accountRequest.setOccupationType("B");
                    break;
                case "02":
                case "03":
                case "04":
                case "09":
                case "41":
                case "42":
                case "44":
                    accountRequest.setOccupationType("S");
                    break;
                case "05":
                case "06":
                case "07":
                case "08":
                case "99":
                    accountRequest.setOccupationType("O");
                    break;
                default:
                    accountRequest.setOccupationType("X");
                    break;
            }

            accountRequest.setOccupationCode(getArguments().getString("occupation", ""));
            accountRequest.setHoldingNature(getArguments().getString("holdingNature_text", ""));

            accountRequest.setSecondApplicantName(getArguments().getString("applicantName2", ""));

            accountRequest.setSecondApplicantPan(getArguments().getString("pan2", ""));
            accountRequest.setThirdApplicantName(getArguments().getString("applicantName3", ""));
            accountRequest.setThirdApplicantPan(getArguments().getString("pan3", ""));
            accountRequest.setBankName(getArguments().getString("bankName", ""));
            accountRequest.setBankBranch(getArguments().getString("branchName", ""));
            accountRequest.setBankAccNo(getArguments().getString("accountNum", ""));
            accountRequest.setBankAccType(getArguments().getString("accountType_text", ""));
            accountRequest.setBankIfscCode(getArguments().getString("ifscCode", ""));
            accountRequest.setClientCode(nseClientCode);

            accountRequest.setNomineeName(getArguments().getString("nomineeName", ""));
            accountRequest.setNomineeRelation(getArguments().getString("nomineeRelation", ""));
            accountRequest.setTaxStatusCode(getArguments().getString("taxStatus", ""));
            accountRequest.setTaxStatus(getArguments().getString("taxStatusDesc", ""));
            accountRequest.setOccupation(getArguments().getString("occupationDesc", ""));
            accountRequest.setSecondApplicantDob(getArguments().getString("secondApplicantDob", ""));
            accountRequest.setThirdApplicantDob(getArguments().getString("thirdApplicantDob", ""));
            accountRequest.setCancelledChequeImage(cancelledCheque);
            Utility.showProgressDialog(getActivity());
            // Posts to a fixed absolute endpoint instead of the session base URL, and the reply is
            // handled by the shared createAccountCallBack field.
            RestClient.createTxnAccount("https://api.service.example:81/nse/v1/account", accountRequest, createAccountCallBack);
        }
    }

    /**
     * When the host activity was started with the isKycFlow extra, success hides the cheque card,
     * Proceed button and step bar and shows the Transact panel so the user can invest next.
     * Without that extra, success shows a non-cancelable dialog that returns home. A business
     * failure also returns home, while HTTP errors show either the errorBody message from
     * Utility.getErrorMessage or the status code and stay on screen.
     */
    private Callback createAccountCallBack = new Callback<AccountCreateResponse>() {
        @Override
        public void onResponse(Call<AccountCreateResponse> call, Response<AccountCreateResponse> response) {
            Utility.dismissProgressDialog();
            if (response.body() != null) {
                if (response.body().isSuccess()) {
                    if(getActivity().getIntent().getBooleanExtra("isKycFlow", false)) {
                        cvUploadCancelledCheque.setVisibility(View.GONE);
                        rlTransact.setVisibility(View.VISIBLE);
                        rlProceed.setVisibility(View.GONE);
                        ((CreateClientActivity) getActivity()).showHideState(false);
                    }
                    else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setCancelable(false);
                        String message = response.body().getMessage();
                        builder.setTitle("Success")
                                .setMessage(message)
                                .setPositiveButton("Close", (dialog, which) -> {
                                    Utility.goToHome(getActivity());
                                })
                                .show();
                    }

                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setCancelable(false);
                    builder.setTitle("Error")
                            .setMessage(response.body().getMessage())
                            .setPositiveButton("Close", (dialog, which) -> {
                                Utility.goToHome(getActivity());
                            })
                            .show();

                }
            } else {
                if (response.errorBody() != null) {
                    String message = getString(R.string.error_generic_with_error_code) + Utility.getErrorMessage(response);
                    DialogUtil.showDialog(getActivity(), getString(R.string.dialog_title_error), message);
                } else {
                    String message = getString(R.string.error_generic_with_error_code) + response.code();
                    DialogUtil.showDialog(getActivity(), getString(R.string.dialog_title_error), message);
                }
            }
        }

        @Override
        public void onFailure(Call<AccountCreateResponse> call, Throwable t) {
            Utility.dismissProgressDialog();
            String message = getString(R.string.error_generic_with_error_code) + t.getMessage();
            DialogUtil.showDialog(getActivity(), getString(R.string.dialog_title_error), message);
        }
    };

    /**
     * Always returns false and never consumes the back press itself.
     */
    @Override
    public boolean backPressed() {
        return false;
    }

    /**
     * Handles the choice from the chooser dialog. "Camera" either starts the camera or requests
     * permission, and the grant result then arrives in onRequestPermissionsResult. "Gallery" opens
     * the picker only when both the read and the write permission calls return true. The response
     * argument is not read.
     */
    @Override
    public void dialogResponse(String type, String response) {
        if (type.equalsIgnoreCase("Camera")) {
            if (Utility.hasPermission(getActivity(), Manifest.permission.CAMERA)) {
                startCameraActivity();
            } else {
                Utility.getCameraPermission(getActivity());
            }
        } else if (type.equalsIgnoreCase("Gallery")) {
            if (Utility.getReadPermission(getActivity())) {
                if (Utility.getWritePermission(getActivity())) {
                    openGallery();
                }
            }
        }
    }

    /**
     * A storage grant re-checks the other storage permission before opening the gallery, so the
     * gallery opens only once both are granted, whereas a camera grant starts the camera directly.
     * Only the first entry of grantResults is examined, and an empty array counts as denied.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case AppConstants.Request_Read_External_Storage:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (Utility.getWritePermission(getActivity())) {
                        openGallery();
                    }
                }
                break;
            case AppConstants.Request_Write_External_Storage:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (Utility.getReadPermission(getActivity())) {
                        openGallery();
                    }
                }
                break;
            case AppConstants.Request_Camera:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startCameraActivity();
                }
        }
    }

    /**
     * Every capture goes to the same file, app_image.jpg, in the app's external Pictures
     * directory, so each photo overwrites the previous one. The FileProvider authority string must
     * match a provider declared in the manifest, or getUriForFile throws.
     */
    public void startCameraActivity() {
        File file = new File(getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES), "app_image.jpg");

        mImageUri = FileProvider.getUriForFile(getActivity(), "com.honeymoneydhani", file);

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri);
        startActivityForResult(intent, AppConstants.Action_Camera);
    }

    /**
     * ACTION_PICK on external image media is wrapped in a chooser titled "Select File", and the
     * result comes back under Action_Gallery.
     */
    public void openGallery() {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        startActivityForResult(Intent.createChooser(intent, "Select File"), AppConstants.Action_Gallery);
    }

    /**
     * Only RESULT_OK is handled, so a cancelled pick or capture leaves the slot unchanged. The
     * gallery branch needs a non-null Intent and takes the Uri from it; the camera branch reads
     * mImageUri and skips a null bitmap.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                // image picked from the gallery
                case AppConstants.Action_Gallery:
                    if (data != null) {
                        Uri currFileURI = data.getData();
                        Bitmap photo = Utility.getBitmapFromUri(getContext(), currFileURI);
                        setImage(photo);
                    }
                    break;
                // photo taken with the camera
                case AppConstants.Action_Camera:
                    Bitmap photo = Utility.getBitmapFromUri(getContext(), mImageUri);
                    if (photo != null) {
                        setImage(photo);
                    }
                    break;
            }
        }
    }

    /**
     * Resizes the bitmap through Utility.getResizedBitmap with 900, compresses it to JPEG at
     * quality 100 and stores the bytes as Base64.DEFAULT text, which wraps lines, in the slot
     * named by currentImage. The resized bitmap is also the preview, and setViews then swaps that
     * slot from prompt to preview.
     */
    private void setImage(Bitmap mImageBitmap) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        Bitmap bitmap = Utility.getResizedBitmap(mImageBitmap, 900);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        byte[] imageBytes = baos.toByteArray();

        switch (currentImage) {
            case FIRST_SIGNATURE:
                firstSignature = Base64.encodeToString(imageBytes, Base64.DEFAULT);
                imgFirstSignature.setImageBitmap(bitmap);
                break;
            case SECOND_SIGNATURE:
                secondSignature = Base64.encodeToString(imageBytes, Base64.DEFAULT);
                imgSecondSignature.setImageBitmap(bitmap);
                break;
            case THIRD_SIGNATURE:
                thirdSignature = Base64.encodeToString(imageBytes, Base64.DEFAULT);
                imgThirdSignature.setImageBitmap(bitmap);
                break;
            case CANCELLED_CHEQUE:
                cancelledCheque = Base64.encodeToString(imageBytes, Base64.DEFAULT);
                imgCancelledCheque.setImageBitmap(bitmap);
                break;
        }
        setViews();
    }

    /**
     * Runs from init and after every image. It first hides the second and third cards when the
     * matching first-name argument is empty, resets all four slots to their prompt, and then flips
     * each slot holding a non-empty image string to its preview. Cards hidden here are never made
     * visible again by this method.
     */
    private void setViews() {
        if(getArguments() != null) {
            if(TextUtils.isEmpty(getArguments().getString("secondApplicantFirstName", ""))) {
                cvUploadSecondSignature.setVisibility(View.GONE);
            }

            if(TextUtils.isEmpty(getArguments().getString("thirdApplicantFirstName", ""))) {
                cvUploadThirdSignature.setVisibility(View.GONE);
            }
        }

        llUploadFirstSignature.setVisibility(View.VISIBLE);
        llUploadSecondSignature.setVisibility(View.VISIBLE);
        llUploadThirdSignature.setVisibility(View.VISIBLE);
        llUploadCancelledCheque.setVisibility(View.VISIBLE);

        rlFirstSignature.setVisibility(View.GONE);
        rlSecondSignature.setVisibility(View.GONE);
        rlThirdSignature.setVisibility(View.GONE);
        rlCancelledCheque.setVisibility(View.GONE);

        if (!TextUtils.isEmpty(firstSignature)) {
            llUploadFirstSignature.setVisibility(View.GONE);
            rlFirstSignature.setVisibility(View.VISIBLE);
        }

        if (!TextUtils.isEmpty(secondSignature)) {
            llUploadSecondSignature.setVisibility(View.GONE);
            rlSecondSignature.setVisibility(View.VISIBLE);
        }

        if (!TextUtils.isEmpty(thirdSignature)) {
            llUploadThirdSignature.setVisibility(View.GONE);
            rlThirdSignature.setVisibility(View.VISIBLE);
        }

        if (!TextUtils.isEmpty(cancelledCheque)) {
            llUploadCancelledCheque.setVisibility(View.GONE);
            rlCancelledCheque.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The first failing rule shows a long toast and returns false. Signatures are required only
     * when the gateway is "BSE": the first always, the second when applicantName2 is non-empty and
     * the third when applicantName3 is non-empty. The cancelled cheque is required on every
     * gateway.
     */
    private boolean isValidForm() {
        if("BSE".equalsIgnoreCase(gwName)) {
            if(TextUtils.isEmpty(firstSignature)) {
                Toast.makeText(getActivity(), "Please upload Signature Image", Toast.LENGTH_LONG).show();
                return false;
            }
            if (getArguments() != null) {
                if(!TextUtils.isEmpty(getArguments().getString("applicantName2", ""))
                        && TextUtils.isEmpty(secondSignature)) {
                    Toast.makeText(getActivity(), "Please upload Second Applicant Signature Image", Toast.LENGTH_LONG).show();
                    return false;
                }
                else if(!TextUtils.isEmpty(getArguments().getString("applicantName3", ""))
                        && TextUtils.isEmpty(thirdSignature)) {
                    Toast.makeText(getActivity(), "Please upload Third Applicant Signature Image", Toast.LENGTH_LONG).show();
                    return false;
                }
            }
        }

        if (TextUtils.isEmpty(cancelledCheque)) {
            Toast.makeText(getActivity(), "Please upload Cancelled Cheque Image", Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }

    /**
     * Marks step four on the host's progress bar and shows it, which assumes the host is
     * CreateClientActivity because of the cast.
     */
    @Override
    public void onFragmentVisible() {
        ((CreateClientActivity) getActivity()).setStateProgressBar(StateProgressBar.StateNumber.FOUR);
        ((CreateClientActivity) getActivity()).showHideState(true);
    }

    /**
     * Repeats the step-four marking on every resume, for example after returning from the camera
     * or gallery, which would otherwise leave the bar as a previous step set it.
     */
    @Override
    public void onResume() {
        ((CreateClientActivity) getActivity()).setStateProgressBar(StateProgressBar.StateNumber.FOUR);
        ((CreateClientActivity) getActivity()).showHideState(true);
        super.onResume();
    }

    /**
     * Loads the scheme master row for the fixed sid and the current gateway. On code 0 with at
     * least one row, the first row is kept in schemeMasterResult and getAccountList is called with
     * the progress dialog still open. Every other outcome dismisses the dialog and shows an error.
     */
    private void getPurseInfo() {
        if (NetworkUtil.isConnectedToInternet(getActivity())) {
            Map<String, Object> params = new HashMap<>();
            params.put("sid", "15587");
            params.put("gwname", SessionUtil.getValueForKey(getActivity(), "GWNAME"));
            Utility.showProgressDialog(getActivity());
            RestClient.callFinnsysParent("master.scheme.php", params, new GenericCallBackWrapper<>(getActivity(), new GenericResponseInterface<String>() {
                @Override
                public void onResponse(Call<String> call, Response<String> response) {
                    // A reply that arrives after the fragment is detached is dropped, because
                    // getActivity is then null.
                    if (getActivity() != null) {
                        if (response.body() != null) {
                            try {
                                JSONObject jsonObject = new JSONObject(response.body());
                                if (jsonObject.getInt("code") == 0) {
                                    JSONArray jsonArray = jsonObject.getJSONArray("result");
                                    if (jsonArray.length() > 0) {
                                        schemeMasterResult = jsonArray.getJSONObject(0);
                                        getAccountList();
                                    } else {
                                        Utility.dismissProgressDialog();
                                        String message = "Scheme with ID " + "15587" + "not found for " + SessionUtil.getValueForKey(getActivity(), "GWNAME");
                                        message = getString(R.string.error_generic_with_error_code) + message;
                                        DialogUtil.showDialog(getActivity(), getString(R.string.dialog_title_error), message);
                                    }
                                } else {
                                    Utility.dismissProgressDialog();
                                    String message = getString(R.string.error_generic_with_error_code) + jsonObject.getInt("code");
                                    DialogUtil.showDialog(getActivity(), getString(R.string.dialog_title_error), message);
                                }
                            } catch (JSONException e) {
                                Utility.dismissProgressDialog();
                                String message = getString(R.string.error_generic_with_error_code) + e.getMessage();
                                DialogUtil.showDialog(getActivity(), getString(R.string.dialog_title_error), message);
                            }
                        } else {
                            Utility.dismissProgressDialog();
                            String message = getString(R.string.error_generic_with_error_code) + response.code();
                            DialogUtil.showDialog(getActivity(), getString(R.string.dialog_title_error), message);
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
                    String message = getString(R.string.error_generic_with_error_code) + t.getMessage();
                    DialogUtil.showDialog(getActivity(), getString(R.string.dialog_title_error), message);
                }
            }));
        } else {
            Utility.dismissProgressDialog();
            Toast.makeText(getActivity(), getString(R.string.internet_connection_error), Toast.LENGTH_SHORT).show();

        }
    }

    /**
     * Fetches folio rows for the scheme's AMC_ID. Codes 1 and 0 are both accepted, and the first
     * row's folio is kept when present, otherwise folio stays "". In both accepted cases
     * startTransaction is called.
     */
    private void getAccountList() {
        if (NetworkUtil.isConnectedToInternet(getActivity())) {
            Map<String, Object> params = new HashMap<>();
            if (SessionUtil.hasKey(getActivity(), "username")) {
                params.put("log", SessionUtil.getValueForKey(getActivity(), "username"));
            }
            if (SessionUtil.hasKey(getActivity(), "password")) {
                params.put("pwd", SessionUtil.getValueForKey(getActivity(), "password"));
            }

            params.put("svc", "mypursefoliomaster");
            params.put("amcid", schemeMasterResult.optString("AMC_ID", ""));
            params.put("tojson", "1");
            // invid is sent only when "individualPortfolioView" parses as true; a
            // currentInvestorId that is not a number makes Long.parseLong throw here.
            if (Boolean.parseBoolean(SessionUtil.getValueForKey(getActivity(), "individualPortfolioView"))) {
                params.put("invid", Long.parseLong(SessionUtil.getValueForKey(getActivity(), "currentInvestorId")));
            }

            RestClient.callService(getActivity(), params, new GenericCallBackWrapper(getActivity(), new GenericResponseInterface<String>() {
                @Override
                public void onResponse(Call<String> call, Response<String> response) {
                    if (response.body() != null) {
                        try {
                            JSONObject jsonObject = new JSONObject(response.body());
                            if (jsonObject.getInt("code") == 1 || jsonObject.getInt("code") == 0) {
                                if (jsonObject.has("results")) {
                                    JSONArray jsonArray = jsonObject.getJSONArray("results");
                                    if (jsonArray != null && jsonArray.length() > 0) {
                                        JSONObject singleObject = jsonArray.getJSONObject(0);
                                        folio = singleObject.optString("folio");
                                    }
                                }
                                startTransaction();
                            } else {
                                Utility.dismissProgressDialog();
                                String message = getString(R.string.error_generic_with_error_code) + jsonObject.getInt("code");
                                DialogUtil.showDialog(getActivity(), getString(R.string.dialog_title_error), message);
                            }
                        } catch (JSONException e) {
                            Utility.dismissProgressDialog();
                            String message = getString(R.string.error_generic_with_error_code) + e.getMessage();
                            DialogUtil.showDialog(getActivity(), getString(R.string.dialog_title_error), message);
                        }
                    } else {
                        Utility.dismissProgressDialog();
                        String message = getString(R.string.error_generic_with_error_code) + response.code();
                        DialogUtil.showDialog(getActivity(), getString(R.string.dialog_title_error), message);
                    }
                }

                @Override
                public void onResponseError() {
                    Utility.dismissProgressDialog();
                }

                @Override
                public void onFailure(Call<String> call, Throwable t) {
                    Utility.dismissProgressDialog();
                    String message = getString(R.string.error_generic_with_error_code) + t.getMessage();
                    DialogUtil.showDialog(getActivity(), getString(R.string.dialog_title_error), message);
                }
            }));
        } else {
            Utility.dismissProgressDialog();
            Toast.makeText(getActivity(), getString(R.string.internet_connection_error), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Builds a one-item product list from schemeMasterResult, using the NSE or BSE scheme code
     * depending on the gateway, with a fixed amount of "100", sub type "N" and id "-1". It starts
     * SelectInvestorActivity with that list and finishes the host activity. A missing scheme key
     * throws JSONException, which shows an error dialog instead.
     */
    private void startTransaction() {
        try {
            JSONArray productJsonArray = new JSONArray();
            JSONObject productJsonObject = new JSONObject();

            productJsonObject.put("amc_code", schemeMasterResult.get("AMC_CODE"));
            productJsonObject.put("amc_name", schemeMasterResult.get("AMC_NAME"));
            if ("NSE".equalsIgnoreCase(SessionUtil.getValueForKey(getActivity(), "GWNAME")))
                productJsonObject.put("prod_code", schemeMasterResult.getString("NSE_SCHEME_CODE"));
            else
                productJsonObject.put("prod_code", schemeMasterResult.getString("BSE_SCHEME_CODE"));

            productJsonObject.put("prod_name", schemeMasterResult.get("SCHEME_NAME"));
            productJsonObject.put("reinv_flag", schemeMasterResult.get("REINVEST_TAG"));
            productJsonObject.put("folio", folio);
            productJsonObject.put("txn_amount", "100");
            productJsonObject.put("sub_txn_type", "N");

            productJsonObject.put("id", "-1");

            productJsonArray.put(productJsonObject);


            Intent intent = new Intent(getActivity(), SelectInvestorActivity.class);
            intent.putExtra("selectedProducts", productJsonArray.toString());
            intent.putExtra("subTxnType", "N");
            startActivity(intent);
            getActivity().finish();

        } catch (JSONException e) {
            String message = getString(R.string.error_generic_with_error_code) + e.getMessage();
            DialogUtil.showDialog(getActivity(), getString(R.string.dialog_title_error), message);
        }
    }

    /**
     * Captures its slot when constructed. On click it writes that slot into the fragment's
     * currentImage, so the result handled later by setImage lands there, and then opens the
     * Camera/Gallery chooser with this fragment as its callback.
     */
    private class UploadImageClickListener implements View.OnClickListener {
        private CurrentImage currentSelection;

        public UploadImageClickListener(CurrentImage currentSelection) {
            this.currentSelection = currentSelection;
        }

        @Override
        public void onClick(View v) {
            currentImage = currentSelection;
            DialogUtil.dialogTakePhoto(getActivity(), "Image", CreateClientSignatureUploadFragment.this);
        }
    }
}
