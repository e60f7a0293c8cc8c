/*
 * Turns the key/value strings of a stored Weather record into what the screens show. It picks a
 * WeatherView or WeatherVideoView animation by weather type and by day or night, and fills an
 * InformationView with temperatures, three forecast days, the update time and the city. The
 * "weathericon" code indexes WEATHER_ICON_CODE_VIEW_MAP to get a view type, and
 * determineDayOrNight picks DAY or NIGHT from the sunrise, sunset and current time strings. That
 * pair is pushed to the view only when it changed. Static state is shared by every call: the theme
 * manager, which setThemeManager must supply before any view is built, the weakly held click
 * listeners, and the lazily loaded localized day-name arrays.
 */
package com.sylerex.bgtweather.accuweather;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;

import com.sylerex.bgtweather.MainActivity;
import com.sylerex.bgtweather.R;
import com.sylerex.bgtweather.service.Weather;
import com.sylerex.bgtweather.service.database.WeatherStore;
import com.sylerex.bgtweather.util.TimeUtil;
import com.sylerex.bgtweather.weatherview.InformationView;
import com.sylerex.bgtweather.weatherview.ThemeInfo;
import com.sylerex.bgtweather.weatherview.ThemeManager;
import com.sylerex.bgtweather.weatherview.WeatherVideoView;
import com.sylerex.bgtweather.weatherview.WeatherView;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.TimeZone;

public class WeatherViewAdapter 
{
	public static final String TAG = "bgtWeather.WeatherViewLoader";
	/**
	 * Passed to every view this class creates and read in updateInfoView for theme forecast icons;
	 * it stays null until setThemeManager runs.
	 */
	private static ThemeManager sThemeManager = null;
	
	/**
	 * These are the values determineDayOrNight returns, and they are handed to the views as their
	 * dayNight argument.
	 */
	public static final int DAY = 0;
	public static final int NIGHT = 1;
	
	// Maps an AccuWeather icon code (used as index) to a weather view type
	public static final short[] WEATHER_ICON_CODE_VIEW_MAP
	= {
		0, 1, 1, 2, 2, 2, 3, 3, 3, 0, // 0 - 9
		0, 3, 4, 4, 4, 6, 6, 6, 4, 5, // 10 - 19
		5, 5, 5, 5, 5, 5, 5, 0, 0, 5, // 20 - 29
		1, 1, 1, 1, 1, 2, 2, 2, 3, 4, // 30 - 39
		4, 6, 6, 5, 5,                // 40 - 44
	};
	
