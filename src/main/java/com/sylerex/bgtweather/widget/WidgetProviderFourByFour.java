/*
 * Drives a 4x4 home-screen weather widget. It answers widget broadcasts, reads each widget's
 * stored weather url from WidgetStore and loads the matching Weather from WeatherStore. It then
 * fills a RemoteViews with the clock, current conditions, three forecast days, UV, humidity, wind
 * and a masked background image, and pushes it through AppWidgetManager. State lives in static
 * fields shared by every instance: the 12/24-hour formatters, the last theme package, a
 * soft-referenced bitmap cache keyed by background id, and a plugin cache keyed by view type.
 * updateFourByFourWidget clears both caches when the theme package in preferences changes, then
 * writes time before weather.
 */
package com.sylerex.bgtweather.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.RemoteViews;

import com.sylerex.bgtweather.R;
import com.sylerex.bgtweather.accuweather.WeatherViewAdapter;
import com.sylerex.bgtweather.service.Weather;
import com.sylerex.bgtweather.service.WeatherManager;
import com.sylerex.bgtweather.service.database.WeatherStore;
import com.sylerex.bgtweather.service.database.WidgetStore;
import com.sylerex.bgtweather.service.WidgetConstant;
import com.sylerex.bgtweather.util.TimeUtil;
import com.sylerex.bgtweather.weatherview.InformationView;

import java.io.File;
import java.lang.ref.SoftReference;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/**
 * The provider keeps no instance state, so every callback works through the static fields below,
 * and the same values serve each widget id in turn.
 */
public class WidgetProviderFourByFour extends AppWidgetProvider {
    private static final String TAG = "4x4_Widget";
    /**
     * Reassigned by each entry point; getBackgroundId later uses it to build theme plugins, so a
     * plugin is only created after some entry point has run.
     */
    private static Context mContext;
    /**
     * Plugin most recently picked by getBackgroundId; getBackgroundImage reads its margins right
     * after choosing the id, so those two steps must run in that order.
     */
    private static XmlWeatherWidgetViewPlugin mXmlPlugin;
    /**
     * Theme plugins cached by view type (1 to 6 after clamping), emptied whenever the theme
     * package changes.
     */
    private static Hashtable<Integer, XmlWeatherWidgetViewPlugin> sPlugin = new Hashtable<Integer, XmlWeatherWidgetViewPlugin>();
    /**
     * Theme package seen on the last update; empty or the app's own package selects the built-in
     * drawables instead of a theme plugin.
     */
    private static String mPackageName = "";
    
    /**
     * Written only by updateFormatters; chooses the layout and decides whether the AM/PM labels
     * are written.
     */
    private static boolean is24HourFormat = false;
    /**
     * Hour-only formatter used to decide which of AM or PM is highlighted, independent of the
     * display format.
     */
    private static DateFormat s24TimeFormat = null;
    private static DateFormat sTimeFormatter = null;
    /**
     * Zone of the first GPS widget updated in this process; set once and kept afterwards.
     */
    private static TimeZone mCurrentZone = null;    
    
    /**
     * Reloaded from resources on each updateAppWidget call and indexed directly by the weathericon
     * code.
     */
    public static String Weather_Description[];
    
    /**
     * Keyed by drawable resource id; soft references let the VM drop a bitmap under memory
     * pressure, and a cleared or recycled entry is rebuilt on the next request.
     */
    private static Hashtable<Integer, SoftReference<Bitmap>> sBgBitmaps = new Hashtable<Integer, SoftReference<Bitmap>>();
    
