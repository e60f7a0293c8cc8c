/*
 * Draws 4x1 home-screen weather widgets. Each widget id is mapped through WidgetStore to a weather
 * URL and then to a WeatherStore row. The row fills a RemoteViews with the city, temperature,
 * high/low, a masked background bitmap and click intents. The background comes from the icon code
 * and day/night state, using either built-in drawables or a theme package's resources through
 * XmlWeatherWidgetViewPlugin. All helpers share static state: the current theme package read from
 * preferences, a soft-reference bitmap cache keyed by drawable id, a plugin cache per view type
 * and lazily loaded offset arrays. When the preference no longer matches the stored package, both
 * caches are reset before drawing.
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
import com.sylerex.bgtweather.service.database.WeatherStore;
import com.sylerex.bgtweather.service.database.WidgetStore;
import com.sylerex.bgtweather.service.WidgetConstant;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Every helper is static and works on the static fields below, so each provider instance the
 * framework creates for a broadcast sees the same caches and theme package.
 */
public class WidgetProviderFourByOne extends AppWidgetProvider {
	
	private static final String TAG = "4x1_Widget";
	private static final String WIDGET_FIRST_TIME = "4x1_first";
	/**
	 * Last context passed to onEnabled, onUpdate or the public updateAppWidget; getBackgroundId
	 * builds themed plugins with it, so one of those must have run before a themed background is
	 * requested.
	 */
	private static Context mContext;
	/**
	 * Keyed by drawable resource id; soft references let the VM reclaim bitmaps under memory
	 * pressure, and saveBgIdAndBitmap recycles the old bitmap before replacing an entry.
	 */
	private static Hashtable<Integer, SoftReference<Bitmap>> sBgBitmaps = new Hashtable<Integer, SoftReference<Bitmap>>();
	/**
	 * Plugins for the current theme package, keyed by view type 1..6 after getBackgroundId clamps
	 * it; emptied whenever the theme package changes.
	 */
	private static Hashtable<Integer, XmlWeatherWidgetViewPlugin> sPlugin = new Hashtable<Integer, XmlWeatherWidgetViewPlugin>(); 
	/**
	 * Empty or the app's own package selects built-in drawables and offset arrays; any other value
	 * is read as a theme package name.
	 */
	private static String mPackageName = "";
	/**
	 * Plugin chosen by the latest getBackgroundId call; getBackgroundImage reads it straight after
	 * for the crop margins, so the two stay tied to the same icon type.
	 */
	private static XmlWeatherWidgetViewPlugin mXmlPlugin; 
	/**
	 * Y crop offsets for day and night, loaded once by loadOffsetYArray and indexed by the view
	 * type from WEATHER_ICON_CODE_VIEW_MAP.
	 */
	static int[] sDayOffsetYArray = null;
	static int[] sNightOffsetYArray = null;
	
	private final static Hashtable<String , XmlWeatherWidgetViewPlugin> mPackageXml = new Hashtable<String ,XmlWeatherWidgetViewPlugin>();
	