	// Maps an AccuWeather icon code (used as index) to a forecast icon image
	public static final short FORECAST_ICON_SUNNY = 0;
	public static final short FORECAST_ICON_PARTLY = 1;
	public static final short FORECAST_ICON_CLOUDY = 2;
	public static final short FORECAST_ICON_WINDY = 3;
	public static final short FORECAST_ICON_RAINY = 4;
	public static final short FORECAST_ICON_SNOWY = 5;
	public static final short FORECAST_ICON_STORMY = 6;
	public static final short FORECAST_ICON_HOT = 7;
	public static final short FORECAST_ICON_COLD = 8;
	/**
	 * Each entry is a FORECAST_ICON_* value, which in turn indexes WEATHER_FORECAST_ICON or a
	 * theme's forecastLogoMap; for example code 12 gives FORECAST_ICON_RAINY, slot 4, and so
	 * logo_rainy.
	 */
	public static final short[] FORECAST_ICON_CODE_IMAGE_MAP
	= {
		// 0 - 4
		FORECAST_ICON_SUNNY, FORECAST_ICON_SUNNY, FORECAST_ICON_SUNNY, FORECAST_ICON_PARTLY, FORECAST_ICON_PARTLY,
		// 5 - 9
		FORECAST_ICON_PARTLY, FORECAST_ICON_CLOUDY, FORECAST_ICON_CLOUDY, FORECAST_ICON_CLOUDY, FORECAST_ICON_SUNNY,
		// 10 - 14
		FORECAST_ICON_SUNNY, FORECAST_ICON_CLOUDY, FORECAST_ICON_RAINY, FORECAST_ICON_RAINY, FORECAST_ICON_RAINY,
		// 15 - 19
		FORECAST_ICON_STORMY, FORECAST_ICON_STORMY, FORECAST_ICON_STORMY, FORECAST_ICON_RAINY, FORECAST_ICON_SNOWY,
		// 20 - 24
		FORECAST_ICON_SNOWY, FORECAST_ICON_STORMY, FORECAST_ICON_SNOWY, FORECAST_ICON_SNOWY, FORECAST_ICON_SNOWY,
		// 25 - 29
		FORECAST_ICON_STORMY, FORECAST_ICON_SNOWY, FORECAST_ICON_SUNNY, FORECAST_ICON_SUNNY, FORECAST_ICON_SNOWY,
		// 30 - 34
		FORECAST_ICON_HOT, FORECAST_ICON_COLD, FORECAST_ICON_WINDY, FORECAST_ICON_SUNNY, FORECAST_ICON_SUNNY,
		// 35 - 39
		FORECAST_ICON_PARTLY, FORECAST_ICON_PARTLY, FORECAST_ICON_PARTLY, FORECAST_ICON_CLOUDY, FORECAST_ICON_RAINY,
		// 40 - 44
		FORECAST_ICON_RAINY, FORECAST_ICON_STORMY, FORECAST_ICON_STORMY, FORECAST_ICON_SNOWY, FORECAST_ICON_SNOWY,
	};
	
	/**
	 * Built-in forecast drawables, ordered so that each position equals its FORECAST_ICON_* value;
	 * used when the theme supplies no icon for that slot.
	 */
	public static final int[] WEATHER_FORECAST_ICON
	= {
		R.drawable.logo_sunny,
		R.drawable.logo_partly,
		R.drawable.logo_cloudy,
		R.drawable.logo_windy,
		R.drawable.logo_rainy,
		R.drawable.logo_snowy,
		R.drawable.logo_stormy,
		R.drawable.logo_hot,
		R.drawable.logo_cold,
	};
	

	/**
	 * Marker substrings searched for in the sunrise, time and sunset values before any clock
	 * arithmetic; a match forces DAY or NIGHT outright.
	 */
	private static final String[] DAY_TIME_STRINGS  = { "Cnst Ill" };
	private static final String[] NIGHT_TIME_STRINGS  = { "Cnst Dark", "No Rise" };
	
	/**
	 * English day names as they arrive in the "daycode" values. The position found here, with
	 * Sunday as 0, indexes WEEK_DAY_ARRAY, so the localized arrays are read in the same
	 * Sunday-first order.
	 */
	private static final String[] WEEK_DAY_CODE = { 
		"Sunday", 
		"Monday",
		"Tuesday",
		"Wednesday",
		"Thursday",
		"Friday",
		"Saturday" 
	};
	
	/**
	 * Localized day names, filled from resources by updateLocaleStrings, by
	 * resetDayStringByLocaleChanged, or lazily by getLocaleDay.
	 */
	public static String[] WEEK_DAY_ARRAY = null;
	public static String[] WEEK_DAY_ARRAY_FOR_WIDGET = null;
	
	/**
	 * Weak references, so holding a listener here does not keep its owner alive; get() can
	 * therefore return null once the owner is collected.
	 */
	private static WeakReference<View.OnClickListener> mUpdateListener = null;
	private static WeakReference<View.OnClickListener> mAccuListener = null;
	private static WeakReference<View.OnClickListener> mDetailListener = null;
	
	public final static void setThemeManager(ThemeManager manager)
	{
		sThemeManager = manager;
	}
	
