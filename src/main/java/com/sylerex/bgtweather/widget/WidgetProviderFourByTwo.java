/*
 * Drives a 4x2 home-screen weather widget: for each widget id it looks up the weather url stored
 * for it, loads that Weather record, fills a RemoteViews with clock, current conditions, a
 * three-day forecast and a masked background bitmap, then pushes the views to the
 * AppWidgetManager. onReceive also handles widget deletion, a time-zone acknowledgement that
 * redraws widgets bound to GPS weather, and a manual refresh that starts the weather service.
 * Formatters, the theme package name, per-view-type theme plugins and background bitmaps keyed by
 * drawable id are kept in static fields shared by all widgets. A theme change detected in
 * updateFourByTwoWidget drops the cached bitmaps and plugins. updateFormatters, reached through
 * init, must run before any clock text is formatted, and getLayoutId depends on the 24-hour flag
 * it sets.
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

public class WidgetProviderFourByTwo extends AppWidgetProvider {
	/**
	 * Reloaded from resources on every updateAppWidget call and indexed directly by the current
	 * weathericon code in createNewWidgetView.
	 */
	public static String[] Weather_Description;
	private static final String TAG="4x2_Widget";

	/**
	 * Plugin chosen by the last getBackgroundId call for a non-built-in theme; getBackgroundImage
	 * reads it for crop margins right after that call has set it.
	 */
	private static XmlWeatherWidgetViewPlugin mXmlPlugin;
	/**
	 * Theme plugins cached by view type (1 to 6 after clamping in getBackgroundId); cleared when
	 * the theme package changes.
	 */
	private static Hashtable<Integer, XmlWeatherWidgetViewPlugin> sPlugin = new Hashtable<Integer, XmlWeatherWidgetViewPlugin>();
	/**
	 * Theme package used by the last update; an empty value or the app's own package means the
	 * built-in drawables are used.
	 */
	private static String mPackageName = "";

	/**
	 * Set only by updateFormatters; it stays false until that runs, which selects the 12-hour
	 * layout and AM/PM labels.
	 */
	private static boolean is24HourFormat = false;

	private static DateFormat s24TimeFormat = null;

	private static DateFormat sTimeFormatter = null;

	/**
	 * First zone seen for GPS-bound weather; later calls compare against it without replacing it.
	 */
	private static TimeZone mCurrentZone = null;
	
	/**
	 * Background bitmaps keyed by drawable resource id, held softly so the collector can reclaim
	 * them; a cleared or recycled entry is rebuilt on the next request.
	 */
	private static Hashtable<Integer, SoftReference<Bitmap>> sBgBitmaps = new Hashtable<Integer, SoftReference<Bitmap>>();
	/**
	 * Loaded lazily by loadOffsetYArray, indexed by view type, and not reset on theme change.
	 */
	static int[] sDayOffsetYArray = null;
	static int[] sNightOffsetYArray = null;

	
	/**
	 * Last context seen; getBackgroundId uses it to build theme plugins.
	 */
	private static Context mContext;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		
		final String action = intent.getAction();
		// Deletion is handled here and returns before super.onReceive, so onDeleted runs once per
		// broadcast, only when the extra is present.
		if("android.appwidget.action.APPWIDGET_DELETED".equals(action)){
			Bundle extras = intent.getExtras();
			if (extras != null && extras.containsKey(AppWidgetManager.EXTRA_APPWIDGET_ID)) {
				final int appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID);
				onDeleted(context, new int[] { appWidgetId });
				return;
			}
		}
		else if("com.sylerex.action.TIMEZONE_CHANGE_ACKNOWLEDGED".equals(action)){
			WidgetStore widgetStore = new WidgetStore(context);
			// Only 4x2 widgets whose stored weather is the GPS entry need their clock redrawn for
			// a new zone.
			ArrayList<Integer> wid = widgetStore.getWidgetIdOfWeatherAndType("GPS", WidgetConstant.TYPE_4X2);
			if(wid != null && !wid.isEmpty()){
				// One RemoteViews is reused for every id in the loop, so fields written for one
				// widget carry into the next unless overwritten.
				RemoteViews remoteView = new RemoteViews(context.getPackageName(), getLayoutId());
				int degreeUnit = getDegreeUnit(context);
				for(Integer i : wid){
					updateFourByTwoWidget(context, AppWidgetManager.getInstance(context), remoteView, i, degreeUnit, true, true,true);
				}
			}
		}
		
		else if("com.sylerex.action.WIDGET_UPDATE_WEATHER".equals(action)){
			// Asks the weather service for a fresh download, then shows the updating message at
			// once.
			Intent serviceIntent = new Intent("com.sylerex.bgtweather.service.WeatherService").setPackage("com.sylerex.bgtweather");
			serviceIntent.putExtra("update_type", "UPDATE");
			context.startService(serviceIntent);
			
			int layout = getLayoutId();
			RemoteViews appWidgetViews=new RemoteViews(context.getPackageName(), layout);
			//widget view update
			AppWidgetManager appWidgetManager=AppWidgetManager.getInstance(context);
			ComponentName componentName=new ComponentName(context, WidgetProviderFourByTwo.class);
            
            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(componentName);
	        String message = context.getResources().getString(R.string.message_updating);
            for(int i=0;i<appWidgetIds.length;++i){
            	appWidgetViews.setTextViewText(R.id.widget_update_time, message);
            	// partiallyUpdateAppWidget merges only the update-time text, leaving the rest of
            	// each widget as it was.
            	AppWidgetManager.getInstance(context).partiallyUpdateAppWidget(appWidgetIds[i], appWidgetViews);
            }
		}
		// Standard widget actions fall through to the base class, which dispatches them to
		// onUpdate, onEnabled and the other callbacks.
		super.onReceive(context, intent);
		
	}
	public static int getDegreeUnit(Context context){
		
		SharedPreferences sharedPreferences =
		context.getSharedPreferences("SylerexWeatherPrefsFile", Context.MODE_PRIVATE);
		// Returns 0 when the preference has never been written; the value is passed unchanged to
		// getTemperatureString.
		int degreeUnit=sharedPreferences.getInt("degree", 0);
		return degreeUnit;
	}

	@Override  
	public void onEnabled(Context context) {
		
		mContext = context;
		SharedPreferences setting = context.getSharedPreferences("SylerexWeatherPrefsFile", Context.MODE_PRIVATE);
		// Records the current theme so the first updateFourByTwoWidget call does not treat it as a
		// change.
		mPackageName = setting.getString("curr_theme_package", "");
		
		Intent intent = new Intent("com.sylerex.bgtweather.service.WeatherService").setPackage("com.sylerex.bgtweather");
		context.startService(intent);
	}

	@Override  
    public void onDisabled(Context context){ 
        Log.d(TAG, "widget disabled!");
    }

	@Override  
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds){
    	Log.d(TAG, "widget update!");
    	mContext = context;
    	int degreeUnit = getDegreeUnit(context);
        final int N = appWidgetIds.length;

        // Update each requested appWidgetId, each with a RemoteViews of its own, so a widget
        // with no stored url is not pushed the fields written for an earlier one.
        for (int i = 0; i < N; i++) {
            int appWidgetId = appWidgetIds[i];
            // getWidgetView runs init first, so the layout matches the 24-hour setting.
            RemoteViews remoteViews = getWidgetView(context);
            updateFourByTwoWidget(context, appWidgetManager, remoteViews, appWidgetId, degreeUnit, true, true,false);
        }
        
        // The service is started after the views are pushed, so widgets show stored data while new
        // data loads.
        Intent intent = new Intent("com.sylerex.bgtweather.service.WeatherService").setPackage("com.sylerex.bgtweather");
        
		context.startService(intent);
    
    }
	@Override
	public void onDeleted(Context context, int [] appWidgetIds) {
		// The log reads appWidgetIds[0], so an empty array throws ArrayIndexOutOfBoundsException
		// before any row is deleted.
		Log.d(TAG, "widget delete! counts:"+appWidgetIds.length+",id:"+appWidgetIds[0]);
		WidgetStore widgetStore = new WidgetStore(context);
	    int n = appWidgetIds.length;
	    for (int i=0; i<n; i++) {
	    	widgetStore.deleteWidget(appWidgetIds[i]);
	    }
	}
	private static void init(Context context)
	{
		// Formatters are built once; later 24-hour changes take effect only when updateFormatters
		// is called directly.
		if (sTimeFormatter == null) {
			updateFormatters(context);
		}
	}
	
	public static void updateFormatters(Context context) {
        mContext = context;
        boolean oldIs24 = is24HourFormat;
        is24HourFormat = android.text.format.DateFormat.is24HourFormat(context);
        boolean formatChanged = oldIs24 ^ is24HourFormat;

        // "hh" gives 01 to 12 for 12-hour display; s24TimeFormat below always yields the 00 to 23
        // hour used to choose between AM and PM.
        String format = is24HourFormat ? "HH:mm" : "hh:mm";
        // The formatters are created without a zone; updateAppWidgetTime sets one before each use.
        sTimeFormatter = new SimpleDateFormat(format);
        s24TimeFormat = new SimpleDateFormat("HH");
    }
	
    public static int getLayoutId(){	
    	Log.e(TAG, "get layout id");
    	// Depends on is24HourFormat, so calls made before updateFormatters always return the
    	// 12-hour layout.
    	return (is24HourFormat) ? R.layout.widget_4x2_layout_24 : R.layout.widget_4x2_layout;
    }
	/**
	 * Builds a fixed-offset zone from the weather's hour offset, preferring currentGmtOffset and
	 * falling back to the timeZone field; null weather or any malformed number yields the device
	 * default zone.
	 */
	private static TimeZone getTimeZone(Weather weather){
		TimeZone result=null;
		if(weather!=null){
			float currentGmtOffset=0;
			try{
				
				String gmtOffset=weather.getWeatherValue("currentGmtOffset");
					
				if(gmtOffset!=null&&!gmtOffset.equals("")){
					currentGmtOffset=Float.parseFloat(gmtOffset);
				}else{
					String timeZone=weather.getWeatherValue("timeZone");
					String obsDaylight=weather.getWeatherValue("obsDaylight");
					if(timeZone!=null&&!timeZone.equals("")){
						float mTimeZone=Float.parseFloat(timeZone);
						// obsDaylight is still parsed, so a malformed value takes the
						// NumberFormatException path to the default zone even though
						// currentGmtOffset takes only the base timeZone value.
						if(obsDaylight!=null&&!obsDaylight.equals("")){
							float mObsDaylight=Float.parseFloat(obsDaylight);
							float withDaylight=mTimeZone+mObsDaylight;
						}
						currentGmtOffset=mTimeZone;
					}
				}

			}catch(NumberFormatException errorDataException){
				result = TimeZone.getDefault();
				return result;
			}
			
			// The id labels the fractional part of the hours times 100: 5.5 gives "GMT+05:50" and
			// -3.5 gives "GMT-03:50"; formatting uses only the numeric offset below.
			DecimalFormat decimalFormat = new DecimalFormat("00");
			String timeZoneId = "GMT";
			timeZoneId += (currentGmtOffset >= 0) ? '+' : '-';
			timeZoneId += decimalFormat.format(Math.abs((int)currentGmtOffset));
			timeZoneId += ':';
			timeZoneId += decimalFormat.format(Math.abs((int)((currentGmtOffset-(int)currentGmtOffset)*100)));
			
			// Hours to milliseconds: 5.5 gives 19800000 ms (5 h 30 min), -3.5 gives -12600000 ms.
			int offset = (int)(currentGmtOffset*60*60*1000);
			result = new SimpleTimeZone(offset, timeZoneId);
		}
		else{
			result = TimeZone.getDefault();
				}
		return result;
	}
	/**
	 * Resolves the widget's stored url, resets theme caches when the theme changed, redraws the
	 * clock and weather, and always ends with a full updateAppWidget, even when no url is stored
	 * and the views were not filled.
	 */
	public static void updateFourByTwoWidget(Context context, AppWidgetManager appWidgetManager, RemoteViews remoteViews, int appWidgetId, int degreeUnit, boolean isTimeZoneChange, boolean isDataPrepared,boolean isDismissNotify) {
		WeatherStore weatherStore = new WeatherStore(context);
		WidgetStore widgetStore = new WidgetStore(context);
		String url = widgetStore.getWeatherUrlOfWidgetAndType(appWidgetId, WidgetConstant.TYPE_4X2);
		
		
		mContext = context;
		SharedPreferences sharedPrefs = context.getSharedPreferences("SylerexWeatherPrefsFile", Context.MODE_PRIVATE);
		String packageName = sharedPrefs.getString("curr_theme_package", "");

		// The cached bitmaps and plugins were built from the previous theme's resources, so they
		// are recycled and dropped before new ones are made.
		if(!mPackageName.equals(packageName)){
			
			if(sBgBitmaps != null && !sBgBitmaps.isEmpty()){
				Enumeration<SoftReference<Bitmap>> e = sBgBitmaps.elements();
				Log.e(TAG, "change theme, sBgBitmap clear");
				while(e.hasMoreElements()){
					Bitmap tempBitmap = e.nextElement().get();
					if(tempBitmap != null && !tempBitmap.isRecycled()){
						tempBitmap.recycle();
					}
				}
				sBgBitmaps.clear();
			}
			if(sPlugin != null && !sPlugin.isEmpty()){
				sPlugin.clear();
			}
			mXmlPlugin = null;
		}
		
		mPackageName = packageName;
		
		if(url!=null){
			Weather weather = weatherStore.getWeatherByUrl(url);
			// Both callers pass true, so the clock is redrawn on every update from them.
			if(isTimeZoneChange){
				updateAppWidgetTime(context, appWidgetManager, remoteViews, weather, appWidgetId);
			}
			updateAppWidget(context, appWidgetManager, remoteViews, weather, appWidgetId, degreeUnit);
		}
		else{
			
			Log.e("debug","url is null");
		}
		// Tell the AppWidgetManager to perform an update on the current app widget
		appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
		
	}
	/**
	 * Sets clock date, time and AM/PM labels in the weather's zone; it returns false on every
	 * path.
	 */
	private static boolean updateAppWidgetTime(Context context, AppWidgetManager appWidgetManager, RemoteViews remoteViews, Weather weather, int appWidgetId){
		boolean dataReplaced = false;
		// A missing weather record or id -1 blanks the clock fields instead.
		if(weather!=null && appWidgetId != -1){

			// Makes sure sTimeFormatter and s24TimeFormat exist before they are used below.
			init(context);
			TimeZone tz=null;
			long now = System.currentTimeMillis();
    		
			Date date=new Date(now);
			if(weather.hasData()){
				tz = getTimeZone(weather);
			}else{
				tz = TimeZone.getDefault();
			}

			if (weather != null && WeatherManager.isGPSUrl(weather.getUrl())) {
				if (mCurrentZone == null) {
					mCurrentZone = tz;
				} else { // detect old and new is the same rule and same observer daylight.				   
					if (!(mCurrentZone.hasSameRules(tz) && mCurrentZone.inDaylightTime(date) == tz.inDaylightTime(date))) {
					}
				}
			}
					    
			// The formatters are static and shared by all widgets, so each widget's zone is set
			// here immediately before formatting.
			TimeUtil.getDateFormatter().setTimeZone(tz);
			sTimeFormatter.setTimeZone(tz);
			s24TimeFormat.setTimeZone(tz);
			
			// "E" yields the short weekday name, appended after the date.
			SimpleDateFormat dateFormatterOfWeek = new SimpleDateFormat("E");
			dateFormatterOfWeek.setTimeZone(tz);
			String day_of_week = dateFormatterOfWeek.format(date);

	        remoteViews.setTextViewText(R.id.clock_date, TimeUtil.getDateFormatter().format(date)+" "+day_of_week);
	        remoteViews.setTextViewText(R.id.clock_time, sTimeFormatter.format(date));
	        
	        if(!is24HourFormat){
	        	remoteViews.setTextViewText(R.id.clock_am, "AM");
	        	remoteViews.setTextViewText(R.id.clock_pm, "PM");
				// The 00 to 23 hour picks the active half: at 13 the PM label gets #252525 and AM
				// gets #808080.
				String sHour = s24TimeFormat.format(date);
				int iHour=Integer.parseInt(sHour);
				if(iHour<12){
					remoteViews.setTextColor(R.id.clock_pm, Color.parseColor("#808080"));
					remoteViews.setTextColor(R.id.clock_am, Color.parseColor("#252525"));
				}
				else{
					remoteViews.setTextColor(R.id.clock_pm, Color.parseColor("#252525"));
					remoteViews.setTextColor(R.id.clock_am, Color.parseColor("#808080"));
				}

	        }
		}
		else{	
			remoteViews.setTextViewText(R.id.clock_date, "");
			remoteViews.setTextViewText(R.id.clock_time, "");
			if(!is24HourFormat ){
				remoteViews.setTextViewText(R.id.clock_am, "");
				remoteViews.setTextViewText(R.id.clock_pm, "");
			}                                      
		}
		return dataReplaced;
	}

	/**
	 * Fills the weather part of the views and wires tap actions; id -1 leaves the views untouched.
	 */
	static void updateAppWidget(Context context,AppWidgetManager appWidgetManager,RemoteViews remoteViews,Weather weather,int appWidgetId,int degreeUnit){
		mContext = context;
		Weather_Description = context.getResources().getStringArray(R.array.weather_type_description);
		Log.e(TAG,"updateAppWidget, appWidgetId:"+appWidgetId);
		if(appWidgetId == -1){
			return;
		}
		
        // Runs even for null weather, which falls back to the view type 1 background; a null
        // bitmap leaves the previous image in place.
        Bitmap bitmap = getBackgroundImage(context, weather);
        if(bitmap != null){
        	remoteViews.setBitmap(R.id.widget_image, "setImageBitmap", bitmap);
        }
		
        // Three states: data present gives the full view, a record without data shows the loading
        // text, and no record shows the removed text.
        if(weather != null && weather.hasData()){
        	createNewWidgetView(context, weather, remoteViews,  degreeUnit);
        }else if(weather != null){
        	setWeatherLoadingView(context, remoteViews);
        }else{
        	
        	setWeatherRemovedView(context, remoteViews);
			WeatherStore weatherStore = new WeatherStore(context);
			// Used only to give the tap actions below a target.
			weather = weatherStore.getWeatherAtId(0);
        }
			
		if (weather != null) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			String url = weather.getUrl();
			intent.setData(Uri.parse("weather://weather/url?"+url));
			
			PendingIntent weatherPendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			remoteViews.setOnClickPendingIntent(R.id.widget_image, weatherPendingIntent);
			
			// This broadcast comes back to onReceive's refresh branch.
			Intent intentUpdate = new Intent("com.sylerex.action.WIDGET_UPDATE_WEATHER");
			PendingIntent updatePendingIntent = PendingIntent.getBroadcast(context, 0, intentUpdate, PendingIntent.FLAG_UPDATE_CURRENT);
			remoteViews.setOnClickPendingIntent(R.id.widget_update_icon, updatePendingIntent);
			
			launchAlarmClockAp(context, remoteViews);
		}
	
	}
	private static void setWeatherLoadingView(Context context,RemoteViews remoteViews){
	    
		String loading = context.getString(R.string.message_loading_current);
		remoteViews.setTextViewText(R.id.widget_cityname, loading);
	}
	private static void setWeatherRemovedView(Context context,RemoteViews remoteViews){
	    	
		String removed = context.getString(R.string.widget_removed);
		remoteViews.setTextViewText(R.id.widget_cityname, removed);
		remoteViews.setTextViewText(R.id.widget_temp, "");
		remoteViews.setTextViewText(R.id.widget_hi, "");
		remoteViews.setTextViewText(R.id.widget_low, "");
		remoteViews.setTextViewText(R.id.widget_forecast_day_one, "");
		remoteViews.setTextViewText(R.id.widget_forecast_day_two, "");
		remoteViews.setTextViewText(R.id.widget_forecast_day_three, "");
		remoteViews.setTextViewText(R.id.widget_description, "");
		remoteViews.setTextViewText(R.id.widget_update_time, "");
		
	}
	/**
	 * A null city or state is concatenated as the text "null" in the city line.
	 */
	private static void createNewWidgetView(Context context, Weather weather, RemoteViews remoteViews, int degreeUnit) {
		
		String city = weather.getWeatherValue("city");
		city += ", ";
		city += weather.getWeatherValue("state");
		
		remoteViews.setTextViewText(R.id.widget_cityname, city);
		
		remoteViews.setTextViewText(R.id.widget_temp, 
				WeatherViewAdapter.getTemperatureString(weather.getWeatherValue("temperature"), degreeUnit)+'\u00B0');
		remoteViews.setTextViewText(R.id.widget_hi, 
				"H:" + WeatherViewAdapter.getTemperatureString(weather.getWeatherValue("hightemperature1"), degreeUnit)+'\u00B0');
		remoteViews.setTextViewText(R.id.widget_low, 
				"L:" + WeatherViewAdapter.getTemperatureString(weather.getWeatherValue("lowtemperature1"), degreeUnit)+'\u00B0');
		
		
		int icon_code;
		short forecast_id;
		String daycode;
		String str;
		
		
		int type = 0;
		
		// An empty icon code selects description 0; a non-numeric code throws
		// NumberFormatException and a code outside the description array throws
		// ArrayIndexOutOfBoundsException, as no range check is made here.
		str=weather.getWeatherValue("weathericon");
		if(str==null||str.equals("")){
			type=0;
		}else {
			type=Integer.parseInt(str);
		}
		String description1 = Weather_Description[type];
		remoteViews.setTextViewText(R.id.widget_description, description1);
		
		// Forecast days 2 to 4 default to icon code 1, then map through
		// FORECAST_ICON_CODE_IMAGE_MAP to an index into WEATHER_FORECAST_ICON.
		str=weather.getWeatherValue("weathericonday2");
		if(str==null||str.equals("")){
			icon_code=1;
		}else{
			icon_code = Integer.parseInt(str);
		}

		forecast_id = WeatherViewAdapter.FORECAST_ICON_CODE_IMAGE_MAP[icon_code];
		remoteViews.setImageViewResource(R.id.widget_forecast_icon_one, 
				WeatherViewAdapter.WEATHER_FORECAST_ICON[forecast_id]);  
		
		daycode=weather.getWeatherValue("daycode2");
		remoteViews.setTextViewText(R.id.widget_forecast_day_one, 
				WeatherViewAdapter.getLocaleDay(context, daycode));
		
		str=weather.getWeatherValue("weathericonday3");
		if(str==null||str.equals("")){
			icon_code=1;
		}else{
			icon_code = Integer.parseInt(str);
		}
		forecast_id = WeatherViewAdapter.FORECAST_ICON_CODE_IMAGE_MAP[icon_code];
		remoteViews.setImageViewResource(R.id.widget_forecast_icon_two, 
				WeatherViewAdapter.WEATHER_FORECAST_ICON[forecast_id]);  
		
		daycode=weather.getWeatherValue("daycode3");
		remoteViews.setTextViewText(R.id.widget_forecast_day_two, 
				WeatherViewAdapter.getLocaleDay(context, daycode));

		str=weather.getWeatherValue("weathericonday4");
		if(str==null||str.equals("")){
			icon_code=1;
		}else{
			icon_code = Integer.parseInt(str);	
		}
		forecast_id = WeatherViewAdapter.FORECAST_ICON_CODE_IMAGE_MAP[icon_code];
		remoteViews.setImageViewResource(R.id.widget_forecast_icon_three, 
				WeatherViewAdapter.WEATHER_FORECAST_ICON[forecast_id]);  
		
		daycode=weather.getWeatherValue("daycode4");
		remoteViews.setTextViewText(R.id.widget_forecast_day_three, 
				WeatherViewAdapter.getLocaleDay(context, daycode));
		
		// The update time uses TimeUtil's default zone, not the zone derived from the weather.
		String updateDate = WeatherViewAdapter.getUpdateTimeString(context, weather, TimeUtil.getDefaultTimeZone());
		remoteViews.setTextViewText(R.id.widget_update_time, updateDate); 
	}
	

	/**
	 * Returns the background for the weather's view type and day or night state, from the soft
	 * cache when possible, otherwise from a stored file or a newly composed image.
	 */
	private static Bitmap getBackgroundImage(Context context,Weather weather){
		// File name is theme package, "_widget_4x2_" and the drawable id.
		String filename = mPackageName+"_widget_4x2_";	
		int backgroundId;
		Bitmap bitmap = null;
		if(weather!=null){
			backgroundId=getBackgroundIdOfWeather(weather);
		}else{
			// Without weather, view type 1 with day_night 0 is used.
			backgroundId=getBackgroundId(1, 0);
		}
		Log.d(TAG, "getBackgroundImage Exist, id:"+backgroundId);
		SoftReference<Bitmap> bitmapRef = sBgBitmaps.get(backgroundId);
		if(bitmapRef != null){
			bitmap = bitmapRef.get();
		}

		// A cleared reference or a recycled bitmap counts as a miss.
		if(bitmap != null && !bitmap.isRecycled()){
			Log.e(TAG, "getBackgroundImage, bitmap exist");
		}else{
			filename+=backgroundId;
			File bgFile = context.getFileStreamPath(filename);
			
			if(bgFile.exists()){
				bgFile.delete();
			}
			
			if(bgFile.exists()){
				Log.d(TAG, "Bitmap Exist, file="+filename);
				BitmapFactory.Options o = new BitmapFactory.Options();

				o.inPreferredConfig = Bitmap.Config.RGB_565;
				o.inDither = true;
				try{
					bitmap = BitmapFactory.decodeFile(bgFile.getAbsolutePath(), o);
					saveBgIdAndBitmap(backgroundId, bitmap);
				}catch(OutOfMemoryError e){
					bitmap = null;
					saveBgIdAndBitmap(backgroundId, bitmap);
				}
			}else{
				int[] offsets = new int[2];
				// Built-in theme offsets come from resource arrays; for other themes the plugin
				// set by getBackgroundId supplies margins, and without one the offsets stay {0,
				// 0}.
				if(mPackageName.equals("com.sylerex.bgtweather") || mPackageName.equals("")|| mPackageName == null){
					offsets = getBgOffsetOfWeather(context,weather);
				}else{
					int day_night=0;
					if(weather!=null){
						day_night=WeatherViewAdapter.determineDayOrNight(weather);
					}
					if(mXmlPlugin!=null){
						offsets =mXmlPlugin.getWidgetViewMargin(2,day_night);
					}
					else{
						Log.e(TAG, "xml plugin = null");
					}
				}
				// A null result is cached too; its reference then reads null, so the next request
				// composes again.
				bitmap = createBackgroundImage(context, filename, backgroundId, offsets);
				saveBgIdAndBitmap(backgroundId, bitmap);
			}
		}

		return bitmap;
	}
	
	/**
	 * Recycles any live bitmap already held for the id before storing the new reference.
	 */
	private static void saveBgIdAndBitmap(int backgroundId, Bitmap bitmap){
		SoftReference<Bitmap> old = sBgBitmaps.get(backgroundId);
		Bitmap oldBitmap = null;
		if(old != null){
			oldBitmap = old.get();
		}
		
		if(oldBitmap != null && !oldBitmap.isRecycled()){
			oldBitmap.recycle();
		}
		
		sBgBitmaps.put(backgroundId, new SoftReference<Bitmap>(bitmap));
	}
	
	private static void loadOffsetYArray(Context context){
		Resources res = context.getResources();
		if(sDayOffsetYArray == null){
			sDayOffsetYArray = res.getIntArray(R.array.widget_4x2_bg_y_offset_day);
		}
		if(sNightOffsetYArray == null){
			sNightOffsetYArray = res.getIntArray(R.array.widget_4x2_bg_y_offset_night);
		}
	}
	
	/**
	 * Crops the source drawable at the offsets to the mask's size, draws it on a black canvas,
	 * overlays lightning for stormy backgrounds, then applies the mask; any exception or
	 * OutOfMemoryError returns null.
	 */
	private static Bitmap createBackgroundImage(Context context, String filename, int backgroundId, int[] offsets){
		Bitmap result=null;

		try{
			Resources res = context.getResources();
			
			BitmapDrawable bitmapDrawable;
			// res stays the app's resources in both branches, so the mask and storm layer always
			// come from the app, while a theme supplies only the background; a missing theme
			// package falls back to the sunny day drawable.
			if(mPackageName.equals("com.sylerex.bgtweather") || mPackageName.equals("")|| mPackageName == null){
				res=context.getResources();	
				bitmapDrawable=(BitmapDrawable) res.getDrawable(backgroundId);
			}
			else{
				try {
					Resources  themeResources = context.getPackageManager().getResourcesForApplication(mPackageName);	
					bitmapDrawable=(BitmapDrawable) themeResources.getDrawable(backgroundId);
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
					Log.e(TAG, "package name not found");
					bitmapDrawable=(BitmapDrawable) context.getResources().getDrawable(R.drawable.weather_bg_sunny_d);
				}	
			}
			BitmapDrawable maskBitmap = (BitmapDrawable) res.getDrawable(R.drawable.widget_4x2_msk);
			
			Bitmap mask = maskBitmap.getBitmap();
			Bitmap target = Bitmap.createBitmap(mask.getWidth(), mask.getHeight(), Bitmap.Config.ARGB_8888);
			// Black shows wherever the crop leaves the canvas uncovered.
			target.eraseColor(Color.BLACK);
		
			 Log.e("debg", "bitmap width="+bitmapDrawable.getBitmap().getWidth()+"; mask width="+mask.getWidth()+",x:"+offsets[0]);
			Bitmap bgBitmap;
			
			try {
				bgBitmap = null;

				// Offsets are pulled back so the crop fits: a 800 px source, 400 px mask and x
				// offset 500 gives x 400. A source smaller than the mask makes the offset
				// negative, createBitmap throws, bgBitmap stays null, and the draw below fails
				// into the outer catch, returning null.
				if(offsets[0]+mask.getWidth()>bitmapDrawable.getBitmap().getWidth()){
					offsets[0]=bitmapDrawable.getBitmap().getWidth()-mask.getWidth();
				}
				if(offsets[1]+mask.getHeight()>bitmapDrawable.getBitmap().getHeight()){
					offsets[1]=bitmapDrawable.getBitmap().getHeight()-mask.getHeight();;
				}
				
				bgBitmap = Bitmap.createBitmap(
						bitmapDrawable.getBitmap(), offsets[0], offsets[1], mask.getWidth(), mask.getHeight()
						);
			} catch (IllegalArgumentException e1) {
				e1.printStackTrace();
				bgBitmap = null;
			}

			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);     
			// DST_IN keeps what is already drawn and scales its alpha by the mask's alpha, so the
			// mask trims the composed image to its shape.
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
			Canvas canvas = new Canvas(target);
			
			canvas.drawBitmap(bgBitmap, 0, 0, null);
			// A crop of the whole source is the drawable's own bitmap, which belongs to Resources.
			if (bgBitmap != bitmapDrawable.getBitmap()) {
				bgBitmap.recycle();
			}
			
			
			// Stormy backgrounds get a lightning layer cropped at fixed offsets from
			// widget_4x2_storm_offset, sized to the mask.
			if(backgroundId==R.drawable.weather_bg_stormy_d || backgroundId==R.drawable.weather_bg_stormy_n){	
				int offset[]=res.getIntArray(R.array.widget_4x2_storm_offset);
				bitmapDrawable=(BitmapDrawable)res.getDrawable(R.drawable.weather_light_1_4);
				bgBitmap = Bitmap.createBitmap(
						bitmapDrawable.getBitmap(), offset[0], offset[1], mask.getWidth(), mask.getHeight()
						);
				
				canvas.drawBitmap(bgBitmap, 0, 0, null);
				bgBitmap.recycle();
			}
			
			// The mask is drawn last so it trims both the background and the lightning layer.
			canvas.drawBitmap(mask, 0, 0, paint);
			
			result=target;
			
		}catch (OutOfMemoryError error){
			error.printStackTrace();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
		
		return result;
	}  
	
	/**
	 * Maps the weathericon code to a view type and day or night state; weather must be non-null,
	 * an empty or out-of-range code becomes 1, and a non-numeric code throws
	 * NumberFormatException.
	 */
	public static final int getBackgroundIdOfWeather(Weather weather){
		int type=1;
		String str;
		int day_night=0;

        if (weather.hasData())
        { 
			str=weather.getWeatherValue("weathericon");
			if(str==null||str.equals("")){
				type=1;
			}else {
				type=Integer.parseInt(str);
			}
	        day_night=WeatherViewAdapter.determineDayOrNight(weather);
        }
		if(type < 0 || type >= WeatherViewAdapter.WEATHER_ICON_CODE_VIEW_MAP.length){
			type=1;
		}
		return getBackgroundId(WeatherViewAdapter.WEATHER_ICON_CODE_VIEW_MAP[type], day_night);
		
	}

	/**
	 * X comes from a single integer resource; Y is read from the day or night array at the mapped
	 * view type, so both arrays must cover every value in WEATHER_ICON_CODE_VIEW_MAP.
	 */
	public static final int[] getBgOffsetOfWeather(Context context, Weather weather){
		int icon_code = 1;
		int daynight=0;

		if (weather!=null && weather.hasData())
		{ 
			String iconCode = weather.getWeatherValue("weathericon");
			if(iconCode!=null && !(iconCode.equals("")))
			{
				icon_code = Integer.parseInt(iconCode);
			}
			daynight = WeatherViewAdapter.determineDayOrNight(weather);
		}
		loadOffsetYArray(context);
		int[] offset_y_array = (daynight == WeatherViewAdapter.DAY) ? sDayOffsetYArray : sNightOffsetYArray;
		if(icon_code < 0 || icon_code >= WeatherViewAdapter.WEATHER_ICON_CODE_VIEW_MAP.length){
			icon_code=1;
		}
		
		int offsetY=offset_y_array[WeatherViewAdapter.WEATHER_ICON_CODE_VIEW_MAP[icon_code]];
		int offsetX=context.getResources().getInteger(R.integer.widget_4x2_x_offset);
		int[] ints={offsetX, offsetY};
		return ints;
		
	}

	/**
	 * Clamps the view type to 1 to 6, then picks a built-in day or night drawable, or asks the
	 * theme plugin for this view type.
	 */
	private static final int getBackgroundId(int viewtype,int daynight){
		int backgroundId=R.drawable.weather_bg_sunny_d;
		Log.d(TAG,"getBackgroundIdOfWeather2, packageName="+mPackageName);
		if(viewtype<1||viewtype>6){
			viewtype=1;
		}
		if(mPackageName.equals("com.sylerex.bgtweather") || mPackageName.equals("")|| mPackageName == null ){
			switch(viewtype){
				case 1:				
					backgroundId=(daynight == WeatherViewAdapter.DAY)?R.drawable.weather_bg_sunny_d:R.drawable.weather_bg_sunny_n;
				break;
				case 2:
					backgroundId=(daynight == WeatherViewAdapter.DAY)?R.drawable.weather_bg_partly_d:R.drawable.weather_bg_partly_n;
				break;
				case 3:
					backgroundId=(daynight == WeatherViewAdapter.DAY)?R.drawable.weather_bg_cloudy_d:R.drawable.weather_bg_cloudy_n;
				break;
				case 4:
					backgroundId=(daynight == WeatherViewAdapter.DAY)?R.drawable.weather_bg_rainy_d:R.drawable.weather_bg_rainy_n;
				break;
				case 5:
					backgroundId=(daynight == WeatherViewAdapter.DAY)?R.drawable.weather_bg_snowy_d:R.drawable.weather_bg_snowy_n;
				break;
				case 6:
					backgroundId=(daynight == WeatherViewAdapter.DAY)?R.drawable.weather_bg_stormy_d:R.drawable.weather_bg_stormy_n;
				break;
				default:
				 	backgroundId=(daynight == WeatherViewAdapter.DAY)? R.drawable.weather_bg_sunny_d:R.drawable.weather_bg_sunny_n;
				}
		}
		
		else{
			if(sPlugin!=null&&!sPlugin.isEmpty()){
			// Leaves mXmlPlugin pointing at this view type's plugin, which getBackgroundImage
			// reads right after.
			mXmlPlugin= sPlugin.get(viewtype);
			}
			if(mXmlPlugin==null){			
				// A new plugin is built once per view type per theme and kept in sPlugin until the
				// theme changes.
				mXmlPlugin=new XmlWeatherWidgetViewPlugin(mContext,mPackageName, viewtype);
				sPlugin.put(viewtype, mXmlPlugin);
				Log.e(TAG, "new plugin="+mXmlPlugin);
			}

			backgroundId=mXmlPlugin.getBackgroundId(daynight);
		}
		
		return backgroundId;
	}
	
	public static RemoteViews getWidgetView(Context ctx)
	{
		init(ctx);
		RemoteViews remoteViews = new RemoteViews(ctx.getPackageName(), getLayoutId());
		return remoteViews;
	}
	
	/**
	 * Probes a fixed table of clock app components; the loop does not stop at a match, so the last
	 * installed entry in the table is the one launched.
	 */
	private static void launchAlarmClockAp(Context context, RemoteViews remoteViews){
		PackageManager pkgM = context.getPackageManager();
		Intent intent=new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		String[][] ClockImpls={
								{"HTC Alarm Clock","com.htc.android.worldclock","com.htc.android.worldclock.WorldClockTabControl"},
								{"Froyo Nexus Alarm Clock","com.google.android.deskclock","com.android.deskclock.DeskClock"},
								{"Moto Blur Alarm Clock","com.motorola.blur.alarmclock","com.motorola.blur.alarmclock.AlarmClock"},
								{"Samsung Alarm Clock","com.sec.android.app.clockpackage","com.sec.android.app.clockpackage.ClockPackage"},
								{"Standar Alarm Clock","com.android.deskclock","com.android.deskclock.AlarmClock"},
							  };
		boolean foundClockImpl=false;
		for(int i=0;i<ClockImpls.length;i++){
			String clockImplname = ClockImpls [i][0];
			String packageName   = ClockImpls [i][1];
			String className   = ClockImpls [i][2];
			try{
                ComponentName cn=new ComponentName(packageName, className);
                // getActivityInfo throws NameNotFoundException when the component is not
                // installed, which skips that entry.
                pkgM.getActivityInfo(cn, PackageManager.GET_META_DATA);
                intent.setComponent(cn);
                intent.setClassName(packageName, className);
				foundClockImpl=true;
			}catch(PackageManager.NameNotFoundException e){
				
			}

		}
		
		// With no match, the clock area gets no tap action.
		if(foundClockImpl){
			PendingIntent p = PendingIntent.getActivity (context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			remoteViews.setOnClickPendingIntent(R.id.widget_clock, p);
		}
		
	}
}
