/*
 * Plays a theme's weather background video at full width and loops it when the plugin asks for
 * that. setWeatherVideo maps a weather reading to a view type and a day/night value,
 * setWeatherTheme decides whether that differs from what is loaded, and loadPlugin points the view
 * at an android.resource URI inside the theme package. Playback starts through seeks:
 * startTransitionIn seeks to 1 ms, and each completed seek starts the player and reports the
 * position to the registered VideoListener. Plugins are cached per view type until the theme
 * package changes.
 */
package com.sylerex.bgtweather.weatherview;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.sylerex.bgtweather.accuweather.WeatherViewAdapter;
import com.sylerex.bgtweather.service.Weather;

import java.util.Hashtable;

public class WeatherVideoView extends VideoView implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnSeekCompleteListener{

	private final static String TAG = "WeatherVideoView";
	private final static String RESOURCE = "android.resource://";

	private XmlWeatherVideoViewPlugin mPlugin = null;
	protected int mViewType = -1;
	protected int mDayOrNight = -1;
	private String mPackageName = "";

	private boolean mRepeat = false;
	private int mId = 0;
	
	private float mHeight = 0;
	private float mWidth = 0;
	
	/**
	 * Video plugins keyed by clamped view type (1 to 6) for the current theme package; the table
	 * is cleared whenever the package changes, and day/night is resolved by the plugin on each
	 * load.
	 */
	private Hashtable<Integer, XmlWeatherVideoViewPlugin> mWeatherPlugin = new Hashtable<Integer, XmlWeatherVideoViewPlugin>();
	private ThemeManager mThemeManager;
	private RelativeLayout.LayoutParams mParams;
	
	private VideoListener mListener = null;
	
	public interface VideoListener{
		public void onSeek(int seek, boolean needToShow);
	}

	public WeatherVideoView(Context context, ThemeManager themeManager) {
		super(context);
		mIsPrePare = false;
		mThemeManager = themeManager;
		
		mParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
			
		setBackgroundColor(0x00FFFFFF);
		setOnCompletionListener(this);
		setOnPreparedListener(this);
	}
	
	/**
	 * Parses the weathericon value as an int and uses it as an index into
	 * WeatherViewAdapter.WEATHER_ICON_CODE_VIEW_MAP to get the view type.
	 */
	public void setWeatherVideo(Weather weather, boolean loadAtFirst) {
		int weatherIcon = Integer.parseInt(weather.getWeatherValue("weathericon"));
		int dayOrNight = WeatherViewAdapter.determineDayOrNight(weather);
		setWeatherVideo(WeatherViewAdapter.WEATHER_ICON_CODE_VIEW_MAP[weatherIcon], dayOrNight, loadAtFirst);
	}
	
	/**
	 * loadAtFirst forces a load even when the type, day/night and theme are unchanged.
	 */
	public void setWeatherVideo(int weatherType, int dayOrNight, boolean loadAtFirst) {
		boolean isNeedToReLoad = setWeatherTheme(weatherType, dayOrNight);
		if (loadAtFirst || isNeedToReLoad) {
			loadPlugin();
		}
	}
	
	/**
	 * Reads the id, size and layout for the current day/night from the plugin. With no plugin the
	 * id becomes 0, so isNeedToShow returns false.
	 */
	private void loadPlugin() {
		if (null != mPlugin) {
			// have new video need to be show
			mId = mPlugin.getBackgroundId(mDayOrNight);
			mWidth = mPlugin.getVideoWidth(mDayOrNight);
			mHeight = mPlugin.getVideoHeight(mDayOrNight);
			// Fresh FILL_PARENT params are built each time, so the plugin adjusts a clean copy and
			// not the one from the previous video.
			mParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
			mParams = mPlugin.getBackgroundLayoutParams(mDayOrNight, mParams);
		
			if (mId != 0) {
				Uri uri = Uri.parse(RESOURCE + mPackageName + "/" + mId);
				setVideoURI(uri);
				requestLayout();
			}
		} else {
			mId = 0;
		}
	}
	
	public void unloadPlugin() {
		pause();
	}
	

