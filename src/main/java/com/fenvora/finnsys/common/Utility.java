/*
 * Static helpers shared across screens cover number and text formatting, keyboard and permission
 * handling, one shared progress dialog, navigation on logout or home, and colours for investor and
 * risk labels. Many of them read or write session values through SessionUtil string keys, so they
 * only work while every screen agrees on those key names. The progress dialog lives in a single
 * static field: showing a new one first tries to close the previous one, and closing happens only
 * while the owning activity is still alive. Permission helpers always show a disclosure dialog
 * before the system request, so results arrive later through the activity's permission callback.
 */
package com.fenvora.finnsys.common;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.fenvora.finnsys.R;
import com.fenvora.finnsys.activity.ARNActivity;
import com.fenvora.finnsys.activity.HomeActivity;
import com.fenvora.finnsys.activity.MpinActivity;
import com.fenvora.finnsys.activity.SplashActivity;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Response;

public class Utility {

    /**
     * Tracks only the most recently shown progress dialog; showing another replaces this reference
     * after trying to close the old one.
     */
    static Dialog pDialog;
    /**
     * One crore is 10,000,000 and one lakh (below) is 100,000; currencySuffixFormat uses both as
     * thresholds and divisors.
     */
    public static double ONE_CRORE = 1e7;
    public static double ONE_LAKH = 1e5;
    /**
     * Always prints exactly two decimals and at least one integer digit, so 0.5 becomes "0.50".
     */
    private static DecimalFormat currencyFormat = new DecimalFormat("##,##,##,##,##0.00");

    /**
     * Gets currency format.
     *
     * @param number the number
     * @return the currency format
     */
    public static String currencyFormat(Double number) {
        // A null input yields "0" with no decimals, unlike every formatted value.
        if (number != null)
            return currencyFormat.format(number);
        else
            return "0";
    }

    /**
     * Currency format string.
     *
     * @param number the number
     * @return the string
     */
    public static String currencyFormat(int number) {
        // Whole numbers still gain two decimals, so 7 becomes "7.00".
        return currencyFormat.format(number);
    }

    /**
     * Currency suffix format string.
     *
     * @param amount the amount
     * @return the string
     */
    public static String currencySuffixFormat(Double amount) {
        // The amount is unboxed, so null throws. For example, 25,000,000 gives "2.50 Crores",
        // 250,000 gives "2.50 Lacs", and anything under 100,000 stays in plain two-decimal form.
        if (amount >= ONE_CRORE) {
            return currencyFormat(amount / ONE_CRORE) + " Crores";
        } else {
            if (amount >= ONE_LAKH) {
                return currencyFormat(amount / ONE_LAKH) + " Lacs";
            } else {
                return currencyFormat(amount);
            }
        }
    }


