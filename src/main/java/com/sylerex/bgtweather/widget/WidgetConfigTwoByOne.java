/*
 * Backs the configuration screen for a 2x1 weather widget. The screen lists the stored locations
 * that no 2x1 widget uses yet and lets the user pick one. onCreate reads the widget id and sets a
 * cancelled result, and onResume rebuilds the list each time. A click saves the pairing in
 * WidgetStore and draws the widget at once, passing the "degree" preference along to the provider.
 * The static helpers read, look up and delete pairings of this type by URL.
 */
package com.sylerex.bgtweather.widget;

import android.app.ListActivity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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

public class WidgetConfigTwoByOne extends ListActivity {

    private static final String BACK_WIDGET_ID = "pid ";
    private static final String TAG = "WidgetConfigActivity";
    private static final String WIDGET_PREFIX_KEY = "widget_";
    private static final String WIDGET_COUNT = "count";
    private static final String WIDGET_ID = "id ";

    /**
     * Id of the widget being set up. It stays at the int default of 0 when the launching intent
     * has no extras.
     */
    private int mAppWidgetId;
    /**
     * Set again on each initWidgetsList call, and used on click to map the chosen URL back to a
     * weather id.
     */
    private WeatherStore mWeathers;
    /**
     * Location URLs in list-row order, with "?slat" URLs shown as "GPS".
     */
    private ArrayList<String> mWeatherList = new ArrayList<String>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The host cancels the widget unless the click handler later sets RESULT_OK.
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

        // True only when the weather store holds no locations. This chooses the message shown in
        // the else branch.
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
            int text = empty ? R.string.message_no_location
                    : R.string.widget_weathers_all_loaded;

            toast = Toast.makeText(context, text,
                    duration);
            toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
            toast.show();

            // Opens the main weather screen in a new task so the user can add a location, then
            // closes with the cancelled result.
            Intent intent = new Intent("com.sylerex.demo.weather");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);

            finish();
        }
    }

    /**
     * Lists every stored weather's URL, with "?slat" URLs shown as "GPS". It then removes each URL
     * stored for a TYPE_2X1 widget, comparing the stored string exactly as it is. For example, [a,
     * b] with one 2x1 widget on "a" leaves [b]. ArrayList.remove drops only the first equal entry.
     */
    private boolean initWidgetsList() {

        mWeatherList.clear();
        mWeathers = new WeatherStore(this);

        // Get weathers that are not added in widgets.
        WidgetStore widgetStore = new WidgetStore(this);
        Weather weatherInfo;
        String weatherUrl;

        int numOfWeather = mWeathers.getWeatherCount();
        for (int idx = 0; idx < numOfWeather; idx++) {
            weatherInfo = mWeathers.getWeatherAtId(idx);
            weatherUrl = weatherInfo.getUrl();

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
                weatherUrl = widgetStore.getWeatherUrlOfWidgetAndType(temporaryId, WidgetConstant.TYPE_2X1);
                if (weatherUrl != null) {
                    mWeatherList.remove(weatherUrl);
                }
            }
        }

        // Based only on the raw store count, not on what is left in the list.
        return (numOfWeather == 0);
    }

    AdapterView.OnItemClickListener mClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapter, View view, int pos, long id) {
            // The row position indexes mWeatherList, and the store turns that URL back into a
            // weather id.
            setWeatherIdOfWidget(mWeathers.getIdOfWeather(mWeatherList.get(pos)));

            Intent intent = new Intent();
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
            setResult(RESULT_OK, intent);
            finish();
        }
    };

    /**
     * Reads the int "degree" from the app's private preferences file, defaulting to 0, and hands
     * it to the provider along with the chosen weather id. The pairing is saved before the widget
     * is drawn.
     */
    private void setWeatherIdOfWidget(int id) {
        SharedPreferences prefs = getSharedPreferences(
                "SylerexWeatherPrefsFile", MODE_PRIVATE);
        int type = prefs.getInt("degree", 0);

        saveWeatherId(WidgetConfigTwoByOne.this, mAppWidgetId, id);

        // Update content immediately.
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
        WidgetProviderTwoByOne.updateAppWidget(this, appWidgetManager, mAppWidgetId, id, type);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Records the widget under TYPE_2X1 with the URL of the weather at weatherId, mapping "?slat"
     * URLs to "GPS".
     */
    static void saveWeatherId(Context context, int widgetId, int weatherId) {
        WidgetStore prefs = new WidgetStore(context);

        WeatherStore weatherStore = new WeatherStore(context);
        String weatherUrl;

        weatherUrl = weatherStore.getWeatherAtId(weatherId).getUrl();
        if (weatherUrl.contains("?slat")) {
            weatherUrl = "GPS";
        }

        prefs.addWidget(widgetId, weatherUrl, WidgetConstant.TYPE_2X1);
    }

    /**
     * Turns the widget's stored URL back into a weather id through WeatherStore.getIdOfWeather.
     */
    static int loadWeatherId(Context context, int widgetId) {
        WidgetStore prefs = new WidgetStore(context);

        String weatherUrl;
        weatherUrl = prefs.getWeatherUrlOfWidgetAndType(widgetId, 0);

        WeatherStore weatherStore = new WeatherStore(context);
        return weatherStore.getIdOfWeather(weatherUrl);
    }

    /**
     * Returns the ids of all 2x1 widgets bound to the given URL.
     */
    static ArrayList<Integer> loadWidgetId(Context context, String weatherUrl) {
        WidgetStore prefs = new WidgetStore(context);
        return prefs.getWidgetIdOfWeatherAndType(weatherUrl, WidgetConstant.TYPE_2X1);
    }

    /**
     * Deletes all widget records in the store, whatever their type.
     */
    static void removeAllWidgetId(Context context) {
        WidgetStore prefs = new WidgetStore(context);
        prefs.deleteAllWidgets();
    }

    static void removeWidgetId(Context context, int widgetId) {
        WidgetStore prefs = new WidgetStore(context);
        prefs.deleteWidget(widgetId);
    }
}