	/**
	 * Updates an existing view in place. getWeatherView returns the same object when it is given a
	 * non-null view, so the reassignment below does not escape this method. A weather without data
	 * unloads the view's plugin instead.
	 */
	public final static void updateWeatherView(Context context, Weather weather, WeatherView view, boolean firstTime)
	{
		Log.d(TAG, "updateWeatherView");
		if (view != null) {
			if (weather.hasData()) {
				String tmp = weather.getWeatherValue("weathericon");
				// As in the getters below, an empty or missing icon value falls back to 1.
				int weatherIconCode = 1;
				if (tmp != null && !tmp.equals("")) {
					weatherIconCode = Integer.parseInt(tmp);
				}
				int dayNight = determineDayOrNight(weather);
				
				view = getWeatherView(context, WEATHER_ICON_CODE_VIEW_MAP[weatherIconCode], dayNight, view, firstTime);
			}
			else {
				Log.e(TAG, "weather doesn't has data!");
				view.unloadPlugin();
			}
		}
		else {
			Log.e(TAG, "old view = null");
		}
	}
	
	/**
	 * Same selection as updateWeatherView, but this one creates a view when none is given and
	 * returns it; weather is dereferenced directly, so it must not be null.
	 */
	public final static WeatherView getWeatherViewOfWeather(Context context, Weather weather, WeatherView view, boolean firstTime)
	{
		Log.d(TAG, "getWeatherViewOfWeather");
		WeatherView v = null;
		int weatherIconCode = 0;
		
		if (view == null) {
			v = new WeatherView(context, sThemeManager);
		}
		else {
			v = view;
		}
		
		if (weather.hasData()) {
			String tmp = weather.getWeatherValue("weathericon");
			if (tmp != null && !tmp.equals("")) {
				weatherIconCode = Integer.parseInt(tmp);
			} else {
				weatherIconCode = 1; 
			}
			
			int dayNight = determineDayOrNight(weather);
			
			v = getWeatherView(context, WEATHER_ICON_CODE_VIEW_MAP[weatherIconCode], dayNight, v, firstTime);
		}
		else {
			v.unloadPlugin();
		}
		
		return v;
	}
	
   /**
    * Video counterpart of getWeatherViewOfWeather; here a null weather is allowed and is treated
    * like one without data, which unloads the plugin.
    */
   public final static WeatherVideoView getVideoViewOfWeather(Context context, Weather weather, WeatherVideoView video, boolean firstTime)
   {
      WeatherVideoView v = null;
      
      if (video == null) {
         v = new WeatherVideoView(context, sThemeManager);
      }
      else {
         v = video;
      }
      
      if (weather != null && weather.hasData()) {
         String tmp = weather.getWeatherValue("weathericon");
         int weatherIconCode = 1;
         if (tmp != null && !tmp.equals("")) {
            weatherIconCode = Integer.parseInt(tmp);
         } 
         
         int dayNight = determineDayOrNight(weather);
         
         v = getVideoView(context, WEATHER_ICON_CODE_VIEW_MAP[weatherIconCode], dayNight, v, firstTime);
      }
      else {
         v.unloadPlugin();
      }
      
      return v;
   }
   
   /**
    * Reuses the given view or makes one, then calls setWeatherType only when the type or day/night
    * differs from what the view already shows, or on firstTime. Repeated refreshes with unchanged
    * weather therefore do not reload it.
    */
   public final static WeatherView getWeatherView(Context context, int type, int dayNight, WeatherView view, boolean firstTime)
	{
		WeatherView v = null;
		Log.e(TAG, "theme manager is null : " + (sThemeManager == null));
		
		if (view == null) {
			v = new WeatherView(context, sThemeManager);
		}
		else {
			v = view;
		}
		
		if (v.getViewType() != type || v.getDayType() != dayNight || firstTime) {
			v.setWeatherType(type, dayNight, firstTime);
		}
		
		return v;
	}

   public final static WeatherVideoView getVideoView(Context context, int type, int dayNight, WeatherVideoView video,
         boolean firstTime)
   {
      WeatherVideoView v = null;

      if (video == null) {
         v = new WeatherVideoView(context, sThemeManager);
      }
      else {
         v = video;
      }

      if (v.getViewType() != type || v.getDayType() != dayNight || firstTime) {
         v.setWeatherVideo(type, dayNight, firstTime);
      }

      return v;
   }

