/*
 * Drives CreateClientActivity step by step under Robolectric against the stub server: investor
 * details, then contact, bank and uploads. The tests check each step's validation messages, the
 * records the server stores, and the accounts SelectInvestorActivity lists afterwards. Each test
 * enters through start(), which signs in investor 1004, saves the gateway, lets the accounts
 * screen show that no account exists, and then builds the account activity. Helpers look up views
 * only in the fragment on top of fragment_container. Failure cases set a server override before
 * the step whose request they target.
 */
package com.fenvora.finnsys.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fenvora.finnsys.AppTestSupport;
import com.fenvora.finnsys.R;
import com.fenvora.finnsys.activity.CreateClientActivity;
import com.fenvora.finnsys.activity.SelectInvestorActivity;
import com.fenvora.finnsys.common.SessionUtil;
import com.fenvora.finnsys.fragment.CreateClientContactDetailsFragment;
import com.fenvora.finnsys.fragment.CreateClientSignatureUploadFragment;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

/** Opening a transaction account for Dev (no account yet), on NSE and on BSE, until it is listed. */
public class CreateClientTest extends AppTestSupport {

    /**
     * Application context, used for session keys and the shadow content resolver.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void nseAccountFromInvestorDetailsToSelectInvestor() throws Exception {
        // The first step arrives prefilled from the signed-in investor's details: name, dob,
        // income and gender.
        CreateClientActivity a = start("NSE");
        assertEquals("Dev Shah", text(a, R.id.name_1));
        assertEquals("30/09/1991", text(a, R.id.dob));
        assertEquals("5 Lacs to 10 Lacs", text(a, R.id.inputAnnualIncome));
        assertTrue(((RadioButton) view(a, R.id.rdMale)).isChecked());

        // Proceed with nothing chosen stops at the first missing field, tax status.
        view(a, R.id.rlProceed).performClick();
        assertEquals("Tax Status is required.", message());
        // A lower-case PAN is rejected and the same PAN in capitals passes, so the format check is
        // case-sensitive; message() closes each dialog between tries.
        investorDetails(a, "ddsps1357j");
        assertEquals("Please enter a valid Applicant 1 PAN.", message());
        investorDetails(a, "DDSPS1357J");

        // Contact: the address comes from the investor's details, the state must be chosen.
        waitUntil(() -> top(a) instanceof CreateClientContactDetailsFragment && noDialog());
        // The contact step is awaited until no dialog shows. The address is copied from the
        // investor's details.
        assertEquals("7 Gulmohar Lane, Kothrud", text(a, R.id.address1));
        view(a, R.id.rlProceed).performClick();
        assertEquals("State is required.", message());
        // Item 0 of the state list is Maharashtra, which reaches the upload step as state_text
        // below.
        pick(a, R.id.state, 0);
        view(a, R.id.rlProceed).performClick();
        // Bank details open as a section of the same fragment, not as a new step.
        assertEquals(View.VISIBLE, view(a, R.id.llBank).getVisibility());

        // Bank: the IFSC must be four letters, a zero and six letters or digits.
        bank(a, "FICT000123");
        // FICT000123 has ten characters, one short of the eleven the rule needs, so it fails.
        // FICT0000123 is four letters, a zero and six digits, so it passes.
        assertEquals("Please enter a valid IFSC Code.", message());
        // Back from the bank section shows the contact section again in the same fragment, and
        // Proceed returns to the bank section.
        a.onBackPressed();
        assertEquals(View.VISIBLE, view(a, R.id.llContact).getVisibility());
        view(a, R.id.rlProceed).performClick();
        bank(a, "FICT0000123");
        assertTrue(top(a) instanceof CreateClientSignatureUploadFragment);
        // The chosen state is handed to the upload step as a fragment argument.
        assertEquals("Maharashtra", top(a).getArguments().getString("state_text"));

        // NSE asks for the cancelled cheque only.
        view(a, R.id.rlProceed).performClick();
        // A missing cheque is reported with a toast, not a dialog.
        assertEquals("Please upload Cancelled Cheque Image", ShadowToast.getTextOfLatestToast());
        upload(a, R.id.llUploadCancelledCheque, "cheque");
        view(a, R.id.rlProceed).performClick();
        assertEquals("Your transaction account with IIN 5011223367 has been created.", success(a));
        // The stored customer shows how the form values are converted: dob 30/09/1991 becomes
        // 30-Sep-1991, and bank_name is FICT, the IFSC's first four letters, not the bank name
        // typed in.
        JsonObject customer = server.find("nseCustomers", "IIN", "5011223367");
        assertEquals("DDSPS1357J", customer.get("pan").getAsString());
        assertEquals("30-Sep-1991", customer.get("dob").getAsString());
        assertEquals("FICT", customer.get("bank_name").getAsString());

        // A freshly built SelectInvestorActivity now lists the new account.
        RecyclerView accounts = listedAccounts();
        assertEquals("Transaction Id - 5011223367", rowText(accounts, R.id.investor_iin));
        // The row is bound again (in a new view) once its IIN details arrive.
        waitUntil(() -> "DDSPS1357J".equals(rowText(accounts, R.id.pan)));
        // Account number 001234567890 is shown masked to its last four digits, 7890, next to the
        // holding Single.
        assertEquals("xxxx7890 Single", rowText(accounts, R.id.bank_account) + " " + rowText(accounts, R.id.holding));
    }

    @Test
    public void bseAccountWithSignaturesIsRegisteredAndListed() throws Exception {
        // The advisor's gateway in the server data is switched to BSE; start also saves BSE as
        // GWNAME in the session.
        server.data.getAsJsonArray("advisors").get(0).getAsJsonObject().getAsJsonObject("gateway").addProperty("GWNAME", "BSE");
        CreateClientActivity a = start("BSE");
        // For BSE the full name is split into separate first and last name fields.
        assertEquals("Dev|Shah", text(a, R.id.etApplicantFirstName) + "|" + text(a, R.id.etApplicantLastName));
        investorDetails(a, "DDSPS1357J");
        waitUntil(() -> top(a) instanceof CreateClientContactDetailsFragment && noDialog());
        pick(a, R.id.state, 0);
        view(a, R.id.rlProceed).performClick();
        bank(a, "FICT0000123");

        view(a, R.id.rlProceed).performClick();
        // BSE also needs a signature, and that check comes before the cheque check.
        assertEquals("Please upload Signature Image", ShadowToast.getTextOfLatestToast());
        upload(a, R.id.llUploadFirstSignature, "signature");
        upload(a, R.id.llUploadCancelledCheque, "cheque");
        view(a, R.id.rlProceed).performClick();
        assertEquals("Client code DS1004 has been registered with BSE StAR MF.", success(a));
        // The BSE client record keeps the account number exactly as typed, leading zeros included.
        assertEquals("001234567890", server.find("bsecodes", "CODE", "DS1004").get("BANK_AC_NO").getAsString());

        // For BSE the listed transaction id is the client code, not an IIN.
        assertEquals("Transaction Id - DS1004", rowText(listedAccounts(), R.id.investor_iin));
    }

    @Test
    public void detailsTheSiteDoesNotHaveAndATaxStatusWithoutNomineeHeldSinglyStillGoOn() throws Exception {
        // A tax status whose NOMINEE_FLAG is N is added to the masters before the activity loads
        // them.
        server.data.getAsJsonObject("accountMasters").getAsJsonArray("tax_master").add(com.google.gson.JsonParser.parseString(
                "{\"TAX_STATUS_CODE\": \"41\", \"TAX_STATUS_DESC\": \"Sole Proprietor\", \"NOMINEE_FLAG\": \"N\"}"));
        // Every getinvestordetails request gets code 0, so the first step opens empty and is
        // filled in by hand below.
        server.override = r -> "getinvestordetails".equals(r.param("svc")) ? "{\"code\": 0}" : null;
        CreateClientActivity a = start("NSE");
        ((EditText) view(a, R.id.dob)).setText("30/09/1991");
        // Dob, gender and place of birth are entered by hand, since nothing arrives prefilled.
        view(a, R.id.rdMale).performClick();
        ((com.google.android.material.textfield.TextInputLayout) view(a, R.id.inputPlaceOfBirth)).getEditText().setText("Pune");
        ((com.google.android.material.textfield.TextInputLayout) view(a, R.id.inputAnnualIncome)).getEditText().performClick();
        // The income field is a TextInputLayout, so its inner EditText is clicked rather than
        // using pick; item 2 of the list that opens is chosen.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(2);
        pick(a, R.id.tax_status, 4);
        pick(a, R.id.holding_nature, 0);
        pick(a, R.id.occupation, 1);
        ((EditText) view(a, R.id.pan_1)).setText("DDSPS1357J");
        // Proceed is pressed without any nominee choice, unlike investorDetails.
        view(a, R.id.rlProceed).performClick();
        // Waits for either outcome, so a refusal fails the assertion below instead of timing out.
        waitUntil(() -> top(a) instanceof CreateClientContactDetailsFragment || !dialogMessage().isEmpty());
        assertEquals("", dialogMessage());
        // With no details from the site, the contact address starts empty.
        assertEquals("", text(a, R.id.address1));
    }

    /** Dev's details, contact and bank, and the cheque: the NSE account's last step, ready to proceed. */
    private CreateClientActivity nseUploadStep() throws Exception {
        CreateClientActivity a = start("NSE");
        investorDetails(a, "DDSPS1357J");
        waitUntil(() -> top(a) instanceof CreateClientContactDetailsFragment && noDialog());
        pick(a, R.id.state, 0);
        view(a, R.id.rlProceed).performClick();
        bank(a, "FICT0000123");
        upload(a, R.id.llUploadCancelledCheque, "cheque");
        return a;
    }

