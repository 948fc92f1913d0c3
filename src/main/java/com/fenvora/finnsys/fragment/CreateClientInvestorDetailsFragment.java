/*
 * Collects the first page of a new client account: tax status, holding nature, applicant,
 * guardian, nominee, birth and income details. init wires every picker and prefills data from the
 * session and from an investor-details call, then loads four master lists either from the "NSE"
 * gateway or from the other gateway. The form and proceed button appear only when all four master
 * responses return code "0". Picking a tax status or holding nature shows or hides sections and
 * sets the minor and nomineeRequired flags that validation reads. Proceed validates, checks KYC
 * for extra applicants' PANs through a shared counter, then hands everything to the
 * contact-details step in a Bundle.
 */
package com.fenvora.finnsys.fragment;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.fenvora.finnsys.R;
import com.fenvora.finnsys.activity.CreateClientActivity;
import com.fenvora.finnsys.api.GenericCallBackWrapper;
import com.fenvora.finnsys.api.GenericResponseInterface;
import com.fenvora.finnsys.api.RestClient;
import com.fenvora.finnsys.common.Config;
import com.fenvora.finnsys.common.DateUtils;
import com.fenvora.finnsys.common.DialogUtil;
import com.fenvora.finnsys.common.IFragmentBackPressedListener;
import com.fenvora.finnsys.common.IFragmentVisibleListener;
import com.fenvora.finnsys.common.NetworkUtil;
import com.fenvora.finnsys.common.SessionUtil;
import com.fenvora.finnsys.common.URLConstants;
import com.fenvora.finnsys.common.Utility;
import com.fenvora.finnsys.model.KycStatusEnum;
import com.fenvora.finnsys.model.nse.TaxStatusMaster;
import com.fenvora.finnsys.model.response.CheckKycResponse;
import com.google.android.material.textfield.TextInputLayout;
import com.kofigyan.stateprogressbar.StateProgressBar;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Implements both listener interfaces so the host activity can report back presses and tell the
 * fragment when it becomes visible again.
 */
public class CreateClientInvestorDetailsFragment extends Fragment implements IFragmentBackPressedListener, IFragmentVisibleListener {

    /**
     * The applicant, guardian and nominee strings are copied from the screen by isValidData on
     * every proceed tap. The date listeners also write dob2, dob3 and guardianDob directly.
     * Empty-string defaults mean an untouched field reaches the bundle as "" rather than null.
     */
    private String pan1 = "";
    private String applicantFirstName, applicantLastName, applicantName1, dob;
    private String secondApplicantFirstName = "", secondApplicantLastName = "", applicantName2 = "", pan2 = "", dob2 = "", email2 = "", mobile2 = "";
    private String thirdApplicantFirstName = "", thirdApplicantLastName = "", applicantName3 = "", pan3 = "", dob3 = "", email3 = "", mobile3 = "";
    private String guardianFirstName = "", guardianLastName = "", guardianName = "", guardianPan = "", guardianDob = "";
    private String nomineeName = "", nomineePan = "", nomineeRelation = "";
    /**
     * The chosen entry's text itself becomes nomineeRelation and is sent forward as is, with no
     * separate code. "Others" is the catch-all last entry.
     */
    private String[] nomineeRelationArray = {"Father", "Mother", "Wife", "Husband", "Son", "Daughter", "Brother", "Sister", "Father-in-law",
            "Mother-in-law", "Son-in-law", "Daughter-in-law", "Aunt", "Uncle", "Niece", "Nephew", "Grand Father", "Grand Mother", "Others"};
    private EditText etName1, etHoldingNature;
    private TextInputLayout inputPan, inputPlaceOfBirth, inputAnnualIncome;
    private LinearLayout llApplicant2, llApplicant3, llGuardianDetails;
    private TextView tvNomineeLabel;

    /**
     * countryOfBirth holds a country code on the "NSE" path (default "IND") and a country name on
     * the other path (default "India"). This matches what showCountryOfBirthDialog stores.
     */
    private String placeOfBirth, countryOfBirth, annualIncome, clientCode;
    /**
     * annualIncomeList is rebuilt each time the income dialog opens. countryCodeList and
     * countryNameList are filled together by readCountryResponse, so equal indexes refer to the
     * same country.
     */
    private List<String> annualIncomeList, countryCodeList, countryNameList;

    /**
     * taxStatus and holdingNature hold codes taken from the master lists. holdingNatureApiCode is
     * the service return code of the holding-nature master response, not a user choice.
     */
    private String taxStatus, holdingNature, holdingNatureApiCode;
    private String countryApiCode;
    private String occupation, gender;
    /**
     * First object of the investor-details "results" array; forwarded unchanged as the "userInfo"
     * string when present.
     */
    private JSONObject investorDetails;
    private String gwName;
    /**
     * Kept in step with taxStatusCodeList and taxStatusDescriptionList: all three are appended
     * together in readTaxResponse, so a dialog position indexes all of them. taxStatusObj is the
     * selected entry; the "NSE" path reads its nominee flag.
     */
    private List<TaxStatusMaster> taxStatusMasterList = new ArrayList<>();
    private TaxStatusMaster taxStatusObj;
    /**
     * Each master's service_return_code text. The fetch subscribers accept the masters only when
     * all four equal "0". A code stays null if its response failed to parse or had no such tag.
     */
    private String taxStatusApiCode, occupationApiCode;
    /**
     * Null until the nominee radio group is touched, then "Y" or "N". Validation rejects null
     * whenever a nominee is required.
     */
    private String nomineeOpted;

    /**
     * Code and description lists form pairs with shared indexes. Dialogs show the descriptions and
     * map the tapped position back to the code.
     */
    private List<String> taxStatusCodeList, taxStatusDescriptionList,
            holdingNatureCodeList, holdingNatureDescriptionList,
            occupationCodeList, occupationDescriptionList;

    /**
     * Set by updateScreenForTaxStatus and updateScreenForHoldingNature, and read by isValidData
     * and the bundle. minor switches validation from applicant PAN to guardian details.
     */
    private boolean nomineeRequired = true, minor = false;

    /**
     * Outcome of the extra applicants' KYC checks. Both flags are reset to false on each proceed
     * tap, so a check that never reports success counts as not compliant.
     */
    private boolean isSecondApplicantPanValid = false;
    private boolean isThirdApplicantPanValid = false;
    /**
     * Counts how many of applicants 2 and 3 have been resolved, whether skipped, answered, failed
     * or offline. panCardsValidated acts only when it reaches 2.
     */
    private int panResponseCount = 0;

