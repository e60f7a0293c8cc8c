package com.sylerex.bgtweather.service.database;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;

import com.sylerex.bgtweather.MainActivity;
import com.sylerex.bgtweather.R;
import com.sylerex.bgtweather.accuweather.WeatherViewAdapter;
import com.sylerex.bgtweather.service.Weather;
import com.sylerex.bgtweather.service.WeatherConstant;

/**
 * \class WeatherStore 
 * \brief	This class is for access weathers in the database. This class provides 
 * 			functions for operating all information of each city saved in Cursor. 
 * 			All information of every function in this class will be stored in 
 * 			database.
 */
public class WeatherStore {

	private static final String TAG = "WeatherStore";

	public static final String KEY_ID = "_id";

	/**
	 * 0xB0 is the degree sign, appended after temperatures.
	 */
	public static final char DEGREE_SYMBOL = 0xB0;

	private Cursor mCountCursor = null;

	private ContentResolver mCr;

	private Context mContext;

	// for widget
	private static WidgetStore sWidgets = null;

	/**
	 * \brief Constructor
	 * \param context	context
	 */
	public WeatherStore(Context context) {
		mCr = context.getContentResolver();
		mContext = context;
		if (sWidgets == null) {
			sWidgets = new WidgetStore(context);
		}
	}

