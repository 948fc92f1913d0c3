/*
 * Collects contact and then bank details in one layout that switches between two panels. Each
 * panel is validated on Proceed, and the collected bundle is then passed to
 * CreateClientSignatureUploadFragment. The bundle starts as a copy of the arguments. The pickers
 * write chosen codes into it as the user picks, and moveToSignatures copies every field of
 * TEXT_KEYS under its view's resource name. The state and account-type lists come from two BSE
 * master XML requests zipped together. The progress bar step follows the panel shown, and Back
 * from the bank panel returns to the contact panel.
 */
package com.fenvora.finnsys.fragment;

import android.app.AlertDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.fenvora.finnsys.R;
import com.fenvora.finnsys.activity.CreateClientActivity;
import com.fenvora.finnsys.api.RestClient;
import com.fenvora.finnsys.common.DialogUtil;
import com.fenvora.finnsys.common.IFragmentBackPressedListener;
import com.fenvora.finnsys.common.IFragmentVisibleListener;
import com.fenvora.finnsys.common.SessionUtil;
import com.fenvora.finnsys.common.URLConstants;
import com.fenvora.finnsys.common.Utility;
import com.kofigyan.stateprogressbar.StateProgressBar;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

/**
 * The contact step (step TWO) and then the bank step (THREE) of account opening. It adds the address,
 * contact, NRI and bank keys to the investor-details bundle and hands the whole bundle to the
 * signature step.
 */
public class CreateClientContactDetailsFragment extends Fragment implements IFragmentBackPressedListener, IFragmentVisibleListener {
    /**
     * Parallel to RELATIONS: the code at index n belongs to the name at index n.
     */
    private static final List<String> RELATION_CODES = Arrays.asList("SE", "SP", "DC", "DS", "DP", "GD");
    private static final List<String> RELATIONS = Arrays.asList("Self", "Spouse", "Dependent Children", "Dependent Siblings", "Dependent Parents", "Guardian");
    // These views are named after the bundle keys their text goes under.
    private static final int[] TEXT_KEYS = {R.id.address1, R.id.address2, R.id.city, R.id.pin, R.id.mobile, R.id.email,
            R.id.nriAddress1, R.id.nriAddress2, R.id.nriCity, R.id.nriState, R.id.nriPin, R.id.nriCountry,
            R.id.accountNum, R.id.ifscCode, R.id.bankName, R.id.branchName};

    /**
     * Parallel code/name lists that stay empty until fetchMasters parses the masters. The pickers
     * hold these same list objects, so they offer the entries once those are loaded.
     */
    private final List<String> stateCodes = new ArrayList<>(), stateNames = new ArrayList<>();
    private final List<String> accountTypeCodes = new ArrayList<>(), accountTypeNames = new ArrayList<>();
    /**
     * Copy of the arguments that collects every value this step adds.
     */
    private Bundle bundle;
    /**
     * True when taxStatusDesc contains "NRI" in any case. It shows the overseas panel and makes
     * its fields required.
     */
    private boolean nri;

