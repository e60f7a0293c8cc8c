/*
 * Backs the configuration screen for the 4x2 location widget. Up to three such widgets can exist,
 * each tied to a stored location that no other 4x2 widget uses. onCreate reads the widget id, sets
 * a cancelled result and refuses once the limit is reached. onResume builds the list of free
 * locations, and a click saves the pairing in WidgetStore and asks the time service to register
 * the widget. The static helpers read, look up and delete those pairings by location URL.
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
import com.sylerex.bgtweather.accuweather.WeatherViewAdapter;
import com.sylerex.bgtweather.service.Weather;
import com.sylerex.bgtweather.service.database.WeatherStore;
import com.sylerex.bgtweather.service.database.WidgetStore;
import com.sylerex.bgtweather.service.WidgetConstant;

import java.util.ArrayList;

public class WidgetConfigFourByTwo2 extends ListActivity {

    private static final String TAG = "WidgetConfigActivity";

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
     * Location URLs in list-row order, with any URL containing "?slat" shown as "GPS".
     */
    private ArrayList<String> mWeatherList = new ArrayList<String>();


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The host cancels the widget if the screen finishes without the click handler replacing
        // this with RESULT_OK.
        setResult(RESULT_CANCELED);

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
        }

        // Refuse to add another widget of this type once the limit is reached.
        WidgetStore widgetstore = new WidgetStore(WidgetConfigFourByTwo2.this);
        ArrayList<Integer> widgetId;
        widgetId = widgetstore.getWidgetIdOfType(WidgetConstant.TYPE_4X2);

        // Three or more stored 4x2 ids trip this check, so a fourth widget of this type is refused
        // with the cancelled result.
        if (widgetId != null && widgetId.size() > 2) {
            int duration = Toast.LENGTH_SHORT;

            Toast toast = Toast.makeText(WidgetConfigFourByTwo2.this,
                    R.string.message_reach_max, duration);
            toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
            toast.show();

            finish();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        Context context = getApplicationContext();
        int duration = Toast.LENGTH_SHORT;

        // True only when the weather store holds no locations at all. This picks the message shown
        // in the else branch.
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
            // An empty list with a non-empty store means every location is already bound to a 4x2
            // widget.
            int text = empty ? R.string.message_no_location
                    : R.string.widget_weathers_all_loaded;

            toast = Toast.makeText(context, text,
                    duration);
            toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
            toast.show();

            // Sends the user to the main weather screen in a new task, then closes with the
            // cancelled result.
            Intent intent = new Intent("com.sylerex.demo.weather");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);

            finish();
        }
    }

    /**
     * Lists every non-null stored weather's URL, with "?slat" URLs shown as "GPS", and then
     * removes each URL already bound to a 4x2 widget. For example, [a, GPS] with one 4x2 widget on
     * "a" leaves [GPS]. ArrayList.remove drops only the first equal entry.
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
            if (weatherInfo == null) {
                continue;
            }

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
                weatherUrl = widgetStore.getWeatherUrlOfWidgetAndType(temporaryId, WidgetConstant.TYPE_4X2);
                if (weatherUrl != null) {
                    if (weatherUrl.contains("?slat")) {
                        weatherUrl = "GPS";
                    }
                    mWeatherList.remove(weatherUrl);
                }
            }
        }

        // Based only on the raw store count, not on the filtered list.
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

    private void setWeatherIdOfWidget(int weatherId) {
        saveWeatherId(WidgetConfigFourByTwo2.this, mAppWidgetId, weatherId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Saves the pairing under TYPE_4X2, then starts the time service with "register", "widgetId"
     * and "WidgetType". In this class that service request is the step that follows saving; the
     * provider is not called to draw the widget directly.
     */
    static void saveWeatherId(Context context, int widgetId, int weatherId) {
        WidgetStore prefs = new WidgetStore(context);

        WeatherStore weatherStore = new WeatherStore(context);
        String weatherUrl;

        weatherUrl = weatherStore.getWeatherAtId(weatherId).getUrl();
        // Uses the same "GPS" key as initWidgetsList so that later removal and lookups compare
        // equal.
        if (weatherUrl.contains("?slat")) {
            weatherUrl = "GPS";
        }
        prefs.addWidget(widgetId, weatherUrl, WidgetConstant.TYPE_4X2);

        WeatherViewAdapter.updateLocaleStrings(context);

        Intent clock_update = new Intent();
        clock_update.setAction("com.sylerex.weather.ACTION_TIME_SERVICE").setPackage("com.sylerex.bgtweather");
        clock_update.putExtra("register", true);
        clock_update.putExtra("widgetId", widgetId);
        clock_update.putExtra("WidgetType", WidgetConstant.TYPE_4X2);

        context.startService(clock_update);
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
     * Returns the ids of all 4x2 widgets bound to the given URL.
     */
    static ArrayList<Integer> loadWidgetId(Context context, String weatherUrl) {
        WidgetStore prefs = new WidgetStore(context);
        return prefs.getWidgetIdOfWeatherAndType(weatherUrl, WidgetConstant.TYPE_4X2);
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
