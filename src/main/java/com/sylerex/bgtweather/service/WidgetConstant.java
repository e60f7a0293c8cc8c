package com.sylerex.bgtweather.service;

/**
 * Shared widget constants: broadcast action names, stored column keys and numeric widget size
 * codes.
 */
public class WidgetConstant {
	
	public static final String ACTION_WIDGET_UPDATE_WEATHER = "com.sylerex.action.WIDGET_UPDATE_WEATHER";
	public static final String ACTION_TIMEZONE_CHANGE_ACKNOWLEDGED = "com.sylerex.action.TIMEZONE_CHANGE_ACKNOWLEDGED";
	public static final String KEY_ID = "_id";
	public static final String KEY_WEATHER_URL = "weather_url";
	public static final String KEY_WIDGET_TYPE = "type";
	
	public static final int TYPE_4X1 = 1;
	public static final int TYPE_2X1 = 2;
	public static final int TYPE_4X2 = 3;
	public static final int TYPE_4X4 = 4;
	public static final int TYPE_4X2_GBC = 5;
	
	/**
	 * Lists the three keys in a fixed order, with the id first, for code that walks every widget
	 * column.
	 */
	public static final String[] KEY_ARRAY = { 
		KEY_ID, KEY_WEATHER_URL, KEY_WIDGET_TYPE
	};
}