	/**
	 * Decides DAY or NIGHT in two stages: marker strings first, then a comparison of minutes since
	 * midnight. Day markers are checked before night ones, so a value matching both yields DAY.
	 */
	public final static int determineDayOrNight(Weather weather)
	{
		int returnValue = DAY;
		
		String[] arrays = DAY_TIME_STRINGS; 
		for (String string : arrays) {
			if (weather.getWeatherValue("sunrise").contains(string) ||
				weather.getWeatherValue("time").contains(string) || 
				weather.getWeatherValue("sunset").contains(string)) {
				return DAY;
			}
		}
		
		arrays = NIGHT_TIME_STRINGS;
		for (String string : arrays) {
			if (weather.getWeatherValue("sunrise").contains(string) ||
				weather.getWeatherValue("time").contains(string) || 
				weather.getWeatherValue("sunset").contains(string)) {
				return NIGHT;
			}
		}
		
		// Sunrise and sunset are read as "h:mm AM/PM" and the current time as "HH:mm"; each is
		// turned into minutes since midnight.
		StringTokenizer stringTokenizer;
		StringTokenizer timeTokenizer = new StringTokenizer(weather.getWeatherValue("time"));
		stringTokenizer = new StringTokenizer(weather.getWeatherValue("sunrise"));
		StringTokenizer sunsetTokenizer = new StringTokenizer(weather.getWeatherValue("sunset"));
		
		// Any unparsable number is treated as day time
		try
		{
	        int sunriseHour;
	        String timeString;
	        
	        try 
	        {
	        	// The hour is multiplied by 60; for example "6:15 AM" splits on ':' into "6" and
	        	// "15 AM", giving 360 here and 375 after the minutes are added.
	        	sunriseHour = Integer.parseInt(stringTokenizer.nextToken(":")) * 60;
			}
			catch (NoSuchElementException e) 
			{
				// No sunrise hour, use a default.
				sunriseHour = 360;
				e.printStackTrace();
			}
	        
	        try 
	        {
	            timeString = stringTokenizer.nextToken(":");
			}
			catch (NoSuchElementException e) 
			{
				// No sunrise minutes, use a default.
				timeString = "00 AM";
				e.printStackTrace();
			}
	        
	        // Minutes followed by AM/PM, e.g. "15 AM"
	        sunriseHour = sunriseHour + Integer.parseInt(timeString.substring(0, 2));
	        // Characters 3 and 4 of the minute token hold the AM/PM marker. PM adds 720, twelve
	        // hours of minutes, so "7:45 PM" becomes 420 + 45 + 720 = 1185.
	        if(timeString.substring(3, 5).equalsIgnoreCase("pm")) {
	        	sunriseHour = sunriseHour + 720;
	        }
	        
	        // The sunrise tokenizer variable is reused for sunset so that the same parsing steps
	        // apply to it.
	        stringTokenizer = sunsetTokenizer;
	        
	        int sunsetHour;
	        try
			{
		        sunsetHour = Integer.parseInt(stringTokenizer.nextToken(":")) * 60;
			}
			catch (NoSuchElementException e) 
			{
				// No sunset hour, use a default.
				sunsetHour = 360;
				e.printStackTrace();
			}
	        
	        try
			{
		       timeString = stringTokenizer.nextToken(":");
			}
			catch (NoSuchElementException e) 
			{
				// No sunset minutes, use a default.
				timeString = "00 PM";
				e.printStackTrace();
			}
	        
	        sunsetHour = sunsetHour + Integer.parseInt(timeString.substring(0, 2));
	        if(timeString.substring(3, 5).equalsIgnoreCase("pm")) {
	        	sunsetHour = sunsetHour + 720;
	        }
	        
			int currentHour;
			try
			{
		        currentHour = Integer.parseInt(timeTokenizer.nextToken(":")) * 60;
			}
			catch (NoSuchElementException e) 
			{
				// No current hour, use a default.
				currentHour = 720;
				e.printStackTrace();
			}
			
			try
			{
				timeString = timeTokenizer.nextToken(":");
			}
			catch (NoSuchElementException e) 
			{
				// No current minutes, use a default.
				timeString = "0";
				e.printStackTrace();
			}
			// Unlike the sunrise and sunset minutes, the current minutes token is parsed whole,
			// with no AM/PM suffix; "14:30" gives 840 + 30 = 870.
			currentHour += Integer.parseInt(timeString);
	        
	        // The comparisons are strict, so the exact sunrise or sunset minute still counts as
	        // day. With sunrise 375 and sunset 1185, a current value of 870 stays DAY, while 1200
	        // becomes NIGHT.
	        if (currentHour < sunriseHour|| currentHour > sunsetHour) {
	        	returnValue = NIGHT;
	        }
		}
		catch (NumberFormatException e)
		{
			return DAY;
		}
        
        return returnValue;
	}
	