    @Test
    public void aRefusedCustomerIsReportedAndAfterTheKycFlowsAccountAFailedSchemeLookupToo() throws Exception {
        CreateClientActivity a = nseUploadStep();
        // With isKycFlow set, a created account leads on to the rlTransact panel awaited below.
        a.getIntent().putExtra("isKycFlow", true);
        // Every CREATE_CUSTOMER call answers 500 with an empty body, and the app reports that
        // status in its message.
        reply(r -> "CREATE_CUSTOMER".equals(r.param("apiName")), 500, "");
        view(a, R.id.rlProceed).performClick();
        waitUntil(() -> "Something went wrong. Error: 500".equals(dialogMessage()));
        // Closes the error dialog before the retry.
        message();
        // The new override drops the CREATE_CUSTOMER failure, so the retry creates the customer.
        // Every master.scheme.php request now gets a body holding only code 1, which the app
        // reports as Error: 1.
        server.override = r -> r.path.endsWith("/master.scheme.php") ? "{\"code\": 1}" : null;
        view(a, R.id.rlProceed).performClick();
        waitUntil(() -> view(a, R.id.rlTransact).getVisibility() == View.VISIBLE);
        // Investing in a fund triggers the scheme lookup.
        view(a, R.id.rlInvestInFund).performClick();
        waitUntil(() -> "Something went wrong. Error: 1".equals(dialogMessage()));
    }