	/**
	 * \brief Get weather from Cursor by ID
	 * \param id	weather id
	 * \return	weather
	 */
	public Weather getWeatherAtId(int id) {
		Weather w = null;
		Cursor cursor = mCr.query(WeatherProvider.CONTENT_URI, null, KEY_ID
				+ " = " + id, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				w = Weather.getWeatherFromCursor(cursor);
			}
			cursor.close();
		}
		return w;
	}

	/**
	 * \brief Get weather by Url
	 * \param url	weather url
	 * \return	weather
	 */
	public Weather getWeatherByUrl(String url) {
		Weather w = null;
		// The GPS weather is kept at _id 0, so GPS urls are looked up by id rather than by url
		// text.
		if (url.equals("GPS") || url.contains("?slat")) {
			w = getWeatherAtId(0);
		} else {
			Cursor c = mCr.query(WeatherProvider.CONTENT_URI, null,
					"url" + " = ?", new String[] {
						url
					}, null);
			if (c != null) {
				if (c.moveToFirst()) {
					w = Weather.getWeatherFromCursor(c);
				}
				c.close();
			}
		}
		return w;
	}

	/**
	 * \brief Total number of weather store in database.
	 * \return	count	count number of cities in database
	 */
	public int getWeatherCount() {
		int count = 0;
		// The cursor is closed after every count, so each later call normally issues a fresh
		// query.
		if (mCountCursor != null && !mCountCursor.isClosed()) {
			mCountCursor.requery();
		} else {
			mCountCursor = mCr.query(WeatherProvider.CONTENT_URI,
					new String[] {
						KEY_ID
					}, null, null, KEY_ID);
		}
		if (mCountCursor != null) {
			count = mCountCursor.getCount();
			mCountCursor.close();
		}
		return count;
	}

	/**
	 * \brief Get the id of weather
	 * \param weather	weather
	 * \return	the id of weather
	 */
	public int getIdOfWeather(Weather weather) {
		int id = -1;
		if (weather != null) {
			String url = weather.getWeatherValue("url");
			id = getIdOfWeather(url);
		}
		return id;
	}

	/**
	 * \brief Get the id of weather
	 * \param url	weather url
	 * \return	the id of weather
	 */
	public int getIdOfWeather(String url) {
		int id = -1;
		if (url != null && getWeatherCount() > 0) {
			// The GPS test strings differ from those in getWeatherByUrl. The result is -1 for a
			// null url, an empty table or no match.
			if (url.contains("GPS") || url.contains("&slon")) {
				id = 0;
			} else {
				Cursor cursor = mCr.query(WeatherProvider.CONTENT_URI,
						new String[] {
							KEY_ID
						}, "url" + " = ?", new String[] {
							url
						}, null);
				if (cursor.moveToFirst()) {
					id = cursor.getInt(0);
				}
				cursor.close();
			}
		}
		return id;
	}

	/**
	 * \brief Add a weather into the database, or update it if it is already stored.
	 * \param weather	weather of a city
	 * \return	the id of the weather
	 */
	public int addWeather(Weather weather) {
		ContentValues values = getValuesFromWeather(weather);
		// -1 means the weather is not stored yet, so the else branch inserts it.
		int id = getIdOfWeather(weather);
		Intent bc = null;

		// If we can't get the _id then the weather doesn't exist in the
		// database.
		if (id != -1) {
			// Update
			values.put(KEY_ID, id);
			mCr.update(WeatherProvider.CONTENT_URI, values, KEY_ID + " = " + id,
					null);
			bc = new Intent(WeatherProvider.ACTION_WEATHER_DATA_CHANGED);
			bc.putExtra("type", 1);
			bc.putExtra("url", weather.getUrl());
			mContext.sendBroadcast(bc);

			// add notification
			SharedPreferences config = mContext.getSharedPreferences(
					"SylerexWeatherPrefsFile", Context.MODE_PRIVATE);
			boolean isenable = config.getBoolean("notify", false);
			// Only location-based weathers (url containing "slat=") raise the notification, and
			// only when the "notify" preference is on. The fixed id 13158496 replaces the previous
			// notification, and the ongoing flag keeps it shown until it is cancelled.
			if (isenable && weather.getUrl().contains("slat=")) {
				NotificationManager notificationManager = (NotificationManager) mContext
						.getSystemService(Context.NOTIFICATION_SERVICE);

				String content = mContext.getString(R.string.notify_message);

				content += weather.getWeatherValue("city");
				content += ", ";

				int degreeUnit = getDegreeUnit(mContext);
				content += WeatherViewAdapter.getTemperatureString(
						weather.getWeatherValue("temperature"), degreeUnit);
				content += DEGREE_SYMBOL;

				String notificationTitle = mContext.getString(R.string.app_name);
				Notification notification = new Notification(R.drawable.bgt_w_status, notificationTitle,System.currentTimeMillis() + 500);
				CharSequence contentTitle = mContext.getString(R.string.notify_update);

				CharSequence contentText = content;
				Intent notificationIntent = new Intent(Intent.ACTION_VIEW);
				notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
				notificationIntent.setData(Uri.parse("weather://weather/url?"
						+ weather.getUrl()));
				PendingIntent contentIntent = PendingIntent.getActivity(
						mContext, 0, notificationIntent,
						PendingIntent.FLAG_UPDATE_CURRENT);
				notification.setLatestEventInfo(mContext, contentTitle,
						contentText, contentIntent);

				notification.flags |= Notification.FLAG_ONGOING_EVENT;

				notificationManager.notify(MainActivity.NOTIFICATION_ID, notification);
			}

		} else {
			// A new row takes _id equal to the current row count. Ids stay dense 0..n-1 only
			// because deleteWeather shifts later rows down.
			id = this.getWeatherCount();

			// Put the _ID into the ContentValues object
			values.put(KEY_ID, id);

			// Insert the new values
			mCr.insert(WeatherProvider.CONTENT_URI, values);
		}
		return id;
	}

	/**
	 * Returns 0 when no unit has been stored.
	 */
	public static int getDegreeUnit(Context context) {
		SharedPreferences config = context.getSharedPreferences(
				"SylerexWeatherPrefsFile", Context.MODE_PRIVATE);
		return config.getInt("degree",0);
	}

	private ContentValues getValuesFromWeather(Weather weather) {
		ContentValues values = new ContentValues();

		// key-value pairs
		for (int i = 0; i < WeatherConstant.KEY_ARRAY.length; i++) {
			values.put(WeatherConstant.KEY_ARRAY[i],
					weather.getWeatherValue(WeatherConstant.KEY_ARRAY[i]));
		}

		// excepted
		values.put("excepted", weather.isExcepted() ? 1 : 0);
		values.put("ex_msg", weather.getExceptionMessage());

		// is updating
		values.put("updating", weather.isUpdating() ? 1 : 0);
		return values;
	}

	/**
	 * \brief Update the information of each weather
	 * \param id	weather id
	 * \param weather	weather
	 * \return	whether any row was updated
	 */
	public boolean updateWeather(int id, Weather weather) {
		// Update
		ContentValues args = getValuesFromWeather(weather);

		// Writing the same _id back leaves the row at its position.
		args.put(KEY_ID, id);

		return mCr.update(WeatherProvider.CONTENT_URI, args, KEY_ID + " = "
				+ id, null) > 0;
	}

	/**
	 * Moves the row at oldId to newId. newId must not be in use, since _id is the primary key.
	 */
	public boolean updateWeather(int oldId, int newId) {
		// Update
		ContentValues args = new ContentValues();

		args.put(KEY_ID, newId);
		return mCr.update(WeatherProvider.CONTENT_URI, args, KEY_ID + " = "
				+ oldId, null) > 0;
	}

	/**
	 * order[i] is the current id of the weather that must end up at position i, and the array is
	 * rewritten in place. If its length differs from the row count, nothing changes. For example,
	 * {2,0,1} leaves position 0 with old 2, position 1 with old 0 and position 2 with old 1.
	 */
	public void rearrangeWeathers(int order[]) {
		if (order.length != getWeatherCount()) {
			// Something went wrong, nothing gets done
			return;
		}

		// Cities already in the right position are left where they are.
		for (int i = 0; i < order.length - 1; ++i) {
			// Follow the cycle of positions starting at i and swap each
			// weather into place.
			if (order[i] != i) {
				int indexA = i;

				int initialIndex = i;

				do {

					/* Swapping we are. */
					swapWeather(order[indexA], indexA);

					int temp = indexA;
					indexA = order[indexA];

					// Updating order
					order[temp] = temp;
				} while (order[indexA] != initialIndex);

				order[indexA] = indexA;
			}
		}
	}

	/**
	 * \brief Swap the weather at the index
	 * \param indexA	index of weather A
	 * \param indexB	index of weather B
	 */
	protected void swapWeather(int indexA, int indexB) {
		// Both weathers are read before either is written, because updateWeather overwrites rows
		// in place.
		Weather temp = getWeatherAtId(indexA);
		Weather temp2 = getWeatherAtId(indexB);

		updateWeather(indexB, temp);
		updateWeather(indexA, temp2);
	}

	/**
	 * \brief Delete a weather in the database.
	 * \param weather	weather
	 */
	public void deleteWeather(Weather weather) {
		// If we can't get the _id then the weather doesn't exist.
		int id = getIdOfWeather(weather);

		if (id != -1) {
			// Delete the weather
			mCr.delete(WeatherProvider.CONTENT_URI, KEY_ID + " = " + id, null);
			// Rows above the deleted id shift down one at a time in ascending order, so each
			// target id has just been freed. For example, deleting 1 from ids 0..3 turns 2 and 3
			// into 1 and 2. end assumes the ids above are contiguous.
			Cursor c = mCr.query(WeatherProvider.CONTENT_URI, null, KEY_ID
					+ " > " + id, null, KEY_ID + " ASC");
			int end = id + c.getCount();
			c.close();

			for (int i = id + 1; i <= end; ++i) {
				updateWeather(i, i - 1);

			}

			Intent bc = new Intent(WeatherProvider.ACTION_WEATHER_DATA_CHANGED);
			bc.putExtra("type", 2);
			bc.putExtra("url", weather.getUrl());
			mContext.sendBroadcast(bc);
		}
	}

	/**
	 * Clears the error and updating flags on every row.
	 */
	public void updateAllWeatherCancelState() {
		ContentValues values = new ContentValues();
		// excepted
		values.put("excepted", 0);
		values.put("ex_msg", "");
		values.put("updating", 0);
		mCr.update(WeatherProvider.CONTENT_URI, values, null, null);
	}

	public void destroy() {
		if (mCr != null) {
			mCr = null;
		}
		if (mCountCursor != null) {
			mCountCursor.close();
			mCountCursor = null;
		}
		mContext = null;
	}
}
