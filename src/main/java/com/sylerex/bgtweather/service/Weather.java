/*
 * Holds one location's weather as string key-value pairs, plus flags for updating and for a failed
 * request with its message. The constructor seeds each KEY_ARRAY key with an empty string, so
 * known keys read as empty until a parser or a database row fills them. Two factory methods
 * rebuild an object from a database cursor in the current or the older column set.
 * parseWeatherDate turns the stored zone, date, time and daylight values into Calendar fields.
 */
package com.sylerex.bgtweather.service;

import android.database.Cursor;

import java.util.Calendar;
import java.util.Hashtable;
import java.util.SimpleTimeZone;
import java.util.StringTokenizer;
import java.util.TimeZone;

public class Weather {
	private static final String TAG = "bgtWeather.Weather";

	/** the key-value container of weather information */
	private Hashtable<String, String> mDataModel = new Hashtable<String, String>();

	/** whether it is exception */
	private boolean isExcepted = false;
	
	/** whether it is updating */
	private boolean isUpdating = false;
	
	/** the exception message */
	private String mExceptionMessage;

	public Weather() {
		for (int i = 0; i < WeatherConstant.KEY_ARRAY.length; i++) {
			mDataModel.put(WeatherConstant.KEY_ARRAY[i], "");
		}
		mExceptionMessage = "";
	}
	
	public boolean isExcepted() {
		return isExcepted;
	}
	
	public String getExceptionMessage() {
		return mExceptionMessage;
	}
	
	public void setExcepted(boolean excepted, String message) {
		isExcepted = excepted;
		mExceptionMessage = message;
	}

	public boolean isUpdating() {
		return isUpdating;
	}

	public void setUpdating(boolean isUpdate) {
		isUpdating = isUpdate;
	}
	
	/**
	 * A fresh object has an empty observation time, so this reads false until the time is filled
	 * in.
	 */
	public boolean hasData() {
		return !mDataModel.get(WeatherConstant.KEY_WEATHER_OBSERVATIONTIME).equals("");
	}

	/** 存入key-value */
	public void setWeatherValue(String key, String value) {

		if (mDataModel == null) {
			mDataModel = new Hashtable<String, String>();
		}
		// Hashtable accepts no null keys or values, so both arguments here must be non-null.
		mDataModel.put(key, value);
	}

	/** 根据key取得value值 */
	public String getWeatherValue(String key) {
		return mDataModel.get(key);
	}

	/** 得到url */
	public String getUrl() {
		return getWeatherValue(WeatherConstant.KEY_WEATHER_URL);
	}

	/** 判断地址是否相同 */
	public boolean equals(Weather weather) {
		// This overloads Object.equals rather than overriding it, so collections and other callers
		// of equals(Object) do not use it. Two objects match when their url values are equal.
		String myUrl = getWeatherValue(WeatherConstant.KEY_WEATHER_URL);
		String url = weather.getWeatherValue(WeatherConstant.KEY_WEATHER_URL);
		if (myUrl.equals(url)) {
			return true;
		} else {
			return false;
		}
	}