    @Test
    public void aRefusedKycCheckBeforeOpeningAnAccountIsReported() throws Exception {
        // Every KYC status check is refused. signIn itself only calls getArnInfo and the login
        // page, so the refusal first shows in the accounts screen.
        reply(r -> r.path.endsWith("/kyc/v1/status"), 500, "");
        signIn("1004");
        SessionUtil.saveValueForKey(app, "GWNAME", "NSE");
        // SelectInvestorActivity's Proceed makes the KYC check, and its refusal is reported before
        // account opening starts.
        Robolectric.buildActivity(SelectInvestorActivity.class).setup().get().findViewById(R.id.rlProceed).performClick();
        waitUntil(() -> "Something went wrong. Error: 500".equals(dialogMessage()));
    }

    @Test
    public void aRefusedKycCheckOfTheSecondHolderIsTakenAsNotDone() throws Exception {
        // The refusal is expected to be read as KYC not done for the second holder, not reported
        // as a server error.
        reply(r -> r.path.endsWith("/kyc/v1/status"), 500, "");
        CreateClientActivity a = start("NSE");
        pick(a, R.id.tax_status, 0);
        pick(a, R.id.holding_nature, 1);
        pick(a, R.id.occupation, 1);
        ((EditText) view(a, R.id.pan_1)).setText("DDSPS1357J");
        ((EditText) view(a, R.id.name_2)).setText("Ravi Kulkarni");
        ((EditText) view(a, R.id.pan_2)).setText("BRKPK5678G");
        ((EditText) view(a, R.id.email2)).setText("ravi@example.com");
        ((EditText) view(a, R.id.mobile2)).setText("9000000001");
        // The date of birth is set by accepting the picker's default date.
        view(a, R.id.dob2).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idles so the picked date is written before Proceed.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        view(a, R.id.rlProceed).performClick();
        waitUntil(() -> dialogMessage().startsWith("2nd applicant is not KYC complaint."));
    }

