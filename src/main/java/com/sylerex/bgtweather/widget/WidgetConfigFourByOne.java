/*
 * Backs the configuration screen for a 4x1 weather widget. The screen lists the stored weather
 * locations that no 4x1 widget uses yet, lets the user pick one, saves that pairing in WidgetStore
 * and draws the widget at once. onCreate reads the widget id and sets a cancelled result, onResume
 * rebuilds the list each time the screen returns, and the click listener writes the choice and
 * finishes with RESULT_OK. The static helpers let other classes in the package read, look up and
 * delete the stored widget-to-location pairings by location URL.
 */
package com.sylerex.bgtweather.widget;

import android.app.ListActivity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.sylerex.bgtweather.R;
import com.sylerex.bgtweather.service.Weather;
import com.sylerex.bgtweather.service.database.WeatherStore;
import com.sylerex.bgtweather.service.database.WidgetStore;
import com.sylerex.bgtweather.service.WidgetConstant;

import java.util.ArrayList;

/**
 * Lists the weather locations the user can choose from. A location's position in mWeatherList is
 * the key that the click handler turns back into a weather id.
 */
public class WidgetConfigFourByOne extends ListActivity {

    private static final String TAG = "WidgetConfigActivity";

    /**
     * Id of the widget being set up, taken from the launching intent. It stays at the int default
     * of 0 when the intent has no extras.
     */
    private int mAppWidgetId;
    /**
     * Set again on each initWidgetsList call, and later used by the click listener to map a chosen
     * URL back to a weather id.
     */
    private WeatherStore mWeathers;
    /**
     * Location URLs shown in the list, in the same order as the list rows. URLs containing "?slat"
     * are shown as "GPS".
     */
    private ArrayList<String> mWeatherList = new ArrayList<String>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The host reads this result if the user backs out, and cancels the widget unless the
        // click handler replaces it with RESULT_OK.
        setResult(RESULT_CANCELED);

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        Context context = getApplicationContext();
        int duration = Toast.LENGTH_SHORT;

        // True only when the weather store is empty. This lets the else branch tell "no locations
        // at all" apart from "every location already has a widget".
        boolean empty = initWidgetsList();
        Toast toast = null;

        if (mWeatherList.size() > 0) {
            WeatherCursorAdapter listAdapter = new WeatherCursorAdapter(this, mWeatherList);
            getListView().setAdapter(listAdapter);
            getListView().setOnItemClickListener(mClickListener);

            toast = Toast.makeText(context, R.string.message_select_a_loc,
                    duration);
            toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
            toast.show();
        } else {
            // An empty list with a non-empty store means every location is already used by a 4x1
            // widget, or was skipped for having no URL.
            int text = empty ? R.string.message_no_location
                    : R.string.widget_weathers_all_loaded;

            toast = Toast.makeText(context, text,
                    duration);
            toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
            toast.show();

            // Opens the main weather screen in a new task so the user can add locations, then
            // closes this screen with the cancelled result.
            Intent intent = new Intent("com.sylerex.demo.weather");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);