	// return true if the video needs to be reloaded.
	private boolean setWeatherTheme(int weatherType, int dayOrNight) {
		// With a theme there are three outcomes: a new package or view type pauses playback and
		// picks a plugin, a change of day/night alone only records it, and an identical request
		// returns false. Without a theme all state is reset and false is returned.
		ThemeInfo theme = null;
		boolean isNeedToReLoad = true;
		
		if (null != mThemeManager) {
			theme = mThemeManager.getTheme();
		}
		
		if (null != theme) {
			
			Log.e(TAG, "type:" + weatherType + "; day:" + dayOrNight + "; package:" + theme.packageName);
			
			if (!mPackageName.equals(theme.packageName) || mViewType != weatherType ) {
				// unload plugin from weatherType & dayOrNight
				Log.e(TAG, "reload");
				unloadPlugin();
				if (!mPackageName.equals(theme.packageName)) {
					mWeatherPlugin.clear();
				}
				// Types outside 1 to 6 are stored as 1, matching the clear fallback in ThemeInfo;
				// for example, 9 becomes 1.
				mViewType = (weatherType >= 1 && weatherType <= 6) ? weatherType : 1;
				mDayOrNight = dayOrNight;
				mPackageName = theme.packageName;
				// The lookup uses the clamped type, so requests for 9 and 1 share one plugin.
				XmlWeatherVideoViewPlugin cachedPlugin = mWeatherPlugin.get(mViewType);
				if (null != cachedPlugin) {
					mPlugin = cachedPlugin;
				} else {
					mPlugin = theme.getVideoPluginOfWeatherType(getContext(), mViewType);
					mWeatherPlugin.put(mViewType, mPlugin);
				}
			} else if (mDayOrNight != dayOrNight) {
				// different background with the same weatherType. ex. day -> night
				mDayOrNight = dayOrNight;
			} else {
				isNeedToReLoad = false;
			}
		} else {
			// An empty package name makes the next call that has a theme count as a package change
			// and reload.
			mPackageName = "";
			mId = 0;
			mPlugin = null;
			isNeedToReLoad = false;
		}
		return isNeedToReLoad;
	}

	public RelativeLayout.LayoutParams getVideoLayoutParams() {
		return mParams;
	}
	
	public void startTransitionIn() {
		Log.e(TAG, "startTransitionIn:");
		
		if (null != mPlugin ) {
			if (mId != 0) {
				// The repeat flag is read on each transition, for the current day/night.
				mRepeat = mPlugin.getRepeatOrNot(mDayOrNight);
				requestFocus();
				try {
					// Seeking to 1 ms instead of starting directly means playback begins in
					// onSeekComplete, which also notifies the listener.
					seekTo(1);
				} catch (Exception e) {
					Log.e(TAG, "MediaPlayer error: " + e.toString());
				}
			}
		}
		
	}
	
	public void startTransitionOut() {
		Log.e(TAG, "startTransitionOut:");
		
		if (null != mPlugin ) {
			pause();
		}
	}
	
	public boolean isNeedToShow() {
		if (mId != 0 && null != mPlugin) {
			return true;
		} 
		return false;
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float height;
		float width = getDefaultSize(0, widthMeasureSpec);
		
		if (mWidth != 0 && mHeight != 0) {
			// Height scales mHeight by width / 320: an mHeight of 240 at a measured width of 640
			// gives 240 * (640 / 320) = 480. Without a known size the height spec is used as it
			// is.
			height = mHeight * (width / 320);
		} else {
			height = getDefaultSize(0, heightMeasureSpec);
		}
		
		setMeasuredDimension((int) width, (int) height);
	}
	
	@Override
	public void onCompletion(MediaPlayer mp) {
		if (mRepeat) {
			try {
				// Seeking back to 0 triggers onSeekComplete, which starts the player again; this
				// is how the video loops.
				mp.seekTo(0);
			} catch (Exception e) {
				Log.e(TAG, "MediaPlayer error: " + e.toString());
			}
		}
	}

	public int getViewType() {
		return mViewType;
	}

	public int getDayType() {
		return mDayOrNight;
	}

	private boolean mIsPrePare = false;

	@Override
	public void onPrepared(MediaPlayer mp) {
		Log.d(TAG, "onPrepared");
		// The seek-complete listener is set on the MediaPlayer itself, which this view only gets
		// once it is prepared.
		mp.setOnSeekCompleteListener(this);
		
		mIsPrePare = true;
	}

	@Override
	public void onSeekComplete(MediaPlayer mp) {
		
		int seek = getCurrentPosition();
		// The position is read before start, so the listener gets the point where the seek landed.
		mp.start();
		
		if (mListener != null) {
			boolean isNeedToShow = 
					mId != 0 && mPlugin != null;
			mListener.onSeek(seek, isNeedToShow);
		}
	}
	
	public void registerVideoViewListener(VideoListener listener) {
		mListener = listener;
	}
	
	public void unregisterVideoViewListener() {
		mListener = null;
	}
}
