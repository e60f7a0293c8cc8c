/*
 * Shows a full-width weather background image and drives one WeatherViewPlugin for the current
 * weather type and day/night mode. setWeatherType unloads the current plugin, picks a new one from
 * the theme manager's theme or from a class list read from resources, and may load it at once.
 * loadPlugin applies the plugin's layout params, loads its background and calls its initial hook,
 * and unloadPlugin undoes these steps. Background bitmaps are shared by all instances through
 * static tables keyed by resource id, each with a reference count, all guarded by sLock.
 */
package com.sylerex.bgtweather.weatherview;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.sylerex.bgtweather.R;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Enumeration;
import java.util.Hashtable;

public class WeatherView extends RelativeLayout {

	private static final String TAG = "WeatherView";

	/* weather type */
	public static final short CLEAR = 1;
	public static final short PARTLY = 2;
	public static final short CLOUDY = 3;
	public static final short RAINY = 4;
	public static final short SNOWY = 5;
	public static final short STORMY = 6;
	
	public static final int DAY = 0;
	public static final int NIGHT = 1;

	/**
	 * Per-mode resource ids, indexed by DAY or NIGHT, read only by the deprecated
	 * initLoadBackground path.
	 */
	protected int[] BACKGROUND_IMAGE;
	/**
	 * Decoded backgrounds shared by every instance, keyed by resource id; an entry and its count
	 * in sReferenceCounts are added and removed together under sLock.
	 */
	private static Hashtable<Integer, BitmapDrawable> sBackgroundBitmaps = null;
	private static Hashtable<Integer, Counter> sReferenceCounts = null;

	private static Object sLock = new Object();
	/**
	 * Shown when decoding a background runs out of memory; decoded once by the first constructor
	 * and never put in the cache, so unloading never recycles it.
	 */
	private static BitmapDrawable DefaultImage = null;
	/**
	 * Plugin classes indexed by weather type; slot 0 is unused and a slot stays null if its class
	 * name could not be found.
	 */
	private static Class[] WEATHER_PLUGINS = null;
    
	private ImageView mWeatherImage;
	