	@Override
	public void onReceive(Context context, Intent intent) {

		final String action = intent.getAction();

		// A delete is handled here with the single id from the extras and then returns before
		// super.onReceive, so the framework's own dispatch does not call onDeleted a second time;
		// without the extra it falls through to super.
		if (AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(action)) {

			final Bundle extras = intent.getExtras();

			if (null != extras && extras.containsKey(AppWidgetManager.EXTRA_APPWIDGET_ID)) {

				final int appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID);

				onDeleted(context, new int[] { appWidgetId });
				return;
			}
		} else if ("com.sylerex.action.WIDGET_UPDATE_WEATHER".equals(action)) {
			// Asks the weather service for a refresh; the "updating" text shown below is cleared
			// to "" when updateAppWidget later redraws each widget.
			Intent serviceIntent = new Intent("com.sylerex.bgtweather.service.WeatherService").setPackage("com.sylerex.bgtweather");
			serviceIntent.putExtra("update_type", "UPDATE");
			context.startService(serviceIntent);
			// show updating sign in all 4x1 widgets
			RemoteViews mainViews = new RemoteViews(context.getPackageName(), R.layout.widget_4x1_layout);
			AppWidgetManager mgr = AppWidgetManager.getInstance(context);
			ComponentName componentName = new ComponentName(context, WidgetProviderFourByOne.class);
			int[] appWidgetIds = mgr.getAppWidgetIds(componentName);
			String msg = context.getResources().getString(R.string.message_updating);
			// A partial update changes only the status text, so each widget keeps its current
			// bitmap and click intents while the refresh runs.
			for (int i = 0; i < appWidgetIds.length; i++) {
				mainViews.setTextViewText(R.id.widget_update_text, msg);
				AppWidgetManager.getInstance(context).partiallyUpdateAppWidget(appWidgetIds[i], mainViews);
			}
		}
		// relay the intent to the super
		super.onReceive(context, intent);
	}
	
	//when the very first widget is added to the desk, onEnabled will be called to send the very first intent to weatherService
	//then it will parse the page and before inflate views, onUpdate will be called, so we have to make sure that when onUpdate is called
	//the result from the intent has come.
	//so that's why we add a flag here to prevent adding the same url to the list again
	@Override
	public void onEnabled(Context context) {

		// upon the addition of the first class 4x1 widget, query the database to
		// see if there are weather data for whatever city we need to display.
		// what we need is the weatherID
		// if no weather data is found on the db, get the initial city from resources
		// create sql entry, call for weatherservice to update data
		mContext = context;
		// Stored so that later onUpdate and updateAppWidget calls can detect a theme change by
		// comparison.
		mPackageName = context.getSharedPreferences("SylerexWeatherPrefsFile", Context.MODE_PRIVATE).getString("curr_theme_package", "");
		WeatherStore store = new WeatherStore(context);
		// Seeding happens only on an empty store: a placeholder row holds the initial city code as
		// its url and the loading text as its city, is marked updating, and an APPSTART request
		// asks the service to fill it.
		if (store.getWeatherCount() == 0) {

			Resources res = context.getResources();
			String string = res.getString(R.string.initial_city_code);

			Weather weather = new Weather();
			weather.setWeatherValue("url", string);
			weather.setWeatherValue("city", res.getString(R.string.message_loading_current));
			weather.setUpdating(true);
			store.addWeather(weather);

			Intent serviceIntent = new Intent("com.sylerex.bgtweather.service.WeatherService").setPackage("com.sylerex.bgtweather");
			serviceIntent.putExtra("update_type", "APPSTART");
			context.startService(serviceIntent);
			
			SharedPreferences prefs = context.getSharedPreferences("SylerexWeatherPrefsFile", Context.MODE_PRIVATE);
			// While this flag is set, onUpdate registers the first widget against row 0's URL and
			// updateAppWidget treats a missing row id as 0.
			prefs.edit().putBoolean(WIDGET_FIRST_TIME, true).commit();
		}
	}

	@Override
	public void onDisabled(Context context) {
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

		WidgetStore widgets = new WidgetStore(context);
		WeatherStore weathers = new WeatherStore(context);
		// Row 0 supplies the URL used when the first widget is registered below.
		Weather w = weathers.getWeatherAtId(0);
		mContext = context;
		SharedPreferences prefs = context.getSharedPreferences("SylerexWeatherPrefsFile", Context.MODE_PRIVATE);
		String packageName = prefs.getString("curr_theme_package", "");
		// A theme switch drops the cached bitmaps and plugins so they are rebuilt from the new
		// package; unlike the public updateAppWidget, the bitmaps are not recycled here.
		if (!mPackageName.equals(packageName)) {
			sBgBitmaps.clear();
			sPlugin.clear();
			mXmlPlugin = null;
		}
		mPackageName = packageName;

		final int N = appWidgetIds.length;
		for (int i = 0; i < N; ++i) {
			// Read on every pass because it is cleared after one registration, so at most one
			// widget in a batch is registered by this path.
			boolean widgetFirstTime = prefs.getBoolean(WIDGET_FIRST_TIME, false);
			int appWidgetId = appWidgetIds[i];
			ArrayList<Integer> idArray = widgets.getWidgetIdOfType(WidgetConstant.TYPE_4X1);
			int type = widgets.getTypeOfWidget(appWidgetId);
			// Registration needs all three: the first-time flag, no stored type for this id (-1),
			// and null from getWidgetIdOfType for 4x1 widgets.
			if (widgetFirstTime  && type ==-1 && idArray==null ) {
				Log.e("debug", "4x1 onupdate: add to widgetstore!");
				widgets.addWidget(appWidgetId, w.getUrl(), WidgetConstant.TYPE_4X1);
				prefs.edit().putBoolean(WIDGET_FIRST_TIME, false).commit();
			}
				
			// just having the new intent from weatherService doesn't mean the
			// new widget info data has
			// been updated in database, need to check again
			String weatherUrl = widgets.getWeatherUrlOfWidgetAndType(appWidgetId, 0);
			// The URL is resolved to a row id here; if the row is missing while the first-time
			// flag is set, updateAppWidget falls back to row 0.
			int weatherId = weathers.getIdOfWeather(weatherUrl);
			updateAppWidget(context, appWidgetManager, appWidgetId, weatherId);
		}
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		// when a widget is deleted, remove its entries from the widget store
		WidgetStore widgets = new WidgetStore(context);
		// Removes the store entry for each deleted widget id; an empty array does nothing.
		for (int appWidgetId : appWidgetIds) {
			widgets.deleteWidget(appWidgetId);
		}
	}

	/**
	 * Builds the whole RemoteViews for one widget from one weather row and pushes it, replacing
	 * whatever the widget showed before.
	 */
	static void updateAppWidget(	Context context, 
								AppWidgetManager appWidgetManager, 
								int appWidgetId, 
								int weatherId) {
		
		Log.d(TAG, "updateAppWidget,package=" + mPackageName + "; weatherId=" +weatherId);
		Log.e(TAG, "update widget, widget id : "+ appWidgetId);
		// An id of -1 means no widget, and nothing is drawn.
		if (appWidgetId != -1) {
			boolean widgetFirstTime = context.getSharedPreferences("SylerexWeatherPrefsFile", Context.MODE_PRIVATE)
									.getBoolean(WIDGET_FIRST_TIME, false);
			
			// During first-time setup the URL lookup can still fail, so the placeholder row 0
			// seeded in onEnabled is shown instead.
			if (widgetFirstTime && weatherId == -1) {
				weatherId = 0;
			}
			WeatherStore provider = new WeatherStore(context);
			Weather w = provider.getWeatherAtId(weatherId);
			RemoteViews view = new RemoteViews(context.getPackageName(), R.layout.widget_4x1_layout);
			
			int preferredDegree = context.getSharedPreferences("SylerexWeatherPrefsFile", Context.MODE_PRIVATE)
					        	  .getInt("degree", 0);
			// With no row, the removed message is drawn and row 0 is then used only so that the
			// click intents below can still be wired.
			if (w != null) {
				createNewWidgetView(context, w, view, preferredDegree);
			} else {	
				// when no more city data is found after a city is removed,
				// update the view to inform the user
				setWeatherRemovedView(context, view);
				w = provider.getWeatherAtId(0);
			}
			
			// Clears the "updating" text that onReceive put up.
			view.setTextViewText(R.id.widget_update_text, "");
			
			if (w != null) {
				// The link area opens the row's current_url with ACTION_VIEW.
				Intent actionLink	= new Intent(Intent.ACTION_VIEW);
				actionLink.setData(Uri.parse(w.getWeatherValue("current_url")));
				actionLink.setFlags(0x10020000);
				// With request code 0, these pending intents are told apart by their intent data,
				// so widgets showing different cities keep separate link targets.
				PendingIntent weatherAction = PendingIntent.getActivity(
											context, 	// context
											0, 			// request code
											actionLink, // intent
											PendingIntent.FLAG_UPDATE_CURRENT);
				view.setOnClickPendingIntent(R.id.widget_link_area, weatherAction);
				Intent serviceIntent = new Intent(Intent.ACTION_VIEW);
				serviceIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				serviceIntent.setData(Uri.parse("weather://weather/url?" + w.getUrl()));
				PendingIntent pserviceIntent = PendingIntent.getActivity(
											context, 0, serviceIntent,
											PendingIntent.FLAG_UPDATE_CURRENT);
				view.setOnClickPendingIntent(R.id.widget_image, pserviceIntent);

				// set update button pending intent
				Intent updateIntent = new Intent("com.sylerex.action.WIDGET_UPDATE_WEATHER");
				PendingIntent updatePendingIntent = PendingIntent.getBroadcast(
											context, 0/*requestCode*/, updateIntent,
											PendingIntent.FLAG_UPDATE_CURRENT);
				view.setOnClickPendingIntent(R.id.widget_update_icon, updatePendingIntent);
			}
			appWidgetManager.updateAppWidget(appWidgetId, view);
		}
	}

	/**
	 * Shows the removed-city message over the default background, which getBackgroundImage picks
	 * for a null weather as view type 1 by day, and blanks the temperature fields.
	 */
	private static void setWeatherRemovedView(Context context, RemoteViews view) {
		Log.e(TAG,"set remove view");
		String message = context.getString(R.string.widget_removed);
		Bitmap bg = getBackgroundImage(context, null);
		if (bg != null) {
			view.setBitmap(R.id.widget_image, "setImageBitmap", bg);
		}
		view.setTextViewText(R.id.widget_cityname, message);
		view.setTextViewText(R.id.widget_temp, "");
		view.setTextViewText(R.id.widget_hilow, "");
	}

	/**
	 * Fills the text fields from the row's values, converting temperatures to the unit index read
	 * from the "degree" preference.
	 */
	private static void createNewWidgetView(Context context, Weather weather, RemoteViews view, int temp_degree) {

		// loading must be handled
		String city = weather.getWeatherValue("city");
		String currentString = context.getResources().getString( R.string.message_loading_current);
		// The state is appended only for rows with data whose city is not the loading placeholder,
		// e.g. city "Springfield" and state "IL" give "Springfield, IL"; a placeholder row shows
		// just its loading text.
		if (!city.equals(currentString) && weather.hasData()) {
			Log.d("debg", city+2);
			view.setTextViewText(
					R.id.widget_cityname, 
					city + ", " + weather.getWeatherValue("state"));
		} else {
			Log.d("debg", city+1);
			view.setTextViewText(R.id.widget_cityname, city);
		}
		
		// 0x00B0 is the degree sign, appended after the converted current temperature.
		view.setTextViewText( R.id.widget_temp,
				WeatherViewAdapter.getTemperatureString(weather.getWeatherValue("temperature"), temp_degree)
				+ (char)0x00B0 );

		Bitmap bg = getBackgroundImage(context, weather);
		if (bg != null) {
			view.setBitmap(R.id.widget_image, "setImageBitmap", bg);
		}
		// Day-one high and low in the same unit, e.g. "H 25°  L 14°" with two spaces between them.
		String sHi = "H "+WeatherViewAdapter.getTemperatureString(weather.getWeatherValue("hightemperature1"), temp_degree)+"\u00b0";
		String sLow = "L "+WeatherViewAdapter.getTemperatureString(weather.getWeatherValue("lowtemperature1"), temp_degree)+"\u00b0";
		view.setTextViewText(R.id.widget_hilow, sHi+"  "+sLow);
	}

	/**
	 * Resolves a background resource id, returns the cached bitmap if it is still alive, and
	 * otherwise crops and masks a new one and caches it.
	 */
	private static Bitmap getBackgroundImage(Context context, Weather weather) {
		
		String fileName = mPackageName + "_widget_4x1_";
		int bgId = -1;
		if (weather != null) {
			bgId = getBackgroundIdOfWeather(weather);
		} else {
			bgId = getBackgroundId(1, 0);
		}
		
		/* Reuse bitmap if possible. */
		SoftReference<Bitmap> ref = sBgBitmaps.get(bgId);
		Bitmap bitmap = null;
		if (ref != null) {
			bitmap = ref.get();
		}
		// A rebuild happens when the entry is missing, was cleared by the garbage collector, or
		// was recycled by saveBgIdAndBitmap or the theme-change path.
		if (bitmap == null || bitmap.isRecycled()) {
			// e.g. package "com.sylerex.bgtweather" and bgId 42 give
			// "com.sylerex.bgtweather_widget_4x1_42".
			fileName = fileName + bgId;
			File f = context.getFileStreamPath(fileName);
			
			if (f.exists()) {
				f.delete();
			}
			
			if (f.exists()) {
				Log.d(TAG, "Bitmap Exist, file="+fileName);
				// The bitmap file already exists.
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inPreferredConfig = Bitmap.Config.RGB_565;
				options.inDither = true;
				try {
					bitmap = BitmapFactory.decodeFile(f.getAbsolutePath(), options);
					saveBgIdAndBitmap(bgId, bitmap);
				} catch (OutOfMemoryError e) {
					bitmap = null;
					saveBgIdAndBitmap(bgId, null);
				}
			} else {
				// The bitmap file doesn't exist, we will create a bitmap and cache it.
				int[] offset = new int[2];
				
				// Built-in themes take offsets from the resource arrays; themed packages ask the
				// plugin that getBackgroundId has just selected. If there is no plugin, the offset
				// stays {0, 0}, a crop from the top-left corner.
				if (mPackageName.equals("com.sylerex.bgtweather") || mPackageName.equals("") || mPackageName == null) {
					offset = getBgOffsetOfWeather(context,weather);
				}else {
					int day_type = 0;
					if (weather != null) {
						day_type = WeatherViewAdapter.determineDayOrNight(weather);
					}
					if (mXmlPlugin != null) {
						offset = mXmlPlugin.getWidgetViewMargin(1, day_type);	
					}else{
						Log.e(TAG, "xml plugin = null");
					}
				}
				
				
				// A failed build returns null and is cached as an empty reference, so the next
				// call tries again.
				Bitmap bgBitmap=createBackgroundImage(context, fileName, bgId, offset);
				saveBgIdAndBitmap(bgId, bgBitmap);
				bitmap = bgBitmap;
			}
		}
		return bitmap;
	}

	// Get bg offset from resources.
	public static final int[] getBgOffsetOfWeather(Context context, Weather weather) {
		int iconID = 1;
		int day_type = 0;
		
		if (weather != null && weather.hasData()) {
			iconID = Integer.parseInt(weather.getWeatherValue("weathericon"));
			day_type = WeatherViewAdapter.determineDayOrNight(weather);
		}
		
		loadOffsetYArray(context);
		int[] offsetYArray = (day_type == WeatherViewAdapter.DAY)?sDayOffsetYArray:sNightOffsetYArray;
		
		// Codes outside the map fall back to 1; e.g. a code equal to the map length becomes 1
		// before lookup. The offset arrays need an entry for every value the map yields.
		iconID = (iconID < 0 || iconID >= WeatherViewAdapter.WEATHER_ICON_CODE_VIEW_MAP.length)? 1:iconID;
		int offsetY = offsetYArray[WeatherViewAdapter.WEATHER_ICON_CODE_VIEW_MAP[iconID]];
		int offsetX = context.getResources().getInteger(R.integer.widget_4x1_x_offset);
		return new int[]{ offsetX, offsetY};
	}

	/**
	 * Each array is read once and kept for the life of the process; later theme changes do not
	 * reload them.
	 */
	private static void loadOffsetYArray(Context context) {
		Resources res = context.getResources();
		if (sDayOffsetYArray == null) {
			sDayOffsetYArray = res.getIntArray(R.array.widget_4x1_bg_y_offset_day);
		}
		if (sNightOffsetYArray == null) {
			sNightOffsetYArray = res.getIntArray(R.array.widget_4x1_bg_y_offset_night);
		}			
	}
	
	/**
	 * Crops a mask-sized window out of the background drawable at the given offset and keeps only
	 * the pixels where the mask is opaque. Any failure, including OutOfMemoryError, yields null.
	 */
	private static Bitmap createBackgroundImage(Context context, String fileName, int bgId, int[] offset) {
		Bitmap target = null;
		try {
			Log.d(TAG, "createBackgroundImage="+mPackageName);
			BitmapDrawable bgDrawable;
			Resources res = context.getResources();
			
			if (mPackageName.equals("com.sylerex.bgtweather") || mPackageName.equals("") || mPackageName == null) {				
				res 		= context.getResources();
				bgDrawable	= (BitmapDrawable) res.getDrawable(bgId);
			}else {
				
				try {
					// Themed ids are resolved against the theme package's own Resources; if the
					// package is gone, the built-in sunny day background is used instead.
					Resources themeResource = context.getPackageManager().getResourcesForApplication(mPackageName);
					bgDrawable = (BitmapDrawable) themeResource.getDrawable(bgId);
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
					Log.e(TAG, "package name not found");
					bgDrawable = (BitmapDrawable) context.getResources().getDrawable(R.drawable.weather_bg_sunny_d);
				}
			}
			
			// The mask always comes from this app's resources, and its size fixes the size of the
			// output bitmap.
			BitmapDrawable mask = (BitmapDrawable) res.getDrawable( R.drawable.widget_4x1_msk);
			Paint paint;			
			Canvas canvas;
			int width = mask.getBitmap().getWidth();
			int height = mask.getBitmap().getHeight();
			target = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			target.eraseColor(Color.BLACK);
			Bitmap subBitmap = null;
			try {
				// The offsets are pulled back so that the crop ends at the source edge, e.g. a
				// 800px-wide source, a 400px mask and X offset 500 give X 400; Bitmap.createBitmap
				// throws IllegalArgumentException when the result is still negative.
				if (offset[0] + mask.getBitmap().getWidth() > bgDrawable.getBitmap()
						.getWidth()) {
					offset[0] = bgDrawable.getBitmap().getWidth() - mask.getBitmap().getWidth();
				}
				if (offset[1] + mask.getBitmap().getHeight() > bgDrawable.getBitmap()
						.getHeight()) {
					offset[1] = bgDrawable.getBitmap().getHeight() - mask.getBitmap().getHeight();
				}
				subBitmap = Bitmap.createBitmap(bgDrawable.getBitmap(), offset[0],
						offset[1], mask.getBitmap().getWidth(), mask.getBitmap()
								.getHeight());
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
			
			paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			// DST_IN keeps the already-drawn crop and scales its alpha by the mask's alpha, so the
			// mask's transparent areas cut out the widget shape.
			PorterDuffXfermode porterDuffXfermode = new PorterDuffXfermode(PorterDuff.Mode.DST_IN);
			paint.setXfermode(porterDuffXfermode);
			canvas = new Canvas(target);
			
			canvas.drawBitmap(subBitmap, 0, 0, null); 
			// A crop of the whole source is the drawable's own bitmap, which belongs to Resources.
			if (subBitmap != bgDrawable.getBitmap()) {
				subBitmap.recycle();
			}
			canvas.drawBitmap(mask.getBitmap(), 0, 0, paint);
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			target = null;
		}catch (Exception e) {
			e.printStackTrace();
			target = null;
		}
		
		return target;
	}

	/**
	 * Recycles any live bitmap already stored under this id before replacing the entry, so only
	 * the newest bitmap per id stays in the cache; a null bitmap stores an empty reference.
	 */
	private static void saveBgIdAndBitmap(int bgId, Bitmap bitmap) {
		SoftReference<Bitmap> ref = sBgBitmaps.get(bgId);
		Bitmap b = null;
		if (ref != null) {
			b = ref.get();
		}
		if (b != null && !b.isRecycled()) {
			b.recycle();
		}
		sBgBitmaps.put(bgId, new SoftReference<Bitmap>(bitmap));
	}

	/**
	 * Redraws every widget linked to one weather URL with the given row id, after checking for a
	 * theme change first. Here, unlike onUpdate, the cached bitmaps are recycled before the cache
	 * is cleared. A null widget list draws nothing.
	 */
	public static void updateAppWidget(Context context,
			AppWidgetManager appWidgetManager, int weatherID, String url) {
		// find all widgets of this weather, and change their info with weatherID
		// get all widget ID pertaining to this weather
		ArrayList<Integer> widgetList = WidgetConfigFourByOne.loadWidgetId(context, url);
		
		mContext = context;
		String package_name = context.getSharedPreferences("SylerexWeatherPrefsFile", Context.MODE_PRIVATE).getString("curr_theme_package", "");
		if (!mPackageName.equals(package_name)) {
			//clear sBgBitmap when theme change
			if (sBgBitmaps!=null && !sBgBitmaps.isEmpty()) {
				Enumeration<SoftReference<Bitmap>> ele = sBgBitmaps.elements();
				Log.e(TAG,"theme change! sBgBitmap clear!");
				while (ele.hasMoreElements()) {
					SoftReference<Bitmap> ref = ele.nextElement();
					Bitmap tmp = ref.get();
					if (tmp!=null && !tmp.isRecycled()) {
						tmp.recycle();
					}
				}
				sBgBitmaps.clear();
			}
			
			if (sPlugin!=null && !sPlugin.isEmpty()) {
				sPlugin.clear();
			}
			
			mXmlPlugin = null;
		}
		mPackageName = package_name;
		
		if (widgetList != null) {
			for (Integer id : widgetList) {
				updateAppWidget(context, appWidgetManager,
						id.intValue(), weatherID);
			}
		}
	}

	// Get bg id from weather.
	public static final int getBackgroundIdOfWeather(Weather weather) {
		int iconID = 1;
		int day_type = 0;//0:d, 1:n
		if (weather.hasData()) {
			iconID = Integer.parseInt(weather.getWeatherValue("weathericon"));
			day_type = WeatherViewAdapter.determineDayOrNight(weather);
		}
		// As in getBgOffsetOfWeather(), out-of-range icon codes fall back to 1.
		iconID = (iconID < 0 || iconID >= WeatherViewAdapter.WEATHER_ICON_CODE_VIEW_MAP.length)? 1:iconID;
		// Turns the raw icon code into a view type, which getBackgroundId clamps again to 1..6.
		iconID = WeatherViewAdapter.WEATHER_ICON_CODE_VIEW_MAP[iconID];
		
		return getBackgroundId(iconID, day_type);
	}

	//iconId: 1,2,3,4,5,6
	//day_type: 0-->day, 1-->night
	private static final int getBackgroundId(int iconId, int day_type) {
		int bgId = R.drawable.weather_bg_sunny_d;
		
		Log.d(TAG,"getBackgroundIdOfWeather, packageName=" + mPackageName);
		// Any type outside 1..6 is treated as sunny, e.g. 7 becomes 1.
		iconId = (iconId < 1 || iconId > 6 )? 1:iconId;
		
		// Built-in themes map each of the six types to a fixed day or night drawable.
		if (mPackageName.equals("com.sylerex.bgtweather") || mPackageName.equals("") || mPackageName == null) {
			switch (iconId) {
			case 1:
				bgId = (day_type == WeatherViewAdapter.DAY)? R.drawable.weather_bg_sunny_d:R.drawable.weather_bg_sunny_n;
				break;
			case 2:
				bgId = (day_type == WeatherViewAdapter.DAY)? R.drawable.weather_bg_partly_d:R.drawable.weather_bg_partly_n;
				break;
			case 3:
				bgId = (day_type == WeatherViewAdapter.DAY)?R.drawable.weather_bg_cloudy_d:R.drawable.weather_bg_cloudy_n;
				break;
			case 4:
				bgId = (day_type == WeatherViewAdapter.DAY)?R.drawable.weather_bg_rainy_d:R.drawable.weather_bg_rainy_n;
				break;
			case 5:
				bgId = (day_type == WeatherViewAdapter.DAY)?R.drawable.weather_bg_snowy_d:R.drawable.weather_bg_snowy_n;
				break;
			case 6:
				bgId = (day_type == WeatherViewAdapter.DAY)?R.drawable.weather_bg_stormy_d:R.drawable.weather_bg_stormy_n;
				break;
			default:
				bgId = (day_type == WeatherViewAdapter.DAY)?R.drawable.weather_bg_sunny_d:R.drawable.weather_bg_sunny_n;
				break;
			}
		}else {
			
			// A type not seen yet gets null here, so a new plugin is built with mContext and
			// cached for that type.
			if (sPlugin!= null && !sPlugin.isEmpty()) {
				mXmlPlugin = sPlugin.get(iconId);
			}
			
			if (mXmlPlugin == null) {
				
				mXmlPlugin = new XmlWeatherWidgetViewPlugin(mContext, mPackageName, iconId);
				sPlugin.put(iconId, mXmlPlugin);
				Log.e(TAG, "new plugin, viewtype="+iconId+"; mXmlPlugin="+mXmlPlugin);
			}
			// The plugin gives the day or night id within the theme package, and
			// createBackgroundImage later loads that id through the package's Resources.
			bgId = mXmlPlugin.getBackgroundId(day_type);
		}
		
		return bgId;
	}
}
