/*
 * Reads a day and a night background description from an XML raw resource in another installed
 * package and serves it to WeatherView. The constructor pulls through the XML once, filling
 * two-slot arrays indexed by DAY and NIGHT with a raw resource id, placement, margin, repeat flag
 * and size. getBackgroundLayoutParams turns the stored placement into RelativeLayout rules, while
 * every day and night lifecycle hook does nothing. Parse and lookup failures are printed and leave
 * the affected slots at their defaults.
 */
package com.sylerex.bgtweather.weatherview;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.util.Log;
import android.widget.RelativeLayout;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class XmlWeatherVideoViewPlugin extends WeatherViewPlugin{

	private static final String TAG = "XmlWeatherVideoViewPlugin";
	
	/**
	 * Each array holds one value per mode, slot 0 for DAY and slot 1 for NIGHT, filled only by
	 * weather_video tags.
	 */
	private String[] mTopOrBottom = new String[2];
	private int[] mBgMargin = new int[2];
	private int[] mBackgroundIds = new int[2];
	private boolean[] mRepeat = new boolean[2];
	private int[] mHeight = new int[2];
	private int[] mWidth = new int[2];
	
	/**
	 * The XML and the video resources are both resolved in packageName's resources, not this
	 * app's.
	 */
	public XmlWeatherVideoViewPlugin(Context context, String packageName, int xmlId) {
		super(context);
		InputStream in = null;
		try {
			Log.e(TAG, "video plugin: package="+packageName);
			PackageManager pm = context.getPackageManager();
			Resources res = pm.getResourcesForApplication(packageName);
			in = res.openRawResource(xmlId);
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlPullParser xp = factory.newPullParser();
			xp.setInput(in, "utf-8");
			// Tracks the enclosing day or night element; -1 means weather_video tags are outside
			// both and are ignored.
			int day_type = -1;
			while(true){
				int event = xp.next();
				if(event == XmlPullParser.END_DOCUMENT){
					break;
				}
				String name = xp.getName();
				if(event == XmlPullParser.START_TAG){
					if(name.equals("day")){
						day_type = WeatherView.DAY;
						Log.e(TAG, "find weather video: day="+(day_type == WeatherView.DAY ? "day" : "night"));
					} else if(name.equals("night")){
						day_type = WeatherView.NIGHT;
						Log.e(TAG, "find weather video: day="+(day_type == WeatherView.DAY ? "day" : "night"));
					} else if(name.equals("weather_video")){
						if(day_type != -1){
							String src = xp.getAttributeValue(null, "src");
							// getIdentifier returns 0 when the name is not found, so an unknown
							// src stores id 0.
							int bg_id = res.getIdentifier(src, "raw", packageName);
							mBackgroundIds[day_type] = bg_id;
							parseMarginParams(xp, day_type);
						}
					}
				} else if(event == XmlPullParser.END_TAG){
					// Leaving either section resets the mode, so a later tag only counts inside a
					// new section.
					if(name.equals("day") || name.equals("night")){
						day_type = -1;
					}
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if(in != null){
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		

	}
	/**
	 * Only attributes that are present change a slot, so a second weather_video in the same
	 * section overwrites just the attributes it sets.
	 */
	private void parseMarginParams(XmlPullParser xp, int day_type){
		String v = xp.getAttributeValue(null, "top_or_bottom");
		if(v!=null && !v.equals("")){
			mTopOrBottom[day_type] = v;
		}
		v = xp.getAttributeValue(null, "margin");
		// Unlike the other attributes an empty margin is not skipped, and it parses to 0.
		if(v != null){
			mBgMargin[day_type] = getSizeValue(v);
		}
		
		v = xp.getAttributeValue(null, "repeat");
		if(v!=null && !v.equals("")){
			// Values other than true or false, in any case, leave the flag unchanged.
			if(v.equalsIgnoreCase("true")){
				mRepeat[day_type] = true;
			} else if(v.equalsIgnoreCase("false")){
				mRepeat[day_type] = false;
			}
		}
		v = xp.getAttributeValue(null, "width");

		if(v!=null && !v.equals("")){
			
			Log.e(TAG, "width="+v);
			mWidth[day_type] = getSizeValue(v);
		}
		v = xp.getAttributeValue(null, "height");
		if(v != null && !v.equals("")){
			Log.e(TAG, "height="+v);
			mHeight[day_type] = getSizeValue(v);
		}
	}
	public int getVideoHeight(int day_type){
		return mHeight[day_type];
	}
	public int getVideoWidth(int day_type){
		return mWidth[day_type];
	}
	@Override
	public RelativeLayout.LayoutParams getBackgroundLayoutParams(int dayOrNight, RelativeLayout.LayoutParams p){
		Log.e("debug", "getBackgroundLayoutParams");
		// Without a placement the params are returned untouched; top or bottom, in any case, adds
		// that parent alignment with the stored margin.
		if(mTopOrBottom[dayOrNight] == null || mTopOrBottom[dayOrNight].equals("")){
			//do nothing
		} else {
			if(mTopOrBottom[dayOrNight].equalsIgnoreCase("top")){
				Log.e("debug", "top margin="+mBgMargin[dayOrNight]);
				p.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				p.topMargin = mBgMargin[dayOrNight];
			} else if(mTopOrBottom[dayOrNight].equalsIgnoreCase("bottom")){
				Log.e("debug", "bottom margin="+mBgMargin[dayOrNight]);
				p.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				p.bottomMargin = mBgMargin[dayOrNight];
			}
		}
		return p;
	}
	/**
	 * Accepts plain integers only; a unit suffix or other text gives 0.
	 */
	private int getSizeValue(String v){
		int r = 0;
		try{
			r = Integer.parseInt(v);
		} catch (NumberFormatException e){
			
		}
		
		return r;
	}
	@Override
	void destroyDay(WeatherView view) {

	}

	@Override
	void destroyNight(WeatherView view) {

	}

	@Override
	void initialDay(WeatherView view) {
	
	}

	@Override
	void initialNight(WeatherView view) {

	}

	@Override
	void startDayTransitionIn() {

	}

	@Override
	void startDayTransitionOut() {

	}

	@Override
	void startNightTransitionIn() {

	}

	@Override
	void startNightTransitionOut() {

	}

	@Override
	int getBackgroundId(int dayOrNight) {
		return mBackgroundIds[dayOrNight];
	}
	boolean getRepeatOrNot(int day_type){
		return mRepeat[day_type];
	}

}
