package com.sylerex.bgtweather.widget;

import android.app.ListActivity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.sylerex.bgtweather.R;
import com.sylerex.bgtweather.accuweather.WeatherViewAdapter;
import com.sylerex.bgtweather.service.Weather;
import com.sylerex.bgtweather.service.database.WeatherStore;
import com.sylerex.bgtweather.service.database.WidgetStore;

import java.util.ArrayList;

/**
 * Configuration screen for type-5 widgets, capped at three. It works like the type-3 screen but
 * also logs each save.
 */
public class WidgetConfigFourByTwo_GBC extends ListActivity {

    private static final String TAG = "WidgetConfigActivity_GBC";

    private int mAppWidgetId;
    private WeatherStore mWeathers;
    private ArrayList<String> mWeatherList = new ArrayList<String>();

    @Override
    public void onCreate(Bundle anSavedInstanceState) {
        super.onCreate(anSavedInstanceState);

        setResult(RESULT_CANCELED);

        Intent acIntent = getIntent();
        Bundle extras = acIntent.getExtras();
        if (extras != null) {
            mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
        }

        // Refuse to add another widget of this type once the limit is reached.
        WidgetStore widgetstore = new WidgetStore(WidgetConfigFourByTwo_GBC.this);
        ArrayList<Integer> widgetId;
        widgetId = widgetstore.getWidgetIdOfType(5);

        // size() > 2 means three or more type-5 widgets already exist, so no more than three can
        // be added.
        if (widgetId != null && widgetId.size() > 2) {
            int duration = Toast.LENGTH_SHORT;

            Toast toast = Toast.makeText(WidgetConfigFourByTwo_GBC.this,
                    R.string.message_reach_max, duration);
            toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
            toast.show();

            finish();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        Context acContext = getApplicationContext();
        int duration = Toast.LENGTH_SHORT;

        boolean empty = initWidgetsList();
        Toast toast = null;

        if (mWeatherList.size() > 0) {
            WeatherCursorAdapter acListAdapter = new WeatherCursorAdapter(this, mWeatherList);
            getListView().setAdapter(acListAdapter);
            getListView().setOnItemClickListener(mClickListener);

            toast = Toast.makeText(acContext, R.string.message_select_a_loc,
                    duration);
            toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
            toast.show();
        } else {
            int acText = empty ? R.string.message_no_location
                    : R.string.widget_weathers_all_loaded;

            toast = Toast.makeText(acContext, acText,
                    duration);
            toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
            toast.show();

            Intent acIntent = new Intent("com.sylerex.demo.weather");
            acIntent.addCategory(Intent.CATEGORY_DEFAULT);
            acIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(acIntent);

            finish();
        }
    }

    /**
     * Fills mWeatherList with stored URLs not yet bound to a type-5 widget, and returns true only
     * when the store is empty.
     */
    private boolean initWidgetsList() {
        mWeatherList.clear();
        mWeathers = new WeatherStore(this);

        // Get weathers that are not added in widgets.
        WidgetStore acWidgetStore = new WidgetStore(this);
        Weather acWeatherInfo;
        String acWeatherUrl;

        int iNumOfWeather = mWeathers.getWeatherCount();
        // Every index below the count must yield a weather with a non-null URL, or this loop
        // throws.
        for (int idx = 0; idx < iNumOfWeather; idx++) {
            acWeatherInfo = mWeathers.getWeatherAtId(idx);
            acWeatherUrl = acWeatherInfo.getUrl();

            // "?slat" URLs are listed as "GPS" to match the key saveWeatherId stores.
            if (acWeatherUrl.contains("?slat")) {
                acWeatherUrl = "GPS";
            }
            mWeatherList.add(acWeatherUrl);
        }

        int iTemporaryId;
        ArrayList<Integer> acWidgetIds;
        acWidgetIds = acWidgetStore.getAllWidgetIds();
        if (null != acWidgetIds && !acWidgetIds.isEmpty()) {
            for (Integer acId : acWidgetIds) {
                iTemporaryId = acId;
                acWeatherUrl = acWidgetStore.getWeatherUrlOfWidgetAndType(iTemporaryId, 5);
                if (acWeatherUrl != null) {
                    if (acWeatherUrl.contains("?slat")) {
                        acWeatherUrl = "GPS";
                    }
                    // Only the first equal entry is removed, so one binding hides one copy of a
                    // URL.
                    mWeatherList.remove(acWeatherUrl);
                }
            }
        }

        // This counts the store rather than the list, so the caller can tell "no locations" from
        // "all locations used".
        return (iNumOfWeather == 0);
    }

    AdapterView.OnItemClickListener mClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapter, View view, int pos, long id) {
            // pos indexes mWeatherList, and the listed URL is resolved back to a store id.
            setWeatherIdOfWidget(mWeathers.getIdOfWeather(mWeatherList.get(pos)));

            Intent acIntent = new Intent();
            acIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
            setResult(RESULT_OK, acIntent);
            finish();
        }
    };

    private void setWeatherIdOfWidget(int anId) {

        saveWeatherId(WidgetConfigFourByTwo_GBC.this, mAppWidgetId, anId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Stores the binding as type 5 ("?slat" URLs as "GPS"), then asks the time service to register
     * this widget with its type.
     */
    static void saveWeatherId(Context anContext, int anWidgetId, int weatherId) {

        WidgetStore prefs = new WidgetStore(anContext);

        WeatherStore weatherStore = new WeatherStore(anContext);
        String weatherUrl;

        weatherUrl = weatherStore.getWeatherAtId(weatherId).getUrl();
        if (weatherUrl.contains("?slat")) {
            weatherUrl = "GPS";
        }
        // The result of addWidget is only logged. Registration and success follow even when the
        // store reports false.
        boolean ret = prefs.addWidget(anWidgetId, weatherUrl, 5);
        
        Log.d(TAG, "save weather widgetId:" + anWidgetId + "," +
        "id:" + weatherId + ",url" + weatherUrl + ",ret:" + ret);
        

        WeatherViewAdapter.updateLocaleStrings(anContext);

        Intent acUpdateClock = new Intent();
        acUpdateClock.setAction("com.sylerex.weather.ACTION_TIME_SERVICE").setPackage("com.sylerex.bgtweather");
        acUpdateClock.putExtra("register", true);
        acUpdateClock.putExtra("widgetId", anWidgetId);
        acUpdateClock.putExtra("WidgetType", 5);

        anContext.startService(acUpdateClock);
    }

    /**
     * Resolves the URL stored for the widget back to a weather id.
     */
    static int loadWeatherId(Context anContext, int anWidgetId) {
        WidgetStore prefs = new WidgetStore(anContext);

        String weatherUrl;
        weatherUrl = prefs.getWeatherUrlOfWidgetAndType(anWidgetId, 0);

        WeatherStore weatherStore = new WeatherStore(anContext);
        return weatherStore.getIdOfWeather(weatherUrl);
    }

    /**
     * Returns the ids of type-5 widgets bound to the given URL.
     */
    static ArrayList<Integer> loadWidgetId(Context anContext, String weatherUrl) {
        WidgetStore prefs = new WidgetStore(anContext);
        return prefs.getWidgetIdOfWeatherAndType(weatherUrl, 5);
    }

    /**
     * Deletes every stored widget binding, whatever its type.
     */
    static void removeAllWidgetId(Context anContext) {
        WidgetStore prefs = new WidgetStore(anContext);
        prefs.deleteAllWidgets();
    }

    static void removeWidgetId(Context anContext, int anWidgetId) {
        WidgetStore prefs = new WidgetStore(anContext);
        prefs.deleteWidget(anWidgetId);
    }
}