    /**
     * Handles three actions itself and passes everything else, including the standard update
     * broadcast, on to AppWidgetProvider.
     */
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        // The delete broadcast is handled here and returns early, so super.onReceive does not
        // dispatch onDeleted a second time for the same id.
        if ("android.appwidget.action.APPWIDGET_DELETED".equals(action)) {
            Bundle extras = intent.getExtras();
            if (extras != null && extras.containsKey(AppWidgetManager.EXTRA_APPWIDGET_ID)) {
                final int appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID);
                this.onDeleted(context, new int[] { appWidgetId });
                return;
            }
        }else if ("com.sylerex.action.TIMEZONE_CHANGE_ACKNOWLEDGED".equals(action)) {
            // After a time zone change only the GPS-backed 4x4 widgets are redrawn, with both time
            // and weather refreshed.
            WidgetStore store = new WidgetStore(context);
            ArrayList<Integer> widgetIds = store.getWidgetIdOfWeatherAndType("GPS", WidgetConstant.TYPE_4X4);
            if (widgetIds != null && !widgetIds.isEmpty()) {
                RemoteViews view = new RemoteViews(context.getPackageName(), getLayoutId());
                int degreeUnit = getDegreeUnit(context);
                int windspeedUnit = getWindspeedUnit(context);
                for (int id : widgetIds) {
                    updateFourByFourWidget(context, AppWidgetManager.getInstance(context), view, id, degreeUnit, windspeedUnit, true, true, true);
                }
            }
        }else if("com.sylerex.action.WIDGET_UPDATE_WEATHER".equals(action)){
            // Asks WeatherService for a fresh fetch, tagging the request with update_type UPDATE,
            // then shows a progress message while it runs.
            Intent i = new Intent("com.sylerex.bgtweather.service.WeatherService").setPackage("com.sylerex.bgtweather"); 
            i.putExtra("update_type", "UPDATE"); 
            context.startService(i);  
            int layoutId = getLayoutId();
            RemoteViews mainViews = new RemoteViews(context.getPackageName(), layoutId);
            AppWidgetManager mgr = AppWidgetManager.getInstance(context);
            ComponentName componentName = new ComponentName(context, WidgetProviderFourByFour.class);
    	     // 获取所有的小部件id  
            int[] appWidgetIds = mgr.getAppWidgetIds(componentName);
            // partiallyUpdateAppWidget merges just this text change into each widget's current
            // view, so the rest of the widget stays as it was until the service reports new data.
            String msg = context.getResources().getString(R.string.message_updating);
            for(int i1=0; i1<appWidgetIds.length; i1++){
                mainViews.setTextViewText(R.id.widget_update_time, msg);
                AppWidgetManager.getInstance(context).partiallyUpdateAppWidget(appWidgetIds[i1], mainViews);
           }
        }
        // Reached by every path except the handled delete, so standard actions still arrive at
        // onUpdate, onEnabled and onDisabled.
        super.onReceive(context, intent);
    }
    
    /**
     * Reads the temperature unit from the shared preferences file, 0 when never set; the value is
     * passed straight to WeatherViewAdapter.getTemperatureString.
     */
    public static int getDegreeUnit(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("SylerexWeatherPrefsFile", Context.MODE_PRIVATE);
        int unit = prefs.getInt("degree", 0);
        return unit;
    }
    
    /**
     * Reads the wind unit, 0 when unset; createNewWidgetView appends "kph" for 0 and "mph" for any
     * other value.
     */
    public static int getWindspeedUnit(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("SylerexWeatherPrefsFile", Context.MODE_PRIVATE);
        int unit = prefs.getInt("windspeed", 0);
        return unit;
    }
    
    @Override
    public void onEnabled(Context context) {
        mContext = context;
        SharedPreferences prefs = context.getSharedPreferences("SylerexWeatherPrefsFile", Context.MODE_PRIVATE);
        mPackageName = prefs.getString("curr_theme_package", "");
        
        Intent i = new Intent("com.sylerex.bgtweather.service.WeatherService").setPackage("com.sylerex.bgtweather"); 
        context.startService(i); 
    }
    @Override
    public void onDisabled(Context context) {
        
    }
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Each id is redrawn with time and weather, then the service is started so fresher data
        // can follow.
        mContext = context;
        
        int degreeUnit = getDegreeUnit(context);
        int windspeedUnit = getWindspeedUnit(context);
        final int N = appWidgetIds.length;
        for (int i = 0; i < N; i++) {
            int appWidgetId = appWidgetIds[i];
            // Each widget gets a view of its own, so one without a stored url is not pushed the
            // fields written for the widget before it.
            RemoteViews view = getWidgetView(context);
            updateFourByFourWidget(context, appWidgetManager, view, appWidgetId, degreeUnit, windspeedUnit, true, true, false);
        }
        
        Intent i = new Intent("com.sylerex.bgtweather.service.WeatherService").setPackage("com.sylerex.bgtweather"); 
        context.startService(i);        
    }
    
    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        WidgetStore store = new WidgetStore(context);
        for (int i = 0; i < appWidgetIds.length; i++) {
            store.deleteWidget(appWidgetIds[i]);
        }
    }
    
    /**
     * Creates the formatters lazily: sTimeFormatter stays null until updateFormatters has run
     * once.
     */
    private static void init(Context c) {
        if (sTimeFormatter == null) {
            updateFormatters(c);
        }
    }
    
    /**
     * Rereads the system 12/24-hour setting. The XOR of the old and new flag is true only when the
     * setting flipped since the last call.
     */
    public static void updateFormatters(Context c) {
        mContext = c;
        boolean isLayoutChanged = is24HourFormat;
        is24HourFormat = android.text.format.DateFormat.is24HourFormat(c);
        isLayoutChanged = isLayoutChanged ^ is24HourFormat;
        
        String format = "hh:mm";
        if (is24HourFormat) {
            format = "HH:mm";
        }
        // For 14:05 the 12-hour pattern gives "02:05" and the 24-hour pattern "14:05".
        sTimeFormatter = new SimpleDateFormat(format);
        // Always 24-hour, so its 0 to 23 output can be compared with 12 to decide AM or PM.
        s24TimeFormat = new SimpleDateFormat("HH");
    }
    
    /**
     * Depends on is24HourFormat, so formatters should be initialised first, as getWidgetView does.
     */
    public static int getLayoutId() {
        Log.e(TAG, "get layout id");
        return is24HourFormat ? R.layout.widget_4x4_layout_24 : R.layout.widget_4x4_layout;
    }
    
    /**
     * Builds a fixed-offset zone from the weather record's hour offset. currentGmtOffset is
     * preferred; otherwise the timeZone field is used. A parse failure falls back to the device
     * zone, as does a null record.
     */
    private static TimeZone getTimeZone(Weather weather) {
        TimeZone zone = null;
        if (weather != null) {
            float value = 0;
            
            try {
                String zoneValue = weather.getWeatherValue("currentGmtOffset");
                // When neither offset field is filled in, value stays 0 and the zone becomes
                // GMT+00:00.
                if(zoneValue == null || zoneValue.equals("")) {
                    String timeZone = weather.getWeatherValue("timeZone");
                    String dst = weather.getWeatherValue("obsDaylight");                
                    if(timeZone != null && !timeZone.equals("")) {
                        float zoneTimeValue = Float.parseFloat(timeZone);
                        if(dst != null && !dst.equals("")) {
                            float dstValue = Float.parseFloat(dst);
                            float dstZoneValue = zoneTimeValue + dstValue;
                        }
                        value = zoneTimeValue;
                    }
                }
                else {
                    value = Float.parseFloat(zoneValue);
                }
            }catch (NumberFormatException nfe) {
                return TimeZone.getDefault();
            }
            // The zone id is built from the sign, whole hours and fraction, each padded to two
            // digits: a value of 2.0 becomes "GMT+02:00" with a raw offset of 7200000 ms; 0 takes
            // the '+' sign.
            DecimalFormat df = new DecimalFormat("00");
            String s = "GMT";
            s += (value >= 0) ? '+' : '-';        
            s += df.format(Math.abs((int) value));
            s += ':';
            s += df.format(Math.abs((int) ((value - (int) value) * 100)));
            
            // Hours to milliseconds: hours times 3600000.
            int offset = (int) (value * 60 * 60 * 1000);
            zone = new SimpleTimeZone(offset, s);
        }
        else {
            zone = TimeZone.getDefault();
        }
        
        return zone;
    }
    
    /**
     * Updates one widget. The stored url links the widget id to a Weather record. Missing that
     * url, the view is still pushed, only without time or weather fields written.
     */
    public static void updateFourByFourWidget(Context context, AppWidgetManager manager, RemoteViews view, int widgetId, int degreeUnit, int windspeedUnit, 
            boolean updateTime, boolean updateWeather, boolean forceDismissNotify) {
        WeatherStore provider = new WeatherStore(context);
        WidgetStore widgets = new WidgetStore(context);
        String url = widgets.getWeatherUrlOfWidgetAndType(widgetId, WidgetConstant.TYPE_4X4);
        mContext = context;
        SharedPreferences prefs = context.getSharedPreferences("SylerexWeatherPrefsFile", Context.MODE_PRIVATE);
        String packageName = prefs.getString("curr_theme_package", "");
        
        // On a theme change every cached background bitmap is recycled and the plugins dropped, so
        // getBackgroundId builds new ones from the new package's resources.
        if (!mPackageName.equals(packageName)) {
            if(sBgBitmaps != null && ! sBgBitmaps.isEmpty()) {
                Enumeration<SoftReference<Bitmap>> elements = sBgBitmaps.elements();
                Log.e(TAG, "change theme, sBgBitmap clear");
                while (elements.hasMoreElements()) {
                    Bitmap bitmap = elements.nextElement().get();
                    if (bitmap != null && !bitmap.isRecycled()) {
                        bitmap.recycle();
                    }
                }
                sBgBitmaps.clear();       
            }
            
            if (sPlugin != null && !sPlugin.isEmpty()) {
                sPlugin.clear();
            }
            mXmlPlugin = null;
        }
        // Recorded only after the cleanup above, so the comparison fires once per theme change.
        mPackageName = packageName;
        if (url != null) {
            Weather weather = provider.getWeatherByUrl(url);
            // Time is written before weather so the clock fields are in place even if building the
            // weather fields throws.
            if (updateTime) {
                updateAppWidgetTime(context, manager, view, weather, widgetId);
            }
            updateAppWidget(context, manager, view, weather, widgetId, degreeUnit, windspeedUnit);
        }
        else {
            Log.e("debug", "url is null");
        }
        
        // Pushes the full view, replacing whatever the widget showed before.
        manager.updateAppWidget(widgetId, view);
    }
    
    /**
     * Writes date, time and AM/PM into the view in the widget's zone. It returns false on both
     * paths, so callers cannot tell from it whether anything was written.
     */
    private static boolean updateAppWidgetTime(Context context, AppWidgetManager appWidgetManager, RemoteViews view, Weather weather, int appWidgetId) {
        // With no record or an invalid id the clock fields are blanked rather than left showing
        // stale values.
        if (weather == null || appWidgetId == -1) {
            view.setTextViewText(R.id.clock_date, "");
            view.setTextViewText(R.id.clock_time, "");
            if(!is24HourFormat) {
                view.setTextViewText(R.id.clock_am, "");
                view.setTextViewText(R.id.clock_pm, "");
            }
            return false;
        }

        // Makes sure sTimeFormatter and s24TimeFormat exist before they are used below.
        init(context);
        Log.d(TAG, "update widget time, widget id : " + appWidgetId);
        long time = System.currentTimeMillis();
        Date date = new Date(time);
        TimeZone z = null;

        // A record without data has no usable offset, so the device zone is used.
        if (weather.hasData()) {
            z = getTimeZone(weather);
        }
        else {
            z = TimeZone.getDefault();
        }
        
        // For a GPS widget the first zone seen is kept in mCurrentZone for later comparison.
        if(weather != null && WeatherManager.isGPSUrl(weather.getUrl())) {
            if (mCurrentZone == null) {
                mCurrentZone = z;
            }
            else {
                if (mCurrentZone.hasSameRules(z) && 
                        mCurrentZone.inDaylightTime(date) == z.inDaylightTime(date)) {
                    
                }
            }
        }     
        
        // These formatters are static and shared by all widgets, so the zone must be set again
        // before each format call or another widget's zone would be used.
        TimeUtil.getDateFormatter().setTimeZone(z);
        sTimeFormatter.setTimeZone(z);
        s24TimeFormat.setTimeZone(z);
        
        // "E" gives the abbreviated weekday in the default locale, appended after the date.
        SimpleDateFormat df = new SimpleDateFormat("E");
        df.setTimeZone(z);
        String day_of_week = df.format(date);
        Log.d(TAG, "time:" + TimeUtil.getDateFormatter().format(date) + " " + day_of_week );
        view.setTextViewText(R.id.clock_date, TimeUtil.getDateFormatter().format(date) + " " + day_of_week);
        
        view.setTextViewText(R.id.clock_time, sTimeFormatter.format(date));
        
        // In 12-hour mode both labels are shown and only their colours are swapped: hour 09 is
        // below 12, so AM gets the second colour and PM the first; hour 14 reverses them.
        if(!is24HourFormat) {
            view.setTextViewText(R.id.clock_am, "AM");
            view.setTextViewText(R.id.clock_pm, "PM");
            String timeString = s24TimeFormat.format(date);
            if (Integer.parseInt(timeString) < 12) {
                view.setTextColor(R.id.clock_pm, Color.parseColor("#313f4c"));
                view.setTextColor(R.id.clock_am, Color.parseColor("#cad5dd"));
            } else {                
                view.setTextColor(R.id.clock_pm, Color.parseColor("#cad5dd"));
                view.setTextColor(R.id.clock_am, Color.parseColor("#313f4c"));
            }
        }       
        
        return false;
    }
    
    /**
     * Sets the background, then the text for the record's state, then the click targets. An id of
     * -1 leaves the view untouched.
     */
    static void updateAppWidget(Context context, AppWidgetManager appWidgetManager, RemoteViews view, Weather weather, int appWidgetId, int degreeUnit, int windspeedUnit) {
        mContext = context;
        // Loaded here because createNewWidgetView indexes this array.
        Weather_Description = context.getResources().getStringArray(R.array.weather_type_description);
        
        if (appWidgetId != -1) {
            Bitmap bitmap = getBackgroundImage(context, weather);
            
            // A null bitmap (build failure) leaves the previously set image in place.
            if (bitmap != null) {
                view.setBitmap(R.id.widget_image, "setImageBitmap", bitmap);
            }
            
            // Three cases: data present gives the full view; a record still without data shows a
            // loading message; no record at all clears the fields and borrows the record at index
            // 0 so the click targets still point somewhere.
            if (weather != null && weather.hasData()) {
                createNewWidgetView(context, weather, view, degreeUnit, windspeedUnit);
            }
            else if (weather != null) {
                setWeatherLoadingView(context, view);
            }
            else {
                setWeatherRemovedView(context, view);
                WeatherStore provider = new WeatherStore(context);
                weather = provider.getWeatherAtId(0);
            }
            
            if(weather != null) {
                Intent pendingIntent = new Intent(Intent.ACTION_VIEW);
                pendingIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                StringBuilder buffer = new StringBuilder();
                buffer.append("weather://weather/url?");
                buffer.append(weather.getUrl());
                pendingIntent.setData(Uri.parse(buffer.toString()));
                PendingIntent p = PendingIntent.getActivity(context, 0, pendingIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                view.setOnClickPendingIntent(R.id.widget_image, p);
                
                // The refresh intent is the same for every widget, so one PendingIntent is shared;
                // its broadcast is handled in onReceive above.
                Intent i = new Intent("com.sylerex.action.WIDGET_UPDATE_WEATHER");
                PendingIntent p1 = PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
                view.setOnClickPendingIntent(R.id.widget_update_icon, p1);
                
                // Adds the clock click target only when some record exists.
                launchAlarmClockAp(context, view);
            }
        }
    }  
    
    /**
     * Only the city field changes; all other fields keep whatever they showed before.
     */
    private static void setWeatherLoadingView(Context context, RemoteViews view) {
        String message = context.getString(R.string.message_loading_current);
        view.setTextViewText(R.id.widget_cityname, message);
    }
    
    /**
     * Clears every text field the full view writes, including the update time, leaving just the
     * removal message.
     */
    private static void setWeatherRemovedView(Context context, RemoteViews view) {
        String message = context.getString(R.string.widget_removed);
        view.setTextViewText(R.id.widget_cityname, message);
        view.setTextViewText(R.id.widget_temp, "");
        view.setTextViewText(R.id.widget_hi, "");
        view.setTextViewText(R.id.widget_low, "");
        view.setTextViewText(R.id.widget_forecast_day_one, "");
        view.setTextViewText(R.id.widget_forecast_day_two, "");
        view.setTextViewText(R.id.widget_forecast_day_three, "");
        view.setTextViewText(R.id.widget_forecast_temp_hi_one, "");
        view.setTextViewText(R.id.widget_forecast_temp_low_one, "");
        view.setTextViewText(R.id.widget_forecast_temp_hi_two, "");
        view.setTextViewText(R.id.widget_forecast_temp_low_two, "");
        view.setTextViewText(R.id.widget_forecast_temp_hi_three, "");
        view.setTextViewText(R.id.widget_forecast_temp_low_three, "");
        view.setTextViewText(R.id.widget_humidity, "");
        view.setTextViewText(R.id.widget_wind, "");
        view.setTextViewText(R.id.widget_uv, "");
        view.setTextViewText(R.id.widget_description, "");
        
        view.setTextViewText(R.id.widget_update_time, "");
    }
    
    /**
     * Fills the view from one record with data: place name, current and day-one temperatures,
     * description, forecast days two to four in slots one to three, UV, humidity, wind and the
     * last update time.
     */
    private static void createNewWidgetView(Context context, Weather weather, RemoteViews view, int degreeUnit, int windspeedUnit) {
        Log.e(TAG, "createNewWidgetView");
        String name = weather.getWeatherValue("city");
        name = name + ", ";
        name = name + weather.getWeatherValue("state");
        
        view.setTextViewText(R.id.widget_cityname, name);
        // Temperatures are converted to the chosen unit by WeatherViewAdapter and followed by a
        // degree sign.
        view.setTextViewText(R.id.widget_temp, WeatherViewAdapter.getTemperatureString(weather.getWeatherValue("temperature"), degreeUnit) + '\u00B0');
        view.setTextViewText(R.id.widget_hi, "H:" + WeatherViewAdapter.getTemperatureString(weather.getWeatherValue("hightemperature1"), degreeUnit) + '\u00B0');
        view.setTextViewText(R.id.widget_low, "L:" + WeatherViewAdapter.getTemperatureString(weather.getWeatherValue("lowtemperature1"), degreeUnit) + '\u00B0');
        
        // A missing or empty icon code falls back to 0; the code indexes Weather_Description
        // directly, so it must lie within that array.
        int icon_code = 0;
        String weatherCode = weather.getWeatherValue("weathericon");
        if(weatherCode != null && !weatherCode.equals(""))
            icon_code = Integer.parseInt(weatherCode);
        String description = Weather_Description[icon_code];
        view.setTextViewText(R.id.widget_description, description);
        
        // Forecast icons go through two lookups: the code selects an entry in
        // FORECAST_ICON_CODE_IMAGE_MAP, which indexes WEATHER_FORECAST_ICON. A missing code is
        // treated as "1".
        String icon_day2 = weather.getWeatherValue("weathericonday2");
        if(icon_day2 == null || icon_day2.equals("")) {
            icon_day2 = "1";
        }
        int iconCode = Integer.parseInt(icon_day2);
        short forecast_id = WeatherViewAdapter.FORECAST_ICON_CODE_IMAGE_MAP[iconCode];
        view.setImageViewResource(R.id.widget_forecast_icon_one, WeatherViewAdapter.WEATHER_FORECAST_ICON[forecast_id]);
        // The day code from the record is turned into a localized day name.
        String day = weather.getWeatherValue("daycode2");
        view.setTextViewText(R.id.widget_forecast_day_one, WeatherViewAdapter.getLocaleDay(context, day));
        view.setTextViewText(R.id.widget_forecast_temp_hi_one, "H:"
                + WeatherViewAdapter.getTemperatureString(weather.getWeatherValue("hightemperature2"), degreeUnit) + '\u00B0');
        view.setTextViewText(R.id.widget_forecast_temp_low_one, "L:"
                + WeatherViewAdapter.getTemperatureString(weather.getWeatherValue("lowtemperature2"), degreeUnit) + '\u00B0');
        
        String icon_day3 = weather.getWeatherValue("weathericonday3");
        if(icon_day3 == null || icon_day3.equals("")) {
            icon_day3 = "1";
        }
        iconCode = Integer.parseInt(icon_day3);
        forecast_id = WeatherViewAdapter.FORECAST_ICON_CODE_IMAGE_MAP[iconCode];
        view.setImageViewResource(R.id.widget_forecast_icon_two, WeatherViewAdapter.WEATHER_FORECAST_ICON[forecast_id]);
        day = weather.getWeatherValue("daycode3");
        view.setTextViewText(R.id.widget_forecast_day_two, WeatherViewAdapter.getLocaleDay(context, day));
        view.setTextViewText(R.id.widget_forecast_temp_hi_two, "H:"
                + WeatherViewAdapter.getTemperatureString(weather.getWeatherValue("hightemperature3"), degreeUnit) + '\u00B0');
        view.setTextViewText(R.id.widget_forecast_temp_low_two, "L:"
                + WeatherViewAdapter.getTemperatureString(weather.getWeatherValue("lowtemperature3"), degreeUnit) + '\u00B0');
        
        String icon_day4 = weather.getWeatherValue("weathericonday4");
        if(icon_day4 == null || icon_day4.equals("")) {
            icon_day4 = "1";
        }
        iconCode = Integer.parseInt(icon_day4);
        forecast_id = WeatherViewAdapter.FORECAST_ICON_CODE_IMAGE_MAP[iconCode];
        view.setImageViewResource(R.id.widget_forecast_icon_three, WeatherViewAdapter.WEATHER_FORECAST_ICON[forecast_id]);
        day = weather.getWeatherValue("daycode4");
        view.setTextViewText(R.id.widget_forecast_day_three, WeatherViewAdapter.getLocaleDay(context, day));
        view.setTextViewText(R.id.widget_forecast_temp_hi_three, "H:"
                + WeatherViewAdapter.getTemperatureString(weather.getWeatherValue("hightemperature4"), degreeUnit) + '\u00B0');
        view.setTextViewText(R.id.widget_forecast_temp_low_three, "L:"
                + WeatherViewAdapter.getTemperatureString(weather.getWeatherValue("lowtemperature4"), degreeUnit) + '\u00B0');
        
        // UV text is padded to two digits and the level clamped for the icon: missing UV gives
        // level 0 and text "00"; "7" becomes "07"; "13" keeps its text but selects UV_ICON[11].
        String uv = weather.getWeatherValue("uvindex");
        int uv_level;
        if(uv != null && !uv.equals(""))
            uv_level = Integer.parseInt(uv, 10);
        else
            uv_level = 0;
        
        if(uv_level<10) {
            uv = "0" + uv_level;
        }
        
        if (uv_level > 11) {
            uv_level = 11;
        }
        
        // The percent sign is stripped only for parsing; padding is applied to the original
        // string, so "8%" becomes "08%".
        String humidity = weather.getWeatherValue("humidity");
        if (humidity != null && !humidity.equals("")) {
            int hum = Integer.parseInt(humidity.replace("%", ""), 10);
            if (hum < 10) {
                humidity = "0" + humidity;
            }
        }
        
        String wind_speed = weather.getWeatherValue("windspeed");
        wind_speed.replace("kph", "");
        wind_speed.replace("mph", "");
        // The value is converted to the chosen unit and then parsed as a whole number for padding,
        // so "7" becomes "07"; Integer.parseInt throws NumberFormatException on a non-integer
        // string.
        wind_speed = InformationView.getWindspeedString(wind_speed, windspeedUnit);
        if(wind_speed != null && !wind_speed.equals(""))
            if(Integer.parseInt(wind_speed, 10)<10)
                wind_speed = "0" + wind_speed;

        view.setImageViewResource(R.id.widget_uv_icon, InformationView.UV_ICON[uv_level]);
        view.setTextViewText(R.id.widget_uv, uv);
        view.setTextViewText(R.id.widget_humidity, humidity);
        // The suffix follows the preference value, 0 meaning kilometres per hour.
        if (windspeedUnit == 0) {
            view.setTextViewText(R.id.widget_wind, wind_speed + "kph");
        }
        else {
            view.setTextViewText(R.id.widget_wind, wind_speed + "mph");
        }
        
        // The update time is formatted in TimeUtil's default zone, not in the zone used for the
        // clock.
        String update = WeatherViewAdapter.getUpdateTimeString(context, weather, TimeUtil.getDefaultTimeZone());
        
        view.setTextViewText(R.id.widget_update_time, update);
    }
    
    /**
     * Returns the background for the record's condition and time of day. A live cached bitmap is
     * reused; otherwise one is decoded from a private file or built from drawables and cached
     * under the same id.
     */
    private static Bitmap getBackgroundImage(Context c, Weather weather) {
        Log.d(TAG, "getBackgroundImage");
        // File names join the theme package, a fixed size tag and the background id, so each theme
        // keeps separate files.
        String filename = mPackageName + "_widget_4x4_";        
        
        int id;
        if (weather != null) {
            // Choosing the id also sets mXmlPlugin for a theme package, which the margin lookup
            // below relies on.
            id = getBackgroundIdOfWeather(weather);
        }
        else {
            // With no record the sunny view type and day type 0 are used.
            id = getBackgroundId(1, 0);
        }
        Bitmap bg = null;

        SoftReference<Bitmap> softReference = sBgBitmaps.get(id);
        if (softReference != null) {
            bg = softReference.get();
        }
        if (bg == null || bg.isRecycled()) {
            filename = filename + id;
            
            File f = c.getFileStreamPath(filename);
            if (f.exists()) {
                f.delete();
            }
            
            // RGB_565 uses two bytes per pixel instead of four. On OutOfMemoryError a null is
            // cached, which the next call treats as a miss and retries.
            if (f.exists()) {
                Log.d(TAG, "Bitmap Exist, file=" + filename);
                final BitmapFactory.Options opts = new BitmapFactory.Options();
                opts.inPreferredConfig = Bitmap.Config.RGB_565;
                opts.inDither = true;
                Log.e(TAG, "get bitmap from file");
                try{
                    bg = BitmapFactory.decodeFile(f.getAbsolutePath(), opts);
                    saveBgIdAndBitmap(id, bg);
                }
                catch (OutOfMemoryError e) {
                    bg = null;
                    saveBgIdAndBitmap(id, bg);
                }
            } else {
                int[] offset = new int[2];
                // Built-in backgrounds take their crop offsets from resource arrays; a theme takes
                // them from its plugin for the current day type. Without a plugin the offset stays
                // {0, 0}.
                if(mPackageName.equals("com.sylerex.bgtweather") || mPackageName.equals("") || mPackageName == null){
                    offset = getBgOffsetOfWeather(c, weather);
                }
                else{               
                    int day_type = 0;
                    if (weather != null) {
                        day_type = WeatherViewAdapter.determineDayOrNight(weather);
                    }
                    if (mXmlPlugin != null) {
                        offset = mXmlPlugin.getWidgetViewMargin(3, day_type);
                    }
                    else {
                        Log.e(TAG, "xml plugin = null");
                    }
                }
                // Caches even a null result, so a failed build is retried on the next request
                // rather than kept.
                bg = createBackgroundImage(c, filename, id, offset);
                saveBgIdAndBitmap(id, bg);
            } 
        }
        else {
            Log.e(TAG, "get bitmap");
        }
        
        return bg;
    }
    
    /**
     * Recycles any still-live bitmap stored under the same id before replacing it, so the old
     * pixels are released immediately instead of waiting for the soft reference to clear.
     */
    private static void saveBgIdAndBitmap(int id, Bitmap bitmap) {
        SoftReference<Bitmap> softReference = sBgBitmaps.get(id);
        Bitmap bg = null;
        if (softReference != null) {
            bg = softReference.get();
        }
        if (bg != null && !bg.isRecycled()) {
            bg.recycle();
        }
        sBgBitmaps.put(id, new SoftReference<Bitmap>(bitmap));
    }
    
    /**
     * Vertical crop offsets indexed by view type, for day and night; loaded once from resources
     * and kept for the life of the process.
     */
    static int[] sDayOffsetYArray = null;
    static int[] sNightOffsetYArray = null;
    
    private static void loadOffsetYArray(Context context) {
        Resources resources = context.getResources();
        if (sDayOffsetYArray == null) {
            sDayOffsetYArray = resources.getIntArray(R.array.widget_4x2_bg_y_offset_day);
        }
        if (sNightOffsetYArray == null) {
            sNightOffsetYArray = resources.getIntArray(R.array.widget_4x2_bg_y_offset_night);
        }
    }
    
    /**
     * Builds a mask-sized image: picks the source drawable, scales it to cover the mask when
     * wider, crops at the offset, draws it on black, adds lightning for storms, then applies the
     * mask. Any exception or OutOfMemoryError makes it return null.
     */
    private static Bitmap createBackgroundImage(Context c, String filename, int id, int[] offset) {
        Log.e(TAG, "createBackgroundImage");
        try {
            BitmapDrawable d;
            Resources resources = c.getResources();
            if(mPackageName.equals("com.sylerex.bgtweather") || mPackageName.equals("") || mPackageName == null){
                Log.e(TAG, "get weather bg drawable:" + id );
                // For the built-in theme the id is one of this app's drawables.
                resources = c.getResources();
                d = (BitmapDrawable) resources.getDrawable( id );
            }
            else{           
                {
                    try{
                        
                        // For a theme the id belongs to the theme package, so the drawable is read
                        // through that package's Resources; if the package is gone the sunny day
                        // drawable is used instead.
                        Resources res = c.getPackageManager().getResourcesForApplication(mPackageName);
                        d = (BitmapDrawable) res.getDrawable(id);
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                        Log.e(TAG, "package name not found");
                        d = (BitmapDrawable) c.getResources().getDrawable( R.drawable.weather_bg_sunny_d );
                    } 
                } 
            }
            
            // The mask always comes from this app's resources, since resources is only reassigned
            // to the app's own Resources above.
            BitmapDrawable mask = (BitmapDrawable) resources.getDrawable(R.drawable.widget_4x4_mask_2);
            Bitmap maskBitmap = mask.getBitmap();        
            
            // The output takes the mask's size and starts black, so any part the crop does not
            // cover stays black before masking.
            Bitmap bitmap = Bitmap.createBitmap(maskBitmap.getWidth(), maskBitmap.getHeight(), Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.BLACK);
            
            float mask_height=(float)maskBitmap.getHeight(); 
            float mask_width=(float)maskBitmap.getWidth();
            float bg_width=(float)d.getBitmap().getWidth();
            float bg_height=(float)d.getBitmap().getHeight();
            
            Bitmap weather_bg_bitmap = null;
            // Scaling by the larger ratio keeps both sides at least mask size: a 400x400 mask over
            // an 800x600 source gives ratios 0.5 and about 0.667, so the source becomes about
            // 533x400. Sources no wider than the mask are used unscaled.
            float scale_w=(float)mask_width/bg_width;
            float scale_h=(float)mask_height/bg_height;
            if(bg_width>mask_width){
                float scale_size=Math.max(scale_w,scale_h);
                Matrix m = new Matrix(); 
                m.postScale(scale_size, scale_size,0,0);
                
                // If scaling fails weather_bg_bitmap stays null; the crop below then throws a
                // NullPointerException, which the outer catch turns into a null result.
                try{
                    weather_bg_bitmap = Bitmap.createBitmap(d.getBitmap(),
                            0, 
                            0, 
                            d.getBitmap().getWidth(), 
                            d.getBitmap().getHeight(), 
                            m, 
                            false);
                }
                catch(IllegalArgumentException e) { 
                    e.printStackTrace(); 
                }
                catch(OutOfMemoryError e){
                    e.printStackTrace();
                }
            }else{
                weather_bg_bitmap=d.getBitmap();
            }
            
            Bitmap bg = null;
            try{
                // The crop is at most mask size, and its offsets are pulled back so it stays
                // inside the right and bottom edges: a 533-wide source, width 400 and x offset 200
                // give 600, so x becomes 133.
                final int width = Math.min(maskBitmap.getWidth(), weather_bg_bitmap.getWidth());
                final int height = Math.min(maskBitmap.getHeight(), weather_bg_bitmap.getHeight());
                
                if(offset[0]+width>weather_bg_bitmap.getWidth()){
                    offset[0]=weather_bg_bitmap.getWidth()-width;
                }
                if(offset[1]+height>weather_bg_bitmap.getHeight()){
                    offset[1]=weather_bg_bitmap.getHeight()-height;
                }
                bg = Bitmap.createBitmap(weather_bg_bitmap,
                        offset[0], 
                        offset[1], 
                        width, 
                        height);
            }
            catch(IllegalArgumentException e) {
                e.printStackTrace(); 
            }
            
            // DST_IN keeps the pixels already on the canvas only where the mask is opaque, scaling
            // them by the mask's alpha.
            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
            p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
            Canvas canvas = new Canvas(bitmap);
            // Drawn with no paint, so the crop is copied as is before the mask shapes it.
            canvas.drawBitmap(bg, 0, 0, null);
            // Both sources can be recycled here because the canvas has already copied their pixels
            // into bitmap.
            // A crop or scale that covers the whole source returns the drawable's own bitmap,
            // which belongs to Resources and is left alone.
            if (bg != d.getBitmap()) {
                bg.recycle();
            }
            if (weather_bg_bitmap != d.getBitmap()) {
                weather_bg_bitmap.recycle();
            }
            
            // Stormy backgrounds get a lightning overlay: a piece of the lightning sprite, cropped
            // at a resource offset to the size of another mask, is drawn at a 4x4 offset before
            // masking, so the lightning is clipped along with the background.
            if(id == R.drawable.weather_bg_stormy_d || id == R.drawable.weather_bg_stormy_n) {
                int[] intArray = resources.getIntArray(R.array.widget_4x2_storm_offset);
                BitmapDrawable d1 = (BitmapDrawable) resources.getDrawable(R.drawable.weather_light_1_4);
                Bitmap maskBitmap2 = ((BitmapDrawable) resources.getDrawable(R.drawable.widget_4x2_msk)).getBitmap();                
                bg = Bitmap.createBitmap(d1.getBitmap(),
                        intArray[0], 
                        intArray[1], 
                        maskBitmap2.getWidth(), 
                        maskBitmap2.getHeight());
                int[] thunder_offset = resources.getIntArray(R.array.widget_4x4_storm_offset);
                canvas.drawBitmap(bg, thunder_offset[0], thunder_offset[1], null);
                Log.e("debg", "4x4 widget:w" + maskBitmap2.getWidth() + ",h:"+ maskBitmap2.getHeight());
                bg.recycle();
            } 
            
            // The mask is drawn last so that it clips everything drawn before it, including the
            // lightning.
            canvas.drawBitmap(mask.getBitmap(), 0, 0, p);
                        
            return bitmap;
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return null;
    }
    
    /**
     * Maps the record's icon code to a view type through WEATHER_ICON_CODE_VIEW_MAP and then to a
     * drawable id. A record without data or an out-of-range code uses code 1 with day type 0. The
     * record must not be null.
     */
    public static final int getBackgroundIdOfWeather(Weather weather){
        int icon_code = 1;
        int day_type = 0;
        
        if (weather.hasData()) {
            String weather_code = weather.getWeatherValue("weathericon");
            if(weather_code != null && !weather_code.equals(""))
                icon_code = Integer.parseInt(weather_code);
            
            day_type = WeatherViewAdapter.determineDayOrNight(weather);
        }
        if (icon_code < 0 || icon_code >= WeatherViewAdapter.WEATHER_ICON_CODE_VIEW_MAP.length) {
            icon_code = 1;
        }
        
        return getBackgroundId(WeatherViewAdapter.WEATHER_ICON_CODE_VIEW_MAP[icon_code], day_type);
    }
    
    /**
     * Gives the {x, y} crop offset for built-in backgrounds; unlike getBackgroundIdOfWeather it
     * accepts a null record, treating it like one without data.
     */
    public static final int[] getBgOffsetOfWeather(Context c, Weather weather) {
        int icon_code = 1;
        int day_type = 0;
        
        if (weather != null && weather.hasData()) {
            String weather_code = weather.getWeatherValue("weathericon");
            if(weather_code != null && !weather_code.equals(""))
                icon_code = Integer.parseInt(weather_code);
            
            day_type = WeatherViewAdapter.determineDayOrNight(weather);
        }
        loadOffsetYArray(c);
        // Any day type other than DAY selects the night offsets.
        int offsetYArray[] = day_type == WeatherViewAdapter.DAY ? sDayOffsetYArray : sNightOffsetYArray;
        if (icon_code < 0 || icon_code >= WeatherViewAdapter.WEATHER_ICON_CODE_VIEW_MAP.length) {
            icon_code = 1;
        } 
        int y = offsetYArray[WeatherViewAdapter.WEATHER_ICON_CODE_VIEW_MAP[icon_code]];
        // The x offset is a single resource value shared by all view types; only y varies.
        int x = c.getResources().getInteger(R.integer.widget_4x2_x_offset);
        
        return new int[] {x, y};
    }
    
    /**
     * Resolves a view type and day type to a drawable id. View types outside 1 to 6 become 1. A
     * theme package delegates to a plugin cached per view type, and leaves mXmlPlugin pointing at
     * it for the margin lookup that follows.
     */
    private static final int getBackgroundId(int viewtype, int day_type){
        int backgroundId = R.drawable.weather_bg_sunny_d;
        Log.d(TAG, "getBackgroundIdOfWeather2, packageName=" + mPackageName);
        if (viewtype < 1 || viewtype > 6) {
            viewtype = 1;
        }
        if(mPackageName.equals("com.sylerex.bgtweather") || mPackageName.equals("") || mPackageName == null){
            switch (viewtype) {
            case 1:
                backgroundId = (day_type == WeatherViewAdapter.DAY)? R.drawable.weather_bg_sunny_d : R.drawable.weather_bg_sunny_n;
                break;
            case 2:
                backgroundId = (day_type == WeatherViewAdapter.DAY)? R.drawable.weather_bg_partly_d : R.drawable.weather_bg_partly_n;
                break;
            case 3:
                backgroundId = (day_type == WeatherViewAdapter.DAY)? R.drawable.weather_bg_cloudy_d : R.drawable.weather_bg_cloudy_n;
                break;
            case 4:
                backgroundId = (day_type == WeatherViewAdapter.DAY)? R.drawable.weather_bg_rainy_d : R.drawable.weather_bg_rainy_n;
                break;
            case 5:
                backgroundId = (day_type == WeatherViewAdapter.DAY)? R.drawable.weather_bg_snowy_d : R.drawable.weather_bg_snowy_n;
                break;
            case 6:
                backgroundId = (day_type == WeatherViewAdapter.DAY)? R.drawable.weather_bg_stormy_d : R.drawable.weather_bg_stormy_n;
                break;
            default:
                backgroundId = (day_type == WeatherViewAdapter.DAY)? R.drawable.weather_bg_sunny_d : R.drawable.weather_bg_sunny_n;
                break;
            }
        } else {
            if (sPlugin != null && !sPlugin.isEmpty()) {
                // A cache miss returns null, so a new plugin is built for that view type below.
                mXmlPlugin = sPlugin.get(viewtype);
            }
            if(mXmlPlugin == null){
                // Depends on mContext having been set by an earlier entry point.
                mXmlPlugin = new XmlWeatherWidgetViewPlugin(mContext, mPackageName, viewtype);
                sPlugin.put(viewtype, mXmlPlugin);
                Log.e(TAG, "new plugin=" + mXmlPlugin);
            }
            backgroundId = mXmlPlugin.getBackgroundId(day_type);
            
        }
        return backgroundId;
    }
    
    /**
     * Calls init first so the layout id reflects the current 12/24-hour setting.
     */
    public static RemoteViews getWidgetView(Context context) {
        init(context);
        RemoteViews views = new RemoteViews(context.getPackageName(), getLayoutId());
        return views;
    }
    
    /**
     * Looks for an installed clock app among a fixed list of launcher activities and, when one
     * exists, makes the clock area open it.
     */
    private static void launchAlarmClockAp(Context context, RemoteViews view) {
        PackageManager packageManager = context.getPackageManager();
        Intent alarmClockIntent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER); 

        /** Clock implementations: */
        final String[][] clockImpls = new String[][] {
                {"HTC Alarm Clock", "com.htc.android.worldclock", "com.htc.android.worldclock.WorldClockTabControl"},
                {"Froyo Nexus Alarm Clock", "com.google.android.deskclock", "com.android.deskclock.DeskClock"},
                {"Moto Blur Alarm Clock", "com.motorola.blur.alarmclock",  "com.motorola.blur.alarmclock.AlarmClock"},
                {"Samsung Alarm Clock", "com.sec.android.app.clockpackage","com.sec.android.app.clockpackage.ClockPackage"},
                {"Standar Alarm Clock", "com.android.deskclock", "com.android.deskclock.AlarmClock"} };
        boolean foundClockImpl = false;
        
        // Every entry is probed and each match replaces the previous component, so the last
        // installed entry in the list wins.
        for(int i=0; i < clockImpls.length; i++) {
            String s = clockImpls[i][0];
            String packageName = clockImpls[i][1];
            String className = clockImpls[i][2];
            try {
                ComponentName cn = new ComponentName(packageName, className);
                // getActivityInfo throws NameNotFoundException for an activity that is not
                // installed; that entry is then skipped.
                packageManager.getActivityInfo(cn, PackageManager.GET_META_DATA);
                alarmClockIntent.setComponent(cn);
                alarmClockIntent.setClassName(packageName, className);
                foundClockImpl = true;
            } catch (PackageManager.NameNotFoundException e) {
                
            }
        }
        
        // With no match the clock area gets no click target.
        if(foundClockImpl){
            PendingIntent p = PendingIntent.getActivity(context, 0, alarmClockIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            view.setOnClickPendingIntent(R.id.widget_clock, p);
        }

    }
}