            finish();
        }
    }

    /**
     * Builds mWeatherList by taking every stored location with a non-empty URL and then removing
     * each one already bound to a 4x1 widget. For example, stored URLs [a, x?slat..., c] give [a,
     * GPS, c], and a 4x1 widget bound to "GPS" cuts that to [a, c]. ArrayList.remove drops only
     * the first equal entry.
     */
    private boolean initWidgetsList() {

        mWeatherList.clear();
        mWeathers = new WeatherStore(this);

        // Get weathers that are not added in widgets.
        WidgetStore widgetStore = new WidgetStore(this);
        Weather weatherInfo;

        int numOfWeather = mWeathers.getWeatherCount();
        String weatherUrl;

        for (int idx = 0; idx < numOfWeather; idx++) {
            weatherInfo = mWeathers.getWeatherAtId(idx);
            if (weatherInfo == null) {
                continue;
            }

            weatherUrl = weatherInfo.getUrl();
            if (weatherUrl == null || weatherUrl.equals("")) {
                continue;
            }

            // All URLs containing "?slat" share the one key "GPS". The same mapping is applied
            // before removal and in saveWeatherId, so the strings compare equal.
            if (weatherUrl.contains("?slat")) {
                weatherUrl = "GPS";
            }

            mWeatherList.add(weatherUrl);
        }

        int temporaryId;
        ArrayList<Integer> widgetIds;
        widgetIds = widgetStore.getAllWidgetIds();
        if (null != widgetIds && !widgetIds.isEmpty()) {
            for (Integer id : widgetIds) {
                temporaryId = id;
                weatherUrl = widgetStore.getWeatherUrlOfWidgetAndType(temporaryId, WidgetConstant.TYPE_4X1);
                if (weatherUrl != null) {
                    if (weatherUrl.contains("?slat")) {
                        weatherUrl = "GPS";
                    }
                    mWeatherList.remove(weatherUrl);
                }
            }
        }

        // Reports only the raw store count. Entries skipped or removed above do not make this
        // true.
        return (numOfWeather == 0);
    }

    AdapterView.OnItemClickListener mClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapter, View view, int pos, long id) {

            // The row position indexes mWeatherList, and that URL ("GPS" included) is turned back
            // into a weather id through the store.
            setWeatherIdOfWidget(mWeathers.getIdOfWeather(mWeatherList.get(pos)));

            Intent intent = new Intent();
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
            setResult(RESULT_OK, intent);
            finish();
        }
    };

    /**
     * Saves the pairing first, then draws the widget right away through the provider with the new
     * weather id.
     */
    private void setWeatherIdOfWidget(int id) {
        saveWeatherId(WidgetConfigFourByOne.this, mAppWidgetId, id);

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(WidgetConfigFourByOne.this);
        WidgetProviderFourByOne.updateAppWidget(WidgetConfigFourByOne.this, appWidgetManager, mAppWidgetId, id);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Reads the URL of the weather at weatherId, maps "?slat" URLs to "GPS", and records the
     * widget under TYPE_4X1.
     */
    static void saveWeatherId(Context context, int appWidgetId, int weatherId) {
        WidgetStore prefs = new WidgetStore(context);

        WeatherStore weatherStore = new WeatherStore(context);
        String weatherUrl;

        weatherUrl = weatherStore.getWeatherAtId(weatherId).getUrl();
        if (weatherUrl.contains("?slat")) {
            weatherUrl = "GPS";
        }
        prefs.addWidget(appWidgetId, weatherUrl, WidgetConstant.TYPE_4X1);
    }

    /**
     * Turns a widget's stored URL back into a weather id through WeatherStore.getIdOfWeather.
     */
    static int loadWeatherId(Context context, int appWidgetId) {
        WidgetStore prefs = new WidgetStore(context);

        String weatherUrl;
        weatherUrl = prefs.getWeatherUrlOfWidgetAndType(appWidgetId, 0);

        WeatherStore weatherStore = new WeatherStore(context);
        return weatherStore.getIdOfWeather(weatherUrl);
    }

    /**
     * Returns the ids of all 4x1 widgets bound to the given URL.
     */
    static ArrayList<Integer> loadWidgetId(Context context, String weatherUrl) {

        WidgetStore prefs = new WidgetStore(context);
        return prefs.getWidgetIdOfWeatherAndType(weatherUrl, WidgetConstant.TYPE_4X1);
    }

    /**
     * Deletes all widget records in the store, whatever their type.
     */
    static void removeAllWidgetId(Context context) {
        WidgetStore prefs = new WidgetStore(context);
        prefs.deleteAllWidgets();
    }

    static void removeWidgetId(Context context, int appWidgetId) {
        WidgetStore prefs = new WidgetStore(context);
        prefs.deleteWidget(appWidgetId);
    }

}