    /**
     * Returns a bare instance with no arguments; this step reads all of its starting data from the
     * session and the network.
     */
    public static CreateClientInvestorDetailsFragment newInstance() {
        return new CreateClientInvestorDetailsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Two layouts are chosen by Config flags. Both must define every id that init and
        // isValidData look up, since the findViewById results are used without null checks.
        if (!Config.IS_COMMON && !Config.IS_CUSTOM_WITH_COMMON_UI)
            return inflater.inflate(R.layout.custom_fragment_create_client_investor_details, container, false);
        return inflater.inflate(R.layout.fragment_create_client_investor_details, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // init runs here rather than in onCreateView because it reads everything through
        // getView(), which is only set once onCreateView has returned.
        init();
    }

    private void init() {
        inputPan = getView().findViewById(R.id.inputPAN);
        etName1 = getView().findViewById(R.id.name_1);
        etHoldingNature = getView().findViewById(R.id.holding_nature);

        llApplicant2 = getView().findViewById(R.id.llApplicant2);
        llApplicant3 = getView().findViewById(R.id.llApplicant3);
        llGuardianDetails = getView().findViewById(R.id.llGuardianDetails);
        tvNomineeLabel = getView().findViewById(R.id.tvNomineeLabel);

        inputPlaceOfBirth = getView().findViewById(R.id.inputPlaceOfBirth);
        inputAnnualIncome = getView().findViewById(R.id.inputAnnualIncome);

        // gwName is read once per view. Every gateway test compares it case-insensitively with
        // "NSE" or "BSE". A value matching neither takes the non-"NSE" branch in init but skips
        // both gateway-specific name and city checks in isValidData.
        gwName = SessionUtil.getValueForKey(getActivity(), "GWNAME");

        // Lists are created fresh before the master fetch. The parse methods later append to them
        // from the zip function.
        taxStatusCodeList = new ArrayList<>();
        taxStatusDescriptionList = new ArrayList<>();
        holdingNatureCodeList = new ArrayList<>();
        holdingNatureDescriptionList = new ArrayList<>();
        occupationCodeList = new ArrayList<>();
        occupationDescriptionList = new ArrayList<>();

        countryCodeList = new ArrayList<>();
        countryNameList = new ArrayList<>();

        // A PAN already in the session is shown and made non-editable by turning off click and
        // focus on the field.
        if (!TextUtils.isEmpty(SessionUtil.getValueForKey(getActivity(), "pan"))) {
            inputPan.getEditText().setText(SessionUtil.getValueForKey(getActivity(), "pan"));
            inputPan.getEditText().setClickable(false);
            inputPan.getEditText().setFocusableInTouchMode(false);
            inputPan.getEditText().setFocusable(false);
        }

        getView().findViewById(R.id.tax_status).setOnClickListener(view -> {
            showTaxStatusDialog();
        });

        etHoldingNature.setOnClickListener(view -> {
            showHoldingNatureDialog();
        });

        // Each calendar keeps the last date picked for its field, so the picker reopens on that
        // date; it starts at today.
        final Calendar dobCalendar = Calendar.getInstance();
        final Calendar dob2Calendar = Calendar.getInstance();
        final Calendar dob3Calendar = Calendar.getInstance();

        // The session DOB is stored as dd-MMM-yyyy, e.g. "05-Mar-1990", and here only sets where
        // the primary picker opens. A parse failure leaves the calendar at today.
        if(SessionUtil.hasKey(getActivity(),"investorDob")){

            DateFormat originalFormat = new SimpleDateFormat("dd-MMM-yyyy");
            try {
                dobCalendar.setTime(originalFormat.parse(SessionUtil.getValueForKey(getActivity(),"investorDob")));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        // The primary picker writes only the text field; dob is read back from that text in
        // isValidData. monthOfYear is zero-based, so year 1990, month 2, day 5 shows "05/03/1990".
        final DatePickerDialog.OnDateSetListener date = (view, year, monthOfYear, dayOfMonth) -> {
            Calendar tempCal = Calendar.getInstance();
            tempCal.set(year, monthOfYear, dayOfMonth);
            dobCalendar.set(year, monthOfYear, dayOfMonth);

            Date dobDate = tempCal.getTime();
            DateFormat dobFormat = new SimpleDateFormat("dd/MM/yyyy");
            ((TextView) getView().findViewById(R.id.dob)).setText(dobFormat.format(dobDate));
        };

        getView().findViewById(R.id.dob).setOnClickListener(view -> {
            new DatePickerDialog(getActivity(), date, dobCalendar.get(Calendar.YEAR), dobCalendar.get(Calendar.MONTH),
                    dobCalendar.get(Calendar.DAY_OF_MONTH)).show();
        });

        // Unlike the primary picker, this one also stores dob2 directly.
        // secondApplicantDetailsValid checks dob2, not the field's text, so a DOB filled by other
        // means would not count.
        final DatePickerDialog.OnDateSetListener date2 = (view, year, monthOfYear, dayOfMonth) -> {
            Calendar tempCal = Calendar.getInstance();
            tempCal.set(year, monthOfYear, dayOfMonth);
            dob2Calendar.set(year, monthOfYear, dayOfMonth);

            Date dobDate = tempCal.getTime();
            DateFormat dobFormat = new SimpleDateFormat("dd/MM/yyyy");
            ((TextView) getView().findViewById(R.id.dob2)).setText(dobFormat.format(dobDate));

            dob2 = dobFormat.format(dobDate);
        };

        getView().findViewById(R.id.dob2).setOnClickListener(view -> {
            new DatePickerDialog(getActivity(), date2, dob2Calendar.get(Calendar.YEAR), dob2Calendar.get(Calendar.MONTH),
                    dob2Calendar.get(Calendar.DAY_OF_MONTH)).show();
        });

        // Same as the second applicant: dob3 is set only through this picker and is what
        // thirdApplicantDetailsValid checks.
        final DatePickerDialog.OnDateSetListener date3 = (view, year, monthOfYear, dayOfMonth) -> {
            Calendar tempCal = Calendar.getInstance();
            tempCal.set(year, monthOfYear, dayOfMonth);
            dob3Calendar.set(year, monthOfYear, dayOfMonth);

            Date dobDate = tempCal.getTime();
            DateFormat dobFormat = new SimpleDateFormat("dd/MM/yyyy");
            ((TextView) getView().findViewById(R.id.dob3)).setText(dobFormat.format(dobDate));

            dob3 = dobFormat.format(dobDate);
        };

        getView().findViewById(R.id.dob3).setOnClickListener(view -> {
            new DatePickerDialog(getActivity(), date3, dob3Calendar.get(Calendar.YEAR), dob3Calendar.get(Calendar.MONTH),
                    dob3Calendar.get(Calendar.DAY_OF_MONTH)).show();
        });


        final Calendar guardianDobCalendar = Calendar.getInstance();

        // The guardian picker sets guardianDob, which isValidData requires for minors on the "BSE"
        // path.
        final DatePickerDialog.OnDateSetListener dateG = (view, year, monthOfYear, dayOfMonth) -> {
            Calendar tempCal = Calendar.getInstance();
            tempCal.set(year, monthOfYear, dayOfMonth);
            guardianDobCalendar.set(year, monthOfYear, dayOfMonth);

            Date dobDate = tempCal.getTime();
            DateFormat dobFormat = new SimpleDateFormat("dd/MM/yyyy");
            ((TextView) getView().findViewById(R.id.etGuardianDob)).setText(dobFormat.format(dobDate));

            guardianDob = dobFormat.format(dobDate);
        };

        getView().findViewById(R.id.etGuardianDob).setOnClickListener(view -> {
            new DatePickerDialog(getActivity(), dateG, guardianDobCalendar.get(Calendar.YEAR), guardianDobCalendar.get(Calendar.MONTH),
                    guardianDobCalendar.get(Calendar.DAY_OF_MONTH)).show();
        });

        getView().findViewById(R.id.occupation).setOnClickListener(view -> {
            showOccupationDialog();
        });

        getView().findViewById(R.id.countryOfBirth).setOnClickListener(view -> {
            showCountryOfBirthDialog();
        });

        getView().findViewById(R.id.relation).setOnClickListener(view -> {
            showNomineeRelationDialog();
        });

        inputAnnualIncome.getEditText().setOnClickListener(view -> {
            showAnnualIncomeDialog();
        });

        ((RadioGroup) getView().findViewById(R.id.rgNomineeOpted)).setOnCheckedChangeListener((radioGroup, checkedId) -> {
            if (checkedId == R.id.rbYes) {
                nomineeOpted = "Y";
                getView().findViewById(R.id.llNomineeAdditionalDetails).setVisibility(View.VISIBLE);
            } else {
                nomineeOpted = "N";
                getView().findViewById(R.id.llNomineeAdditionalDetails).setVisibility(View.GONE);
            }
        });

        // Proceed runs only after validation passes. The counter and both flags are reset first so
        // an earlier attempt's results cannot leak in. Each extra applicant either resolves
        // immediately or starts an asynchronous KYC check.
        getView().findViewById(R.id.rlProceed).setOnClickListener(view -> {
            if (isValidData()) {
                panResponseCount = 0;
                isSecondApplicantPanValid = false;
                isThirdApplicantPanValid = false;

                if (llApplicant2.getVisibility() == View.VISIBLE) {
                    // A hidden section or a blank PAN counts as resolved and valid without a
                    // network call. Blank extra PANs can still pass isValidData when no additional
                    // applicant is required.
                    if (!TextUtils.isEmpty(pan2)) {
                        // arePanCardsValid checks both pan2 and pan3 at once. A malformed pan3
                        // therefore stops the flow here, before the progress dialog is shown or
                        // any request starts.
                        if (!arePanCardsValid()) {
                            return;
                        }


                        // The progress dialog stays up until panCardsValidated sees both results
                        // and dismisses it.
                        Utility.showProgressDialog(getActivity());

                        checkKYCStatus(2, pan2);
                    } else {
                        isSecondApplicantPanValid = true;
                        panResponseCount++;
                    }
                } else {
                    isSecondApplicantPanValid = true;
                    panResponseCount++;
                }

                // The third applicant follows the same rules. Both KYC checks can be in flight at
                // once, each adding one to the counter when it reports.
                if (llApplicant3.getVisibility() == View.VISIBLE) {
                    if (!TextUtils.isEmpty(pan3)) {
                        if (!arePanCardsValid()) {
                            return;
                        }

                        Utility.showProgressDialog(getActivity());

                        checkKYCStatus(3, pan3);
                    } else {
                        isThirdApplicantPanValid = true;
                        panResponseCount++;
                    }
                } else {
                    isThirdApplicantPanValid = true;
                    panResponseCount++;
                }

                // Covers the case where both applicants resolved synchronously. For example, with
                // a single holder both sections are hidden, the count is 2 and the flow moves on
                // at once. If a request is still pending, the count is below 2 and nothing happens
                // until its callback.
                panCardsValidated();
            }
        });

        getInvestorDetails();

        // On the "NSE" path applicants use single full-name fields, the first/last and
        // guardian-DOB inputs are hidden, country defaults to the code "IND" and masters come from
        // the NSE service.
        if("NSE".equalsIgnoreCase(gwName)){
            ((TextView) getView().findViewById(R.id.name_1)).setText(SessionUtil.getValueForKey(getActivity(), "investorName"));
            getView().findViewById(R.id.tilApplicantFirstName).setVisibility(View.GONE);
            getView().findViewById(R.id.tilApplicantLastName).setVisibility(View.GONE);
            getView().findViewById(R.id.tilSecondApplicantFirstName).setVisibility(View.GONE);
            getView().findViewById(R.id.tilSecondApplicantLastName).setVisibility(View.GONE);
            getView().findViewById(R.id.tilThirdApplicantFirstName).setVisibility(View.GONE);
            getView().findViewById(R.id.tilThirdApplicantLastName).setVisibility(View.GONE);
            getView().findViewById(R.id.tilGuardianFirstName).setVisibility(View.GONE);
            getView().findViewById(R.id.tilGuardianLastName).setVisibility(View.GONE);
            getView().findViewById(R.id.tilGuardianDob).setVisibility(View.GONE);

            countryOfBirth = "IND";

            fetchNSEMasters();
        } else {
            // The session name is split on single spaces: "Alpha Beta Gamma" gives first name
            // "Alpha" and last name "Beta Gamma". A one-word name leaves the last name empty.
            String[] nameArr = SessionUtil.getValueForKey(getActivity(), "investorName").split(" ");
            if(nameArr.length > 0){
                ((TextView) getView().findViewById(R.id.etApplicantFirstName)).setText(nameArr[0]);

                String lastName = "";
                for (int i = 1; i < nameArr.length; i++) {
                    lastName = lastName + " " + nameArr[i];
                }
                ((TextView) getView().findViewById(R.id.etApplicantLastName)).setText(lastName.trim());
            }
            // The other path hides the single-name fields and the extra applicants' email and
            // mobile inputs. It still needs a client code and its own masters, fetched next.
            getView().findViewById(R.id.tilApplicantName).setVisibility(View.GONE);
            getView().findViewById(R.id.tilSecondApplicantName).setVisibility(View.GONE);
            getView().findViewById(R.id.tilThirdApplicantName).setVisibility(View.GONE);
            getView().findViewById(R.id.tilGuardianName).setVisibility(View.GONE);

            getView().findViewById(R.id.inputEmail2).setVisibility(View.GONE);
            getView().findViewById(R.id.inputEmail3).setVisibility(View.GONE);
            getView().findViewById(R.id.inputMobile2).setVisibility(View.GONE);
            getView().findViewById(R.id.inputMobile3).setVisibility(View.GONE);

            countryOfBirth = "India";

            generateClientCode();
            fetchBseMasters();
        }
    }

    /**
     * Only non-empty PANs are checked; a blank PAN passes here and is treated by the proceed
     * handler as an applicant with nothing to verify.
     */
    private boolean arePanCardsValid() {
        if (!TextUtils.isEmpty(pan2) && !Utility.isValidPanNumber(pan2)) {
            Toast.makeText(getActivity(), "2nd Applicant Pan is invalid", Toast.LENGTH_LONG).show();
            return false;
        }

        if (!TextUtils.isEmpty(pan3) && !Utility.isValidPanNumber(pan3)) {
            Toast.makeText(getActivity(), "3rd Applicant Pan is invalid", Toast.LENGTH_LONG).show();
            return false;
        }

        return true;
    }

    /**
     * Every path through this method adds exactly one to panResponseCount and then calls
     * panCardsValidated: a response, a failure or no connection. This keeps the total reaching 2
     * once per applicant pair.
     */
    private void checkKYCStatus(final int applicantNo, String panNumber) {
        if (NetworkUtil.isConnectedToInternet(getActivity())) {
            RestClient.checkKYCStatus(Config.getArn(getActivity()),
                    SessionUtil.getValueForKey(getActivity(), "investorId"),
                    panNumber,
                    new Callback<CheckKycResponse>() {
                        @Override
                        public void onResponse(Call<CheckKycResponse> call, Response<CheckKycResponse> response) {
                            panResponseCount++;
                            final CheckKycResponse checkKycResponse = response.body();

                            // A null body or an unsuccessful response leaves the applicant's flag
                            // at the false set by the proceed handler, so it is reported as not
                            // KYC compliant.
                            if (checkKycResponse != null && checkKycResponse.isSuccess()) {
                                String kycStatus = checkKycResponse.getData().getKycStatus();

                                // Only statuses equal (ignoring case) to the UNKNOWN, FAILED or
                                // REJECTED enum names mark the PAN invalid. Any other status
                                // counts as valid.
                                if (kycStatus.equalsIgnoreCase(KycStatusEnum.UNKNOWN.name())
                                        || kycStatus.equalsIgnoreCase(KycStatusEnum.FAILED.name())
                                        || kycStatus.equalsIgnoreCase(KycStatusEnum.REJECTED.name())) {
                                    if (applicantNo == 2) {
                                        isSecondApplicantPanValid = false;
                                    } else if (applicantNo == 3) {
                                        isThirdApplicantPanValid = false;
                                    }
                                } else {
                                    if (applicantNo == 2) {
                                        isSecondApplicantPanValid = true;
                                    } else if (applicantNo == 3) {
                                        isThirdApplicantPanValid = true;
                                    }
                                }
                            }
                            panCardsValidated();
                        }

                        @Override
                        public void onFailure(Call<CheckKycResponse> call, Throwable t) {
                            // A failed call shows an error but is still counted. The flag stays
                            // false, so the flow ends on the invalid-applicant dialog rather than
                            // stalling.
                            String errMsg = getString(R.string.error_generic_with_error_code) + t.getMessage();
                            DialogUtil.showDialog(getActivity(), getString(R.string.dialog_title_error), errMsg);
                            panResponseCount++;
                            panCardsValidated();
                        }
                    });
        } else {
            DialogUtil.showDialog(getActivity(),
                    getString(R.string.dialog_title_error),
                    getString(R.string.internet_connection_error));
            panResponseCount++;
            panCardsValidated();
        }
    }

    // Proceeds once both the 2nd and 3rd applicant checks have reported back
    private void panCardsValidated() {
        // Nothing happens until both applicants are accounted for. For example, with applicant 2
        // hidden the count starts at 1, and applicant 3's KYC callback raises it to 2 and triggers
        // this block.
        if (panResponseCount == 2) {
            Utility.dismissProgressDialog();
            if (isSecondApplicantPanValid && isThirdApplicantPanValid) {
                moveToContactDetails();
            } else {
                showPanInvalidDialog();
            }
        }
    }

    /**
     * The message names whichever applicants failed. Continue still moves to contact details, so a
     * failed KYC check only warns; Cancel keeps the user on this page.
     */
    private void showPanInvalidDialog() {
        String message = "";

        if (!isSecondApplicantPanValid && !isThirdApplicantPanValid) {
            message = ("2nd and 3rd applicants are not KYC complaint. KYC & FATCA of additional applicant are mandatory for account to be approved");
        } else if (!isThirdApplicantPanValid) {
            message = ("3rd applicant is not KYC complaint. KYC & FATCA of additional applicant are mandatory for account to be approved");
        } else if (!isSecondApplicantPanValid) {
            message = ("2nd applicant is not KYC complaint. KYC & FATCA of additional applicant are mandatory for account to be approved");
        }

        new AlertDialog.Builder(getActivity())
                .setMessage(message)
                .setPositiveButton("Continue", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        moveToContactDetails();
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                })
                .show();
    }

    /**
     * Packs the members refreshed by isValidData. gender is only set through getGender during
     * validation, so this must run after isValidData. dob is the displayed dd/MM/yyyy text, while
     * the extra applicants' DOBs go under "secondApplicantDob" and "thirdApplicantDob".
     */
    private void moveToContactDetails() {
        Bundle bundle = new Bundle();

        bundle.putString("clientCode", clientCode);
        bundle.putString("taxStatus", taxStatus);
        bundle.putString("holdingNature", holdingNature);
        bundle.putString("holdingNature_text", etHoldingNature.getText().toString());
        bundle.putString("gender", gender);
        bundle.putString("occupation", occupation);

        bundle.putString("applicantFirstName", applicantFirstName);
        bundle.putString("applicantLastName", applicantLastName);
        bundle.putString("applicantName1", applicantName1);
        bundle.putString("pan1", pan1);

        bundle.putString("dob", dob);

        bundle.putString("secondApplicantFirstName", secondApplicantFirstName);
        bundle.putString("secondApplicantLastName", secondApplicantLastName);
        bundle.putString("applicantName2", applicantName2);
        bundle.putString("pan2", pan2);
        bundle.putString("email2", email2);
        bundle.putString("mobile2", mobile2);

        bundle.putString("thirdApplicantFirstName", thirdApplicantFirstName);
        bundle.putString("thirdApplicantLastName", thirdApplicantLastName);
        bundle.putString("applicantName3", applicantName3);
        bundle.putString("pan3", pan3);
        bundle.putString("email3", email3);
        bundle.putString("mobile3", mobile3);

        bundle.putString("guardianFirstName", guardianFirstName);
        bundle.putString("guardianLastName", guardianLastName);
        bundle.putString("guardianName", guardianName);
        bundle.putString("guardianPan", guardianPan);
        bundle.putString("guardianDob", guardianDob);

        bundle.putString("nomineeOpted", nomineeOpted);
        bundle.putString("nomineeName", nomineeName);
        bundle.putString("nomineePan", nomineePan);
        bundle.putString("nomineeRelation", nomineeRelation);

        bundle.putBoolean("nomineeRequired", nomineeRequired);
        bundle.putBoolean("minor", minor);

        bundle.putString("placeOfBirth", placeOfBirth);
        bundle.putString("countryOfBirth", countryOfBirth);
        bundle.putString("annualIncome", annualIncome);

        // "userInfo" is added only when the investor-details call returned a result; otherwise the
        // key is absent.
        if (investorDetails != null) {
            bundle.putString("userInfo", investorDetails.toString());
        }

        // The occupation and tax-status descriptions are taken from the visible text rather than
        // from the master lists, so they match what the user saw.
        bundle.putString("occupationDesc", ((TextView) getView().findViewById(R.id.occupation)).getText().toString());
        bundle.putString("taxStatusDesc", ((TextView) getView().findViewById(R.id.tax_status)).getText().toString());
        bundle.putString("secondApplicantDob", dob2);
        bundle.putString("thirdApplicantDob", dob3);

        CreateClientContactDetailsFragment fragment = CreateClientContactDetailsFragment.newInstance();
        fragment.setArguments(bundle);

        // add rather than replace keeps this fragment and its entered values underneath, so going
        // back via the back stack returns to the filled form.
        getActivity().getSupportFragmentManager().beginTransaction()
                .add(R.id.fragment_container, fragment)
                .addToBackStack(CreateClientContactDetailsFragment.class.getName())
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                .commit();
    }

    /**
     * "log" and "pwd" are sent only when the session has them. "invid" is added when
     * "individualPortfolioView" parses as true, and Boolean.parseBoolean treats a missing value as
     * false.
     */
    private void getInvestorDetails() {
        if (NetworkUtil.isConnectedToInternet(getActivity())) {
            Map<String, Object> params = new HashMap<>();

            if (SessionUtil.hasKey(getActivity(), "username")) {
                params.put("log", SessionUtil.getValueForKey(getActivity(), "username"));
            }

            if (SessionUtil.hasKey(getActivity(), "password")) {
                params.put("pwd", SessionUtil.getValueForKey(getActivity(), "password"));
            }

            params.put("svc", "getinvestordetails");
            params.put("tojson", 1);
            if (Boolean.parseBoolean(SessionUtil.getValueForKey(getActivity(), "individualPortfolioView"))) {
                params.put("invid", Long.parseLong(SessionUtil.getValueForKey(getActivity(), "currentInvestorId")));
            }

            Utility.showProgressDialog(getActivity());
            RestClient.callService(getActivity(), params, new GenericCallBackWrapper(getActivity(), new GenericResponseInterface<String>() {
                @Override
                public void onResponse(Call<String> call, Response<String> response) {
                    Utility.dismissProgressDialog();
                    if (response.body() != null) {
                        try {
                            JSONObject jsonOb = new JSONObject(response.body());
                            // Only code 1 with at least one result fills the form. Other codes are
                            // ignored without a message, and a JSON error is only printed.
                            if (jsonOb.getInt("code") == 1) {
                                JSONArray results = jsonOb.getJSONArray("results");
                                if (results.length() > 0) {
                                    investorDetails = results.getJSONObject(0);

                                    // The response can arrive after the view is gone, so no field
                                    // is touched without a view.
                                    if (getView() != null) {
                                        if (!TextUtils.isEmpty(investorDetails.optString("name"))) {
                                            // Server values replace the session prefill done in
                                            // init, because this callback runs later. On the "NSE"
                                            // path the full name is also made read-only.
                                            if("NSE".equalsIgnoreCase(gwName)){
                                                ((EditText) getView().findViewById(R.id.name_1)).setText(investorDetails.optString("name"));
                                                getView().findViewById(R.id.name_1).setClickable(false);
                                                getView().findViewById(R.id.name_1).setFocusable(false);
                                                getView().findViewById(R.id.name_1).setFocusableInTouchMode(false);
                                            } else {
                                                String[] nameArr = investorDetails.optString("name").split(" ");
                                                if(nameArr.length > 0){
                                                    ((TextView) getView().findViewById(R.id.etApplicantFirstName)).setText(nameArr[0]);

                                                    String lastName = "";
                                                    for (int i = 1; i < nameArr.length; i++) {
                                                        lastName = lastName + " " + nameArr[i];
                                                    }
                                                    ((TextView) getView().findViewById(R.id.etApplicantLastName)).setText(lastName.trim());
                                                }
                                            }
                                        }

                                        // The server DOB comes as dd-MMM-yyyy and is shown as
                                        // dd/MM/yyyy, e.g. "05-Mar-1990" becomes "05/03/1990".
                                        if (!TextUtils.isEmpty(investorDetails.optString("dob"))) {
                                            String strDate = DateUtils.changeDateFormat(investorDetails.optString("dob"),
                                                    "dd-MMM-yyyy",
                                                    "dd/MM/yyyy");
                                            ((EditText) getView().findViewById(R.id.dob)).setText(strDate);
                                        }

                                        if (!TextUtils.isEmpty(investorDetails.optString("birth_place"))) {
                                            inputPlaceOfBirth.getEditText().setText(investorDetails.optString("birth_place"));
                                        }

                                        // The income code is kept as annualIncome and only its
                                        // label is looked up, using the same table as
                                        // showAnnualIncomeDialog. For example "34" shows "10 Lacs
                                        // to 25 Lacs". An unlisted code shows an empty label, but
                                        // annualIncome stays set, so validation still passes.
                                        if (!TextUtils.isEmpty(investorDetails.optString("income"))) {
                                            annualIncome = investorDetails.optString("income");
                                            String annualIncomeText = "";

                                            switch (investorDetails.optString("income")) {
                                                case "31":
                                                    annualIncomeText = "Below 1 Lakh";
                                                    break;
                                                case "32":
                                                    annualIncomeText = "1 Lac to 5 Lacs";
                                                    break;
                                                case "33":
                                                    annualIncomeText = "5 Lacs to 10 Lacs";
                                                    break;
                                                case "34":
                                                    annualIncomeText = "10 Lacs to 25 Lacs";
                                                    break;
                                                case "35":
                                                    annualIncomeText = "25 Lacs to 1 Crore";
                                                    break;
                                                case "36":
                                                    annualIncomeText = "Above 1 Crore";
                                                    break;
                                            }

                                            inputAnnualIncome.getEditText().setText(annualIncomeText);
                                        }

                                        ((EditText) getView().findViewById(R.id.countryOfBirth)).setText("India");

                                        // Only "M" and "F" check a radio button, looked up through
                                        // the activity. The gender member itself is filled later
                                        // by getGender.
                                        if(investorDetails.has("gender")){
                                            switch (investorDetails.optString("gender")){
                                                case "M":
                                                    ((RadioButton) getActivity().findViewById(R.id.rdMale)).setChecked(true);
                                                    break;

                                                case "F":
                                                    ((RadioButton) getActivity().findViewById(R.id.rdFemale)).setChecked(true);
                                                    break;
                                            }
                                        }
                                    }
                                }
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
                    String errMsg = getString(R.string.error_generic_with_error_code) + t.getMessage();
                    DialogUtil.showDialog(getActivity(), getString(R.string.dialog_title_error), errMsg);
                }
            }));
        } else {
            DialogUtil.showDialog(getActivity(),
                    getString(R.string.dialog_title_error),
                    getString(R.string.internet_connection_error));
        }
    }

    /**
     * The four "BSE" master requests are combined with zip, which waits for all four and emits
     * once. The responses array follows the order they were added. Parsing runs in the zip
     * function, before observeOn moves the result to the main thread where the views are changed.
     */
    private void fetchBseMasters() {
        if (NetworkUtil.isConnectedToInternet(getActivity())) {
            List<Observable<String>> masterList = new ArrayList<>();

            masterList.add(RestClient.getBseMaster("bse.tax.asp"));
            masterList.add(RestClient.getBseMaster("bse.holding.asp"));
            masterList.add(RestClient.getBseMaster("bse.occupation.asp"));
            masterList.add(RestClient.getBseMaster("bse.country.asp"));

            Observable.zip(masterList, new Function<Object[], Object>() {
                @Override
                public Object apply(Object[] responses) throws Exception {
                    parseTax((String) responses[0]);
                    parseHoldingNature((String) responses[1]);
                    parseOccupation((String) responses[2]);
                    parseCountry((String) responses[3]);
                    return new Object();
                }
            }).subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Consumer<Object>() {
                        @Override
                        public void accept(Object s) throws Exception {
                            // The masters are accepted only when all four return codes are
                            // non-null and "0". Otherwise this path shows a generic toast and
                            // closes the activity, since the form cannot be filled without the
                            // lists.
                            if (taxStatusApiCode != null && holdingNatureApiCode != null && occupationApiCode != null && countryApiCode != null
                                    && "0".equals(taxStatusApiCode)
                                    && "0".equals(holdingNatureApiCode)
                                    && "0".equals(occupationApiCode)
                                    && "0".equals(countryApiCode)) {
                                Utility.dismissProgressDialog();
                                getView().findViewById(R.id.page_container).setVisibility(View.VISIBLE);
                                getView().findViewById(R.id.rlProceed).setVisibility(View.VISIBLE);
                            } else {
                                Toast.makeText(getActivity(), getString(R.string.generic_error), Toast.LENGTH_LONG).show();
                                getActivity().finish();
                            }
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable t) throws Exception {
                            if (getActivity() != null) {
                                String errMsg = getString(R.string.error_generic_with_error_code) + t.getMessage();
                                DialogUtil.showErrorDialog(getActivity(), getString(R.string.dialog_title_error), errMsg);
                            }
                        }
                    });
        } else {
            // Without a connection the masters cannot load, so the activity is closed after the
            // dialog.
            DialogUtil.showDialog(getActivity(),
                    getString(R.string.dialog_title_error),
                    getString(R.string.internet_connection_error));
            getActivity().finish();
        }
    }

    private void fetchNSEMasters() {
        if (NetworkUtil.isConnectedToInternet(getActivity())) {
            // The app path is stripped from the configured base URL and the rest is URL-encoded
            // before being sent as "baseUrl". UTF-8 is always supported, so the catch only guards
            // the checked exception.
            String baseUrl = URLConstants.getBaseUrl(getActivity()).replace("/finnsys/app/", "");
            try {
                baseUrl = URLEncoder.encode(baseUrl, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            List<Observable<String>> masterList = new ArrayList<>();

            // Each request gets a new map with the same credentials and its own "apiName". This
            // keeps TAX, HOLDING_NATURE, OCCUPATION and COUNTRY from sharing one mutable map.
            Map<String, Object> params = new HashMap<>();
            params.put("userName", SessionUtil.getValueForKey(getActivity(), "username"));
            params.put("password", SessionUtil.getValueForKey(getActivity(), "password"));
            params.put("baseUrl", baseUrl);
            params.put("apiName", "TAX");

            masterList.add(RestClient.fetchNseMaster(params));

            params = new HashMap<>();
            params.put("userName", SessionUtil.getValueForKey(getActivity(), "username"));
            params.put("password", SessionUtil.getValueForKey(getActivity(), "password"));
            params.put("baseUrl", baseUrl);
            params.put("apiName", "HOLDING_NATURE");

            masterList.add(RestClient.fetchNseMaster(params));

            params = new HashMap<>();
            params.put("userName", SessionUtil.getValueForKey(getActivity(), "username"));
            params.put("password", SessionUtil.getValueForKey(getActivity(), "password"));
            params.put("baseUrl", baseUrl);
            params.put("apiName", "OCCUPATION");

            masterList.add(RestClient.fetchNseMaster(params));

            params = new HashMap<>();
            params.put("userName", SessionUtil.getValueForKey(getActivity(), "username"));
            params.put("password", SessionUtil.getValueForKey(getActivity(), "password"));
            params.put("baseUrl", baseUrl);
            params.put("apiName", "COUNTRY");

            masterList.add(RestClient.fetchNseMaster(params));

            Observable.zip(masterList, new Function<Object[], Object>() {
                @Override
                public Object apply(Object[] responses) throws Exception {
                    parseTax((String) responses[0]);
                    parseHoldingNature((String) responses[1]);
                    parseOccupation((String) responses[2]);
                    parseCountry((String) responses[3]);
                    return new Object();
                }
            }).subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Consumer<Object>() {
                        @Override
                        public void accept(Object s) throws Exception {
                            if (taxStatusApiCode != null && holdingNatureApiCode != null && occupationApiCode != null && countryApiCode != null
                                    && "0".equals(taxStatusApiCode)
                                    && "0".equals(holdingNatureApiCode)
                                    && "0".equals(occupationApiCode)
                                    && "0".equals(countryApiCode)) {
                                Utility.dismissProgressDialog();
                                if (getView() != null) {
                                    getView().findViewById(R.id.page_container).setVisibility(View.VISIBLE);
                                    getView().findViewById(R.id.rlProceed).setVisibility(View.VISIBLE);
                                }
                            } else {
                                // A "1" from any master is reported as invalid credentials;
                                // otherwise all four codes are listed, with "null" for any that
                                // were never parsed. Unlike the other path, the activity stays
                                // open and the page stays hidden.
                                String errMsg = getString(R.string.error_nse_masters_with_error_code);

                                if ("1".equals(taxStatusApiCode) || "1".equals(holdingNatureApiCode) || "1".equals(occupationApiCode) || "1".equals(countryApiCode)) {
                                    errMsg += "Invalid NSE credentials";
                                } else {
                                    errMsg += "\nTax Status Response Code: " + taxStatusApiCode
                                            + "\nHolding Nature Response Code: " + holdingNatureApiCode
                                            + "\nOccupation Response Code: " + occupationApiCode
                                            + "\nCountry Response Code: " + countryApiCode;
                                }
                                DialogUtil.showErrorDialog(getActivity(), getString(R.string.dialog_title_error), errMsg);
                            }
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable t) throws Exception {
                            if (getActivity() != null) {
                                String errMsg = getString(R.string.error_generic_with_error_code) + t.getMessage();
                                DialogUtil.showErrorDialog(getActivity(), getString(R.string.dialog_title_error), errMsg);
                            }
                        }
                    });
        } else {
            DialogUtil.showDialog(getActivity(),
                    getString(R.string.dialog_title_error),
                    getString(R.string.internet_connection_error));
            getActivity().finish();
        }
    }

    /**
     * Namespace processing is off so tags match by plain name. nextTag moves to the root start
     * tag. Parse or IO errors are printed and swallowed, leaving any entries already appended and
     * possibly a null return code.
     */
    private void parseTax(String response) {
        final XmlPullParser parser = Xml.newPullParser();

        try {
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(new StringReader(response));
            parser.nextTag();
            readTaxResponse(parser);
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Walks every event in the document. getName() is null for text events, so the name
     * comparisons simply fail on them. For service_return_code, one next() reaches its text, the
     * text is stored, and another next() reaches the end tag.
     */
    private void readTaxResponse(XmlPullParser parser) throws XmlPullParserException, IOException {
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            String name = parser.getName();

            if ("service_return_code".equals(name)) {
                parser.next();
                taxStatusApiCode = parser.getText();
                parser.next();
            } else if ("tax_master".equalsIgnoreCase(name) && parser.getEventType() == XmlPullParser.START_TAG) {
                String taxStatusCode = null;
                String taxStatusDescription = null;

                TaxStatusMaster taxStatusObj = new TaxStatusMaster();

                // The inner loop runs until the matching tax_master end tag. Each recognised child
                // is read with getText, which also consumes that child's end tag, so only the
                // parent's end tag stops the loop. Flags become true only for "Y", ignoring case.
                while (parser.next() != XmlPullParser.END_TAG || !"tax_master".equalsIgnoreCase(parser.getName())) {
                    name = parser.getName();
                    if ("TAX_STATUS_CODE".equalsIgnoreCase(name)) {
                        taxStatusCode = getText(parser);
                        taxStatusObj.setTaxStatusCode(taxStatusCode);
                    } else if ("TAX_STATUS_DESC".equalsIgnoreCase(name)) {
                        taxStatusDescription = getText(parser);
                        taxStatusObj.setTaxStatusDescription(taxStatusDescription);
                    } else if ("MINOR_FLAG".equalsIgnoreCase(name)) {
                        taxStatusObj.setMinorFlag(getText(parser).equalsIgnoreCase("Y"));
                    } else if ("CORPORATE_FLAG".equalsIgnoreCase(name)) {
                        taxStatusObj.setCorporateFlag(getText(parser).equalsIgnoreCase("Y"));
                    } else if ("NOMINEE_FLAG".equalsIgnoreCase(name)) {
                        taxStatusObj.setNomineeFlag(getText(parser).equalsIgnoreCase("Y"));
                    } else if ("RESIDENT_FLAG".equalsIgnoreCase(name)) {
                        taxStatusObj.setResidentFlag(getText(parser).equalsIgnoreCase("Y"));
                    } else if ("JOINTHOLDERS_FLAG".equalsIgnoreCase(name)) {
                        taxStatusObj.setJointHoldersFlag(getText(parser).equalsIgnoreCase("Y"));
                    }
                }

                // An entry is kept only when both code and description were present. All three tax
                // lists grow together, keeping dialog positions aligned with the master objects.
                if (taxStatusCode != null && taxStatusDescription != null) {
                    taxStatusCodeList.add(taxStatusCode);
                    taxStatusDescriptionList.add(taxStatusDescription);
                    taxStatusMasterList.add(taxStatusObj);
                }
            }
        }
    }

    private void parseHoldingNature(String response) {
        final XmlPullParser parser = Xml.newPullParser();

        try {
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(new StringReader(response));
            parser.nextTag();
            readHoldingNatureResponse(parser);
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the same walk as the tax master; pairs of hold_nature_code and hold_nature_desc fill
     * the holding-nature lists, and incomplete entries are dropped.
     */
    private void readHoldingNatureResponse(XmlPullParser parser) throws XmlPullParserException, IOException {
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            String name = parser.getName();
            if ("service_return_code".equals(name)) {
                parser.next();
                holdingNatureApiCode = parser.getText();
                parser.next();
            } else if ("holding_nature".equalsIgnoreCase(name) && parser.getEventType() == XmlPullParser.START_TAG) {
                String code = null;
                String description = null;

                while (parser.next() != XmlPullParser.END_TAG || !"holding_nature".equalsIgnoreCase(parser.getName())) {
                    name = parser.getName();
                    if ("hold_nature_code".equalsIgnoreCase(name)) {
                        code = getText(parser);
                    } else if ("hold_nature_desc".equalsIgnoreCase(name)) {
                        description = getText(parser);
                    }
                }

                if (code != null && description != null) {
                    holdingNatureCodeList.add(code);
                    holdingNatureDescriptionList.add(description);
                }
            }
        }
    }

    private void parseOccupation(String response) {
        final XmlPullParser parser = Xml.newPullParser();

        try {
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(new StringReader(response));
            parser.nextTag();
            readOccupationResponse(parser);
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the same walk for occupation_master entries; the return code goes to occupationApiCode
     * and complete code/description pairs are appended together.
     */
    private void readOccupationResponse(XmlPullParser parser) throws XmlPullParserException, IOException {
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            String name = parser.getName();
            if ("service_return_code".equals(name)) {
                parser.next();
                occupationApiCode = parser.getText();
                parser.next();
            } else if ("occupation_master".equalsIgnoreCase(name) && parser.getEventType() == XmlPullParser.START_TAG) {
                String code = null;
                String description = null;

                while (parser.next() != XmlPullParser.END_TAG || !"occupation_master".equalsIgnoreCase(parser.getName())) {
                    name = parser.getName();
                    if ("occupation_code".equalsIgnoreCase(name)) {
                        code = getText(parser);
                    } else if ("occupation_desc".equalsIgnoreCase(name)) {
                        description = getText(parser);
                    }
                }

                if (code != null && description != null) {
                    occupationCodeList.add(code);
                    occupationDescriptionList.add(description);
                }
            }
        }
    }

    private void parseCountry(String response) {
        final XmlPullParser parser = Xml.newPullParser();

        try {
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(new StringReader(response));
            parser.nextTag();
            readCountryResponse(parser);
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the same walk for country_master entries. country_code and country_name fill the two
     * parallel country lists used by the country dialog.
     */
    private void readCountryResponse(XmlPullParser parser) throws XmlPullParserException, IOException {
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            String name = parser.getName();
            if ("service_return_code".equals(name)) {
                parser.next();
                countryApiCode = parser.getText();
                parser.next();
            } else if ("country_master".equalsIgnoreCase(name) && parser.getEventType() == XmlPullParser.START_TAG) {
                String code = null;
                String description = null;

                while (parser.next() != XmlPullParser.END_TAG || !"country_master".equalsIgnoreCase(parser.getName())) {
                    name = parser.getName();
                    if ("country_code".equalsIgnoreCase(name)) {
                        code = getText(parser);
                    } else if ("country_name".equalsIgnoreCase(name)) {
                        description = getText(parser);
                    }
                }

                if (code != null && description != null) {
                    countryCodeList.add(code);
                    countryNameList.add(description);
                }
            }
        }
    }

    /**
     * Expects the parser on a child's start tag: one next() reaches its text, which is returned,
     * and a second next() reaches its end tag. The caller's loop then continues after the child.
     */
    private String getText(XmlPullParser parser) throws XmlPullParserException, IOException {
        parser.next();
        String data = parser.getText();
        parser.next();
        return data;
    }


    /**
     * Used only on the non-"NSE" path. clientCode is set from "bsecode" when the service returns
     * code 1. Failures and error responses leave it null, and it is then passed to the next step
     * as null.
     */
    private void generateClientCode() {
        if (NetworkUtil.isConnectedToInternet(getActivity())) {
            Map<String, Object> postParams = new HashMap<>();

            if (SessionUtil.hasKey(getActivity(), "username")) {
                postParams.put("log", SessionUtil.getValueForKey(getActivity(), "username"));
            }

            if (SessionUtil.hasKey(getActivity(), "password")) {
                postParams.put("pwd", SessionUtil.getValueForKey(getActivity(), "password"));
            }

            postParams.put("svc", "generatebseclientcode");

            RestClient.callService(getActivity(), postParams, new GenericCallBackWrapper(getActivity(), new GenericResponseInterface<String>() {
                @Override
                public void onResponse(Call<String> call, Response<String> response) {

                    if (response.body() != null) {
                        try {
                            JSONObject jsonOb = new JSONObject(response.body());

                            if (jsonOb.getInt("code") == 1) {
                                clientCode = jsonOb.getString("bsecode");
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
        } else {
            DialogUtil.showNoInternetConnectionDialog(getActivity());
        }
    }

    /**
     * The dialog lists tax-status descriptions in master order. If the masters have not loaded,
     * the list is empty, but the page is hidden until they have.
     */
    private void showTaxStatusDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1);

        builder.setTitle("Select Tax Status");
        spinnerAdapter.addAll(taxStatusDescriptionList);

        builder.setNegativeButton("Cancel", (dialogInterface, i) -> dialogInterface.dismiss());

        builder.setAdapter(spinnerAdapter, (dialog, which) -> {
            // taxStatusObj must be chosen before updateScreenForTaxStatus runs, because the "NSE"
            // path reads its nominee flag there.
            taxStatus = taxStatusCodeList.get(which);
            taxStatusObj = taxStatusMasterList.get(which);
            updateScreenForTaxStatus();

            ((TextView) getView().findViewById(R.id.tax_status)).setText(spinnerAdapter.getItem(which));

            dialog.dismiss();
        });

        builder.show();
    }

    private void showHoldingNatureDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1);

        builder.setTitle("Select Holding Nature");
        spinnerAdapter.addAll(holdingNatureDescriptionList);
        builder.setNegativeButton("Cancel", (dialogInterface, i) -> dialogInterface.dismiss());

        builder.setAdapter(spinnerAdapter, (dialog, which) -> {
            // The code is stored before the screen update because updateScreenForHoldingNature
            // decides visibility from holdingNature.
            holdingNature = holdingNatureCodeList.get(which);

            updateScreenForHoldingNature();

            etHoldingNature.setText(spinnerAdapter.getItem(which));

            dialog.dismiss();
        });

        builder.show();
    }

    private void showOccupationDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1);

        builder.setTitle("Select Occupation");
        spinnerAdapter.addAll(occupationDescriptionList);
        builder.setNegativeButton("Cancel", (dialogInterface, i) -> dialogInterface.dismiss());

        builder.setAdapter(spinnerAdapter, (dialog, which) -> {
            occupation = occupationCodeList.get(which);

            ((TextView) getView().findViewById(R.id.occupation)).setText(spinnerAdapter.getItem(which));

            dialog.dismiss();
        });

        builder.show();
    }

    private void showCountryOfBirthDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1);

        builder.setTitle("Select Country of Birth");
        spinnerAdapter.addAll(countryNameList);
        builder.setNegativeButton("Cancel", (dialogInterface, i) -> dialogInterface.dismiss());

        builder.setAdapter(spinnerAdapter, (dialog, which) -> {
            // The "NSE" path sends the country code and the other path the country name, keeping
            // countryOfBirth in the same form as its default from init.
            if("NSE".equalsIgnoreCase(gwName)){
                countryOfBirth = countryCodeList.get(which);
            } else{
                countryOfBirth = countryNameList.get(which);
            }

            ((TextView) getView().findViewById(R.id.countryOfBirth)).setText(spinnerAdapter.getItem(which));

            dialog.dismiss();
        });

        builder.show();
    }

    /**
     * The labels here must match the switch below and the income table in getInvestorDetails. For
     * example, tapping "5 Lacs to 10 Lacs" stores "33", which getInvestorDetails maps back to the
     * same label.
     */
    private void showAnnualIncomeDialog() {
        annualIncomeList = new ArrayList<>();

        annualIncomeList.add("Below 1 Lakh");
        annualIncomeList.add("1 Lac to 5 Lacs");
        annualIncomeList.add("5 Lacs to 10 Lacs");
        annualIncomeList.add("10 Lacs to 25 Lacs");
        annualIncomeList.add("25 Lacs to 1 Crore");
        annualIncomeList.add("Above 1 Crore");


        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1);

        builder.setTitle("Select Annual Income");
        spinnerAdapter.addAll(annualIncomeList);
        builder.setNegativeButton("Cancel", (dialogInterface, i) -> dialogInterface.dismiss());

        builder.setAdapter(spinnerAdapter, (dialog, which) -> {

            switch (annualIncomeList.get(which)) {
                case "Below 1 Lakh":
                    annualIncome = "31";
                    break;
                case "1 Lac to 5 Lacs":
                    annualIncome = "32";
                    break;
                case "5 Lacs to 10 Lacs":
                    annualIncome = "33";
                    break;
                case "10 Lacs to 25 Lacs":
                    annualIncome = "34";
                    break;
                case "25 Lacs to 1 Crore":
                    annualIncome = "35";
                    break;
                case "Above 1 Crore":
                    annualIncome = "36";
                    break;
            }

            inputAnnualIncome.getEditText().setText(annualIncomeList.get(which));

            dialog.dismiss();
        });

        builder.show();
    }

    /**
     * The relation's display text is stored directly; there is no code list for relations.
     */
    private void showNomineeRelationDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1);

        builder.setTitle("Select Nominee Relation");
        spinnerAdapter.addAll(nomineeRelationArray);
        builder.setNegativeButton("Cancel", (dialogInterface, i) -> dialogInterface.dismiss());

        builder.setAdapter(spinnerAdapter, (dialog, which) -> {
            nomineeRelation = spinnerAdapter.getItem(which);

            ((TextView) getView().findViewById(R.id.relation)).setText(nomineeRelation);

            dialog.dismiss();
        });

        builder.show();
    }

    /**
     * The holding-nature listener is removed first. Only the "41" branch and the final branch
     * attach it again, so every other tax status locks holding nature to "SI".
     */
    private void updateScreenForTaxStatus() {
        etHoldingNature.setOnClickListener(null);

        // These four codes take the minor path: single holding, applicant PAN hidden, guardian
        // section shown, nominee optional. minor is set so validation asks for guardian details
        // instead of applicant PAN.
        if ("02".equalsIgnoreCase(taxStatus) || "26".equalsIgnoreCase(taxStatus) || "28".equalsIgnoreCase(taxStatus) || "42".equalsIgnoreCase(taxStatus)) {
            holdingNature = "SI";
            etHoldingNature.setText("Single");
            etName1.setHint("Minor Investor Name");
            inputPan.setVisibility(View.GONE);
            llApplicant2.setVisibility(View.GONE);
            llApplicant3.setVisibility(View.GONE);
            llGuardianDetails.setVisibility(View.VISIBLE);
            tvNomineeLabel.setText("Nominee Details (Optional)");

            nomineeRequired = false;
            minor = true;
        } else if ("03".equalsIgnoreCase(taxStatus) || "05".equalsIgnoreCase(taxStatus) || "12".equalsIgnoreCase(taxStatus) || "07".equalsIgnoreCase(taxStatus)
                || "04".equalsIgnoreCase(taxStatus) || "23".equalsIgnoreCase(taxStatus) || "38".equalsIgnoreCase(taxStatus) || "72".equalsIgnoreCase(taxStatus)
                || "33".equalsIgnoreCase(taxStatus) || "47".equalsIgnoreCase(taxStatus) || "35".equalsIgnoreCase(taxStatus) || "36".equalsIgnoreCase(taxStatus)
                || "37".equalsIgnoreCase(taxStatus) || "27".equalsIgnoreCase(taxStatus) || "48".equalsIgnoreCase(taxStatus) || "10".equalsIgnoreCase(taxStatus)
                || "22".equalsIgnoreCase(taxStatus) || "06".equalsIgnoreCase(taxStatus) || "34".equalsIgnoreCase(taxStatus) || "31".equalsIgnoreCase(taxStatus)
                || "43".equalsIgnoreCase(taxStatus) || "45".equalsIgnoreCase(taxStatus) || "46".equalsIgnoreCase(taxStatus) || "44".equalsIgnoreCase(taxStatus)
                || "09".equalsIgnoreCase(taxStatus) || "32".equalsIgnoreCase(taxStatus) || "08".equalsIgnoreCase(taxStatus)) {
            // This list of codes gives a single adult holder with the PAN shown and an optional
            // nominee.
            holdingNature = "SI";
            etHoldingNature.setText("Single");
            etName1.setHint("Full Name");
            inputPan.setVisibility(View.VISIBLE);
            llApplicant2.setVisibility(View.GONE);
            llApplicant3.setVisibility(View.GONE);
            llGuardianDetails.setVisibility(View.GONE);
            tvNomineeLabel.setText("Nominee Details (Optional)");

            nomineeRequired = false;
            minor = false;
        } else if ("13".equalsIgnoreCase(taxStatus)) {
            // "13" also forces a single holding, but makes the nominee required.
            holdingNature = "SI";
            etHoldingNature.setText("Single");
            etName1.setHint("Full Name");
            inputPan.setVisibility(View.VISIBLE);
            llApplicant2.setVisibility(View.GONE);
            llApplicant3.setVisibility(View.GONE);
            llGuardianDetails.setVisibility(View.GONE);
            tvNomineeLabel.setText("Nominee Details");

            nomineeRequired = true;
            minor = false;
        } else if ("41".equalsIgnoreCase(taxStatus)) {
            // "41" lets the user pick the holding nature again while keeping the nominee optional.
            // holdingNature is cleared so it must be chosen afresh.
            etHoldingNature.setOnClickListener((view) -> {
                showHoldingNatureDialog();
            });

            holdingNature = null;
            etHoldingNature.setText("Select Holding Nature");
            etName1.setHint("Full Name");
            inputPan.setVisibility(View.VISIBLE);
            llApplicant2.setVisibility(View.GONE);
            llApplicant3.setVisibility(View.GONE);
            llGuardianDetails.setVisibility(View.GONE);
            tvNomineeLabel.setText("Nominee Details (Optional)");

            nomineeRequired = false;
            minor = false;
        } else {
            // Any other code also reopens holding-nature selection and clears the previous choice,
            // but requires a nominee. Extra applicant sections stay hidden until a non-"SI"
            // holding nature is picked.
            etHoldingNature.setOnClickListener((view) -> {
                showHoldingNatureDialog();
            });

            holdingNature = null;
            etHoldingNature.setText("Select Holding Nature");
            etName1.setHint("Full Name");
            inputPan.setVisibility(View.VISIBLE);
            llApplicant2.setVisibility(View.GONE);
            llApplicant3.setVisibility(View.GONE);
            llGuardianDetails.setVisibility(View.GONE);
            tvNomineeLabel.setText("Nominee Details");

            nomineeRequired = true;
            minor = false;
        }

        // On the "NSE" path the label and nominee flag chosen above are overridden:
        // nomineeRequired comes from the master's NOMINEE_FLAG.
        if("NSE".equalsIgnoreCase(gwName)){
            tvNomineeLabel.setText("Nominee Details");

            nomineeRequired = taxStatusObj.getNomineeFlag();
        }

        // When a nominee is required, the opted radio and nominee PAN are shown again; otherwise
        // the whole nominee block is hidden. llNomineeAdditionalDetails still follows the radio.
        if (nomineeRequired) {
            getView().findViewById(R.id.llNomineeDetails).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.tvNomineeOpted).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.rgNomineeOpted).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.tilNomineePan).setVisibility(View.VISIBLE);
        } else {
            getView().findViewById(R.id.llNomineeDetails).setVisibility(View.GONE);
        }
    }

    /**
     * The guardian section is hidden for every holding nature. Holding nature is only selectable
     * on the non-minor tax statuses, where it is already hidden.
     */
    private void updateScreenForHoldingNature() {
        if ("SI".equalsIgnoreCase(holdingNature)) {
            llApplicant2.setVisibility(View.GONE);
            llApplicant3.setVisibility(View.GONE);
            llGuardianDetails.setVisibility(View.GONE);
            // a single holder names a nominee where the tax status shows the nominee details
            nomineeRequired = getView().findViewById(R.id.llNomineeDetails).getVisibility() == View.VISIBLE;
        } else {
            // Any non-"SI" holding nature shows both extra applicants and clears nomineeRequired,
            // so nominee questions are not validated for joint-style holdings.
            llApplicant2.setVisibility(View.VISIBLE);
            llApplicant3.setVisibility(View.VISIBLE);
            llGuardianDetails.setVisibility(View.GONE);
            nomineeRequired = false;
        }
    }

    /**
     * Checks run in a fixed order; the first failure shows its dialog and returns false. All
     * fields are copied into members before any check, so the members reflect the screen even when
     * validation fails.
     */
    private boolean isValidData() {
        // When the launching intent says a single-holder account already exists, "SI" is refused
        // before any other check.
        if (getActivity() instanceof CreateClientActivity) {
            if (getActivity().getIntent() != null && getActivity().getIntent().getBooleanExtra("single_user_present", false)) {
                if ("SI".equalsIgnoreCase(holdingNature)) {
                    DialogUtil.showDialog(getActivity(), "", "Multiple account with holding nature single cannot be created.");
                    return false;
                }
            }
        }

        // Both name field sets are read on every path, including the hidden ones; only the
        // gateway-specific checks below decide which are required.
        applicantFirstName = ((EditText) getView().findViewById(R.id.etApplicantFirstName)).getText().toString();
        applicantLastName = ((EditText) getView().findViewById(R.id.etApplicantLastName)).getText().toString();
        applicantName1 = ((EditText) getView().findViewById(R.id.name_1)).getText().toString();
        pan1 = ((EditText) getView().findViewById(R.id.pan_1)).getText().toString();
        dob = ((EditText) getView().findViewById(R.id.dob)).getText().toString();

        secondApplicantFirstName = ((EditText) getView().findViewById(R.id.etSecondApplicantFirstName)).getText().toString();
        secondApplicantLastName = ((EditText) getView().findViewById(R.id.etSecondApplicantLastName)).getText().toString();
        applicantName2 = ((EditText) getView().findViewById(R.id.name_2)).getText().toString();
        pan2 = ((EditText) getView().findViewById(R.id.pan_2)).getText().toString();
        email2 = ((EditText) getView().findViewById(R.id.email2)).getText().toString();
        mobile2 = ((EditText) getView().findViewById(R.id.mobile2)).getText().toString();

        thirdApplicantFirstName = ((EditText) getView().findViewById(R.id.etThirdApplicantFirstName)).getText().toString();
        thirdApplicantLastName = ((EditText) getView().findViewById(R.id.etThirdApplicantLastName)).getText().toString();
        applicantName3 = ((EditText) getView().findViewById(R.id.name_3)).getText().toString();
        pan3 = ((EditText) getView().findViewById(R.id.pan_3)).getText().toString();
        email3 = ((EditText) getView().findViewById(R.id.email3)).getText().toString();
        mobile3 = ((EditText) getView().findViewById(R.id.mobile3)).getText().toString();

        guardianFirstName = ((EditText) getView().findViewById(R.id.etGuardianFirstName)).getText().toString();
        guardianLastName = ((EditText) getView().findViewById(R.id.etGuardianLastName)).getText().toString();
        guardianName = ((EditText) getView().findViewById(R.id.guardian_name)).getText().toString();
        guardianPan = ((EditText) getView().findViewById(R.id.guardian_pan)).getText().toString();

        nomineeName = ((EditText) getView().findViewById(R.id.nominee_name)).getText().toString();
        nomineePan = ((EditText) getView().findViewById(R.id.etNomineePan)).getText().toString();
        placeOfBirth = inputPlaceOfBirth.getEditText().getText().toString();

        // Accepts five uppercase letters, four digits and one uppercase letter: "ABCDE1234F"
        // matches, while "abcde1234f" fails because the pattern is case-sensitive. It is used for
        // applicant 1 and the nominee.
        Pattern pattern = Pattern.compile("[A-Z]{5}[0-9]{4}[A-Z]{1}");

        if (TextUtils.isEmpty(taxStatus)) {
            DialogUtil.showDialog(getActivity(), "", "Tax Status is required.");
            return false;
        }

        if (TextUtils.isEmpty(holdingNature)) {
            DialogUtil.showDialog(getActivity(), "", "Holding Nature is required.");
            return false;
        }

        // The "BSE" path requires a first name and the "NSE" path a full name. A gwName matching
        // neither skips both checks.
        if("BSE".equalsIgnoreCase(gwName) && TextUtils.isEmpty(applicantFirstName)){
            DialogUtil.showDialog(getActivity(), "", "Applicant First Name is required.");
            return false;
        }

        if("NSE".equalsIgnoreCase(gwName) && TextUtils.isEmpty(applicantName1)){
            DialogUtil.showDialog(getActivity(), "", "Applicant 1 Name is required.");
            return false;
        }

        // Minors skip the PAN checks, since their PAN field is hidden.
        if (!minor && TextUtils.isEmpty(pan1)) {
            DialogUtil.showDialog(getActivity(), "", "Applicant 1 PAN is required.");
            return false;
        }

        if (!minor && !pattern.matcher(pan1).matches()) {
            DialogUtil.showDialog(getActivity(), "", "Please enter a valid Applicant 1 PAN.");
            return false;
        }

        if (TextUtils.isEmpty(dob)) {
            DialogUtil.showDialog(getActivity(), "", "Date of Birth is required.");
            return false;
        }

        // getGender runs here and sets the gender member that moveToContactDetails later puts in
        // the bundle.
        if (TextUtils.isEmpty(getGender())) {
            DialogUtil.showDialog(getActivity(), "", "Gender is required.");
            return false;
        }

        if (TextUtils.isEmpty(occupation)) {
            DialogUtil.showDialog(getActivity(), "", "Occupation is required.");
            return false;
        }

        if (TextUtils.isEmpty(placeOfBirth)) {
            DialogUtil.showDialog(getActivity(), "", "City of Birth is required.");
            return false;
        }

        // The "BSE" path allows letters only, so "Mumbai" passes but "New Delhi" fails because of
        // the space. The "NSE" rule below also allows digits and spaces, so "New Delhi" passes
        // there.
        if("BSE".equalsIgnoreCase(gwName) && !placeOfBirth.matches("[a-zA-Z]+")){
            DialogUtil.showDialog(getActivity(), "", "City of Birth can contain only alphabets without any numbers, spaces or special characters.");
            return false;
        }

        if("NSE".equalsIgnoreCase(gwName) && !placeOfBirth.matches("[a-zA-Z0-9 ]+")){
            DialogUtil.showDialog(getActivity(), "", "City of Birth can contain only alphabets, numbers and spaces without any special characters.");
            return false;
        }

        if (TextUtils.isEmpty(countryOfBirth)) {
            DialogUtil.showDialog(getActivity(), "", "Country of Birth is required.");
            return false;
        }

        if (TextUtils.isEmpty(annualIncome)) {
            DialogUtil.showDialog(getActivity(), "", "Annual Income is required.");
            return false;
        }

        // Completeness of applicants 2 and 3 is checked only for the JO, AS and ES holding
        // natures. Other non-"SI" codes show the sections but skip these checks.
        if(additionalApplicantRequired() && !secondApplicantDetailsValid()){
            DialogUtil.showDialog(getActivity(), "", "Applicant 2 details are incomplete.");
            return false;
        }

        if(additionalApplicantRequired() && !thirdApplicantDetailsValid()){
            DialogUtil.showDialog(getActivity(), "", "Applicant 3 details are incomplete.");
            return false;
        }

        // Guardian checks apply only to minors, with the name field chosen by gateway. Guardian
        // DOB is required only on the "BSE" path, since the "NSE" layout hides it.
        if ("BSE".equalsIgnoreCase(gwName) && minor && TextUtils.isEmpty(guardianFirstName)) {
            DialogUtil.showDialog(getActivity(), "", "Guardian First Name is required.");
            return false;
        }

        if ("NSE".equalsIgnoreCase(gwName) && minor && TextUtils.isEmpty(guardianName)) {
            DialogUtil.showDialog(getActivity(), "", "Guardian Name is required.");
            return false;
        }

        if (minor && TextUtils.isEmpty(guardianPan)) {
            DialogUtil.showDialog(getActivity(), "", "Guardian PAN is required.");
            return false;
        }

        if ("BSE".equalsIgnoreCase(gwName) && minor && TextUtils.isEmpty(guardianDob)) {
            DialogUtil.showDialog(getActivity(), "", "Guardian Date of Birth is required.");
            return false;
        }

        // Nominee questions apply only when required. The opted answer must be given, and name,
        // PAN, PAN format and relation are checked only when it is "Y".
        if (nomineeRequired && TextUtils.isEmpty(nomineeOpted)) {
            DialogUtil.showDialog(getActivity(), "", "Do you want to declare a nominee? is required.");
            return false;
        }

        if(nomineeRequired && "Y".equalsIgnoreCase(nomineeOpted)) {
            if(TextUtils.isEmpty(nomineeName)){
                DialogUtil.showDialog(getActivity(), "", "Nominee name is required.");
                return false;
            }

            if(TextUtils.isEmpty(nomineePan)){
                DialogUtil.showDialog(getActivity(), "", "Nominee PAN is required.");
                return false;
            }

            if (!pattern.matcher(nomineePan).matches()) {
                DialogUtil.showDialog(getActivity(), "", "Please enter a valid Nominee PAN.");
                return false;
            }

            if(TextUtils.isEmpty(nomineeRelation)){
                DialogUtil.showDialog(getActivity(), "", "Nominee relation is required.");
                return false;
            }
        }

        return true;
    }

    /**
     * These three holding-nature codes are the ones for which extra applicants must be complete.
     */
    private boolean additionalApplicantRequired(){
        return "JO".equalsIgnoreCase(holdingNature)
                || "AS".equalsIgnoreCase(holdingNature)
                || "ES".equalsIgnoreCase(holdingNature);
    }

    /**
     * pan2 and dob2 are always required. Since && binds tighter than ||, each gateway clause reads
     * "not this gateway, or its fields are filled". "BSE" needs the first name; "NSE" needs name,
     * email and mobile.
     */
    private boolean secondApplicantDetailsValid(){
        return !TextUtils.isEmpty(pan2)
                && !TextUtils.isEmpty(dob2)
                && (!"BSE".equalsIgnoreCase(gwName) || !TextUtils.isEmpty(secondApplicantFirstName))
                && (!"NSE".equalsIgnoreCase(gwName) || !TextUtils.isEmpty(applicantName2) && !TextUtils.isEmpty(email2) && !TextUtils.isEmpty(mobile2));
    }

    /**
     * The check reads as (third applicant's name blank for this gateway) OR (pan3 and dob3 filled,
     * plus email3 and mobile3 on "NSE"), so a third applicant is optional. On "BSE", a third first
     * name "X" with an empty pan3 makes both halves false, so the check fails.
     */
    private boolean thirdApplicantDetailsValid(){
        return (!"NSE".equalsIgnoreCase(gwName) || TextUtils.isEmpty(applicantName3)) && (!"BSE".equalsIgnoreCase(gwName) || TextUtils.isEmpty(thirdApplicantFirstName))
                || !TextUtils.isEmpty(pan3)
                && !TextUtils.isEmpty(dob3)
                && (!"NSE".equalsIgnoreCase(gwName) || !TextUtils.isEmpty(email3) && !TextUtils.isEmpty(mobile3));
    }

    /**
     * Always returns false; this step adds no back-press handling of its own beyond what the
     * listener's caller does with that value.
     */
    @Override
    public boolean backPressed() {
        return false;
    }

    /**
     * Marks step one on the host's progress bar and shows the states. The cast requires the host
     * to be a CreateClientActivity.
     */
    @Override
    public void onFragmentVisible() {
        ((CreateClientActivity)getActivity()).setStateProgressBar(StateProgressBar.StateNumber.ONE);
        ((CreateClientActivity)getActivity()).showHideState(true);
    }

    /**
     * Repeats the step-one update on resume, so returning to this page restores the progress bar
     * after a later step changed it.
     */
    @Override
    public void onResume() {
        ((CreateClientActivity)getActivity()).setStateProgressBar(StateProgressBar.StateNumber.ONE);
        ((CreateClientActivity)getActivity()).showHideState(true);
        super.onResume();
    }

    /**
     * Maps the checked button's visible label to a code, so the layout labels must read exactly
     * "Male" or "Female". Any other label leaves gender as it was.
     */
    private String getGender(){
        RadioGroup radioGroup = getView().findViewById(R.id.rgGender);
        // With nothing checked, getCheckedRadioButtonId returns View.NO_ID, and findViewById
        // returns null for that id, which the check below handles.
        RadioButton radioButton = getView().findViewById(radioGroup.getCheckedRadioButtonId());

        // No gender selected yet
        if (radioButton == null) {
            return gender;
        }

        switch (radioButton.getText().toString()){
            case "Male":
                gender = "M";
                break;

            case "Female":
                gender = "F";
                break;
        }

        return gender;
    }
}
