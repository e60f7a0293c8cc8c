/*
 * Keeps widget state in step with installed theme packages and the current locale. Removing or
 * adding a package sets the "package_install_remove" flag. On removal it also falls back to this
 * app as the theme when the selected theme package no longer resolves. Locale and configuration
 * changes reset the day strings, and both the fallback and the locale path broadcast a type-4 data
 * change.
 */
package com.sylerex.bgtweather.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.util.Log;

import com.sylerex.bgtweather.accuweather.WeatherViewAdapter;
import com.sylerex.bgtweather.service.database.WeatherProvider;

/**
 * Reacts to package changes and to locale or configuration changes. All state lives in the
 * "SylerexWeatherPrefsFile" preferences.
 */
public class PackageRemovedReceiver extends BroadcastReceiver {

    private static final String TAG = "PackageRemovedReceiver";
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        SharedPreferences prefs = context.getSharedPreferences("SylerexWeatherPrefsFile", Context.MODE_PRIVATE);

        // Resolving the theme's Resources is the test that the package still exists; when nothing
        // is stored, the default is this app's own package name.
        if( action.equals(Intent.ACTION_PACKAGE_REMOVED) ){
            String curr_theme = prefs.getString("curr_theme_package", context.getPackageName());
            SharedPreferences.Editor editor = prefs.edit();

            editor.putBoolean("package_install_remove", true);
            try{
                context.getPackageManager().getResourcesForApplication(curr_theme);
            }catch(PackageManager.NameNotFoundException e){
                e.printStackTrace();
                editor.putString("curr_theme_package", context.getPackageName());
                sendDataChange( context );
            }finally{
                // Committed in finally so the flag is written whether or not the theme had to be
                // reset.
                editor.commit();
            }
        }else if( action.equals( Intent.ACTION_PACKAGE_ADDED) ){
            SharedPreferences.Editor editor = prefs.edit();

            editor.putBoolean("package_install_remove", true);
            editor.commit();
        }else if(action.equals(Intent.ACTION_LOCALE_CHANGED)
                || action.equals(Intent.ACTION_CONFIGURATION_CHANGED)) {
            Log.d(TAG, "locale changed!!");
            WeatherViewAdapter.resetDayStringByLocaleChanged(context);
            sendDataChange(context);
        }
    }

    /**
     * Type 4 is the case WeatherDataReceiver turns into a refresh of every registered 2x1 and 4x1
     * widget.
     */
    private void sendDataChange( Context c){
        Intent in = new Intent();
        in.setAction( WeatherProvider.ACTION_WEATHER_DATA_CHANGED);
        in.putExtra( "type", 4);
        c.sendBroadcast(in);
    }
}
