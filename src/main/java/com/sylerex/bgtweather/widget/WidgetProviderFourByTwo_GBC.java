/*
 * Draws a 4x2 home-screen widget that shows a clock for the stored weather location's time zone,
 * with city name and temperature over a background picked from the current weather. Each widget id
 * is mapped through WidgetStore to a weather URL, and the Weather record is then read from
 * WeatherStore. The background is the chosen weather drawable, taken from the app or from a theme
 * package, cropped at per-weather offsets and clipped by a mask. The results are cached by
 * drawable id in a static table. Static fields carry the theme package, 24-hour flag, formatters
 * and plugins between calls, and a change of theme package found at update time drops the cached
 * bitmaps and plugins.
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
 * All state is static, so every instance and every call shares the caches and formatters below.
 */
public class WidgetProviderFourByTwo_GBC extends AppWidgetProvider {
    private static final String TAG = "4x2_GBC_Widget";
    /**
     * Plugin for the view type most recently passed to getBackgroundId under an external theme;
     * getBackgroundImage reads it right after that call to get crop margins.
     */
    private static XmlWeatherWidgetViewPlugin mXmlPlugin;
    /**
     * Theme plugins keyed by view type 1..6, filled lazily in getBackgroundId and emptied when the
     * theme package changes.
     */
    private static Hashtable<Integer, XmlWeatherWidgetViewPlugin> sPlugin = new Hashtable<Integer, XmlWeatherWidgetViewPlugin>();
    /**
     * Last context handed to a public entry point; getBackgroundId uses it to build plugins
     * because it takes no context of its own.
     */
    private static Context mContext;
    /**
     * Theme package in use; "" or the app's own package selects the built-in drawables, anything
     * else is loaded as a foreign package's resources.
     */
    private static String mPackageName = "";
    /**
     * Set only by updateFormatters; until then it is false, so getLayoutId returns the 12-hour
     * layout.
     */
    private static boolean is24HourFormat = false;

    /**
     * Hour-only formatter ("HH", 00-23) used to decide between the AM and PM labels.
     */
    private static DateFormat s24TimeFormat = null;
    private static DateFormat sTimeFormatter = null;

    /**
     * First zone seen for a GPS-based weather record.
     */
    private static TimeZone mCurrentZone = null;

    /**
     * Background bitmaps keyed by drawable resource id; soft references let the garbage collector
     * drop them under memory pressure, after which they are rebuilt.
     */
    private static Hashtable<Integer, SoftReference<Bitmap>> sBgBitmaps = new Hashtable<Integer, SoftReference<Bitmap>>();
    public static final String ACTION_TIMEZONE_CHANGE_ACKNOWLEDGED =
            "com.sylerex.action.TIMEZONE_CHANGE_ACKNOWLEDGED";
    public static String[] Weather_Description;
    /**
     * Handles deletion itself and returns early, so super.onReceive does not dispatch the same
     * deletion to onDeleted a second time. A time zone acknowledgement refreshes only GPS-bound
     * widgets of this type; all other actions fall through to the standard dispatch.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(action) ) {
            Bundle extras = intent.getExtras();
            if (extras != null && extras.containsKey(AppWidgetManager.EXTRA_APPWIDGET_ID)) {
                int appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID);
                onDeleted(context, new int[]{ appWidgetId });
                return;
            }
        } else if ( ACTION_TIMEZONE_CHANGE_ACKNOWLEDGED.equals(action) ) {
            WidgetStore ws = new WidgetStore(context);
            // Only widgets bound to the "GPS" weather entry change zone with the device's
            // location, so only they are redrawn here.
            ArrayList<Integer> list =  ws.getWidgetIdOfWeatherAndType("GPS", WidgetConstant.TYPE_4X2_GBC);
            if (list != null && !list.isEmpty()) {
                // One RemoteViews is reused for every listed id, and its layout follows
                // is24HourFormat as it stands, which may still be the default false if no
                // formatter update has run yet.
                RemoteViews view = new RemoteViews(context.getPackageName(),getLayoutId());
                int unit = getDegreeUnit(context);
                for (int id : list) {
                    updateFourByTwoWidget(context, AppWidgetManager.getInstance(context), view,
                            id, unit, true, true, true);
                }
            }
        }
        super.onReceive(context, intent);
    }

    /**
     * Reads the temperature unit index stored under "degree", 0 when unset; the value is passed
     * unchanged to WeatherViewAdapter.getTemperatureString.
     */
    public static int getDegreeUnit(Context context) {
        int unit = 0;
        SharedPreferences settings = context.getSharedPreferences("SylerexWeatherPrefsFile",
                Context.MODE_PRIVATE);
        unit = settings.getInt("degree", 0);
        return unit;
    }

