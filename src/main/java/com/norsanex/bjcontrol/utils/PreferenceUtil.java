/*
 * Stores the app's user settings and device identity in the application's default
 * SharedPreferences, as static accessors that fetch those preferences afresh on each call through
 * the BJApplication singleton's context. Each setter opens an editor, puts one key and commits,
 * and each getter reads one key with a fixed fallback. No call order is required. The exceptions
 * are isFirstRun and getAppId, which also write on their first read.
 */
package com.norsanex.bjcontrol.utils;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.norsanex.bjcontrol.BJApplication;
import com.norsanex.bjcontrol.R;

import java.util.Random;

public class PreferenceUtil {

    /**
     * Keys under which each setting is saved; renaming one leaves values already saved under the
     * old key unread.
     */
    private static final String PREF_SCROLL_ACTIVATED = "BJControl_scroll_activated";
    private static final String PREF_FAVORITE_POSITION_BOTTOM = "BJControl_favorite_bottom";
    private static final String PREF_PUSH_TOKEN = "BJControl_push_token";
    private static final String PREF_DEVICE_ID = "BJControl_device_id";
    private static final String PREF_TEXT_COLOR = "BJControl_text_color";
    private static final String PREF_FOREGROUND_COLOR = "BJControl_foreground_color";
    private static final String PREF_TTS_ACTIVATED = "BJControl_tts_activated";
    private static final String PREF_BJCBLE_MAC = "BJControl_BJCBLE_MAC";
    private static final String PREF_BJCBLE_NAME = "BJControl_BJCBLE_name";
    private static final String PREF_FIRST_RUN = "BJControl_first_run";
    private static final String PREF_APP_ID = "BJControl_app_id";
    private static final String PREF_FW_VERSION = "BJControl_fw_version";
    private static final String PREF_APP_VERSION = "BJControl_app_version";

    private static final String PREF_SLOW_IR = "BJControl_slow_ir";

    private static String textColor;
    private static String foregroundColor;
    private static boolean ttsState;

    public static boolean getScrollState() {

        SharedPreferences mySharedPrefs = PreferenceManager.getDefaultSharedPreferences(BJApplication.getInstance().getApplicationContext());

        // A resource array of stored tokens; only its first two entries are used, and the setter
        // needs both.
        String[] array = BJApplication.getInstance().getResources().getStringArray(R.array.preference_scroll_values);

        String value = mySharedPrefs.getString(PREF_SCROLL_ACTIVATED, array[0]);

        // True only when the stored token equals the first entry, ignoring case; any other string,
        // including the second entry, reads as false. With nothing stored, the fallback array[0]
        // makes the result true.
        return value.equalsIgnoreCase(array[0]);

    }

    public static void setScrollState(boolean isBottom) {

        SharedPreferences mySharedPrefs = PreferenceManager.getDefaultSharedPreferences(BJApplication.getInstance().getApplicationContext());

        SharedPreferences.Editor editor = mySharedPrefs.edit();

        String[] array = BJApplication.getInstance().getResources().getStringArray(R.array.preference_scroll_values);

        // True stores array[0], which getScrollState reads back as true, and false stores
        // array[1]; an array shorter than two entries throws ArrayIndexOutOfBoundsException on
        // false.
        editor.putString(PREF_SCROLL_ACTIVATED, isBottom ? array[0] : array[1]);
        // commit writes synchronously on the calling thread before returning; every setter below
        // does the same.
        editor.commit();

    }

    public static boolean getFavoritePositionBottom() {

        SharedPreferences mySharedPrefs = PreferenceManager.getDefaultSharedPreferences(BJApplication.getInstance().getApplicationContext());

        String[] array = BJApplication.getInstance().getResources().getStringArray(R.array.preference_favorites_values);

        // The mapping is inverted relative to scroll: the second entry is both the true value and
        // the fallback, so with nothing stored this returns true.
        String value = mySharedPrefs.getString(PREF_FAVORITE_POSITION_BOTTOM, array[1]);

        return value.equalsIgnoreCase(array[1]);

    }

    public static void setFavoritePositionBottom(boolean isBottom) {

        SharedPreferences mySharedPrefs = PreferenceManager.getDefaultSharedPreferences(BJApplication.getInstance().getApplicationContext());

        SharedPreferences.Editor editor = mySharedPrefs.edit();

        String[] array = BJApplication.getInstance().getResources().getStringArray(R.array.preference_favorites_values);

        // Writes array[1] for true, matching the check in getFavoritePositionBottom.
        editor.putString(PREF_FAVORITE_POSITION_BOTTOM, isBottom ? array[1] : array[0]);
        editor.commit();

    }

    public static String getToken() {
        // Returns an empty string, not null, when no token has been saved.
        return PreferenceManager.getDefaultSharedPreferences(BJApplication.getInstance().getApplicationContext()).getString(PREF_PUSH_TOKEN, "");
    }

    public static void setToken(String registrationId) {

        SharedPreferences mySharedPrefs = PreferenceManager.getDefaultSharedPreferences(BJApplication.getInstance().getApplicationContext());

        SharedPreferences.Editor editor = mySharedPrefs.edit();

        editor.putString(PREF_PUSH_TOKEN, registrationId);
        editor.commit();
    }

    public static int getDeviceId() {
        // Returns -1 when no device id has been stored yet.
        return PreferenceManager.getDefaultSharedPreferences(BJApplication.getInstance().getApplicationContext()).getInt(PREF_DEVICE_ID, -1);
    }

