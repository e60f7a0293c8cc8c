/*
 * Configuration screen shown when a 4x4 widget is placed; it lets the user bind the widget to one
 * stored weather location. onCreate sets the result to cancelled, reads the widget id, and
 * finishes if the id is missing or a 4x4 widget already exists. onResume lists stored weather URLs
 * that are not yet bound to a widget. A tap saves the binding through saveWeatherId and returns
 * RESULT_OK with the same widget id. The static helpers wrap WidgetStore reads and writes for
 * widget-to-URL bindings.
 */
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
import com.sylerex.bgtweather.service.WidgetConstant;

import java.util.ArrayList;

/**
 * The configuration screen for the 4x4 widget
 */
public class WidgetConfigFourByFour extends ListActivity {

    private final static String TAG = "WidgetConfigActivity_4x4";

    private WeatherStore mWeathers;
    private int mAppWidgetId;
    /**
     * URLs offered to the user, with location-based entries written as "GPS". The adapter reads
     * this same list, so row positions index it directly in the click handler.
     */
    private ArrayList<String> mWeatherList = new ArrayList<String>();

    /**
     * wid comes from getIdOfWeather, and saveWeatherId turns it back into a Weather with
     * getWeatherAtId, so the two lookups must use the same indexes.
     */
    AdapterView.OnItemClickListener mClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, final View view,
                int position, long id) {
            WeatherStore weathers = mWeathers;
            String url = mWeatherList.get(position);
            int wid = weathers.getIdOfWeather(url);

            // Save the selected weather for this widget and return OK.
            WidgetConfigFourByFour.this
                    .setWeatherIdOfWidget( wid );

            // Make sure we pass back the original appWidgetId
            Intent resultValue = new Intent();
            resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                    mAppWidgetId);
            setResult(RESULT_OK, resultValue);

            finish();
        }
    };

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        Log.d(TAG, "ON CREATE!");

        // Set the result to CANCELED. This will cause the widget host to cancel
        // out of the widget placement if they press the back button.
        setResult(RESULT_CANCELED);

        // Find the widget id from the intent.
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        // If they gave us an intent without the widget id, just bail.
        if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
        }

        WidgetStore widgets = new WidgetStore(this);
        // Only one 4x4 widget is allowed. If one is already recorded, a toast explains this and
        // the activity finishes with RESULT_CANCELED still set.
        ArrayList<Integer> widgetIds = widgets.getWidgetIdOfType(WidgetConstant.TYPE_4X4);

        if ((widgetIds != null) && (widgetIds.size() > 0)) {
            Toast toast = Toast.makeText(this,
                    R.string.message_reach_max,
                    Toast.LENGTH_SHORT);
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
        Toast toast;
        // Rebuilt on every resume so the list reflects weathers added or bound while the activity
        // was in the background.
        boolean init_state = initWidgetsList();
        if( mWeatherList.size() > 0 ){
            getListView().setAdapter( new WeatherCursorAdapter(this, mWeatherList));
            getListView().setOnItemClickListener( mClickListener );

            toast = Toast.makeText(context, R.string.message_select_a_loc, duration);
            toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
            toast.show();
        } else {
            // true from initWidgetsList means no weather is stored at all; false with an empty
            // list means every stored weather is already bound to a widget.
            toast = Toast.makeText(context, init_state ?
                    R.string.message_no_location :
                    R.string.widget_weathers_all_loaded, duration);

            toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
            toast.show();

            // Opens the app's weather screen through an implicit action so the user can add a
            // location. The screen is started in a new task, and this activity then finishes with
            // the cancel result set in onCreate.
            Intent intent = new Intent("com.sylerex.demo.weather");
            intent.addCategory("android.intent.category.DEFAULT");
            intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
            startActivity( intent );

            finish();
        }
    }

    /**
     * Fills mWeatherList with every stored weather's URL, then removes each URL already bound to a
     * widget as type 4. Both sides rewrite URLs containing "?slat" to "GPS" so that location
     * entries compare equal. Example: stored A, B and a "?slat" URL, with one widget bound to B,
     * leaves [A, GPS]. remove drops only the first match per widget. Returns whether the store
     * held no weather at all.
     */
    private boolean initWidgetsList() {
        mWeatherList.clear();

        mWeathers = new WeatherStore( this );
        WidgetStore widgets = new WidgetStore( this );

        int counts = mWeathers.getWeatherCount();
        for( int i = 0; i<counts; i++ ){
            Weather weather = mWeathers.getWeatherAtId(i);
            String url = weather.getUrl();
            if (url.contains( "?slat" ) ) {
                url = "GPS";
            }
            mWeatherList.add( url );
        }

        ArrayList<Integer> widgetIds = widgets.getAllWidgetIds();
        if( (widgetIds != null) && !widgetIds.isEmpty() ){
            for( Integer appWidgetId : widgetIds ){
                String url = widgets.getWeatherUrlOfWidgetAndType( appWidgetId, 4 );
                if (url!=null){
                    if (url.contains( "?slat" ) ){
                        url = "GPS";
                    }
                    mWeatherList.remove( url );
                }
            }
        }
        return counts == 0;
    }

    private void setWeatherIdOfWidget(int wid) {
        saveWeatherId(this, mAppWidgetId, wid);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Saves the widget-to-URL binding as type 4 for the weather at index widgetId, then refreshes
     * the locale strings. It then starts the time service with register=true, the widget id and
     * the 4x4 type.
     */
    static void saveWeatherId(Context context, int mAppWidgetId, int widgetId) {
        WidgetStore widgets = new WidgetStore(context);
        WeatherStore weathers = new WeatherStore(context);
        Weather weather = weathers.getWeatherAtId(widgetId);
        String url = weather.getUrl();

        Log.e( TAG, "saveWeatherId:" + mAppWidgetId + ", id:" + widgetId+", url:"+ url );
        // Location URLs are saved as "GPS", matching how initWidgetsList filters them.
        if (url.contains( "?slat" ) ){
            url = "GPS";
        }

        widgets.addWidget( mAppWidgetId, url, 4 );

        WeatherViewAdapter.updateLocaleStrings(context);

        Intent serviceIntent = new Intent();
        serviceIntent
        .
        setAction("com.sylerex.weather.ACTION_TIME_SERVICE").setPackage("com.sylerex.bgtweather");
        serviceIntent.putExtra("register", true);
        serviceIntent.putExtra("widgetId", mAppWidgetId);
        serviceIntent.putExtra("WidgetType",
                WidgetConstant.TYPE_4X4);
        context.startService(serviceIntent);
    }

    /**
     * Reads the URL bound to the widget using type 0 and returns that weather's index from
     * WeatherStore.
     */
    static int loadWeatherId(Context context, int mAppWidgetId) {
        // app_widget_id with weather_url
        WidgetStore widgets = new WidgetStore(context);
        String url = widgets.getWeatherUrlOfWidgetAndType(mAppWidgetId, 0);
        WeatherStore weathers = new WeatherStore(context);
        return weathers.getIdOfWeather(url);
    }

    /**
     * Lists the widget ids bound to the given URL as type 4.
     */
    static ArrayList<Integer> loadWidgetId(Context context, String url) {
        WidgetStore widgets = new WidgetStore(context);
        return widgets.getWidgetIdOfWeatherAndType(url,
                4);
    }

    static void removeAllWidgetId(Context context) {
        WidgetStore widgets = new WidgetStore(context);
        widgets.deleteAllWidgets();
    }

    /**
     * Deletes one widget's binding; removeAllWidgetId above deletes all of them.
     */
    static void removeWidgetId(Context context, int mAppWidgetId) {
        WidgetStore widgets = new WidgetStore(context);
        widgets.deleteWidget(mAppWidgetId);
    }
}