    @Test
    public void anIinTheSiteDoesNotSaveIsReported() throws Exception {
        CreateClientActivity a = nseUploadStep();
        // Only saving the IIN is refused; creating it still succeeds, so the message names the new
        // IIN.
        server.override = r -> "savenseiin".equals(r.param("svc")) ? "{\"code\": 0}" : null;
        view(a, R.id.rlProceed).performClick();
        waitUntil(() -> dialogMessage().startsWith("Your NSE IIN 5011223367 was created successfully however we failed to assign it"));
    }

    /** Dev signed in with the gateway the dashboard saved; the accounts screen (none yet) saves its logins; then account opening. */
    private CreateClientActivity start(String gateway) throws Exception {
        signIn("1004");
        SessionUtil.saveValueForKey(app, "GWNAME", gateway);
        SelectInvestorActivity select = Robolectric.buildActivity(SelectInvestorActivity.class).setup().get();
        // The accounts screen must finish loading and show that no account exists before the
        // account activity is built, since that activity relies on the logins the screen saves.
        waitUntil(() -> select.findViewById(R.id.cvNoAccount).getVisibility() == View.VISIBLE);
        // Both extras are false: the ordinary flow, not the KYC one, and not the single-user case.
        Intent intent = new Intent(app, CreateClientActivity.class).putExtra("isKycFlow", false).putExtra("single_user_present", false);
        CreateClientActivity a = Robolectric.buildActivity(CreateClientActivity.class, intent).setup().get();
        // Waits until the page shows and no dialog is up, so the first click cannot land while
        // loading is still under way.
        waitUntil(() -> view(a, R.id.page_container).getVisibility() == View.VISIBLE && noDialog());
        // the steps show below the step bar
        assertTrue(a.findViewById(R.id.fragment_container).getHeight() > 0);
        return a;
    }