	/**
	 * Creates a fresh InformationView, wires the three click listeners and fills it. The listener
	 * references are dereferenced directly, so all three setters must have been called first; a
	 * listener whose owner was collected is passed on as null.
	 */
	public static final InformationView getInformationViewOfWeather(Context context, Weather weather, int tempMode, int windSpeedMode, boolean mapMode, boolean shortMode)
	{
		InformationView newView = new InformationView(context, sThemeManager);
		newView.setUpdateClickListener(mUpdateListener.get());
		newView.setAccuClickListener(mAccuListener.get());
		newView.setDetailClickListener(mDetailListener.get());
		return updateInfoView(newView, weather, tempMode, windSpeedMode, mapMode, shortMode);
	}
	
	/**
	 * Fills the view for the current weather. The update animation is stopped first and restarted
	 * only while the weather is still updating. Without data the fields are cleared, but the error
	 * text and city name are still set whenever weather is non-null.
	 */
	public static final InformationView updateInfoView(InformationView view, Weather weather, int tempMode, int windSpeedMode, boolean mapMode, boolean shortMode)
	{
		if (view != null) {
			view.setViewMode(mapMode);
			view.setTextViewAppearance(shortMode);
			
			view.stopUpdateAnimation();
			if (weather != null && weather.hasData()) {
				view.setTemperatureByDegreeUnit(weather, tempMode, windSpeedMode);
				
				// The three forecast slots read day keys 2 to 4; for example slot 0 uses
				// "daycode2" and "weathericonday2". A missing day falls back to Monday and a
				// missing icon code falls back to 1.
				for (int i = 0; i < 3; i++) {
					String weekday = weather.getWeatherValue("daycode" + (i + 2));
					if (weekday == null || weekday.equals(""))
						weekday = "Monday";
					view.setForecastTextWithDayAndId(i, R.id.textview_forecast_date, getLocaleDay(view.getContext(), weekday));
					
					String forecastCode = weather.getWeatherValue("weathericonday" + (i + 2));
					if (forecastCode == null || forecastCode.equals(""))
						forecastCode = "1";
					
					int forecast_id = FORECAST_ICON_CODE_IMAGE_MAP[Integer.parseInt(forecastCode)];
					ThemeInfo info = sThemeManager.getTheme();
					// A theme icon is used only if the theme has a forecast map with a nonzero
					// resource id for this slot. That id is loaded from the theme's own package;
					// otherwise the built-in drawable comes from this app's package.
					if (info != null && info.forecastLogoMap != null && info.forecastLogoMap[forecast_id] != 0) {
						view.setForecastWeatherIconDrawableByDay(i, getWeatherIcon(view.getContext(), info.packageName, info.forecastLogoMap[forecast_id]));
					} else {
						view.setForecastWeatherIconDrawableByDay(i, getWeatherIcon(view.getContext(), view.getContext().getPackageName(), WEATHER_FORECAST_ICON[forecast_id]));
					}
				}
				
				view.setWeatherTextWithId(R.id.textview_update_time, getUpdateTimeString(view.getContext(), weather));
			} else {
				view.clearAll();
			}
			
			if (weather != null) {
				if (weather.isExcepted()) {
					view.setUpdateText(weather.getExceptionMessage());
				} else {
					view.clearUpdateText();
				}
				
				if (weather.isUpdating()) {
					view.startUpdateAnimation();
				}
		
				// This field contains city plus ", " then state field.
				view.setWeatherTextWithId(R.id.textview_city_name, weather.getWeatherValue("city") + ", " + weather.getWeatherValue("state"));
			}
		}
		
		return view;
	}
	