    /**
     * Captures the theme package before the first draw and starts the weather service with an
     * explicit package so the intent resolves to this app.
     */
    @Override
    public void onEnabled(Context context) {
        mContext = context;
        SharedPreferences settings = context.getSharedPreferences("SylerexWeatherPrefsFile", Context.MODE_PRIVATE);
        mPackageName = settings.getString("curr_theme_package", "");

        Intent i = new Intent("com.sylerex.bgtweather.service.WeatherService").setPackage("com.sylerex.bgtweather");
        context.startService(i);
    }

    @Override
    public void onDisabled(Context context) {
    }

    /**
     * Redraws each listed widget with time and weather and no forced dismissal, then starts the
     * weather service so fresh data can arrive.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Log.d(TAG,"widget update!");
        mContext = context;
        int unit = getDegreeUnit(context);
        final int N = appWidgetIds.length;
        for (int i=0; i<N; i++) {
            int appWidgetId = appWidgetIds[i];
            // A view of its own for each widget, so one with no stored URL gets none of another's
            // fields.
            RemoteViews view = getWidgetView(context);
            updateFourByTwoWidget(context, appWidgetManager, view, appWidgetId,
                    unit, true, true, false);
        }
        Intent i = new Intent("com.sylerex.bgtweather.service.WeatherService").setPackage("com.sylerex.bgtweather");
        context.startService(i);
    }

    /**
     * Removes each widget's row from WidgetStore; widget ids not in the store are passed to
     * deleteWidget all the same.
     */
    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        WidgetStore ws = new WidgetStore(context);
        for (int i=0; i<appWidgetIds.length; i++) {
              ws.deleteWidget(appWidgetIds[i]);
        }
    }

    /**
     * Builds the formatters once; later changes of the device's 24-hour setting are seen only when
     * updateFormatters is called directly.
     */
    private static void init(Context context) {
        if (sTimeFormatter == null) {
            updateFormatters(context);
        }
    }

    /**
     * Recreates both formatters from the device's 24-hour setting; callers then need a fresh
     * RemoteViews from getLayoutId because the layout depends on the same flag.
     */
    public static void updateFormatters(Context context) {
        mContext = context;
        // XOR with the old flag: isLayoutChanged ends true only when the setting differs from the
        // previous call, for example false then true.
        boolean isLayoutChanged = is24HourFormat;
        is24HourFormat = android.text.format.DateFormat.is24HourFormat(context);
        isLayoutChanged ^= is24HourFormat;
        String format = "hh:mm";   // 12 hour;
        if (is24HourFormat) {
            format = "HH:mm";       // 24 hour;
        }
        sTimeFormatter = new SimpleDateFormat(format);
        s24TimeFormat = new SimpleDateFormat("HH");
    }

    /**
     * Picks between two layouts by the flag set in updateFormatters, so a view built before that
     * call may use the wrong one.
     */
    public static int getLayoutId(){
    	  Log.e(TAG, "get layout id");
        return is24HourFormat ? R.layout.widget_4x2_gbc_layout_24 : R.layout.widget_4x2_gbc_layout;
    }

    /**
     * Builds a fixed-offset zone from the record's "timeZone" hours value, with no daylight-saving
     * rules; a null record gives the device default, and a value that does not parse as a float
     * also gives the default.
     */
    private static TimeZone getTimeZone(Weather weather) {
        TimeZone tz;
        if (weather != null) {
            float timeZone = 0.0f;
            try {
                String timeZoneStr = null;
                if ((timeZoneStr != null) && (!timeZoneStr.equals("")) ) {
                    timeZone = Float.parseFloat(timeZoneStr);
                } else {
                    timeZoneStr = weather.getWeatherValue("timeZone");
                    String dayLight = weather.getWeatherValue("obsDaylight");
                    if (timeZoneStr != null && !timeZoneStr.equals("")) {
                        timeZone = Float.parseFloat(timeZoneStr);
                        if (dayLight != null && !dayLight.equals("")) {
                            // daylight offset is validated but not applied
                            float dayLightInt = Float.parseFloat(dayLight);
                        }
                    }
                }
            } catch (NumberFormatException e) {
                return TimeZone.getDefault();
            }

            // Example: "-3" gives sign '-', hours "03" and fraction "00", so the id is "GMT-03:00"
            // and the raw offset is -3 * 3,600,000 = -10,800,000 ms.
            DecimalFormat format = new DecimalFormat("00");
            String timeZoneString = "GMT";
            timeZoneString += timeZone >= 0.0f ? '+' : '-';
            timeZoneString += format.format(Math.abs((int)timeZone));
            timeZoneString += ':';
            timeZoneString += format.format(Math.abs((int)((timeZone - (int)timeZone) * 100.0f)));
            timeZone = timeZone * 60.0f * 60.0f * 1000.0f;
            tz = new SimpleTimeZone((int) timeZone, timeZoneString);
        } else {
            tz = TimeZone.getDefault();
        }
        return tz;
    }

    /**
     * Looks up the widget's weather URL, resets the theme caches if the theme package changed,
     * fills the view with clock and weather, and always pushes the view to the manager. The
     * updateWeather and forceDismissNotify flags are accepted from callers but this method does
     * not read them.
     */
    public static void updateFourByTwoWidget(Context context,
            AppWidgetManager manager, RemoteViews view,
            int widgetId, int unit, boolean updateTime, boolean updateWeather, boolean forceDismissNotify){
    	WeatherStore weatherStore = new WeatherStore(context);
    	WidgetStore widgetStore = new WidgetStore(context);
    	String url = widgetStore.getWeatherUrlOfWidgetAndType(widgetId, WidgetConstant.TYPE_4X2_GBC);
    	Log.e(TAG, "updateFourByTwoWidget:" + widgetId + ", type:" + 5 + ",url:" + url);
    	mContext = context;
    	SharedPreferences settings = context.getSharedPreferences("SylerexWeatherPrefsFile", Context.MODE_PRIVATE);
      String packageName = settings.getString("curr_theme_package", "");
      // The theme check has to run before updateAppWidget, because getBackgroundImage builds file
      // names and cache keys from mPackageName, and bitmaps or plugins left from the old theme
      // would be reused.
      if (!mPackageName.equals(packageName)) {
          if (sBgBitmaps != null && !sBgBitmaps.isEmpty()) {
              Enumeration<SoftReference<Bitmap>> enu = sBgBitmaps.elements();
              Log.e(TAG, "change theme, sBgBitmap clear");
              while(enu.hasMoreElements()) {
                  Bitmap bmp = enu.nextElement().get();
                  if (bmp != null && !bmp.isRecycled()) {
                      // Recycling frees pixel memory now instead of waiting for the soft
                      // references to clear; nothing may draw these bitmaps afterwards.
                      bmp.recycle();
                  }
              }
              sBgBitmaps.clear();
          }
          if (sPlugin != null && !sPlugin.isEmpty()) {
        	  sPlugin.clear();
          }
          mXmlPlugin = null;
      }
      mPackageName = packageName;
    	// A URL can map to no record, in which case weather is null and the helpers below show
    	// cleared clock fields and the removed message.
    	if (url != null) {
    		Weather weather = weatherStore.getWeatherByUrl(url);

	          if (updateTime) {
	        	  updateAppWidgetTime(context, manager, view, weather, widgetId);
	          }
                updateAppWidget(context, manager, view, weather, widgetId, unit);
    	} else {
    		Log.e("debug", "url is null");
    	}
	    // The view is pushed even when no URL is stored, so the widget gets whatever fields the
	    // view already holds.
	    manager.updateAppWidget(widgetId, view);
    }

	/**
	 * Writes date, time and AM/PM labels for the record's zone, or blanks them when there is no
	 * record or the id is -1; it returns false in every case.
	 */
	private static boolean updateAppWidgetTime(Context context, AppWidgetManager appWidgetManager, RemoteViews view, Weather weather, int appWidgetId) {

		if(weather != null && (appWidgetId != -1)) {
	          init(context);
	          long time = System.currentTimeMillis();
	          Date d = new Date(time);
	          TimeZone tz;
	          // A record without data has no usable zone fields, so the device zone is used
	          // instead.
	          if (weather.hasData()) {
	              tz = getTimeZone(weather);
	          } else {
	              tz = TimeZone.getDefault();
	          }
	          if(weather != null) {
	        	  if (WeatherManager.isGPSUrl(weather.getUrl())) {
		              // Only the first GPS zone is stored; later differing zones pass through this
		              // check without changing mCurrentZone.
		              if (mCurrentZone == null) {
		                  mCurrentZone = tz;
		              } else {
		                  if (!mCurrentZone.hasSameRules(tz)
		                          || mCurrentZone.inDaylightTime(d) != tz.inDaylightTime(d)) {
		                  }
		              }
	        	  }
	          }
	          
	          // The date formatter from TimeUtil is shared, so setting its zone here also affects
	          // any other code that formats with it afterwards.
	          TimeUtil.getDateFormatter().setTimeZone(tz);
	          sTimeFormatter.setTimeZone(tz);
	          s24TimeFormat.setTimeZone(tz);
	          // Weekday name in the device's default locale, appended after the date, for example
	          // a date followed by a short day name.
	          SimpleDateFormat df = new SimpleDateFormat("E");
	          df.setTimeZone(tz);
	          String day_of_week = df.format(d);
	          view.setTextViewText(R.id.clock_date, TimeUtil.getDateFormatter().format(d)+" "+day_of_week);
	          view.setTextViewText(R.id.clock_time, sTimeFormatter.format(d));
	          // am/pm start
	          if (!is24HourFormat) {
	              view.setTextViewText(R.id.clock_am, "AM");
	              view.setTextViewText(R.id.clock_pm, "PM");
	              String time_ = s24TimeFormat.format(d);
	              // Example: "09" parses to 9, below 12, so PM is cleared and AM is colored; "15"
	              // clears AM instead.
	              if(Integer.parseInt(time_) < 12) {
	                  view.setTextViewText(R.id.clock_pm, "");
	                  view.setTextColor(R.id.clock_am, Color.parseColor("#ff252525"));
	              } else {
	                  view.setTextViewText(R.id.clock_am, "");
	                  view.setTextColor(R.id.clock_pm, Color.parseColor("#ff252525"));
	              }
	          }
		} else {
			view.setTextViewText(R.id.clock_date, "");
			view.setTextViewText(R.id.clock_time, "");
            if (!is24HourFormat) {
                view.setTextViewText(R.id.clock_am, "");
                view.setTextViewText(R.id.clock_pm, "");
            }
		}
	      return false;
	  }

	 /**
	  * Sets background, text and click targets for one widget; an id of -1 leaves the view
	  * untouched. Three cases are handled: a record with data, a record still loading, and no
	  * record at all.
	  */
	 static void updateAppWidget(Context context, AppWidgetManager appWidgetManager, RemoteViews view, Weather weather, int appWidgetId, int unit) {
	        mContext = context;
	        // Reloaded on every call into a public static array that any class can read.
	        Weather_Description = context.getResources().getStringArray(R.array.weather_type_description);
	        Log.e("4x2_GBC_Widget", "updateAppWidget, appWidgetId:"+appWidgetId);
	        if(appWidgetId != -1) {

	        // Set only when a bitmap was produced, so a failed build keeps whatever image the view
	        // already holds.
	        Bitmap bg = getBackgroundImage(context, weather);
	        if (bg != null) {
	            view.setBitmap(R.id.widget_image, "setImageBitmap", bg);
	        }
	        if (weather != null && weather.hasData()) {
                 createNewWidgetView(context, weather, view, unit);
	        } else {
	        	if (weather != null) {
	        		setWeatherLoadingView(context, view);
	        	} else {
	        		// No record for this URL means the location was removed; the message replaces
	        		// the city and the temperature is blanked.
	        		setWeatherRemovedView(context, view);
	        		WeatherStore weatherStore = new WeatherStore(context);
	        		// Falls back to the record at id 0 so the tap targets can still be set; if
	        		// that is null too, no click handlers are attached.
	        		weather = weatherStore.getWeatherAtId(0);
	        	}
	        }
            
	        if(weather != null) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                Uri data = Uri.parse("weather://weather/url?" + weather.getUrl());
                i.setData(data);
                PendingIntent p = PendingIntent.getActivity(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
                view.setOnClickPendingIntent(R.id.widget_image, p);
                launchAlarmClockAp(context,view);
	          }
	        }
	    }
	    private static void setWeatherLoadingView(Context context, RemoteViews view) {
	        String loadingInfo= context.getString(R.string.message_loading_current);
	        view.setTextViewText(R.id.widget_cityname, loadingInfo);
	    }
	    private static void setWeatherRemovedView(Context context, RemoteViews view) {
	        String deletedInfo = context.getString(R.string.widget_removed);
	        view.setTextViewText(R.id.widget_cityname, deletedInfo);
	        view.setTextViewText(R.id.widget_temp, "");
	    }

	    /**
	     * Shows the stored city text and the temperature converted by the unit index with a degree
	     * sign appended; a missing city value is passed through as is.
	     */
	    private static void createNewWidgetView(Context context, Weather weather, RemoteViews view, int unit) {
	    	String html = weather.getWeatherValue("city");
	    	view.setTextViewText(R.id.widget_cityname, html);
	        String temp = WeatherViewAdapter.getTemperatureString(weather.getWeatherValue("temperature"), unit) + '\u00B0';
	        view.setTextViewText(R.id.widget_temp, temp);
	    }

	    /**
	     * Resolves the drawable id for the weather (sunny view type and day_type 0 when there is
	     * no record), returns a cached live bitmap for that id, and otherwise builds one and
	     * caches the result, null included.
	     */
	    private static Bitmap getBackgroundImage(Context context, Weather weather) {
	        String filename = mPackageName + "_widget_4x2_gbc_";
	        // getBackgroundIdOfWeather also sets mXmlPlugin under an external theme, which the
	        // margin lookup further down relies on.
	        int id;
	        if (weather != null) {
	            id = getBackgroundIdOfWeather(weather);
	        } else {
	            id = getBackgroundId(1, 0);
	        }
	        Bitmap bitmap = null;
	        Log.d(TAG, "getBackgroundImage Exist, id:" + id);
	        // Cache key is the drawable id alone, so widgets showing the same weather background
	        // share one bitmap.
	        SoftReference<Bitmap> bmpRef = sBgBitmaps.get(id);
	        // Reuse Bitmap
	        if (bmpRef != null) {
	            bitmap = bmpRef.get();
	        }
	        if (bitmap != null && !bitmap.isRecycled()) {
	            Log.e(TAG, "getBackgroundImage, bitmap exist");
	        } else {
	        filename += id;
	        File file =  context.getFileStreamPath(filename);
	        if (file.exists()) {
	        	file.delete();
	        }
	        if(file.exists()) {
                Log.d(TAG, "Bitmap Exist, file="+filename);
                // RGB_565 with dithering uses half the memory of ARGB_8888; an out-of-memory
                // failure caches null for this id.
                BitmapFactory.Options opts = new BitmapFactory.Options();
                opts.inPreferredConfig = Bitmap.Config.RGB_565;
                opts.inDither = true;
                try{
                	bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), opts);
                    saveBgIdAndBitmap(id, bitmap);
                } catch (OutOfMemoryError ome) {
                    bitmap = null;
                    saveBgIdAndBitmap(id, null);
                }
            } else {
                // Defaults to a zero offset, which is kept when an external theme has no plugin.
                int[] margin = new int[2];

                if (mPackageName.equals("com.sylerex.bgtweather") || mPackageName.equals("") || mPackageName == null) {
                    margin = getBgOffsetOfWeather(context, weather);
                } else {
                	int day_type = 0;
                	if (weather != null) {
                		day_type = WeatherViewAdapter.determineDayOrNight(weather);
                	}

                	// mXmlPlugin here is the plugin getBackgroundId just chose for this weather's
                	// view type, so the margins match the background id.
                	if (mXmlPlugin != null) {
                		margin = mXmlPlugin.getWidgetViewMargin(2, day_type);
                    } else {
                    	Log.e(TAG, "xml plugin = null");
                    }

                }
                // A null result is cached as well; since null is never treated as a hit, the next
                // call tries again.
                bitmap = createBackgroundImage(context, filename, id, margin);
                saveBgIdAndBitmap(id, bitmap);
            }
	      }

	        return  bitmap;
	    }

	    /**
	     * Replaces the cache entry for an id and recycles the bitmap it held, so any caller still
	     * holding that old bitmap must not draw it again.
	     */
	    private static void saveBgIdAndBitmap(int id,Bitmap bitmap) {
	        Bitmap oldbitmap = null;
            SoftReference<Bitmap> bmpRef = sBgBitmaps.get(id);
            if (bmpRef != null) {
                oldbitmap = bmpRef.get();
            }
            if (oldbitmap != null && !oldbitmap.isRecycled()) {
                 oldbitmap.recycle();
            }
            bmpRef = new SoftReference<Bitmap>(bitmap);
            sBgBitmaps.put(id, bmpRef);
	    }

	    /**
	     * Y crop offsets indexed by view type, loaded once from resources and then kept for the
	     * process lifetime.
	     */
	    static int[] sDayOffsetYArray = null;
	    static int[] sNightOffsetYArray = null;
	    private static void loadOffsetYArray (Context context) {
	    	Resources res = context.getResources();
	    	if (sDayOffsetYArray == null) {
	    		sDayOffsetYArray = res.getIntArray(R.array.widget_4x2_bg_y_offset_day);
	    	}
	    	if (sNightOffsetYArray == null) {
	    		sNightOffsetYArray = res.getIntArray(R.array.widget_4x2_bg_y_offset_night);
	    	}
	    }

	    /**
	     * Crops the source drawable to the mask's size at the given offset, adds an overlay for
	     * stormy ids, and clips the result by the mask's alpha; any exception or out-of-memory
	     * error returns null.
	     */
	    private static Bitmap createBackgroundImage(Context context, String filename, int id, int[] offset) {
	        try {
	        	Resources res = context.getResources();
	          BitmapDrawable drawable = null;
	          if (mPackageName.equals("com.sylerex.bgtweather") || mPackageName.equals("") || mPackageName == null) {
	            res = context.getResources();
	            drawable = (BitmapDrawable) res.getDrawable(id);
	          } else {
	        	// Theme drawables come from the theme package's own Resources, so the id must be
	        	// valid in that package; if the package is missing, the app's sunny-day drawable
	        	// is used.
	        	try {
	        		Resources themeRes = context.getPackageManager().getResourcesForApplication(mPackageName);
	        		drawable = (BitmapDrawable) themeRes.getDrawable(id);
				}
				catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
					Log.e(TAG, "package name not found");
					drawable = (BitmapDrawable)context.getResources().getDrawable(
							R.drawable.weather_bg_sunny_d);
				}
	          }
	          // The mask always comes from the app's resources, whatever the theme, and its size
	          // fixes the output size.
	          BitmapDrawable msk = (BitmapDrawable) res.getDrawable(R.drawable.widget_4x2_msk);
	          Bitmap nb = msk.getBitmap();

	          int widthMsk = nb.getWidth();
	          int heightMsk = nb.getHeight();

	          Bitmap output = Bitmap.createBitmap(widthMsk, heightMsk,Bitmap.Config.ARGB_8888);

	          Bitmap finalBitmap = null;
	          // Opaque black fill so any area the crop does not cover is still solid before
	          // masking.
	          output.eraseColor(0xFF000000);
	          try {
	          // Example: a 400x200 mask at offset {10, 120} needs a source at least 410x320;
	          // anything smaller throws, finalBitmap stays null, the draw below throws, and the
	          // outer catch returns null.
	          finalBitmap = Bitmap.createBitmap(drawable.getBitmap(), offset[0], offset[1],widthMsk, heightMsk);
	          } catch (IllegalArgumentException e) {
	          e.printStackTrace();
	          }

	          Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	          // DST_IN keeps the pixels already drawn only where the mask is opaque, scaling their
	          // alpha by the mask's alpha.
	          paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));

	          Canvas c = new Canvas(output);
	          c.drawBitmap(finalBitmap, 0, 0, null);
	          // A crop of the whole source is the drawable's own bitmap, which belongs to Resources.
	          if (finalBitmap != drawable.getBitmap()) {
	        	  finalBitmap.recycle();
	          }
	          // Compared against the app's ids, with crop offsets for the overlay from
	          // widget_4x2_storm_offset, which must fit its bitmap as above.
	          if (id == R.drawable.weather_bg_stormy_d || id == R.drawable.weather_bg_stormy_n) {
	        	  int[] light = res.getIntArray(R.array.widget_4x2_storm_offset);
	        	  Bitmap lightBitmap = null;
	        	  BitmapDrawable lightDrawable = (BitmapDrawable) res.getDrawable(R.drawable.weather_light_1_4);
	        	  lightBitmap = Bitmap.createBitmap(lightDrawable.getBitmap(), light[0], light[1], widthMsk, heightMsk);
	        	  c.drawBitmap(lightBitmap, 0, 0, null);
	        	  lightBitmap.recycle();
	          }
	          // The mask has to be drawn last so it clips both the background and the storm
	          // overlay.
	          c.drawBitmap(msk.getBitmap(),0,0,paint);
    		  
	          return output;
	        }catch(OutOfMemoryError ome) {
	        	ome.printStackTrace();
	          return null;
	        }catch (Exception e){
	        	e.printStackTrace();
	          return null;
	        }
	    }

	    /**
	     * Maps the record's icon code through WEATHER_ICON_CODE_VIEW_MAP to a view type and asks
	     * getBackgroundId for the drawable; a record without data uses icon 1 and day_type 0. A
	     * non-numeric icon value throws NumberFormatException to the caller.
	     */
	    public static  final int getBackgroundIdOfWeather(Weather weather) {
	        int day_type= 0;
	        int icon_code=1;
	        if (weather.hasData()) {
	            String weath_icon=weather.getWeatherValue("weathericon");
	            if(null!=weath_icon&&!weath_icon.equals(""))
	                icon_code=Integer.parseInt(weath_icon);
	            day_type = WeatherViewAdapter.determineDayOrNight(weather);
	        }
	        // Out-of-range codes fall back to 1, for example -2, or any code at or above the map's
	        // length.
	        if (icon_code < 0 || icon_code >= WeatherViewAdapter.WEATHER_ICON_CODE_VIEW_MAP.length) {
	        	icon_code = 1;
	        }
	        return getBackgroundId(WeatherViewAdapter.WEATHER_ICON_CODE_VIEW_MAP[icon_code], day_type);
	    }

	    /**
	     * Returns {x, y} crop offsets for built-in backgrounds: x is one integer resource shared
	     * by all weather, and y comes from the day or night array at the view type's index.
	     */
	    public static  final int[] getBgOffsetOfWeather(Context context, Weather weather) {
	        int day_type= 0;
	        int icon_code=1;
	        if (weather != null && weather.hasData()) {
	            String weath_icon=weather.getWeatherValue("weathericon");
	            if(null!=weath_icon&&!weath_icon.equals(""))
	                icon_code=Integer.parseInt(weath_icon);
	            day_type = WeatherViewAdapter.determineDayOrNight(weather);
	        }
	        loadOffsetYArray(context);
	        int[] offsetArray = sDayOffsetYArray;
	        // Any day_type other than DAY, including values meaning something else, selects the
	        // night offsets.
	        if (day_type != WeatherViewAdapter.DAY) {
	        	offsetArray = sNightOffsetYArray;
	        }
	        if (icon_code < 0 || icon_code >= WeatherViewAdapter.WEATHER_ICON_CODE_VIEW_MAP.length) {
	        	icon_code = 1;
	        }
	        // Example: icon code 1 looks up its view type in the map, and that view type then
	        // indexes the chosen array, so both arrays must be longer than the largest view type
	        // in the map.
	        int offsetY = offsetArray[WeatherViewAdapter.WEATHER_ICON_CODE_VIEW_MAP[icon_code]];
	        int widthOffset = context.getResources().getInteger(R.integer.widget_4x2_x_offset);

	        return new int[]{widthOffset, offsetY};
	    }

	    /**
	     * Returns a drawable id for view type 1..6 and a day or night value; under an external
	     * theme the id comes from the theme plugin, otherwise from the six built-in pairs.
	     */
	    private static final int getBackgroundId(int viewtype, int day_type) {
	    	int drawable = R.drawable.weather_bg_sunny_d;
	        Log.d(TAG, "getBackgroundIdOfWeather2, packageName="+mPackageName);

	        // Values outside 1..6 are treated as 1, so 0 or 9 give the sunny backgrounds.
	        if (viewtype < 1 || viewtype > 6) {
	        	viewtype = 1;
	        }

	        if ((!mPackageName.equals(""))
	                && (!mPackageName.equals("com.sylerex.bgtweather")) && mPackageName!= null) {
	            // xml plugin
	        	if (sPlugin != null && !sPlugin.isEmpty()) {
	        		// When sPlugin holds entries, this returns the plugin for this view type, or
	        		// null if none has been built for it yet.
	        		mXmlPlugin = sPlugin.get(viewtype);
	        	}

	            // After a theme change both mXmlPlugin and sPlugin are empty, so the first call
	            // builds and caches a plugin with mContext, which callers set beforehand.
	            if (mXmlPlugin == null) {
	                mXmlPlugin = new XmlWeatherWidgetViewPlugin(mContext, mPackageName, viewtype);
	                sPlugin.put(viewtype, mXmlPlugin);
	                Log.e(TAG, "new plugin=" + mXmlPlugin);
	            }
	            drawable = mXmlPlugin.getBackgroundId(day_type);
	        } else  {
	            // Each case picks the day drawable only when day_type equals DAY and the night
	            // drawable otherwise.
	            switch (viewtype) {
	            case 1:
	                drawable = (day_type == WeatherViewAdapter.DAY) ?
	                        R.drawable.weather_bg_sunny_d : R.drawable.weather_bg_sunny_n;
	                break;
	            case 2:
	                drawable = (day_type == WeatherViewAdapter.DAY) ?
	                        R.drawable.weather_bg_partly_d : R.drawable.weather_bg_partly_n;
	                break;
	            case 3:
	                drawable = (day_type == WeatherViewAdapter.DAY) ?
	                        R.drawable.weather_bg_cloudy_d : R.drawable.weather_bg_cloudy_n;
	                break;
	            case 4:
	                drawable = (day_type == WeatherViewAdapter.DAY) ?
	                        R.drawable.weather_bg_rainy_d : R.drawable.weather_bg_rainy_n;
	                break;
	            case 5:
	                drawable = (day_type == WeatherViewAdapter.DAY) ?
	                        R.drawable.weather_bg_snowy_d : R.drawable.weather_bg_snowy_n;
	                break;
	            case 6:
	                drawable = (day_type == WeatherViewAdapter.DAY) ?
	                        R.drawable.weather_bg_stormy_d : R.drawable.weather_bg_stormy_n;
	                break;
	            default:
	                drawable = (day_type == WeatherViewAdapter.DAY) ?
	                        R.drawable.weather_bg_sunny_d : R.drawable.weather_bg_sunny_n;
	                break;
	            }
	        }

	       return drawable;
	    }
	    /**
	     * Ensures the formatters, and so the 24-hour flag, are set before choosing the layout,
	     * unlike a direct getLayoutId call.
	     */
	    public static RemoteViews getWidgetView(Context context) {
	        init(context);
	        RemoteViews view = new RemoteViews(context.getPackageName(), getLayoutId());
	        return view;
	    }
	    /*
	     * Find the Alarm Clock Activity and launch it
	     * when the clock widget view is clicked
	     */
	    private static void launchAlarmClockAp(Context context, RemoteViews view ) {
	        // Checks each known clock activity in table order and keeps the last one installed,
	        // since the loop never stops early; tapping widget_clock then opens it.
	        final PackageManager pm = context.getPackageManager();
	        Intent alarmIntent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);

	        String[][] ClockImpls = new String[][] {
	        {"HTC Alarm Clock","com.htc.android.worldclock","com.htc.android.worldclock.WorldClockTabControl"},
	        {"Froyo Nexus Alarm Clock","com.google.android.deskclock","com.android.deskclock.DeskClock"},
	        {"Moto Blur Alarm Clock","com.motorola.blur.alarmclock","com.motorola.blur.alarmclock.AlarmClock"},
	        {"Samsung Alarm Clock", "com.sec.android.app.clockpackage","com.sec.android.app.clockpackage.ClockPackage"},
	        {"Standar Alarm Clock","com.android.deskclock", "com.android.deskclock.AlarmClock"} };

	        boolean foundClockImpl = false;

	        for(int i=0; i<ClockImpls.length;i++) {
	        String Clockinapp = ClockImpls[i][0];
	        String ClockPackage = ClockImpls[i][1];
	        String ClockActivity = ClockImpls[i][2];
	        try {
	        ComponentName cn = new ComponentName(ClockPackage, ClockActivity);
	            // getActivityInfo throws NameNotFoundException when the component is absent, and
	            // that skips the assignments below for this entry.
	            pm.getActivityInfo(cn, PackageManager.GET_META_DATA);
	            alarmIntent.setComponent(cn);
	            alarmIntent.setClassName(ClockPackage, ClockActivity);
	            foundClockImpl = true;
	        } catch (PackageManager.NameNotFoundException e) {
	        }
	        }

	        // With no clock found, no click handler is set for widget_clock; the view keeps any
	        // handler it already held.
	        if(foundClockImpl) {
	        PendingIntent p = PendingIntent.getActivity(context, 0, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	        view.setOnClickPendingIntent(R.id.widget_clock, p);
	        }

	  	  }
}