    public static CreateClientContactDetailsFragment newInstance() {
        return new CreateClientContactDetailsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_create_client_contact_details, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Working on a copy leaves the fragment's own arguments unchanged.
        bundle = new Bundle(getArguments());
        // A missing taxStatusDesc becomes "", so nri is false.
        nri = bundle.getString("taxStatusDesc", "").toUpperCase().contains("NRI");
        view.findViewById(R.id.llNri).setVisibility(nri ? View.VISIBLE : View.GONE);

        ((TextView) view.findViewById(R.id.mobile)).setText(SessionUtil.getValueForKey(getActivity(), "mobile"));
        ((TextView) view.findViewById(R.id.email)).setText(SessionUtil.getValueForKey(getActivity(), "investorEmail"));
        try {
            // Prefills the address from userInfo; a missing key fills "".
            JSONObject userInfo = new JSONObject(bundle.getString("userInfo", "{}"));
            ((TextView) view.findViewById(R.id.address1)).setText(userInfo.optString("add1"));
            ((TextView) view.findViewById(R.id.city)).setText(userInfo.optString("city"));
            ((TextView) view.findViewById(R.id.pin)).setText(userInfo.optString("pincode"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The relation pickers default to Self ("SE"). The state and account-type lists are still
        // empty here, so those keys stay unset until the user picks, and validation catches that.
        picker(view.findViewById(R.id.mobileRelation), "mobileRelation", RELATION_CODES, RELATIONS);
        picker(view.findViewById(R.id.emailRelation), "emailRelation", RELATION_CODES, RELATIONS);
        picker(view.findViewById(R.id.state), "state", stateCodes, stateNames);
        picker(view.findViewById(R.id.accountType), "accountType", accountTypeCodes, accountTypeNames);

        view.findViewById(R.id.rlProceed).setOnClickListener(v -> {
            if (!isBankShown()) {
                if (isValidContact()) {
                    showBank(true);
                }
            } else if (isValidBank()) {
                moveToSignatures();
            }
        });

        fetchMasters();
    }

    /** A list picker that puts the chosen code under key and its name under key_text; a list known now starts at its first entry. */
    private void picker(TextView view, String key, List<String> codes, List<String> names) {
        // Only codes is checked for emptiness; names is assumed to have the same length.
        if (!codes.isEmpty()) {
            // The default sets only the code, not key_text.
            bundle.putString(key, codes.get(0));
            view.setText(names.get(0));
        }
        // The item array is built when the picker is tapped, so entries loaded after setup are
        // offered.
        view.setOnClickListener(v -> new AlertDialog.Builder(getActivity())
                .setItems(names.toArray(new String[0]), (dialog, which) -> {
                    bundle.putString(key, codes.get(which));
                    bundle.putString(key + "_text", names.get(which));
                    view.setText(names.get(which));
                })
                .setNegativeButton("Cancel", null)
                .show());
    }

    private void fetchMasters() {
        Utility.showProgressDialog(getActivity());
        // zip waits for both requests and emits once. The non-short-circuit & parses the second
        // master even when the first reports failure. A parse exception reaches the error
        // callback.
        Observable.zip(RestClient.getBseMaster(URLConstants.BSE_STATE), RestClient.getBseMaster(URLConstants.BSE_BANK_ACCOUNT_TYPE),
                (states, accountTypes) -> parseMaster(states, "state_master", stateCodes, stateNames)
                        & parseMaster(accountTypes, "ac_type_master", accountTypeCodes, accountTypeNames))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(ok -> {
                    Utility.dismissProgressDialog();
                    // ok is false when either master's service_return_code was not "0".
                    if (!ok) {
                        DialogUtil.showErrorDialog(getActivity(), getString(R.string.dialog_title_error), getString(R.string.generic_error));
                    }
                }, t -> {
                    Utility.dismissProgressDialog();
                    if (getActivity() != null) {
                        DialogUtil.showErrorDialog(getActivity(), getString(R.string.dialog_title_error), getString(R.string.error_generic_with_error_code) + t.getMessage());
                    }
                });
    }

    /** The code and name (first two children) of each record of a master; true when its service_return_code is 0. */
    private static boolean parseMaster(String xml, String record, List<String> codes, List<String> names) throws Exception {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader(xml));
        String returnCode = null;
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            // Only start tags matter; text, end tags and other events are skipped.
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            if ("service_return_code".equals(parser.getName())) {
                returnCode = parser.nextText();
            } else if (record.equals(parser.getName())) {
                // nextTag skips whitespace to the first child, and nextText reads it up to its end
                // tag. The second nextTag then moves to the next child, the name.
                parser.nextTag();
                codes.add(parser.nextText());
                parser.nextTag();
                names.add(parser.nextText());
            }
        }
        return "0".equals(returnCode);
    }

    /**
     * Trimmed field text. It needs a live view, so it is only used from click handlers.
     */
    private String text(int id) {
        return ((TextView) getView().findViewById(id)).getText().toString().trim();
    }

    /**
     * Returns its condition, so checks chained with || stop at the first failure and at most one
     * dialog is shown.
     */
    private boolean fails(boolean wrong, String message) {
        if (wrong) {
            DialogUtil.showDialog(getActivity(), "", message);
        }
        return wrong;
    }

    private boolean isValidContact() {
        // The PIN must be six digits not starting with 0 ("560001" passes, "060001" fails). The
        // mobile must be exactly ten digits. State must have been picked. Overseas fields count
        // only when nri.
        return !(fails(text(R.id.address1).isEmpty(), "Address is required.")
                || fails(text(R.id.city).isEmpty(), "City is required.")
                || fails(TextUtils.isEmpty(bundle.getString("state")), "State is required.")
                || fails(!text(R.id.pin).matches("[1-9][0-9]{5}"), "Please enter a valid PIN code.")
                || fails(!text(R.id.mobile).matches("[0-9]{10}"), "Please enter a valid mobile number.")
                || fails(!Patterns.EMAIL_ADDRESS.matcher(text(R.id.email)).matches(), "Please enter a valid email address.")
                || fails(nri && (text(R.id.nriAddress1).isEmpty() || text(R.id.nriCity).isEmpty() || text(R.id.nriCountry).isEmpty()),
                "Overseas address, city and country are required."));
    }

    private boolean isValidBank() {
        // The IFSC must be four capitals, then a 0, then six capitals or digits: "ABCD0123456"
        // passes, but lowercase fails because nothing upper-cases the input.
        return !(fails(text(R.id.accountNum).isEmpty(), "Account Number is required.")
                || fails(TextUtils.isEmpty(bundle.getString("accountType")), "Account Type is required.")
                || fails(!text(R.id.ifscCode).matches("[A-Z]{4}0[A-Z0-9]{6}"), "Please enter a valid IFSC Code.")
                || fails(text(R.id.bankName).isEmpty(), "Bank Name is required.")
                || fails(text(R.id.branchName).isEmpty(), "Branch Name is required."));
    }

    private void moveToSignatures() {
        // Each value goes under its view's id name, e.g. R.id.accountNum becomes "accountNum", so
        // renaming a view id renames its bundle key.
        for (int id : TEXT_KEYS) {
            bundle.putString(getResources().getResourceEntryName(id), text(id));
        }
        // The bank's code is the first four letters of its IFSC.
        bundle.putString("bankCode", text(R.id.ifscCode).substring(0, 4));
        // Lets the signature step know whether NRI keys are in the bundle.
        bundle.putBoolean("nriDetailsRequired", nri);

        CreateClientSignatureUploadFragment fragment = CreateClientSignatureUploadFragment.newInstance();
        fragment.setArguments(bundle);
        // add (not replace) keeps this fragment underneath, so Back returns here with its fields
        // intact.
        getActivity().getSupportFragmentManager().beginTransaction()
                .add(R.id.fragment_container, fragment)
                .addToBackStack(CreateClientSignatureUploadFragment.class.getName())
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                .commit();
    }

    private boolean isBankShown() {
        // The panel shown is read from view visibility, not a field; there is no view before
        // onCreateView.
        return getView() != null && getView().findViewById(R.id.llBank).getVisibility() == View.VISIBLE;
    }

    private void showBank(boolean show) {
        getView().findViewById(R.id.llContact).setVisibility(show ? View.GONE : View.VISIBLE);
        getView().findViewById(R.id.llBank).setVisibility(show ? View.VISIBLE : View.GONE);
        // Updates the progress bar to the step of the panel now shown.
        onFragmentVisible();
    }

    @Override
    public boolean backPressed() {
        // Returns true to consume Back while the bank panel is up; false lets the host handle it.
        if (isBankShown()) {
            showBank(false);
            return true;
        }
        return false;
    }

    @Override
    public void onFragmentVisible() {
        ((CreateClientActivity) getActivity()).setStateProgressBar(isBankShown() ? StateProgressBar.StateNumber.THREE : StateProgressBar.StateNumber.TWO);
        ((CreateClientActivity) getActivity()).showHideState(true);
    }

    @Override
    public void onResume() {
        // Resuming, e.g. after Back from the signature step, restores this step's progress state.
        onFragmentVisible();
        super.onResume();
    }
}