	/**
	 * Case-insensitive lookup in WEEK_DAY_CODE; returns -1 when no name matches.
	 */
	public static int findWeekDayIndex(String accuDay) {
		for (int i = 0; i < WEEK_DAY_CODE.length; i++) {
			if (accuDay.equalsIgnoreCase(WEEK_DAY_CODE[i]))
				return i;
		}
		return -1;
	}
	
	/**
	 * Reloads the localized day names and also replaces the shared weather-type descriptions in
	 * MainActivity; resetDayStringByLocaleChanged reloads only the day arrays.
	 */
	public static void updateLocaleStrings(Context context) {
		WEEK_DAY_ARRAY = context.getResources().getStringArray(R.array.days);
		WEEK_DAY_ARRAY_FOR_WIDGET = context.getResources().getStringArray(R.array.days_for_widget);
		MainActivity.sWeatherTypeDescription = context.getResources().getStringArray(R.array.weather_type_description);
	}
	
	/**
	 * Formats the update time in the time zone that TimeUtil reports as default.
	 */
	public static String getUpdateTimeString(Context context, Weather weather) {
		
		String timeUpdateString;
		TimeZone tz = TimeUtil.getDefaultTimeZone();
		
		timeUpdateString = WeatherViewAdapter.getUpdateTimeString(context, weather, tz);
		return timeUpdateString;
	}
	
	/**
	 * "updatetime" holds epoch milliseconds as text and is parsed without a guard, so it must be
	 * present and numeric. The shared formatters get the time zone set before formatting and keep
	 * it afterwards; the result is the date, a space, then the time.
	 */
	public static String getUpdateTimeString(Context context, Weather weather, TimeZone tz) {
		String timeString = weather.getWeatherValue("updatetime");
		long time = Long.parseLong(timeString);
		Date date = new Date(time);
		
		TimeUtil.getDateFormatter().setTimeZone(tz);
		String dateString = TimeUtil.getDateFormatter().format(date);
		TimeUtil.getInfoViewTimeFormatter(context).setTimeZone(tz);
		dateString = dateString + " " + TimeUtil.getInfoViewTimeFormatter(context).format(date);
		return dateString;
	}
	
	public static void resetDayStringByLocaleChanged(Context context) {
		WEEK_DAY_ARRAY = context.getResources().getStringArray(R.array.days);
		WEEK_DAY_ARRAY_FOR_WIDGET = context.getResources().getStringArray(R.array.days_for_widget);
	}

	/**
	 * Loads the day arrays on first use, then maps an English day name to its localized form
	 * through its index; an unrecognised name yields null.
	 */
	public static String getLocaleDay(Context context, String tagFromAccu) {
		
		if (WEEK_DAY_ARRAY == null) {
			WEEK_DAY_ARRAY = context.getResources().getStringArray(R.array.days);
		}
		
		if (WEEK_DAY_ARRAY_FOR_WIDGET == null) {
			WEEK_DAY_ARRAY_FOR_WIDGET = context.getResources().getStringArray(R.array.days_for_widget);
		}
		
		int index = findWeekDayIndex(tagFromAccu);

		if (index != -1) {
			return WEEK_DAY_ARRAY[index];
		} else {
			return null;
		}
	}
	