    public static void setDeviceId(int deviceId) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(BJApplication.getInstance().getApplicationContext());
        SharedPreferences.Editor editor = preferences.edit();

        editor.putInt(PREF_DEVICE_ID, deviceId);
        editor.commit();
    }

    public static String getTextColor() {

        SharedPreferences mySharedPrefs = PreferenceManager.getDefaultSharedPreferences(BJApplication.getInstance().getApplicationContext());

        // Colors are kept as strings; the fallback is the decimal form of the resource's ARGB int,
        // so opaque black 0xFF000000 becomes "-16777216".
        return mySharedPrefs.getString(PREF_TEXT_COLOR, String.valueOf(BJApplication.getInstance().getResources().getColor(R.color.text_color_default)));
    }

    public static void setTextColor(String textColor) {

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(BJApplication.getInstance().getApplicationContext());
        SharedPreferences.Editor editor = preferences.edit();

        editor.putString(PREF_TEXT_COLOR, textColor);
        editor.commit();
    }

    public static String getForegroundColor() {

        SharedPreferences mySharedPrefs = PreferenceManager.getDefaultSharedPreferences(BJApplication.getInstance().getApplicationContext());

        // Uses the same decimal-string fallback as getTextColor, taken from the foreground default
        // color resource.
        return mySharedPrefs.getString(PREF_FOREGROUND_COLOR, String.valueOf(BJApplication.getInstance().getResources().getColor(R.color.foreground_color_default)));
    }

    public static void setForegroundColor(String foregroundColor) {

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(BJApplication.getInstance().getApplicationContext());
        SharedPreferences.Editor editor = preferences.edit();

        editor.putString(PREF_FOREGROUND_COLOR, foregroundColor);
        editor.commit();
    }

    public static boolean getTtsState() {
        return PreferenceManager.getDefaultSharedPreferences(BJApplication.getInstance().getApplicationContext()).getBoolean(PREF_TTS_ACTIVATED, false);
    }

    public static void setTtsState(boolean ttsState) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(BJApplication.getInstance().getApplicationContext());
        SharedPreferences.Editor editor = preferences.edit();

        editor.putBoolean(PREF_TTS_ACTIVATED, ttsState);
        editor.commit();
    }

    public static String getBjcbleMac() {
        // Returns null, not an empty string, when no MAC has been saved.
        return PreferenceManager.getDefaultSharedPreferences(BJApplication.getInstance().getApplicationContext()).getString(PREF_BJCBLE_MAC, null);
    }

    public static void setBjcbleMac(String mac) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(BJApplication.getInstance().getApplicationContext());
        SharedPreferences.Editor editor = preferences.edit();

        editor.putString(PREF_BJCBLE_MAC, mac);
        editor.commit();
    }

    public static String getBjcbleName() {
        // Also returns null when nothing has been saved.
        return PreferenceManager.getDefaultSharedPreferences(BJApplication.getInstance().getApplicationContext()).getString(PREF_BJCBLE_NAME, null);
    }

    public static void setBjcbleName(String name) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(BJApplication.getInstance().getApplicationContext());
        SharedPreferences.Editor editor = preferences.edit();

        editor.putString(PREF_BJCBLE_NAME, name);
        editor.commit();
    }

    /**
     * Works as a read-and-clear flag: the first call after the preferences are created returns
     * true and stores false, so every later call returns false, even within the same process.
     */
    public static Boolean isFirstRun() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(BJApplication.getInstance().getApplicationContext());
        boolean isFirstRun = preferences.getBoolean(PREF_FIRST_RUN, true);
        if (isFirstRun) {
            // Code to run once
            SharedPreferences.Editor editor = preferences.edit();
            // False is written before returning, so a second call cannot also see true.
            editor.putBoolean(PREF_FIRST_RUN, false);
            editor.commit();
            return true;
        } else {
            return false;
        }
    }

    public static int getAppId() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(BJApplication.getInstance().getApplicationContext());
        // -1 marks an id that has not been generated yet.
        int appId = preferences.getInt(PREF_APP_ID, -1);
        if (appId == -1) {
            // nextInt(65536) yields 0 to 65535, so the stored id never equals the -1 sentinel; it
            // is generated once, then read back unchanged on every later call.
            appId = Math.abs(new Random().nextInt(65536));
            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt(PREF_APP_ID, appId);
            editor.commit();
        }
        return appId;
    }

    public static int getFwVersion() {
        // Returns 0 when no firmware version has been recorded.
        return PreferenceManager.getDefaultSharedPreferences(BJApplication.getInstance().getApplicationContext()).getInt(PREF_FW_VERSION, 0);
    }

    public static int setFwVersion(int version) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(BJApplication.getInstance().getApplicationContext());
        SharedPreferences.Editor editor = preferences.edit();

        editor.putInt(PREF_FW_VERSION, version);
        editor.commit();

        // Returns the argument unchanged, so a caller can store the value and use it in one
        // expression.
        return version;
    }

    public static boolean getSlowIr() {
        // Returns false when the setting was never saved.
        return PreferenceManager.getDefaultSharedPreferences(BJApplication.getInstance().getApplicationContext()).getBoolean(PREF_SLOW_IR, false);
    }

    public static void setSlowIr(boolean slowIR) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(BJApplication.getInstance().getApplicationContext());
        SharedPreferences.Editor editor = preferences.edit();

        editor.putBoolean(PREF_SLOW_IR, slowIR);
        editor.commit();
    }
}