    /**
     * Hides the keyboard when a finger lifts outside the focused text field. The context must be
     * an Activity because it is cast directly. The raw screen position is shifted into the field's
     * parent coordinates by removing the field's screen offset and adding its left and top. For
     * example, with left 100 and screen x 100, a raw x of 50 gives x 50, which is outside, so the
     * keyboard closes.
     */
    public static void dispatchTouchEvent(Context context, MotionEvent event) {
        View view = ((Activity) context).getCurrentFocus();
        if (view instanceof EditText) {
            View editText = ((Activity) context).getCurrentFocus();
            int[] scrCoords = new int[2];
            editText.getLocationOnScreen(scrCoords);
            float x = event.getRawX() + editText.getLeft() - scrCoords[0];
            float y = event.getRawY() + editText.getTop() - scrCoords[1];
            // Only the lift of the finger is tested, so each tap is checked once and touches
            // inside the field leave the keyboard open.
            if (event.getAction() == MotionEvent.ACTION_UP
                    && (x < editText.getLeft() || x >= editText.getRight() || y < editText.getTop() || y > editText.getBottom()))
            {
                InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null)
                    imm.hideSoftInputFromWindow(((Activity)context).getWindow().getCurrentFocus().getWindowToken(), 0);

            }
        }
    }

    /**
     * Has permission boolean.
     *
     * @param context    the context
     * @param permission the permission
     * @return the boolean
     */
    public static Boolean hasPermission(Context context, String permission) {
        // Below API 23, permissions are granted at install time, so the check is skipped and true
        // is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return ContextCompat.checkSelfPermission(context, permission)
                    == PackageManager.PERMISSION_GRANTED;
        }
        return true;
    }

    /**
     * Gets resized bitmap.
     *
     * @param bm      the bm
     * @param newSize the new size
     * @return the resized bitmap
     */
    public static Bitmap getResizedBitmap(Bitmap bm, int newSize) {
        // Scales so the longer side equals newSize while keeping the aspect ratio, truncating the
        // shorter side. For example, 400x200 with newSize 100 gives ratio 2 and becomes 100x50. A
        // square or portrait image takes the else branch, so 200x400 becomes 50x100.
        int width = bm.getWidth();
        int height = bm.getHeight();

        float ratio = (float) width / (float) height;

        if (ratio > 1) {
            width = newSize;
            height = (int) ((float) newSize / ratio);
        } else {
            height = newSize;
            width = (int) ((float) newSize * ratio);
        }

        return Bitmap.createScaledBitmap(bm, width, height, true);
    }

    /**
     * Show progress dialog.
     *
     * @param context the context
     */
    public static void showProgressDialog(Context context) {
        // Closing first keeps an earlier dialog from being left on screen once the field points at
        // the new one.
        dismissProgressDialog();
        pDialog = new Dialog(context, R.style.CommonProgressDialog);
        pDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        pDialog.setContentView(R.layout.dialog_progress);
        // Not cancelable, so the back key cannot close it; only dismissProgressDialog does.
        pDialog.setCancelable(false);
        pDialog.show();
    }

    /**
     * Dismiss progress dialog.
     */
    public static void dismissProgressDialog() {
        // The dialog is closed only when it is showing and its activity can be found and is not
        // finishing; otherwise it is left as is. The field is not cleared, so isShowing is what
        // stops a repeated call from acting again.
        Activity a = getAssociatedActivity(pDialog);
        if (pDialog != null && pDialog.isShowing()) {
            if (a != null && !a.isFinishing()) {
                pDialog.dismiss();
            }
        }
    }

    /**
     * Logout.
     *
     * @param context the context
     */
    public static void logout(Context context) {
        // The push token is read before the session is wiped and written back afterwards. Reading
        // it after clearSession would lose it. Onboarding is also re-marked as completed.
        String firebaseToken = SessionUtil.getValueForKey(context, "firebase_token");
        SessionUtil.clearSession(context);
        SessionUtil.saveValueForKey(context, "on_boarding_completed", "1");
        SessionUtil.saveValueForKey(context, "firebase_token", firebaseToken);
        Intent intent;
        if (Config.IS_COMMON)
            intent = new Intent(context, ARNActivity.class);
        else
            intent = new Intent(context, SplashActivity.class);
        // Clearing the task removes every logged-in screen from the back stack. NEW_TASK also
        // allows starting from a non-activity context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    /**
     * Dp 2 px int.
     *
     * @param context  the context
     * @param dipValue the dip value
     * @return the int
     */
    public static int dp2px(Context context, int dipValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncation rounds to the nearest pixel for positive values. For
        // example, 10 dp at density 2.625 gives 26.25 + 0.5, which becomes 26.
        return (int) (dipValue * scale + 0.5f);
    }

    /**
     * Returns null when reading fails with an IOException, so callers must check the result; other
     * exceptions propagate.
     */
    public static Bitmap getBitmapFromUri(Context context, Uri uri) {
        Bitmap bitmap = null;
        try {
            bitmap = MediaStore.Images.Media.getBitmap(context.getContentResolver(), uri);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    public static boolean isValidPanNumber(String panNumber) {
        // Accepts exactly five uppercase letters, four digits and one uppercase letter, such as
        // "ABCDE1234F"; lowercase input fails. Matching a null string throws.
        Pattern VALID_PAN_CARD_NUMBER_REGEX =
                Pattern.compile("^[A-Z]{5}[0-9]{4}[A-Z]{1}$");
        Matcher matcher = VALID_PAN_CARD_NUMBER_REGEX.matcher(panNumber);
        return matcher.matches();
    }

    public static String getDayNumberSuffix(int day) {
        // 11, 12 and 13 take "th" despite their last digit; after that the last digit decides, so
        // 22 gives "nd" and 31 gives "st".
        if (day >= 11 && day <= 13) {
            return "th";
        }
        switch (day % 10) {
            case 1:
                return "st";
            case 2:
                return "nd";
            case 3:
                return "rd";
            default:
                return "th";
        }
    }

    /**
     * Lowercases everything, then uppercases the first letter after the start, whitespace, a
     * period or an apostrophe. For example, "o'neil mary.ann" becomes "O'Neil Mary.Ann". Digits do
     * not reset the flag, so "3rd" becomes "3Rd". Null or empty input is returned unchanged.
     */
    public static String capitalizeString(String str) {
        if (!TextUtils.isEmpty(str)) {
            char[] arr = str.toLowerCase().toCharArray();
            boolean capitalizeNext = false;

            for (int i = 0; i < arr.length; i++) {
                if (!capitalizeNext && Character.isLetter(arr[i])) {
                    arr[i] = Character.toUpperCase(arr[i]);
                    capitalizeNext = true;
                } else if (Character.isWhitespace(arr[i]) || arr[i] == '.' || arr[i] == '\'') {
                    capitalizeNext = false;
                }
            }
            return new String(arr);
        }
        return str;
    }

    public static boolean isIndividualPortfolioView(Context context) {
        // Only the text "true", in any case, gives true; a missing or other value gives false.
        return Boolean.parseBoolean(SessionUtil.getValueForKey(context, "individualPortfolioView"));
    }

    public static String getCurrentInvestorId(Context context) {
        return SessionUtil.getValueForKey(context, "currentInvestorId");
    }

    public static String getInvestorId(Context context) {
        return SessionUtil.getValueForKey(context, "investorId");
    }

    /**
     * Admin builds always allow a switch. Otherwise only a stored "false", in any case, blocks it,
     * so a missing or empty value allows it. allowSell follows the same rule.
     */
    public static boolean allowSwitch(Context context) {
        if (Config.IS_ADMIN) {
            return true;
        } else {
            return !"false".equalsIgnoreCase(SessionUtil.getValueForKey(context, "allow_switch"));
        }
    }

    public static boolean allowSell(Context context) {
        if (Config.IS_ADMIN) {
            return true;
        } else {
            return !"false".equalsIgnoreCase(SessionUtil.getValueForKey(context, "allow_sell"));
        }
    }

    public static String getFirebaseToken(Context context) {
        String firebaseToken = SessionUtil.getValueForKey(context, "firebase_token");
        // An empty stored token becomes the marker "NOT_FOUND"; any other value, including null,
        // is returned as is.
        if ("".equalsIgnoreCase(firebaseToken)) {
            return "NOT_FOUND";
        } else {
            return firebaseToken;
        }
    }

    public static String getImageUrl(String fileName) {
        // The name must come without an extension, since ".jpg" is always appended; "x.jpg" would
        // end up as "x.jpg.jpg".
        return "https://www.vendor-site.example/images/AMC_LOGO/" + fileName + ".jpg";
    }

    public static void goToHome(Context context) {
        // Without a stored MPIN, the MPIN screen opens on top of the current stack; with one, home
        // replaces the whole task.
        if (SessionUtil.getValueForKey(context, "login_mpin").isEmpty()) {
            context.startActivity(new Intent(context, MpinActivity.class));
        } else {
            Intent intent = new Intent(context, HomeActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(intent);
        }
    }

    public static void goToHome(Context context, String screen) {
        // The extra tells HomeActivity which screen to open. This overload never checks the MPIN.
        Intent intent = new Intent(context, HomeActivity.class);
        intent.putExtra("home_selected_screen", screen);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    public static String getSelectedColor(Context context, int position) {
        // Cycles through five colours by position. For example, 7 % 5 is 2, giving the third
        // colour, and 4 falls to the final return. A negative position gives a negative remainder
        // and also lands on the final colour.
        switch (position % 5) {
            case 0:
                return "#20AD08";
            case 1:
                return "#7B880D";
            case 2:
                return "#F94D20";
            case 3:
                return "#3E00FF";
        }
        return "#0C4FDC";
    }

    public static int getRiskColor(Context context, String riskLevel) {
        // Matches five level names ignoring case; any other value, including null, falls to black.
        if ("low".equalsIgnoreCase(riskLevel)) {
            return context.getResources().getColor(R.color.color_008C45);
        } else if ("moderately low".equalsIgnoreCase(riskLevel)) {
            return context.getResources().getColor(R.color.ADBD1B);
        } else if ("moderate".equalsIgnoreCase(riskLevel)) {
            return context.getResources().getColor(R.color.F0C600);
        } else if ("moderately high".equalsIgnoreCase(riskLevel)) {
            return context.getResources().getColor(R.color.FF9600);
        } else if ("high".equalsIgnoreCase(riskLevel)) {
            return context.getResources().getColor(R.color.FF000B);
        } else {
            return context.getResources().getColor(R.color.black);
        }
    }

    /**
     * Does nothing when userName is null; otherwise email and riskProfile must be non-null. The
     * default blue is used when the individual view shows the logged-in investor's own portfolio
     * or no colour is stored. That colour is saved back so later reads see it. The label is shown
     * black, followed by the risk name in its own colour.
     */
    public static void setHeader(Context context, TextView userName, TextView email, TextView riskProfile) {
        if (null != userName) {
            String colorCode = SessionUtil.getValueForKey(context, "selected_investor_color");
            if ((isIndividualPortfolioView(context)
                    && TextUtils.equals(getCurrentInvestorId(context), SessionUtil.getValueForKey(context, "investorId")))
                    || TextUtils.isEmpty(colorCode)) {
                colorCode = "#0C4FDC";
            }
            if (TextUtils.isEmpty(colorCode)) {
                colorCode = "#0C4FDC";
            }
            SessionUtil.saveValueForKey(context, "selected_investor_color", colorCode);
            userName.setTextColor(Color.parseColor(colorCode));
            userName.setText(SessionUtil.getValueForKey(context, "current_selected_user"));
            email.setText(SessionUtil.getValueForKey(context, "investorEmail"));
            String riskLabel = SessionUtil.getValueForKey(context, "risk_name");

            String title = "Risk Profile: " + riskLabel;
            SpannableStringBuilder builder = new SpannableStringBuilder(title);

            int riskLabelStartIndex;
            int black = ContextCompat.getColor(context, R.color.black);
            ForegroundColorSpan labelColorSpan = new ForegroundColorSpan(black);
            // The title always starts with the label, so this index is 0, and 14 is the length of
            // "Risk Profile: ".
            riskLabelStartIndex = builder.toString().indexOf("Risk Profile: ");
            builder.setSpan(labelColorSpan, riskLabelStartIndex, riskLabelStartIndex + 14, Spannable.SPAN_INCLUSIVE_INCLUSIVE);

            if (TextUtils.isEmpty(riskLabel)) {
                // "Not Computed" is 12 characters long. getUserRiskProfileColor has no case for
                // it, so it is shown in black.
                String notCalculated = "Not Computed";
                builder.append(notCalculated);
                ForegroundColorSpan riskColorSpan = new ForegroundColorSpan(Utility.getUserRiskProfileColor(context, notCalculated));
                riskLabelStartIndex = builder.toString().indexOf(notCalculated);
                builder.setSpan(riskColorSpan, riskLabelStartIndex, riskLabelStartIndex + 12, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            } else {
                ForegroundColorSpan riskColorSpan = new ForegroundColorSpan(Utility.getUserRiskProfileColor(context, riskLabel));
                riskLabelStartIndex = builder.toString().indexOf(riskLabel);
                builder.setSpan(riskColorSpan, riskLabelStartIndex, riskLabelStartIndex + riskLabel.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            }
            riskProfile.setText(builder);
            riskProfile.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    /**
     * Upper-cases the name before matching, so the match ignores case; unknown names give black. A
     * null name throws.
     */
    public static int getUserRiskProfileColor(Context context, String s) {
        switch (s.toUpperCase()) {
            case "MODERATE":
                return Color.parseColor("#F1B069");
            case "AGGRESSIVE":
                return Color.parseColor("#E07557");
            case "CONSERVATIVE":
                return Color.parseColor("#55B134");
            case "VERY AGGRESSIVE":
                return Color.parseColor("#E83224");
        }
        return context.getResources().getColor(R.color.black);
    }

    /**
     * Prefers the dialog's owner activity. Otherwise it unwraps ContextWrapper bases until it
     * reaches an Activity or a context that is not a wrapper. A null dialog or a failed search
     * gives null.
     */
    private static Activity getAssociatedActivity(Dialog dialog) {
        Activity activity = null;
        if (dialog != null) {
            activity = dialog.getOwnerActivity();
            Context context = dialog.getContext();

            while (activity == null && context != null) {
                if (context instanceof Activity) {
                    activity = (Activity) context;
                } else if (context instanceof ContextWrapper) {
                    context = ((ContextWrapper) context).getBaseContext();
                } else {
                    context = null;
                }
            }
        }
        return activity;
    }

    public static String getGwName(Context context) {
        return SessionUtil.getValueForKey(context, "GWNAME");
    }

    /**
     * Joins the non-empty parts as "Address, City, State - PIN". A part that is empty or "-" is
     * skipped, and a PIN shorter than five characters is dropped. A separator goes in only when
     * something comes before it. For example, Address "-", City "Pune", State "" and PIN "411001"
     * give "Pune - 411001". A missing key throws JSONException.
     */
    public static String formatAdvisorAddress(JSONObject obj) throws JSONException {
        String address = "";
        if (!TextUtils.isEmpty(obj.getString("Address")) && !"-".equalsIgnoreCase(obj.getString("Address"))) {
            address = address + obj.getString("Address");
        }
        if (!TextUtils.isEmpty(obj.getString("City")) && !"-".equalsIgnoreCase(obj.getString("City"))) {
            if (!TextUtils.isEmpty(address)) {
                address = address + ", ";
            }
            address = address + obj.getString("City");
        }
        if (!TextUtils.isEmpty(obj.getString("State")) && !"-".equalsIgnoreCase(obj.getString("State"))) {
            if (!TextUtils.isEmpty(address)) {
                address = address + ", ";
            }
            address = address + obj.getString("State");
        }
        if (!TextUtils.isEmpty(obj.getString("PINcode")) && obj.getString("PINcode").length() >= 5) {
            if (!TextUtils.isEmpty(address)) {
                address = address + " - ";
            }
            address = address + obj.getString("PINcode");
        }
        return address;
    }

    public static String getErrorMessage(Response response) {
        try {
            // Comparing only type and subtype ignores parameters, so "application/json;
            // charset=utf-8" still matches.
            if (response.code() == 400
                    && "application/json".equals(response.errorBody().contentType().type() + "/" + response.errorBody().contentType().subtype())) {
                // The error body is read once and reused, because the body stream can be consumed
                // only once.
                String errorBody = response.errorBody().string();
                JSONObject jsonObject = new JSONObject(errorBody);
                String responseError = "";
                if (jsonObject.has("errors")) {
                    for (int i = 0; i < jsonObject.getJSONArray("errors").length(); i++) {
                        JSONObject error = jsonObject.getJSONArray("errors").getJSONObject(i);
                        if (error.has("errors")) {
                            for (int j = 0; j < error.getJSONArray("errors").length(); j++) {
                                // Each nested message ends with a newline. For example,
                                // errors[0].errors holding messages A and B gives "A\nB\n".
                                responseError = responseError + error.getJSONArray("errors").getJSONObject(j).getString("message") + "\n";
                            }
                        }
                    }
                }
                // Fall back to the raw body when no nested messages were found
                return !"".equals(responseError) ? responseError : errorBody;
            } else {
                // Any other status returns the raw body text without parsing. Parse or read
                // failures fall through to the fixed "Failed".
                return response.errorBody().string();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return "Failed";
    }

    public static void getCameraPermission(Activity activity) {
        //Disclosure Dialog
        String disclosureText = activity.getString(R.string.app_name) + activity.getString(R.string.disclosure_camera_text);
        // The system request runs only from the disclosure callback, whatever action and state it
        // passes. The outcome arrives in the activity's permission callback under Request_Camera.
        DialogUtil.disclosureDialogOKWithCallback(activity, activity.getString(R.string.disclosure_title), disclosureText, new IDialogCallback() {
            @Override
            public void dialogResponse(String action, String state) {
                ActivityCompat.requestPermissions(activity,
                        new String[]{Manifest.permission.CAMERA},
                        AppConstants.Request_Camera);
            }
        });
    }

    public static Boolean getReadPermission(Activity activity) {
        // Returns false right after showing the disclosure. Any work that needs access must
        // continue in the permission callback under Request_Read_External_Storage, which asks for
        // read and write together.
        if (Utility.hasPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            return true;
        } else {
            //Disclosure Dialog
            String disclosureText = activity.getString(R.string.app_name) + activity.getString(R.string.disclosure_gallery_text);
            DialogUtil.disclosureDialogOKWithCallback(activity, activity.getString(R.string.disclosure_title), disclosureText, new IDialogCallback() {
                @Override
                public void dialogResponse(String action, String state) {
                    ActivityCompat.requestPermissions(activity,
                            new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            AppConstants.Request_Read_External_Storage);
                }
            });
            return false;
        }
    }

    public static Boolean getWritePermission(Activity activity) {
        // Mirrors getReadPermission but checks write access, reuses the gallery disclosure text,
        // and reports under Request_Write_External_Storage.
        if (Utility.hasPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            return true;
        } else {
            //Disclosure Dialog
            String disclosureText = activity.getString(R.string.app_name) + activity.getString(R.string.disclosure_gallery_text);
            DialogUtil.disclosureDialogOKWithCallback(activity, activity.getString(R.string.disclosure_title), disclosureText, new IDialogCallback() {
                @Override
                public void dialogResponse(String action, String state) {
                    ActivityCompat.requestPermissions(activity,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                    Manifest.permission.READ_EXTERNAL_STORAGE},
                            AppConstants.Request_Write_External_Storage);
                }
            });
            return false;
        }
    }
}