	/**
	 * Loads a drawable from this app or from another installed package such as a theme plugin. If
	 * that package is not installed, the same resource id is looked up in this app instead;
	 * running out of memory returns null.
	 */
	private static Drawable getWeatherIcon(Context context, String pluginPkg, int resId) {
		Drawable result = null;
		
		try {
			if (pluginPkg.equals(context.getPackageName())) {
				result = context.getResources().getDrawable(resId);
			} else {
				Resources pluginResources = context.getPackageManager().getResourcesForApplication(pluginPkg);
				result = pluginResources.getDrawable(resId);
			}
		} catch (PackageManager.NameNotFoundException e) {
			result = context.getResources().getDrawable(resId);
			e.printStackTrace();
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		}
		
		return result;
	}
	
	/**
	 * The input is Celsius text, and mode 1 converts it to whole Fahrenheit. For example "20"
	 * gives 20 * 9/5 + 32 = 68, and "-3" gives 26.6, rounded to "27". Other modes and empty text
	 * return the input unchanged.
	 */
	public final static String getTemperatureString(String temperatureStringMetric, int tempMode) {
		String temperature = temperatureStringMetric;
		if (tempMode == 1 && !temperatureStringMetric.equals("")) // Imperial F
		{
			float fTemperature = Float.parseFloat(temperatureStringMetric);
			fTemperature = fTemperature * 9/5 + 32;
			temperature = Integer.toString(Math.round(fTemperature));
		}
		return temperature;
	}
	
	public final static void setInformationViewUpdating(InformationView view) {
		// Overwrites the city name field; the next updateInfoView with a non-null weather sets it
		// back to city and state.
		view.setWeatherTextWithId(R.id.textview_city_name, "Updating...");
	}
	
	/**
	 * Turns "month/day" text into zero-padded "MM-dd", so "3/7" becomes "03-07"; any tokens after
	 * the day are ignored.
	 */
	private final static String parseDate(String str) {
		String retStr = "";
		StringTokenizer stringTokenizer = new StringTokenizer(str, "/");
		
		DecimalFormat df = new DecimalFormat("00");
		
        int month =  Integer.parseInt(stringTokenizer.nextToken());
        
        int day = Integer.parseInt(stringTokenizer.nextToken());
        
        retStr = df.format(month) + "-" + df.format(day);
		return retStr;
	}
	
	/**
	 * Each setter replaces the earlier reference. This class hands listeners only to views built
	 * afterwards by getInformationViewOfWeather.
	 */
	public static void setUpdateClickListener(View.OnClickListener ltr) {
		mUpdateListener = new WeakReference<View.OnClickListener>(ltr);
	}
	
	public static void setAccuClickListener(View.OnClickListener ltr) {
		mAccuListener = new WeakReference<View.OnClickListener>(ltr);
	}
	
	public static void setDetailClickListener(View.OnClickListener ltr) {
		mDetailListener = new WeakReference<View.OnClickListener>(ltr);
	}
	
	/**
	 * Returns null for a missing or empty store; otherwise the lookup, including an out-of-range
	 * index, is left to the store.
	 */
	public static Weather getCurrentWeather(WeatherStore weatherStore, int index) {
		if ((weatherStore == null) || (weatherStore.getWeatherCount() == 0))
			return null;
		return weatherStore.getWeatherAtId(index);
	}
	
	/**
	 * True when the weather has no data, or when its "updatetime" is at least the given number of
	 * minutes old; for example 30 minutes means 1,800,000 ms since the update.
	 */
	public static boolean isOverUpdatingTime(Weather weather, int minutes) {
		boolean result = false;
		Calendar currentCalendar, updateCalendar;
		currentCalendar = Calendar.getInstance();
		updateCalendar = (Calendar) currentCalendar.clone();
		
		if (weather.hasData())
		{
			long currentTime = System.currentTimeMillis();
			long updateTime = Long.parseLong(weather.getWeatherValue("updatetime"));
			long span = currentTime - updateTime;
			
			if (span >= minutes * 60 * 1000)
				result = true;
		}
		else 
			result = true;
		return result;
	}
}