	/** 解析天气信息中的Date */
	public static void parseWeatherDate(Calendar c, Weather weather) {
		//取得时区
		try {
			String timeZone = weather.getWeatherValue(WeatherConstant.KEY_WEATHER_TIMEZONE);
			// Without a stored zone, the default zone's current offset is written as decimal
			// hours. +5:30 is 19800000 ms, giving hour 5 and 0.5, so 5.5; -3:30 gives -3 and -0.5,
			// so -3.5.
			if (timeZone == null || timeZone.equals("")) {
				TimeZone zone = TimeZone.getDefault();
				int offset = zone.getOffset(System.currentTimeMillis());
				int hour = offset / (60 * 60 * 1000);
				float min = offset % (60 * 60 * 1000) / (60.0f * 60.0f * 1000.0f);
				timeZone = Float.toString(hour + min);
			}
			StringTokenizer zone = new StringTokenizer(timeZone, ":");
	
			//取得年月日
			String forecast_date = weather.getWeatherValue(WeatherConstant.KEY_FORECAST_DATE + 1);
			if (forecast_date == null || forecast_date.equals("")) {
				forecast_date = getSystemDate(c);
			}
			// Dates are month/day/year, matching getSystemDate; the month token is reduced by 1
			// because Calendar months start at 0.
			StringTokenizer date = new StringTokenizer(forecast_date, "/");
	
			//取得时分
			String observe_time = weather.getWeatherValue(WeatherConstant.KEY_WEATHER_OBSERVATIONTIME);
	
			if (observe_time == null || observe_time.equals("")) {
				observe_time = getSystemTime(c);
			}
			StringTokenizer time = new StringTokenizer(observe_time, ":");
	
			// Only the part before any colon counts, read as hours: 5.5 becomes 19800000 ms.
			int h = (int) (Float.parseFloat(zone.nextToken()) * 3600 * 1000);
			//设置时区
			TimeZone newZone = new SimpleTimeZone(h, "simple");
			c.setTimeZone(newZone);
			c.set(Calendar.ZONE_OFFSET, h);
	
			//设置日期
			c.set(Calendar.MONTH, Integer.parseInt(date.nextToken()) - 1);
			c.set(Calendar.DAY_OF_MONTH, Integer.parseInt(date.nextToken()));
			c.set(Calendar.YEAR, Integer.parseInt(date.nextToken()));
	
			//设置小时与分钟
			c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(time.nextToken()));
			// After hour and minute are set, the daylight value is taken off as whole hours:
			// obsDaylight 1 turns 14:30 into 13:30.
			c.set(Calendar.MINUTE, Integer.parseInt(time.nextToken()));
	
			//扣除夏令时的小时数
			c.add(Calendar.HOUR_OF_DAY, -Integer.parseInt(weather.getWeatherValue(WeatherConstant.KEY_WEATHER_DAYLIGHT)));
		} catch (NumberFormatException e) {
			// Reached on a non-numeric value anywhere above, including an empty obsDaylight. The
			// Calendar keeps whatever fields were already set.
			e.printStackTrace();
		}
	}

	/** 得到系统当前时间 */
	private static String getSystemTime(Calendar c) {

		// Fields are not zero-padded, so 9:05 becomes 9:5, which still parses back to 9 and 5.
		return c.get(Calendar.HOUR_OF_DAY) + ":" + c.get(Calendar.MINUTE);
	}

	/** 得到系统当前日期, 格式与预测日期相同(月/日/年) */
	private static String getSystemDate(Calendar c) {

		int month = c.get(Calendar.MONTH) + 1;
		int day = c.get(Calendar.DAY_OF_MONTH);
		int year = c.get(Calendar.YEAR);

		return month + "/" + day + "/" + year;
	}

	/** 从cursor初始化weather */
	public final static Weather getWeatherFromCursor(Cursor cursor) {
		// Reads one column per KEY_ARRAY key, then the updating and excepted flags, stored as int
		// 1 for true, and the exception message.
		Weather weather = new Weather();

		int index;
		for (int i = 0; i < WeatherConstant.KEY_ARRAY.length; i++) {
			index = cursor.getColumnIndex(WeatherConstant.KEY_ARRAY[i]);
			weather.setWeatherValue(WeatherConstant.KEY_ARRAY[i],
					cursor.getString(index));
		}

		index = cursor.getColumnIndex(WeatherConstant.KEY_IS_UPDATING);
		weather.isUpdating = cursor.getInt(index) == 1;
		
		index = cursor.getColumnIndex(WeatherConstant.KEY_IS_EXCEPTED);
		weather.isExcepted = cursor.getInt(index) == 1;
		
		index = cursor.getColumnIndex(WeatherConstant.KEY_EXCEPTION_MESSAGE);
		weather.mExceptionMessage = cursor.getString(index);
		
		return weather;
	}

	/**
	 * Old version of {@link #getWeatherFromCursor(Cursor)},
	 * to make it compatible with the old version database.
	 */
	public final static Weather getWeatherFromCursor_OLD(Cursor cursor) {
		// KEY_ARRAY_OLD lacks realfeel, currentGmtOffset and timeZoneAbbreviation, so those keep
		// the empty string from the constructor. A column read that throws IllegalStateException
		// is printed and skipped, and isUpdating is set true whatever the row holds.
		Weather weather = new Weather();

		int index;
		for (int i = 0; i < WeatherConstant.KEY_ARRAY_OLD.length; i++) {
			try {
				index = cursor.getColumnIndex(WeatherConstant.KEY_ARRAY_OLD[i]);
				weather.setWeatherValue(WeatherConstant.KEY_ARRAY_OLD[i],
						cursor.getString(index));
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
		}

		index = cursor.getColumnIndex(WeatherConstant.KEY_IS_UPDATING);
		weather.isUpdating = true;
		
		index = cursor.getColumnIndex(WeatherConstant.KEY_IS_EXCEPTED);
		weather.isExcepted = cursor.getInt(index) == 1;
		
		index = cursor.getColumnIndex(WeatherConstant.KEY_EXCEPTION_MESSAGE);
		weather.mExceptionMessage = cursor.getString(index);
		
		return weather;
	}
}
