/*
 * Stores weather presets in one SQLite table whose columns are an integer row id plus one non-null
 * text column per key in WeatherConstant.KEY_ARRAY. A caller builds the adapter, calls open() to
 * get the writable database, uses the insert, query, update and delete methods, and ends with
 * close(). Every method after the constructor uses the database field that open() sets, so none of
 * them works before open(). Row ids serve as preset numbers, and deleting a preset renumbers later
 * ids.
 */
package com.sylerex.bgtweather.service;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

@Deprecated
class WeatherDatabaseAdapter {
	public static final String KEY_ROWID = "_id";
	private static final String TAG = "bgtWeather.DatabaseAdapter";
	private static final String DATABASE_TABLE = "accuPreset";
	/**
	 * Raising this number makes onUpgrade drop the table and recreate it empty, so all stored
	 * presets are lost.
	 */
	private static final int DATABASE_VERSION = 2;

	/**
	 * Left unclosed on purpose: getDataBaseCreateString appends the key columns and the closing
	 * ");".
	 */
	private static final String DATABASE_CREATE = "create table " + DATABASE_TABLE + " (" + KEY_ROWID + " integer primary key";

	private DatabaseHelper mDatabaseHelper;
	private SQLiteDatabase mDatabase;

	private final Context context;

	private static class DatabaseHelper extends SQLiteOpenHelper {
		private static final String DATABASE_NAME = "bgtWeather";

		DatabaseHelper(final Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(final SQLiteDatabase db) {
			db.execSQL(getDataBaseCreateString());

			Log.d(TAG, "Database created!");
		}

		@Override
		public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
			Log.w(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
			db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE);
			onCreate(db);
		}

		/**
		 * With KEY_ARRAY {a, b} the result is "create table accuPreset (_id integer primary key, a
		 * text not null, b text not null);".
		 */
		public String getDataBaseCreateString() {
			String sqlCmd = DATABASE_CREATE;
			for (int i = 0; i < WeatherConstant.KEY_ARRAY.length; i++) {
				sqlCmd += ", " + WeatherConstant.KEY_ARRAY[i] + " text not null";
			}
			sqlCmd += ");";
			return sqlCmd;
		}
	}

	public WeatherDatabaseAdapter(final Context ctx) {
		this.context = ctx;
		mDatabaseHelper = new DatabaseHelper(this.context);
	}

	public WeatherDatabaseAdapter open() throws SQLException {
		mDatabase = mDatabaseHelper.getWritableDatabase();
		return this;
	}

	public void deleteTable() {
		mDatabase.execSQL("DROP TABLE " + DATABASE_TABLE);
	}

	public void close() {
		mDatabase.close();
		mDatabaseHelper.close();
	}

	/**
	 * presetNo is written as the explicit row id; insert returns the new row id, or -1 if the row
	 * could not be inserted, for example when the id already exists.
	 */
	public long insertWeather(long presetNo, final Weather wi) {
		final ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_ROWID, presetNo);
		for (int i = 0; i < WeatherConstant.KEY_ARRAY.length; i++) {
			initialValues.put(WeatherConstant.KEY_ARRAY[i], wi.getWeatherValue(WeatherConstant.KEY_ARRAY[i]));
		}
		return mDatabase.insert(DATABASE_TABLE, null, initialValues);
	}

	/**
	 * Only when a row was actually removed are the ids above it shifted down.
	 */
	public boolean deleteWeather(long presetNo) {
		boolean result = (mDatabase.delete(DATABASE_TABLE, KEY_ROWID + "=" + presetNo, null) > 0);
		if (result) rearrangeRowId(presetNo);
		return result;
	}

	/**
	 * Moves each id from removedPresetNo+1 up to the current row count one lower. The bound is
	 * getPresetSize(), which runs a new query on every pass.
	 */
	private void rearrangeRowId(long removedPresetNo) {
		for (long i = removedPresetNo + 1; i <= getPresetSize(); i++) {
			ContentValues value = new ContentValues();
			value.put(KEY_ROWID, i - 1);
			mDatabase.update(DATABASE_TABLE, value, KEY_ROWID + "=" + i, null);
		}
	}

	public Cursor getAllWeather() {
		return mDatabase.query(DATABASE_TABLE, WeatherConstant.KEY_ARRAY, null, null, null, null, null);
	}

	public Cursor getRowIDColumn() {
		return mDatabase.query(DATABASE_TABLE, new String[]{KEY_ROWID}, null, null, null, null, null);
	}

	public int getPresetSize() {
		Cursor mCursor = mDatabase.query(DATABASE_TABLE, new String[]{KEY_ROWID}, null, null, null, null, null);
		int size = mCursor.getCount();
		mCursor.close();
		return size;
	}

	/**
	 * The returned cursor is already on its first row if there is one; the caller must close it.
	 */
	public Cursor getRowID(long weatherID) {
		Cursor mCursor = mDatabase.query(true, DATABASE_TABLE, new String[]{KEY_ROWID}, KEY_ROWID + "=" + weatherID, null, null, null, null, null);

		if (mCursor != null) {
			mCursor.moveToFirst();
		}

		return mCursor;
	}
	
	/**
	 * For a normal URL the result is the id of the first row whose url column equals it, or -1 if
	 * no row matches. For a URL containing "&slon=" the result is 0 when the table has rows and -1
	 * when it is empty.
	 */
	public long getWeatherID(String url) {
		long weatherID = 0;
		boolean isGpsPreset = false;
		Cursor mCursor = mDatabase.query(DATABASE_TABLE, new String[]{KEY_ROWID, "url"}, null, null, null, null, null);
		
		if (mCursor != null && !url.contains("&slon=")) {
			weatherID = -1;
			for (mCursor.moveToFirst(); !mCursor.isAfterLast() && (mCursor.getCount() != 0); mCursor.moveToNext()) {
				isGpsPreset = mCursor.getString(1).equals(url);
				if (isGpsPreset) {
					weatherID = mCursor.getLong(0);
					break;
				}
			}
		} else if (!(mCursor != null && mCursor.getCount() != 0)) 	{
			weatherID = -1;
		}
		mCursor.close();
		
		return weatherID;
	}

	public Cursor getWeather(long weatherID) throws SQLException {
		Cursor mCursor = mDatabase.query(true, DATABASE_TABLE, WeatherConstant.KEY_ARRAY, KEY_ROWID + "=" + weatherID, null, null, null, null, null);

		if (mCursor != null) {
			mCursor.moveToFirst();
		}

		return mCursor;
	}

	/**
	 * Returns null when no row has this id.
	 */
	public String getWeatherUrl(long weatherID) throws SQLException {
		Cursor mCursor = mDatabase.query(true, DATABASE_TABLE, new String[]{ "url" }, KEY_ROWID + "=" + weatherID, null, null, null, null, null);
		String cityUrl = null;
		
		if (mCursor != null && mCursor.moveToFirst()) {
			cityUrl = mCursor.getString(0);
		}
		mCursor.close();

		return cityUrl;
	}
	
	/**
	 * Overwrites every key column of the row with the Weather values and reports whether any row
	 * changed.
	 */
	public boolean updateWeather(long weatherID, final Weather wi) {
		final ContentValues args = new ContentValues();
		args.put(KEY_ROWID, weatherID);
		for (int i = 0; i < WeatherConstant.KEY_ARRAY.length; i++) {
			args.put(WeatherConstant.KEY_ARRAY[i], wi.getWeatherValue(WeatherConstant.KEY_ARRAY[i]));
		}
		return mDatabase.update(DATABASE_TABLE, args, KEY_ROWID + "=" + weatherID, null) > 0;
	}
}
