/*
 * Parses one weather type's XML from a theme package into background drawable ids and
 * per-widget-size image offsets, kept separately for day and night. All parsing happens in the
 * constructor: it opens the raw resource named WEATHER_TYPE[weather_type-1] in the theme package
 * and pulls through it, tracking whether it is inside a day or night element. Inside one, it
 * records the weather_image src and topMargin and each widget_*_image x and y. The getters return
 * the stored values indexed by day type 0 or 1. Lookup and XML errors are printed, and any entries
 * not yet filled stay 0.
 */
package com.sylerex.bgtweather.widget;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class XmlWeatherWidgetViewPlugin {
	/**
	 * Indexed by view type minus 1, so type 4 reads the resource named "rainy".
	 */
	public static final String[] WEATHER_TYPE = { "clear", "partly", "cloudy", "rainy", "snow", "storm" };
	
	/**
	 * These four constants are the first index of mWidgetMargin.
	 */
	public static final int WIDGET_2X1_MARGIN = 0;
	public static final int WIDGET_4X1_MARGIN = 1;
	public static final int WIDGET_4X2_MARGIN = 2;
	public static final int WIDGET_4X4_MARGIN = 3;
	
	private static final String TAG = "XmlWeatherWidgetViewPlugin";

	
    /**
     * Drawable ids in the theme package, index 0 for day and 1 for night; 0 if the XML never set
     * them.
     */
    private int[] mBackgroundIds; //day, night
    private ImageView[] mForecastViews;
    private int[] mForecastIds; //day, night
    
    private int[] mBgColor;
    private int[] mBgTopMargin;
    /**
     * Indexed by widget size constant, then day or night, then x or y.
     */
    private int[][][] mWidgetMargin = new int[4][2][2];
    
    
	public XmlWeatherWidgetViewPlugin(Context c, String packageName, int weather_type) {
		mBackgroundIds = new int[2];
		mForecastIds = new int[2];
		mForecastViews = new ImageView[2];
		mBgColor = new int[2];
		mBgTopMargin = new int[2];

		InputStream inputStream = null;

        int eventType;
        String nodeName;
    	int day_or_night = -1; // -1 outside a day/night block
		
		try {
			PackageManager pm = c.getPackageManager();
			Resources r = pm.getResourcesForApplication(packageName);	
			// weather_type must be 1 to 6, or the array index throws. A missing resource gives id
			// 0, and opening it throws Resources.NotFoundException, which is caught below.
			int xml_id = r.getIdentifier(WEATHER_TYPE[weather_type-1], "raw", packageName);

			inputStream = r.openRawResource(xml_id);
			
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = factory.newPullParser();
		        
            parser.setInput(inputStream, "utf-8");
		        
            // getName is null for text events, but it is only read inside the tag branches.
            while( (eventType=parser.next()) != XmlPullParser.END_DOCUMENT){
            	nodeName = parser.getName();
            	if (eventType == XmlPullParser.START_TAG) {
            		
            		if (nodeName.equals("day")) {
						day_or_night = 0;
					}
            		else if(nodeName.equals("night")){
            			day_or_night = 1;
            		}
            		else if(nodeName.equals("weather_image") && day_or_night != -1){
            			String src = parser.getAttributeValue(null, "src");
            			// src is resolved against the theme package's drawables and gives 0 when
            			// no such drawable exists.
            			int resource_id = r.getIdentifier(src, "drawable", packageName);
            			mBackgroundIds[day_or_night] = resource_id;
            			parseMarginParams(parser, day_or_night);
            		}
            		else if(nodeName.equals("widget_2x1_image") && day_or_night != -1){
            			String x = parser.getAttributeValue(null, "x");
            			// A missing or non-numeric x or y throws NumberFormatException, which none
            			// of the catches handle, so it leaves the constructor.
            			int value_x = Integer.parseInt(x, 10);
            			String y = parser.getAttributeValue(null, "y");
            			int value_y = Integer.parseInt(y, 10);
            			mWidgetMargin[WIDGET_2X1_MARGIN][day_or_night][0] = value_x;
            			mWidgetMargin[WIDGET_2X1_MARGIN][day_or_night][1] = value_y;
            		}
            		else if(nodeName.equals("widget_4x1_image") && day_or_night != -1){
            			String x = parser.getAttributeValue(null, "x");
            			int value_x = Integer.parseInt(x, 10);
            			String y = parser.getAttributeValue(null, "y");
            			int value_y = Integer.parseInt(y, 10);
            			mWidgetMargin[WIDGET_4X1_MARGIN][day_or_night][0] = value_x;
            			mWidgetMargin[WIDGET_4X1_MARGIN][day_or_night][1] = value_y;
            		}
            		else if(nodeName.equals("widget_4x2_image") && day_or_night != -1){
            			String x = parser.getAttributeValue(null, "x");
            			int value_x = Integer.parseInt(x, 10);
            			String y = parser.getAttributeValue(null, "y");
            			int value_y = Integer.parseInt(y, 10);
            			mWidgetMargin[WIDGET_4X2_MARGIN][day_or_night][0] = value_x;
            			mWidgetMargin[WIDGET_4X2_MARGIN][day_or_night][1] = value_y;
            		}
            		else if(nodeName.equals("widget_4x4_image") && day_or_night != -1){
            			String x = parser.getAttributeValue(null, "x");
            			int value_x = Integer.parseInt(x, 10);
            			String y = parser.getAttributeValue(null, "y");
            			int value_y = Integer.parseInt(y, 10);
            			mWidgetMargin[WIDGET_4X4_MARGIN][day_or_night][0] = value_x;
            			mWidgetMargin[WIDGET_4X4_MARGIN][day_or_night][1] = value_y;
            		}
				} 
            	else if(eventType == XmlPullParser.END_TAG){
            		// Closing a day or night element resets the state, so image tags between
            		// blocks are ignored.
            		if(nodeName.equals("day") || nodeName.equals("night")){
            			day_or_night = -1;
            		}
            	}
            }
        } catch (PackageManager.NameNotFoundException e) {
        	e.printStackTrace();
		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
            if (inputStream != null) {
            	try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
            }
        }

	}
	
	@SuppressWarnings("static-access")
	private void parseMarginParams(XmlPullParser parser, int day_or_night){
		// When topMargin is absent, the earlier value (0 by default) is kept.
		String value = parser.getAttributeValue(null, "topMargin");
		if (value != null) {
			mBgTopMargin[day_or_night] = getSizeValue(value);
		}

	}
	
	/**
	 * Any non-integer text, such as "12px", gives 0.
	 */
	private int getSizeValue(String config) {
		int value = 0;
		try {
			value = Integer.parseInt(config);
		} catch (NumberFormatException ex) {
		}
		return value;
	}

	
	/**
	 * A value that Color.parseColor rejects is stored as black; an absent attribute leaves the
	 * entry unchanged.
	 */
	private void parseBgColorParams(XmlPullParser parser, int day_or_night){
		String value = parser.getAttributeValue(null, "bgColor");
		if (value != null) {
			int color = Color.BLACK;
			try {
				color = Color.parseColor(value);
			} catch (IllegalArgumentException e) {
			}
			mBgColor[day_or_night] = color;
		}
	}
	
	/**
	 * day_type must be 0 (day) or 1 (night).
	 */
	int getBackgroundId(int day_type){
		return mBackgroundIds[day_type];
	}
	
	/**
	 * Returns a new array, so callers may change the offsets without touching the stored margins.
	 */
	int[] getWidgetViewMargin(int widget_type, int day_type){
		int[] image_offset = new int[2];
		image_offset[0] = mWidgetMargin[widget_type][day_type][0];
		image_offset[1] = mWidgetMargin[widget_type][day_type][1];
		return image_offset;
	}

}
