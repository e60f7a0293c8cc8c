package com.sylerex.bgtweather.service.database;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.sylerex.bgtweather.service.Weather;

import java.util.ArrayList;

/**
 * A WidgetStore instance accesses to WeatherWidgetProvider for weather
 * widget info, such as widget id, type and url of widget.
 * 
 */
public class WidgetStore {

	private static final String TAG = "WidgetStore";

	private Context mContext;

	private ContentResolver mCr;

	public WidgetStore(Context context) {
		mCr = context.getContentResolver();
		mContext = context;
	}

	/**
	 * Get all of the widget's ID.
	 * 
	 * @return Return an ArrayList of Integer: widget ID
	 */
	public ArrayList<Integer> getAllWidgetIds() {
		ArrayList<Integer> widgetIds = null;
		Cursor c;
		try {
			// Rows come back sorted by ascending _id, so the list is in id order.
			c = mCr.query(WeatherWidgetProvider.CONTENT_URI, new String[] {
					"_id",
			}, null, null, "_id");
			if (null != c) {
				if (c.moveToFirst()) {
					// The list is only created when at least one row exists, so an empty table and
					// a failed query both return null rather than an empty list.
					widgetIds = new ArrayList<Integer>();
					do {
						int id = c.getInt(0);
						widgetIds.add(id);
					} while (c.moveToNext());
				}
				c.close();
			}
		} catch (Exception e) {
			widgetIds = null;
		}

		return widgetIds;
	}

	/**
	 * Get the weather URL of the specified widget, optionally restricted to a
	 * widget type (0 means any type).
	 * 
	 * @param widgetId
	 *            Widget's ID
	 * @param type
	 *            Widget's type, or 0 for any type
	 * @return Return the weather URL, or null if not found.
	 */
	public String getWeatherUrlOfWidgetAndType(int widgetId, int type) {
		String url = null;
		Cursor c;
		try {
			String where = "_id";
			where += " = " + widgetId;
			// A type of 0 adds no type condition and matches the widget whatever its type.
			if (0 != type) {
				where += " AND ";
				where += "type";
				where += " = " + type;
			}
			c = mCr.query(WeatherWidgetProvider.CONTENT_URI, new String[] {
					"weather_url",
			}, where, null, null);
			if (null != c) {
				if (c.moveToFirst()) {
					url = c.getString(c
							.getColumnIndexOrThrow("weather_url"));
				}
				c.close();
			}
		} catch (Exception e) {
			url = null;
		}

		return url;
	}

	/**
	 * Get the number of weather widgets.
	 * 
	 * @return Return total number of weather widgets.
	 */
	public int getWidgetCount() {
		int count = 0;
		Cursor c;
		try {
			c = mCr.query(WeatherWidgetProvider.CONTENT_URI, new String[] {
				"_id",
			}, null, null, "_id");
			if (null != c) {
				count = c.getCount();
				c.close();
			}
		} catch (Exception e) {
			count = 0;
		}

		return count;
	}

	/**
	 * Get the type of the specified widget.
	 * 
	 * @param widgetId
	 *            Widget's ID
	 * @return Return the widget's type, or -1 if not found.
	 */
	public int getTypeOfWidget(int widgetId) {
		// -1 means no row has this id. Query exceptions are not caught here and reach the caller.
		int type = -1;

		String where = "_id";
		where += " = " + widgetId;

		Cursor c;
		c = mCr.query(WeatherWidgetProvider.CONTENT_URI, new String[] {
			"type",
		}, where, null, null);
		if (null != c) {
			if (c.moveToFirst()) {
				type = c.getInt(c.getColumnIndex("type"));
			}
			c.close();
		}

		return type;
	}

	/**
	 * Get a group of widget's ID which for the specified weather URL.
	 * 
	 */
	public ArrayList<Integer> getWidgetIdOfWeather(Weather weather, int type) {
		ArrayList<Integer> widgetIds = null;
		// A null weather returns null without querying.
		if (null != weather) {
			String url = weather.getWeatherValue("url");
			widgetIds = getWidgetIdOfWeatherAndType(url, type);
		}
		return widgetIds;
	}