	// weather type and day/night mode
	protected int mViewType = -1;
	protected int mDayOrNight = -1;
	/**
	 * True between a successful background load and the next unloadBackground; it keeps loadPlugin
	 * and unloadPlugin from running twice in a row.
	 */
	private boolean isLoaded = false;
	private WeatherViewPlugin mPlugin = null;
	ThemeManager mThemeManager = null;
	public WeatherView(Context context, ThemeManager tm) {
		super(context);

		// Fills the static plugin class table on first use so getDefaultPlugin can index it.
		initialDefaultPluginClass(context);
		if(tm != null){
			mThemeManager = tm;
		}
		if(DefaultImage == null){
			DefaultImage = new BitmapDrawable(BitmapFactory.decodeResource(
					context.getResources(), R.drawable.weather_bg_sunny_d));
		}

		setBackgroundColor(Color.BLACK);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		setLayoutParams(params);

		RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		mWeatherImage = new ImageView(context);
		mWeatherImage.setScaleType(ImageView.ScaleType.FIT_XY);
		mWeatherImage.setLayoutParams(p);
		addView(mWeatherImage);
		// The static tables are created lazily under the same lock that every later read and write
		// of them takes.
		synchronized (sLock) {
			if(sBackgroundBitmaps == null){
				sBackgroundBitmaps = new Hashtable<Integer, BitmapDrawable>();
			}
			if(sReferenceCounts == null){
				sReferenceCounts = new Hashtable<Integer, Counter>();
			}
		}
	}
	private void initialDefaultPluginClass(Context context){
		
		if(WEATHER_PLUGINS == null){
			String clazz_array[] = context.getResources().getStringArray(R.array.plugin_class_name_array);
			int len = clazz_array.length;
			// index 0 stays empty so weather types (1..6) index directly
			WEATHER_PLUGINS = new Class[len+1];
			for(int i=0;i<len;i++){
				try {
					// Array entry i goes to slot i+1, so the first class name serves weather type
					// 1 (CLEAR).
					WEATHER_PLUGINS[i+1]= Class.forName(clazz_array[i]);
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				}
				
			}
		}
	}
	public void setWeatherType(int viewType, int dayOrNight, boolean load_right_now){
		
		// Must run before mViewType and mDayOrNight change, since unloading uses the old mode to
		// pick the background id and the destroy hook.
		unloadPlugin();
		// Types outside 1..6 fall back to CLEAR, so 0 or 7 both give 1 and always index a filled
		// slot range.
		mViewType = (viewType >= 1 && viewType <= 6) ? viewType: 1;
		
		mDayOrNight = dayOrNight;
		
		setWeatherTheme();
		Log.e(TAG, "weather type="+viewType+"; "+mPlugin.getClass().toString());
		if(load_right_now){			
			loadPlugin();
		}
	}
	/**
	 * A theme supplies its own plugin for the type; without a theme manager or current theme, the
	 * default class for mViewType is instantiated instead.
	 */
	public void setWeatherTheme(){
		ThemeInfo theme_info = null;
		if(mThemeManager != null){
			theme_info = mThemeManager.getTheme();
		}
		if(theme_info == null){
			mPlugin = getDefaultPlugin(mViewType, mDayOrNight);
		} else {
			mPlugin = theme_info.getPluginOfWeatherType(getContext(), mViewType);
		}
	}
	public void setUperViewVisibility(int value){

		mWeatherImage.setVisibility(value);
	}
	private WeatherViewPlugin getDefaultPlugin(int viewType, int dayOrNight){
		Constructor<? extends WeatherViewPlugin> c;
		WeatherViewPlugin plugin = null;
		// Indexes by mViewType, not by the viewType parameter; the class must have a public
		// constructor taking one Context, and any reflection failure is printed and yields null.
		Class<? extends WeatherViewPlugin> pclass = WEATHER_PLUGINS[mViewType];
		try {
			c = pclass.getConstructor(Context.class);
			plugin = (WeatherViewPlugin) c.newInstance(getContext());			
			
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
		return plugin;
	}
	public void unloadPlugin(){
		if(isLoaded && mPlugin != null){
			mPlugin.startTransitionOut(mDayOrNight);
			// With a theme, both day and night parts are torn down; otherwise only the current
			// mode's part is destroyed.
			if(mThemeManager != null && mThemeManager.getTheme() != null){
				mPlugin.destroyDay(this);
				mPlugin.destroyNight(this);
				Log.e(TAG, "unloadplugin: theme!=null");
			} else {
				mPlugin.destroy(mDayOrNight, this);
				Log.e(TAG, "unloadplugin: theme=null");
			}
			unloadBackground(mPlugin.getBackgroundId(mDayOrNight));

			
		}
	}
	public void loadPlugin(){
		if(!isLoaded && mPlugin != null){
			RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
			// The plugin may add alignment rules and margins here; loadBackground then overwrites
			// only the width and height of these same params.
			p = mPlugin.getBackgroundLayoutParams(mDayOrNight, p);
			mWeatherImage.setLayoutParams(p);
			int bg_id = mPlugin.getBackgroundId(mDayOrNight);
			loadBackground(bg_id);
			// Runs after the background is set, and the base implementation makes this view's own
			// background transparent.
			mPlugin.initial(mDayOrNight, this);
			requestLayout();
			invalidate();
		}
	}
	@Deprecated
	void init(boolean loadBitmap){

		if(loadBitmap){
			initLoadBackground();
		}
	}
	@Deprecated
	void initLoadBackground(){
		if(BACKGROUND_IMAGE != null){

			synchronized (sLock) {
				int rid = BACKGROUND_IMAGE[mDayOrNight];
				BitmapDrawable d = null;
				if(!sBackgroundBitmaps.containsKey(BACKGROUND_IMAGE[mDayOrNight])){
					try{
						d = new BitmapDrawable(BitmapFactory.decodeResource(getContext().getResources(), rid));
						sBackgroundBitmaps.put(rid, d);
						sReferenceCounts.put(rid, new Counter());

						
					} catch (OutOfMemoryError e) {
						e.printStackTrace();
						d = DefaultImage;
					}

				} else {
					sReferenceCounts.get(rid).increment();
					d = sBackgroundBitmaps.get(rid);
				}
				if(d != null){
					mWeatherImage.setBackgroundDrawable(d);
					isLoaded = true;
				} else {
					sBackgroundBitmaps.remove(rid);
					sReferenceCounts.remove(rid);
				}
			}

		}
	}
	public void startTransitionIn(){
		if(mPlugin != null){
			mPlugin.startTransitionIn(mDayOrNight);
		}
	}
	public void startTransitionOut(){
		if(mPlugin != null){
			mPlugin.startTransitionOut(mDayOrNight);
		}
	}
	private void loadBackground(int bgId){
		if(mWeatherImage != null){
			synchronized (sLock) {
				int rid = bgId;
				BitmapDrawable d = null;
				// A first use decodes and caches the bitmap with a count of 1; each later use of
				// the same id only adds 1 to the count.
				if(!sBackgroundBitmaps.containsKey(bgId)){
					ThemeInfo theme_info = null;
					if(mThemeManager != null){
						theme_info = mThemeManager.getTheme();
					}
					Resources res = null;
					try{
						// Theme resources are tried first; a null result falls back to this app's
						// own resources.
						if(theme_info != null)
					        res = theme_info.getResources(getContext());
						if(res == null){
							res = getContext().getResources();
						}
						d = new BitmapDrawable(BitmapFactory.decodeResource(res, rid));
						sBackgroundBitmaps.put(rid, d);
						sReferenceCounts.put(rid, new Counter());
						
					} catch (OutOfMemoryError e) {
						e.printStackTrace();
						// The default image is shown but nothing is cached, so unloadBackground
						// finds no counter for this id and leaves the default alone.
						d = DefaultImage;
					}

				} else {
					sReferenceCounts.get(rid).increment();
					d = sBackgroundBitmaps.get(rid);
				}
				if(d != null){
					Bitmap b = d.getBitmap();

					if(b != null){
						// scale the image to the screen width, keeping its aspect ratio
						RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams)mWeatherImage.getLayoutParams();
						DisplayMetrics dm = getContext().getResources().getDisplayMetrics();

						int imageWidth = dm.widthPixels;
						// Height keeps the bitmap's aspect ratio at screen width: a 720x480 bitmap
						// on a 1080-pixel-wide screen gives (480/720)*1080 = 720.
						int imageHeight = (int) (((float)b.getHeight()/(float)b.getWidth())*imageWidth);
						p.width = imageWidth;
						p.height = imageHeight;
				        mWeatherImage.setLayoutParams(p);
					}
					mWeatherImage.setImageDrawable(d);
					isLoaded = true;
				} else {
					sBackgroundBitmaps.remove(bgId);
					sReferenceCounts.remove(bgId);
				}
			}

		}
	}
	/**
	 * Turns bottom alignment into top alignment at the same place, measured from the root view's
	 * height.
	 */
	private void fixLayoutBottomMarginError(LayoutParams p, int image_height){
		int[] rule = p.getRules();
		// getRules returns -1 (RelativeLayout.TRUE) for a rule that was added without an anchor.
		if(rule[RelativeLayout.ALIGN_PARENT_BOTTOM] == -1){
			int root_height = getRootView().getHeight();
			Log.e("debug", "fix: height="+root_height);
			// Example: root height 1920, bottom margin 100 and image height 720 give a top margin
			// of 1920 - (100 + 720) = 1100.
			int offset = root_height-(p.bottomMargin+image_height);
			p.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			p.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
			p.topMargin = offset;
		}
	}
	/**
	 * Drops one reference. At zero, both cache entries are removed, and the bitmap is recycled in
	 * a posted task so that it runs on the UI thread after the current pass. isLoaded is cleared
	 * in every case. loadBackground shows the bitmap as the image, so the image is cleared too.
	 */
	private void unloadBackground(int bgId){
		if(isLoaded){
		    mWeatherImage.setBackgroundDrawable(null);
		    mWeatherImage.setImageDrawable(null);
		    synchronized (sLock) {
		    	Counter c = sReferenceCounts.get(bgId);
				if(c != null && c.decrement() == 0){
					sReferenceCounts.remove(bgId);
					final BitmapDrawable d = sBackgroundBitmaps.remove(bgId);
					// The recycle is posted to the root view, so it runs later on the UI thread.
					View rootView = getRootView();
					
					rootView.post(new Runnable() {

						@Override
						public void run() {
							if(d != null){
								Bitmap b = d.getBitmap();
								if(b != null && !b.isRecycled()){
									b.recycle();
								}
							}

						}
					});

				}
				
			}
		}
		isLoaded = false;
	}
	/**
	 * Recycles every cached bitmap whatever its count and empties both tables, so later loads
	 * decode afresh.
	 */
	public static void unloadAllBitmap(){
		Log.d(TAG, "unloadAllBitmap");
		if(sBackgroundBitmaps !=null && !sBackgroundBitmaps.isEmpty()){
			Enumeration<BitmapDrawable> e = sBackgroundBitmaps.elements();
			while(e.hasMoreElements()){
				BitmapDrawable d = e.nextElement();
				if(d != null){
					Log.d(TAG, "bitmap recycle");
					Bitmap b = d.getBitmap();
					if(b != null && !b.isRecycled()){
						b.recycle();
					}
				}
			}
			sBackgroundBitmaps.clear();
		}
		if(sReferenceCounts != null && !sReferenceCounts.isEmpty()){
			sReferenceCounts.clear();
		}
	}
	public int getDayType(){
		return mDayOrNight;
	}
	public int getViewType(){
		return mViewType;
	}
	public boolean isLoaded(){
		return isLoaded;
	}
	/**
	 * Reference count for one cached background; it starts at 1 for the instance that decoded it.
	 */
	protected static class Counter {
		
		private int mCount;
		public Counter(){
			init(1);
		}
		public Counter(int v){
			init(v);
		}
		private void init(int v){
			mCount = v;
		}
		public int decrement(){
			// Never goes below zero, so an extra decrement returns 0 again.
			if(mCount > 0){
				mCount--;
			}
			return mCount;
		}
		public int increment(){
			mCount++;
			return mCount;
		}
		public int getCount(){
			return mCount;
		}
	}
	public void setImageNull(){
		mWeatherImage.setImageDrawable(null);
	}
}