    /** Individual, single, service, no nominee, with this PAN; then Proceed. */
    private void investorDetails(CreateClientActivity a, String pan) {
        // Tax item 0, holding item 0 and occupation item 1 give the choices the summary above
        // names.
        pick(a, R.id.tax_status, 0);
        pick(a, R.id.holding_nature, 0);
        pick(a, R.id.occupation, 1);
        ((EditText) view(a, R.id.pan_1)).setText(pan);
        ((RadioGroup) view(a, R.id.rgNomineeOpted)).getChildAt(1).performClick();
        // Child 1 of the nominee group is the no-nominee option, clicked just before this.
        view(a, R.id.rlProceed).performClick();
        // Idles so a validation dialog or the next step is in place before the caller checks it.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private void bank(CreateClientActivity a, String ifsc) {
        ((EditText) view(a, R.id.accountNum)).setText("001234567890");
        // Account number, account type, bank and branch stay fixed, so only the IFSC varies
        // between calls.
        pick(a, R.id.accountType, 0);
        ((EditText) view(a, R.id.ifscCode)).setText(ifsc);
        ((EditText) view(a, R.id.bankName)).setText("Fictional Bank");
        ((EditText) view(a, R.id.branchName)).setText("Kothrud");
        view(a, R.id.rlProceed).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** Picks an image from the gallery for one of the upload cards. */
    private void upload(CreateClientActivity a, int card, String name) {
        // The storage permissions are granted first, so choosing the gallery goes straight to the
        // picker without a permission prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Uri uri = Uri.parse("content://media/external/images/" + name);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A real 40 by 20 PNG is served through the shadow content resolver, so the app can decode
        // the picked URI as an image.
        Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        shadowOf(app.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()));
        view(a, card).performClick();
        // Item 1 of the source dialog is the gallery. The activity then starts a picker for
        // result, which is answered here with the registered URI.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        Intent gallery = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(uri));
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** The message of the "Success" dialog that ends account opening. */
    private String success(CreateClientActivity a) {
        // Waits for a showing AlertDialog titled Success; an error dialog never matches, so a
        // failure ends in a timeout.
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
                && "Success".contentEquals(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle()));
        return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
    }

    /** The accounts SelectInvestorActivity lists for the investor, once shown. */
    private RecyclerView listedAccounts() {
        SelectInvestorActivity select = Robolectric.buildActivity(SelectInvestorActivity.class).setup().get();
        RecyclerView rv = select.findViewById(R.id.investor_recycler);
        // Waits for the list to be visible and to have at least one row; a list that stays empty
        // times out.
        waitUntil(() -> rv.getVisibility() == View.VISIBLE && rv.getChildCount() > 0);
        return rv;
    }

    /** A text of the first account's row as it is now. */
    private static String rowText(RecyclerView accounts, int id) {
        // Reads child 0, the first laid-out row. Rows can be rebound into new views, so callers
        // read again instead of holding on to a view.
        return ((TextView) accounts.getChildAt(0).findViewById(id)).getText().toString();
    }

    private static androidx.fragment.app.Fragment top(CreateClientActivity a) {
        // findFragmentById returns the fragment most recently added to that container, which is
        // the current step.
        return a.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** A view of the step on top (the steps below stay in the container). */
    private static View view(CreateClientActivity a, int id) {
        return top(a).getView().findViewById(id);
    }

    private static String text(CreateClientActivity a, int id) {
        View v = view(a, id);
        // Material text fields are read through their inner EditText; any other view must be a
        // TextView or the cast fails.
        return (v instanceof com.google.android.material.textfield.TextInputLayout
                ? ((com.google.android.material.textfield.TextInputLayout) v).getEditText() : (TextView) v).getText().toString();
    }

    private static void pick(CreateClientActivity a, int id, int item) {
        view(a, id).performClick();
        // Clicks the item in the latest dialog, so the field's click must open its list dialog
        // before this line runs.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(item);
    }

    /** The message of the dialog on top, which is then closed. */
    private static String message() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Unlike dialogMessage, this requires a dialog with a standard message view, throwing if
        // there is none, and it dismisses the dialog after reading it.
        String m = ((TextView) d.findViewById(android.R.id.message)).getText().toString();
        d.dismiss();
        return m;
    }

    private static boolean noDialog() {
        // Any dialog still showing counts, whatever its kind; dismissed dialogs are skipped.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing()) {
                return false;
            }
        }
        return true;
    }
}
