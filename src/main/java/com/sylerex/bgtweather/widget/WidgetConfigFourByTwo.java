/*
 * Backs the configuration screen for a 4x2 widget, which is tied to the GPS location instead of a
 * chosen one. onCreate reads the widget id and sets a cancelled result. onStart accepts the widget
 * only when the first stored weather has a GPS-style URL, and in that case asks the time service
 * to register the widget. Otherwise it shows a message and opens the main weather screen.
 */
package com.sylerex.bgtweather.widget;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Toast;

import com.sylerex.bgtweather.R;
import com.sylerex.bgtweather.accuweather.WeatherViewAdapter;
import com.sylerex.bgtweather.service.Weather;
import com.sylerex.bgtweather.service.database.WeatherStore;

public class WidgetConfigFourByTwo extends Activity {

    private static final String TAG = "WidgetConfigActivity";

    /**
     * Id of the widget being set up. It stays at the int default of 0 when the launching intent
     * has no extras.
     */
    private int mAppWidgetId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host cancels the widget when this result is still in place at finish.
        setResult(RESULT_CANCELED);

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            mAppWidgetId = extras.getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        Context context = getApplicationContext();
        int duration = Toast.LENGTH_SHORT;
        Toast toast = null;

        WeatherStore weatherStore = new WeatherStore(
                getApplicationContext());
        // Only the weather at index 0 is checked. A URL containing "?slat" or "GPS" counts as the
        // location fix.
        Weather currentWeather = weatherStore.getWeatherAtId(0);

        // The widget is only configured when the first stored weather is the GPS location.
        if (currentWeather != null
                && (currentWeather.getUrl().contains("?slat") || currentWeather.getUrl().contains(
                "GPS"))) {
            // Registers the widget with the service before returning RESULT_OK with the same
            // widget id.
            saveWidgetId(WidgetConfigFourByTwo.this, mAppWidgetId);
            Intent resultValue = new Intent();
            resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                    mAppWidgetId);
            setResult(RESULT_OK, resultValue);
            finish();
        } else {
            // The result stays RESULT_CANCELED here while the user is sent to the main weather
            // screen to add a location.
            toast = Toast.makeText(context, R.string.message_no_location,
                    duration);
            toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
            toast.show();

            Intent intent = new Intent("com.sylerex.demo.weather");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Refreshes locale strings, then starts the time service by explicit action and package with
     * "register" true and the given id under "id". The argument is returned as it was passed.
     */
    public static int saveWidgetId(Context context, int continentId) {

        WeatherViewAdapter.updateLocaleStrings(context);

        Intent clock_update = new Intent();
        clock_update.setAction("com.sylerex.weather.ACTION_TIME_SERVICE").setPackage("com.sylerex.bgtweather");
        clock_update.putExtra("id", continentId);
        clock_update.putExtra("register", true);

        context.startService(clock_update);
        return continentId;
    }
}
