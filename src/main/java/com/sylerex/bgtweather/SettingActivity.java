/*
 * Preference screen built from R.xml.settings, plus static getters that read the same keys from
 * the default shared preferences. The result starts as RESULT_CANCELED and becomes RESULT_OK on
 * the first change the listener sees, and the listener is registered only between onResume and
 * onPause. A click on the arrange entry sets RESULT_FIRST_USER and finishes. Every result carries
 * an Intent whose action is ACTION_SETTING.
 */
package com.sylerex.bgtweather;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

/**
 * Settings over R.xml.settings. Any change returns RESULT_OK; the arrange entry returns
 * RESULT_FIRST_USER at once so that MainActivity opens the reorder screen. A result Intent is
 * always returned.
 */
public class SettingActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
    public static final String KEY_BACKGROUND = "background";
    public static final String KEY_DEGREE = "degree";
    public static final String KEY_WINDSPEED = "windspeed";
    public static final String KEY_UPDATE_FREQUENCY = "update_frequency";
    public static final String KEY_NOTIFICATION = "notification";
    public static final String KEY_ARRANGE = "arrange";
    public static final String ACTION_SETTING = "setting";
    // Index of the four-hour entry of menu_update_items.
    private static final String UPDATE_FREQUENCY_FOUR_HOURS = "4";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings);
        // Setting this up front means that leaving without touching anything still hands the
        // caller an Intent with ACTION_SETTING, under RESULT_CANCELED.
        setResult(RESULT_CANCELED, new Intent(ACTION_SETTING));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registering here and removing it in onPause keeps the two calls paired. Changes made
        // while this screen is not in front do not change its result.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onPause() {
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // Every change writes RESULT_OK again, whichever key changed, so the caller rereads all
        // settings rather than a single one.
        setResult(RESULT_OK, new Intent(ACTION_SETTING));
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen screen, Preference preference) {
        if (KEY_ARRANGE.equals(preference.getKey())) {
            // This replaces any RESULT_OK that earlier changes set, so the caller sees only the
            // request to open the reorder screen. Those changes are still saved in the
            // preferences.
            setResult(RESULT_FIRST_USER, new Intent(ACTION_SETTING));
            finish();
            // Returning true marks the click as handled, so the base handling below never runs for
            // this entry.
            return true;
        }
        return super.onPreferenceTreeClick(screen, preference);
    }

    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static String getBackgroundIndex(Context context) {
        // ListPreference stores its values as strings, so every index here is a String. "0" is
        // returned when the key was never written.
        return prefs(context).getString(KEY_BACKGROUND, "0");
    }

    public static String getDegreeUnitIndex(Context context) {
        return prefs(context).getString(KEY_DEGREE, "0");
    }

    public static String getWindspeedUnitIndex(Context context) {
        return prefs(context).getString(KEY_WINDSPEED, "0");
    }

    public static String getUpdateFrequencyIndex(Context context) {
        return prefs(context).getString(KEY_UPDATE_FREQUENCY, "0");
    }

    public static boolean getUpdateNotification(Context context) {
        // Notifications stay off until the user turns them on.
        return prefs(context).getBoolean(KEY_NOTIFICATION, false);
    }

    public static void setUpdateFrequencyIndex(Context context) {
        // Whatever value was stored, this writes "4". commit() writes before it returns, so a
        // getUpdateFrequencyIndex call made right after reads the new value.
        prefs(context).edit().putString(KEY_UPDATE_FREQUENCY, UPDATE_FREQUENCY_FOUR_HOURS).commit();
    }
}