	/**
	 * Get a group of widget's ID which for the specified weather URL.
	 * 
	 * @param url
	 *            The specified weather URL.
	 * @return Return an ArrayList of Integer: widget ID
	 */
	public ArrayList<Integer> getWidgetIdOfWeatherAndType(String url, int type) {
		ArrayList<Integer> widgetIds = null;
		Cursor c;

		try {
			// If weather's URL is the GPS you should be aware that weather's
			// URL may be changing.
			if (url.contains("?slat")) {
				// The url is checked with contains before the null test below, so a null url
				// throws inside the try and the method returns null.
				url = "GPS";
			}

			// The query is skipped when the table is empty. getWidgetCount also returns 0 when its
			// own query fails.
			if (null == url || 0 >= getWidgetCount()) {
				return null;
			}

			String where = "";
			where += "weather_url";
			where += " = ?";

			String conditionOfType = "";
			if (0 != type) {
				conditionOfType += " AND type = ";
				conditionOfType += type;
			}
			where += conditionOfType;

			// The url is passed as a selection argument, so quotes in it cannot break the where
			// clause. The type is an int and is appended directly.
			c = mCr.query(WeatherWidgetProvider.CONTENT_URI, new String[] {
				"_id",
			}, where, new String[] {
				url
			}, null);
			if (null != c) {
				if (c.moveToFirst() && 0 < c.getCount()) {
					widgetIds = new ArrayList<Integer>();
					do {
						int id = c.getInt(0);
						widgetIds.add(id);
					} while (c.moveToNext());
				}

				c.close();
			}
		} catch (Exception e) {
			widgetIds = null;
		}

		return widgetIds;
	}

	/**
	 * Get a group of widget's id which for the specific widget type.
	 * 
	 * @param type
	 *            Widget's type
	 * @return Return an ArrayList of Integer: widget ID
	 */
	public ArrayList<Integer> getWidgetIdOfType(int type) {
		ArrayList<Integer> ids = null;
		String where = "type = " + type;
		Cursor c;
		c = mCr.query(WeatherWidgetProvider.CONTENT_URI, new String[] {
			"_id",
		}, where, null, null);
		if (null != c) {
			if (c.moveToFirst() && 0 < c.getCount()) {
				ids = new ArrayList<Integer>();
				do {
					int id = c.getInt(0);
					ids.add(id);
				} while (c.moveToNext());
			}

			c.close();
		}
		return ids;
	}

	/**
	 * Insert a weather widget to widget table.
	 * 
	 * @param widgetId
	 *            Widget's ID
	 * @param weatherUrl
	 *            Weather's URL
	 * @param type
	 *            Widget's type
	 * @return Return true if insert successfully, otherwise return false.
	 */
	public boolean addWidget(int widgetId, String weatherUrl, int type) {
		boolean result = true;

		ContentValues cv = new ContentValues();
		cv.put("_id", widgetId);
		cv.put("weather_url", weatherUrl);
		// Only types 1 to 5 are kept; anything else, such as 0, -3 or 6, is stored as 1.
		if (0 >= type || 5 < type) {
			type = 1;
		}
		cv.put("type", type);

		// Insert the weatherUrl into widget table if the same weatherUrl is not
		// already existed in the widget table.
		ArrayList<Integer> widgetIds = getWidgetIdOfWeatherAndType(weatherUrl,
				type);
		if (null == widgetIds || widgetIds.isEmpty()) {
			Uri ret = mCr.insert(WeatherWidgetProvider.CONTENT_URI, cv);
			if (null == ret) {
				result = false;
			}
		} else {
			// False covers both a failed insert and an existing row with the same url and type.
			result = false;
		}

		return result;
	}

	/**
	 * Delete the weather widget according to the specified widget's ID.
	 * 
	 * @param widgetId
	 *            The specified widget's ID.
	 * @return Return true if delete successfully, otherwise return false.
	 */
	public boolean deleteWidget(int widgetId) {
		String where = "_id = " + widgetId;
		int count = 0;
		count = mCr.delete(WeatherWidgetProvider.CONTENT_URI, where, null);

		// This is false when no row has the id, not only when the delete fails.
		return count > 0;
	}

	/**
	 * Delete the weather widget according to the specified weather's URL.
	 * 
	 * @param url
	 *            The specified weather URL.
	 * @return Return true if delete successfully, otherwise return false.
	 */
	public boolean deleteWidget(String url) {

		int count = mCr.delete(WeatherWidgetProvider.CONTENT_URI,
				"weather_url = ?", new String[] {
					url
				});
		return count > 0;
	}

	/**
	 * Delete all the weather widgets in widget table.
	 * 
	 * @return Return true if delete successfully, otherwise return false.
	 */
	public boolean deleteAllWidgets() {
		// A null where clause removes every row. An already empty table also yields false.
		int count = mCr.delete(WeatherWidgetProvider.CONTENT_URI, null, null);
		return count > 0;
	}

}
