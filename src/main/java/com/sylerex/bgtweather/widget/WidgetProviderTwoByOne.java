/*
 * Drives a 2x1 home-screen weather widget: onUpdate and the public updateAppWidget(context,
 * manager, weatherId, url) both read the current theme package from shared preferences, drop
 * cached backgrounds and plugins when it has changed, then render each widget through the
 * per-widget updateAppWidget. Rendering loads the stored weather row, fills the city and
 * temperature text, and attaches a background bitmap and two click intents. getBackgroundId
 * chooses the background drawable from the app's own resources or from a theme package's XML
 * plugin, and createBackgroundImage crops a large image and masks it to the widget shape. The
 * static fields are shared across calls and cache bitmaps per drawable id and plugins per view
 * type. mPackageName must be set before any background lookup, since getBackgroundId,
 * getBackgroundImage and createBackgroundImage all branch on it.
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

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

public class WidgetProviderTwoByOne extends AppWidgetProvider {
	
	private static final String TAG = "2x1Widget";
	
    /**
     * Saved by onEnabled, onUpdate and the public updateAppWidget; getBackgroundId passes it to
     * each new theme plugin.
     */
    private static Context mContext;
	/**
	 * Plugin for the view type that getBackgroundId looked up most recently. getBackgroundImage
	 * reads its 2x1 offsets, so it relies on getBackgroundId having run just before in the same
	 * call.
	 */
	private static XmlWeatherWidgetViewPlugin mXmlPlugin;
    /**
     * Rendered, masked backgrounds keyed by drawable resource id. Soft references may be cleared
     * by the VM under memory pressure, so every lookup must handle an empty reference.
     */
    private static Hashtable<Integer, SoftReference<Bitmap>> sBgBitmaps = new Hashtable<Integer, SoftReference<Bitmap>>();
    /**
     * Theme plugins keyed by view type 1 to 6, so each theme XML is parsed only once until the
     * theme changes.
     */
    private static Hashtable<Integer, XmlWeatherWidgetViewPlugin> sPlugin = new Hashtable<Integer, XmlWeatherWidgetViewPlugin>();
    /**
     * Theme package the caches were built for; an empty name or the app's own package selects the
     * built-in drawables.
     */
    private static String mPackageName = "";
    @Override
	public void onReceive(Context context, Intent intent) {
    	String action = intent.getAction();
    	
		// A deleted widget has its store row removed through onDeleted, and the method returns
		// without passing the intent to the superclass.
		if (AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(action)) {
			
			final Bundle extras = intent.getExtras();
			if (extras != null && extras.containsKey(AppWidgetManager.EXTRA_APPWIDGET_ID)) {

				final int appWidgetId = extras
	                    .getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
				
				onDeleted(context, new int []{appWidgetId});
				return;
			}
		}else if("com.sylerex.action.WIDGET_UPDATE_WEATHER".equals(action)){
			
			// Starts the weather service with update_type UPDATE; the widgets are redrawn later
			// through the public updateAppWidget.
			Intent updateIntent = new Intent("com.sylerex.bgtweather.service.WeatherService").setPackage("com.sylerex.bgtweather");
			updateIntent.putExtra("update_type",
					"UPDATE");
			context.startService(updateIntent);
			
			RemoteViews mainViews = new RemoteViews(context.getPackageName(), R.layout.widget_2x1_layout);
			AppWidgetManager am = AppWidgetManager.getInstance(context); 
			ComponentName componentName = new ComponentName(context, WidgetProviderTwoByOne.class); 
			int[] widget_ids = am.getAppWidgetIds(componentName);
			
			String msg = context.getResources().getString(R.string.message_updating);
			// partiallyUpdateAppWidget merges only the status text into each widget's current
			// views, so background and weather text stay. The per-widget updateAppWidget clears
			// this text when it pushes fresh data.
			for(int i=0; i<widget_ids.length; i++){
				mainViews.setTextViewText(R.id.widget_update_text, msg);
				AppWidgetManager.getInstance(context).partiallyUpdateAppWidget(widget_ids[i], mainViews);
			}
		}
		
		super.onReceive(context, intent);
	}
	
	@Override
	public void onDisabled(Context context) {
	}
	
	@Override
	public void onEnabled(Context context) {
		mContext = context;
	}
	
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
        mContext = context;
		// Same preferences file that the public updateAppWidget reads, so both entry points detect
		// a theme change the same way.
		SharedPreferences settings = context.getSharedPreferences("SylerexWeatherPrefsFile",Context.MODE_PRIVATE);
		String pName = settings.getString("curr_theme_package", "");
		// A changed theme drops the caches built from the old one.
		if(!mPackageName.equals(pName)){
			sBgBitmaps.clear();
			sPlugin.clear();
			mXmlPlugin = null;
		}
		mPackageName = pName;
		// Temperature unit setting, default 0, passed through to
		// WeatherViewAdapter.getTemperatureString.
		int unit = settings.getInt("degree", 0);
		WidgetStore widgetStore = new WidgetStore(context);
		WeatherStore weatherStore = new WeatherStore(context);
		for (int appWidgetId : appWidgetIds) {
			
			// Each widget is bound to one weather url (type 0) in WidgetStore, and that url is
			// then mapped to a weather row id for rendering.
			String weatherUrl = widgetStore.getWeatherUrlOfWidgetAndType(appWidgetId, 0);
			Log.e(TAG, "onupdate url=" + weatherUrl);
			int weatherId = weatherStore.getIdOfWeather(weatherUrl);
			updateAppWidget(context, appWidgetManager, appWidgetId, weatherId, unit);
		}
	}
	
	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		WidgetStore widgetStore = new WidgetStore(context);
		for(int id : appWidgetIds){
			widgetStore.deleteWidget(id);
		}
	}
	
	/**
	 * Builds a complete RemoteViews for one widget and replaces its current views; an id of -1 is
	 * skipped. If the weather row is gone, it shows the removed message and takes row 0 only to
	 * build the click intents; if row 0 is also missing, no click handlers are set.
	 */
	static void updateAppWidget(final Context context,
			AppWidgetManager appWidgetManager, int appWidgetId, int weatherId, int unit) {

		Log.d(TAG, "updateAppWidget,package=" + mPackageName + "; weatherId=" + weatherId);

		if (appWidgetId != -1) {
			WeatherStore weatherStore = new WeatherStore(context);
			Weather updateWeather = weatherStore.getWeatherAtId(weatherId);
			RemoteViews updateViews;
			updateViews = new RemoteViews(context.getPackageName(),
					R.layout.widget_2x1_layout);
            // Clears the updating message that the refresh broadcast put in place.
            updateViews.setTextViewText(R.id.widget_update_text, "");
			
			if(updateWeather != null){
				createNewWidgetView(context, updateWeather,
						updateViews, unit);
			}else{
				setWeatherRemovedView(context, updateViews);
				// Row 0 supplies a url, so tapping a widget whose location was removed still opens
				// a weather view.
				updateWeather = weatherStore.getWeatherAtId(0);
			}
			
			if(updateWeather!=null){
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                
				intent.setData(Uri.parse("weather://weather/url?" + 
						updateWeather.getUrl()));
                                // Intent data takes part in PendingIntent matching, so widgets
                                // with different urls get separate PendingIntents despite sharing
                                // request code 0. The refresh broadcast below is identical for
                                // every widget and resolves to one shared PendingIntent.
                                PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                                updateViews.setOnClickPendingIntent(R.id.widget_image, pendingIntent);
                                Intent updateIntent = new Intent("com.sylerex.action.WIDGET_UPDATE_WEATHER");
                                PendingIntent pendingUpdate = PendingIntent.getBroadcast(context, 0, updateIntent,  PendingIntent.FLAG_UPDATE_CURRENT);
                                updateViews.setOnClickPendingIntent(R.id.widget_update_icon, pendingUpdate);
			}
			
			appWidgetManager.updateAppWidget(appWidgetId, updateViews);
		}
	}
	
	/**
	 * Uses the no-data background (view type 1, day type 0) and puts the removed message in the
	 * city field with an empty temperature.
	 */
	private static void setWeatherRemovedView(Context context, RemoteViews updateViews){
		Log.e(TAG, "set remove view");
		String removedInfo = context.getString(R.string.widget_removed);
		Bitmap bmp = getBackgroundImage(context, null);
		if(bmp != null){
			updateViews.setBitmap(R.id.widget_image, "setImageBitmap", bmp);
		}
		updateViews.setTextViewText(R.id.widget_temp, "");
		updateViews.setTextViewText(R.id.widget_cityname, removedInfo);
	}	
	/**
	 * The temperature is formatted in the chosen unit and followed by a degree sign; the
	 * background follows the weather's icon and its day or night state.
	 */
	private static void createNewWidgetView(Context context, Weather w,
			RemoteViews updateViews, int unit) {
		updateViews.setTextViewText(R.id.widget_cityname, w.getWeatherValue("city"));
		updateViews.setTextViewText(R.id.widget_temp, WeatherViewAdapter.getTemperatureString(
					w.getWeatherValue("temperature"), unit) + '\u00b0');
		Bitmap bmp = getBackgroundImage(context, w);
		if(bmp != null){
			updateViews.setBitmap(R.id.widget_image, "setImageBitmap", bmp);
		}
	}
	
	/**
	 * Returns the cached bitmap for the chosen drawable id while it is still alive; otherwise it
	 * builds and caches a new one. The name is package + "_widget_2x1_" + id, so theme "p" and id
	 * 7 give "p_widget_2x1_7".
	 */
	private static Bitmap getBackgroundImage(Context context, Weather w){
        String filename = "";
		String packageName = mPackageName;
		
        int bg_id;
        // Without weather data, view type 1 with day type 0 is used.
        if (w!= null) {
        	bg_id = getBackgroundIdOfWeather(w);

        }else{
        	// no weather data
        	bg_id = getBackgroundId(1,0);
        }
		filename +=packageName+"_widget_2x1_";
        
        Bitmap bg_bitmap;
        SoftReference<Bitmap> s_bg_bitmap = sBgBitmaps.get(bg_id);
		if(s_bg_bitmap != null){
			bg_bitmap = s_bg_bitmap.get();	
		}else{
			bg_bitmap = null;
		}
        // A rebuild happens when there is no entry, when the VM has cleared the reference, or when
        // the bitmap has been recycled.
        if(bg_bitmap == null || bg_bitmap.isRecycled()){
	        filename += bg_id;
	        File f = context.getFileStreamPath(filename);
			if(f.exists()){
				f.delete();
			}
	        if(f.exists()){
				Log.d(TAG, "Bitmap Exist, file="+filename);
	        	BitmapFactory.Options opts = new BitmapFactory.Options();
	        	// RGB_565 takes half the memory of ARGB_8888, and dithering softens the banding
	        	// from the reduced colour depth.
	        	opts.inPreferredConfig = Bitmap.Config.RGB_565;
	    		opts.inDither = true;
	        	try {
					bg_bitmap = BitmapFactory.decodeFile(f.getAbsolutePath(), opts);
					saveBgIdAndBitmap(bg_id, bg_bitmap);
				} catch (OutOfMemoryError e) {
					saveBgIdAndBitmap(bg_id, null);
					bg_bitmap = null;
				}
	
	        }else{
	        	// Top-left corner of the mask-sized window cut from the large source image.
	        	int image_offset[] = new int[2];
	        	if(packageName.equals("com.sylerex.bgtweather") || packageName.equals("") || packageName==null){
	        		image_offset[0]= context.getResources().getInteger(R.integer.widget_2x1_x_offset);
	        		image_offset[1]= context.getResources().getInteger(R.integer.widget_2x1_y_offset);
	        	}else{
	        		int day_type = 0;
					if(w != null){
						day_type = WeatherViewAdapter.determineDayOrNight(w);
					}
					if (mXmlPlugin != null) {
						// Widget type 0 is WIDGET_2X1_MARGIN, and day_type selects the day or
						// night entry. The returned array is a copy, so the clamping in
						// createBackgroundImage leaves the plugin's values unchanged. With no
						// plugin the offsets stay 0,0.
						image_offset = mXmlPlugin.getWidgetViewMargin(0, day_type);
	        		}
					else {
						Log.e(TAG, "xml plugin = null");
					}
	        	}

				bg_bitmap = createBackgroundImage(context, filename, bg_id, image_offset);
				saveBgIdAndBitmap(bg_id, bg_bitmap);					
			}
        }
        
		return bg_bitmap;
	}
	
	/**
	 * Recycles any live bitmap already stored under the id before storing the new one; a null
	 * bitmap stores an empty reference.
	 */
	private static void saveBgIdAndBitmap(int selected_id, Bitmap bitmap){
		Bitmap org_bitmap;
		SoftReference<Bitmap> s_org_bitmap = sBgBitmaps.get(selected_id);

		if(s_org_bitmap != null){
			org_bitmap = s_org_bitmap.get();	
		}else{
			org_bitmap = null;
		}
		
		if(org_bitmap != null && !org_bitmap.isRecycled()){
			org_bitmap.recycle();
		}
		sBgBitmaps.put(selected_id, new SoftReference<Bitmap>(bitmap));
	}
	
	/**
	 * Loads the source drawable from the app or the theme package and cuts a mask-sized window at
	 * image_offset. The mask is then applied with DST_IN. Any exception or out-of-memory error
	 * gives null.
	 */
	private static Bitmap createBackgroundImage(Context context, String file, int bg_id, int[] image_offset){
		BitmapDrawable org_bitmapdrawable;
		Resources r = null;
		try{
			Log.d(TAG, "createBackgroundImage="+mPackageName);
			r = context.getResources();
			if (mPackageName.equals("com.sylerex.bgtweather") || mPackageName.equals("") || mPackageName==null) {
				org_bitmapdrawable = (BitmapDrawable)r.getDrawable(bg_id);
			}
			else{
				try {
					r = context.getPackageManager().getResourcesForApplication(mPackageName);
					org_bitmapdrawable = (BitmapDrawable) r.getDrawable(bg_id);
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
					Log.e(TAG, "package name not found");
					// A theme package that is not installed falls back to the built-in sunny day
					// image.
					org_bitmapdrawable = (BitmapDrawable)context.getResources().getDrawable(R.drawable.weather_bg_sunny_d);
				}
			}

			BitmapDrawable mask_bitmapdrawable = (BitmapDrawable)context.getResources().getDrawable(R.drawable.widget_2x1_msk);	
			Bitmap mask_bitmap = mask_bitmapdrawable.getBitmap();
			// The output takes the mask's size and uses ARGB_8888, so areas outside the mask can
			// become transparent.
			Bitmap bg_bitmap = Bitmap.createBitmap(mask_bitmap.getWidth(), mask_bitmap.getHeight(), Bitmap.Config.ARGB_8888);
			bg_bitmap.eraseColor(Color.BLACK);
			// crop the part of the original image under the mask, clamped to its bounds
			Bitmap org_bitmap = null;
			try{
				// Only the right and bottom edges are clamped: with a source 800 wide, a mask 300
				// wide and x 600, 600+300 exceeds 800, so x becomes 500. If createBitmap rejects
				// the window, org_bitmap stays null, and the method returns null through the outer
				// catch.
				if(image_offset[0] + mask_bitmap.getWidth() > org_bitmapdrawable.getBitmap().getWidth()){
					image_offset[0] = org_bitmapdrawable.getBitmap().getWidth() - mask_bitmap.getWidth();
				}
				if(image_offset[1] + mask_bitmap.getHeight() > org_bitmapdrawable.getBitmap().getHeight()){
					image_offset[1] = org_bitmapdrawable.getBitmap().getHeight() - mask_bitmap.getHeight();
				}
				org_bitmap = Bitmap.createBitmap(org_bitmapdrawable.getBitmap(), image_offset[0], image_offset[1], mask_bitmap.getWidth(), mask_bitmap.getHeight());
			}catch(IllegalArgumentException e){
				e.printStackTrace();
			}

			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			// DST_IN keeps the destination scaled by the mask's alpha, so drawing the mask trims
			// the image to its shape without adding the mask's colours.
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
			Canvas canvas = new Canvas(bg_bitmap);
			
			// draw the cropped original image
			canvas.drawBitmap(org_bitmap, 0f, 0f, null);
			// The crop is temporary; only bg_bitmap is returned. A crop of the whole source is the
			// drawable's own bitmap, which belongs to Resources.
			if(org_bitmap != org_bitmapdrawable.getBitmap()){
				org_bitmap.recycle();
			}
			// draw mask, keeping only the masked area of the original image
			canvas.drawBitmap(mask_bitmapdrawable.getBitmap(), 0f, 0f, paint);
			
			return bg_bitmap;
		}catch(OutOfMemoryError e){
			e.printStackTrace();
			return null;
		}catch(Exception e){
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Update weather info of all widgets showing the given weather url.
	 * 
	 * @param context
	 * @param appWidgetManager
	 * @param weatherId
	 * @param weatherURL
	 */
	public static void updateAppWidget(Context context, AppWidgetManager appWidgetManager,
			int weatherId, String weatherURL) {

    	// Widget ids bound to this url come from WidgetConfigTwoByOne; a null list leaves every
    	// widget untouched.
    	ArrayList<Integer> widIds = WidgetConfigTwoByOne.loadWidgetId(context, weatherURL);
        mContext = context;
		SharedPreferences settings = context.getSharedPreferences("SylerexWeatherPrefsFile",Context.MODE_PRIVATE);
		String pName = settings.getString("curr_theme_package", "");
		// On a theme change, every cached bitmap still alive is recycled before the caches and the
		// current plugin are dropped.
		if(!mPackageName.equals(pName)){
			if(sBgBitmaps!=null&&!sBgBitmaps.isEmpty()){
				Enumeration<SoftReference<Bitmap>> iterator = sBgBitmaps.elements();
				Bitmap bitmap;
				Log.e(TAG, "sBgBitmap clear");
				while(iterator.hasMoreElements()){
					 bitmap = iterator.nextElement().get();
					if(bitmap!=null && !bitmap.isRecycled()){
						bitmap.recycle();
					}
				}
				sBgBitmaps.clear();
			}
			if(sPlugin!=null&&!sPlugin.isEmpty()){
				sPlugin.clear();
			}
			mXmlPlugin = null;
		}
		mPackageName = pName;
		if(widIds!=null){
			SharedPreferences prefs = context.getSharedPreferences("SylerexWeatherPrefsFile",Context.MODE_PRIVATE);
			int unit = prefs.getInt("degree",0);
			Iterator<Integer> id = widIds.iterator();
			while(id.hasNext()){
				updateAppWidget(mContext, appWidgetManager, id.next().intValue(), weatherId, unit);
			}
		}
	}
	
	/**
	 * A weather without data uses icon 1 and day type 0. An icon outside the map's range also
	 * becomes 1, and a non-numeric weathericon throws NumberFormatException to the caller.
	 * Example: icon 7 gives the view type at WEATHER_ICON_CODE_VIEW_MAP[7].
	 */
	public final static int getBackgroundIdOfWeather(Weather w){
		int icon_num = 1;
		int day_type = 0;
		if(w.hasData()){
			icon_num = Integer.parseInt(w.getWeatherValue("weathericon"));
			day_type = WeatherViewAdapter.determineDayOrNight(w);
		}
		if(icon_num < 0 || icon_num >= WeatherViewAdapter.WEATHER_ICON_CODE_VIEW_MAP.length){
			icon_num = 1;
		}
		return getBackgroundId(WeatherViewAdapter.WEATHER_ICON_CODE_VIEW_MAP[icon_num], day_type);
	}
	/**
	 * Maps a view type and day type to a drawable id, and changes any view type outside 1 to 6
	 * into 1. With the built-in theme, each type has a fixed day and night pair. With a theme
	 * package, the id comes from the plugin for that type, which is also stored in mXmlPlugin as a
	 * side effect.
	 */
	private final static int getBackgroundId(int viewtype, int day_type){
		int image_id = R.drawable.widget_sunny_d;
		Log.d(TAG, "getBackgroundIdOfWeather2, packageName=" + mPackageName + "; viewtype:" + viewtype);
		// map to WEATHER_TYPE[], weather type should be between 1 and 6
		if(viewtype<1 || viewtype>6){
			viewtype = 1;
		}

		if (mPackageName.equals("com.sylerex.bgtweather") || mPackageName.equals("") || mPackageName==null) {
			Log.e(TAG, "get default plugin, viewtype="+viewtype);
			switch(viewtype){
				case 1:
				if(day_type == WeatherViewAdapter.DAY){
					image_id = R.drawable.widget_sunny_d;
				}else{
					image_id = R.drawable.widget_sunny_n;
				}
				break;
			case 2:
				if(day_type == WeatherViewAdapter.DAY){
					image_id = R.drawable.widget_partly_d;
				}else{
					image_id = R.drawable.widget_partly_n;
				}
				break;
			case 3:
				if(day_type == WeatherViewAdapter.DAY){
					image_id = R.drawable.widget_cloudy_d;
				}else{
					image_id = R.drawable.widget_cloudy_n;
				}
				break;
			case 4:
				if(day_type == WeatherViewAdapter.DAY){
					image_id = R.drawable.widget_rainy_d;
				}else{
					image_id = R.drawable.widget_rainy_n;
				}
				break;
			case 5:
				if(day_type == WeatherViewAdapter.DAY){
					image_id = R.drawable.widget_snowy_d;
				}else{
					image_id = R.drawable.widget_snowy_n;
				}
				break;
			case 6:
				if(day_type == WeatherViewAdapter.DAY){
					image_id = R.drawable.widget_stromy_d;
				}else{
					image_id = R.drawable.widget_stromy_n;
				}
				break;
			default:
				if(day_type == WeatherViewAdapter.DAY){
					image_id = R.drawable.widget_sunny_d;
				}else{
					image_id = R.drawable.widget_sunny_n;
				}
				break;

			}
		}
		else {			
			// widget theme based on the selected theme package
			if(sPlugin != null && !sPlugin.isEmpty()){
				// sPlugin and mXmlPlugin are always cleared together, so an empty cache means
				// mXmlPlugin is already null and a plugin gets built below.
				mXmlPlugin = sPlugin.get(viewtype);
			}
			if (mXmlPlugin == null) {
				mXmlPlugin = new XmlWeatherWidgetViewPlugin(mContext, mPackageName, viewtype);
				sPlugin.put(viewtype, mXmlPlugin);
				Log.e(TAG, "new plugin, viewtype="+viewtype+"; mXmlPlugin="+mXmlPlugin);
			}
			// day_type indexes the plugin's two-entry arrays directly, so it must be 0 or 1.
			image_id = mXmlPlugin.getBackgroundId(day_type);
		}
		
		return image_id;
	}
	
}
