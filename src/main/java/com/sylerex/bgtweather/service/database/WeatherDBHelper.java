/*
 * Creates and upgrades the SQLite weather table. Its schema is an integer _id primary key, then
 * one non-null text column per WeatherConstant.KEY_ARRAY entry, then the excepted, ex_msg and
 * updating columns. When the version rises, onUpgrade reads every stored row with the old-format
 * cursor reader and turns each into ContentValues. It then drops and recreates the table and
 * reinserts the rows with _id renumbered from 0, keeping their old _id order. It also raises the
 * static sIsNeedToUpdateAll flag for other code to read.
 */
package com.sylerex.bgtweather.service.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.sylerex.bgtweather.service.Weather;
import com.sylerex.bgtweather.service.WeatherConstant;

import java.util.ArrayList;
import java.util.List;

/**
 * \class	WeatherDBHelper
 * \brief	Weather database helper class
 */
public class WeatherDBHelper extends SQLiteOpenHelper {

	private static final String TAG = "DatabaseHelper";

	/**
	 * Built once in the constructor from the table name; getDataBaseCreateString appends every
	 * column to it.
	 */
	private final String DATABASE_CREATE_PREFIX;

	private String mDBTable;

	private int mVersion;

	/**
	 * Only onUpgrade sets this, and only when an upgrade runs; nothing in this class clears it.
	 */
	public static boolean sIsNeedToUpdateAll = false;

	WeatherDBHelper(Context context, String dbName, String dbTable, int version) {
		super(context, dbName, null, version);
		mDBTable = dbTable;
		DATABASE_CREATE_PREFIX = "create table " + mDBTable
				+ " (_id integer primary key";
		mVersion = version;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(getDataBaseCreateString());
		// Writes the version given to the constructor into the database file after the table is
		// created.
		db.setVersion(mVersion);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.d("debug", "DBHelper:onUpgrade");
		if (oldVersion < newVersion) {
			sIsNeedToUpdateAll = true;

			// keep the stored weathers, recreate the table and insert them again
			List<ContentValues> valuesList = new ArrayList<ContentValues>();

			// Ordered by _id so the reinsert loop below keeps the cities in their previous
			// relative order.
			Cursor c = db.query(WeatherProvider.DATABASE_TABLE, null, null,
					null, null, null, WeatherStore.KEY_ID);
			if (c != null) {
				if (c.moveToFirst()) {
					do {
						// The old-format reader is used because at this point the table still has
						// the previous version's columns.
						Weather w = Weather.getWeatherFromCursor_OLD(c);
						ContentValues values = getValuesFromWeather(w);
						valuesList.add(values);
					} while (c.moveToNext());
				}
				c.close();
			}

			// The drop must come after the read loop, since the stored rows exist only in this
			// table.
			db.execSQL("DROP TABLE IF EXISTS " + mDBTable);

			onCreate(db);

			if (valuesList != null && !valuesList.isEmpty()) {
				int count = 0;
				for (ContentValues values : valuesList) {
					// Ids are renumbered densely, so old ids 0, 2, 5 come back as 0, 1, 2.
					values.put(WeatherStore.KEY_ID, count);
					db.insert(WeatherProvider.DATABASE_TABLE, null, values);
					Log.e(TAG, "count:" + count);
					count++;
				}
			}
		}
	}

	private String getDataBaseCreateString() {
		String string = DATABASE_CREATE_PREFIX;
		// append key, value for each item in WeatherConstant.KEY_ARRAY
		for (int i = 0; i < WeatherConstant.KEY_ARRAY.length; i++) {
			// With a KEY_ARRAY of {"city", "url"}, the result is "create table weather (_id
			// integer primary key, city text not null, url text not null, excepted integer not
			// null, ex_msg text not null, updating integer not null);".
			string += ", " + WeatherConstant.KEY_ARRAY[i] + " text not null";
		}

		// append exception
		string += ", " + "excepted" + " integer not null";

		// append exception msg
		string += ", " + "ex_msg" + " text not null";

		// append updating attr
		string += ", " + "updating" + " integer not null";
		return string + ");";
	}

	/**
	 * Builds values in the same column layout the create string defines, storing each boolean as 1
	 * or 0.
	 */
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
}
