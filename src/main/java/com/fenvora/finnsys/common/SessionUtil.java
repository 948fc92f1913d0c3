/*
 * Wraps two private SharedPreferences files as string key-value stores: a global file and an app
 * session file whose name comes from Config. Plain strings are written with commit, and bank lists
 * are stored as Gson JSON. Clearing the session wipes only the app file and leaves the global keys
 * in place. The login and profile checks test only whether keys exist, not what they hold.
 */
package com.fenvora.finnsys.common;

import android.content.Context;
import android.content.SharedPreferences;

import com.fenvora.finnsys.model.BankBean;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

public class SessionUtil {

    public static final String GLOBAL_SESSION_PREFERENCE = "global_session_pref";
    public static final String APP_SESSION_PREFERENCE = Config.SESSION_PREFERENCE_NAME;

    public static boolean hasGlobalKey(Context context, String key) {
        SharedPreferences prefs = context.getSharedPreferences(GLOBAL_SESSION_PREFERENCE, Context.MODE_PRIVATE);
        return prefs.contains(key);
    }

    /**
     * A missing key returns an empty string, not null.
     */
    public static String getGlobalValueForKey(Context context, String key) {
        SharedPreferences prefs = context.getSharedPreferences(GLOBAL_SESSION_PREFERENCE, Context.MODE_PRIVATE);
        return prefs.getString(key, "");
    }

    /**
     * commit writes synchronously on the calling thread before it returns.
     */
    public static void saveGlobalValueForKey(Context context, String key, String value) {
        SharedPreferences prefs = context.getSharedPreferences(GLOBAL_SESSION_PREFERENCE, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefEditor = prefs.edit();
        prefEditor.putString(key, value);
        prefEditor.commit();
    }

    public static boolean hasKey(Context context, String key) {
        SharedPreferences prefs = context.getSharedPreferences(APP_SESSION_PREFERENCE, Context.MODE_PRIVATE);
        return prefs.contains(key);
    }

    public static String getValueForKey(Context context, String key) {
        SharedPreferences prefs = context.getSharedPreferences(APP_SESSION_PREFERENCE, Context.MODE_PRIVATE);
        return prefs.getString(key, "");
    }

    public static void saveValueForKey(Context context, String key, String value) {
        SharedPreferences prefs = context.getSharedPreferences(APP_SESSION_PREFERENCE, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefEditor = prefs.edit();
        prefEditor.putString(key, value);
        prefEditor.commit();
    }

    /**
     * A missing key yields an empty string, for which Gson's fromJson returns null rather than an
     * empty list, so callers must handle null.
     */
    public static List<BankBean> getBankListForKey(Context context, String key){
        SharedPreferences pref = context.getSharedPreferences(APP_SESSION_PREFERENCE, Context.MODE_PRIVATE);

        final String encodedBankList = pref.getString(key, "");
        final Gson gson = new Gson();
        return gson.fromJson(encodedBankList, new TypeToken<List<BankBean>>() {}.getType());
    }

    public static void saveBankListForKey(Context context, String key, List<BankBean> bankList){

        SharedPreferences prefs = context.getSharedPreferences(APP_SESSION_PREFERENCE, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefEditor = prefs.edit();

        // A null list is stored as an empty JSON array, so a later read returns an empty list
        // rather than null.
        final String encodedBankList = new Gson().toJson(bankList == null ? new ArrayList<BankBean>() : bankList);
        prefEditor.putString(key, encodedBankList).apply();
        prefEditor.commit();
    }

    /**
     * Only the app session file is cleared; anything saved through the global methods survives.
     */
    public static void clearSession(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(APP_SESSION_PREFERENCE, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefEditor = prefs.edit();
        prefEditor.clear();
        prefEditor.commit();
    }

    /**
     * Returns true when all three keys are present, even if a stored value is empty.
     */
    public static boolean isUserLoggedIn(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(APP_SESSION_PREFERENCE, Context.MODE_PRIVATE);
        return prefs.contains("username")
                && prefs.contains("password")
                && prefs.contains("investorId");
    }

    /**
     * Applies the same presence-only test to name, email and date of birth.
     */
    public static boolean isProfileUpdated(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(APP_SESSION_PREFERENCE, Context.MODE_PRIVATE);
        return prefs.contains("investorName")
                && prefs.contains("investorEmail")
                && prefs.contains("investorDob");
    }
}
