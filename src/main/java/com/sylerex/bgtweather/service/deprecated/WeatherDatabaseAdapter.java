/*
 * Stores weather presets in the SQLite table accuPreset, with one row per preset keyed by _id and
 * one non-null text column for each name in WeatherConstant.KEY_ARRAY. A nested open helper
 * creates the table and, on a version change, drops and recreates it. Callers must call open()
 * before any other method, because every query uses the database handle that open() sets, and call
 * close() when done. After a delete, the ids of later rows are shifted down to keep the row ids
 * contiguous.
 */
package com.sylerex.bgtweather.service.deprecated;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.sylerex.bgtweather.service.Weather;
import com.sylerex.bgtweather.service.WeatherConstant;

@Deprecated
public class WeatherDatabaseAdapter {
	public static final String KEY_ROWID = "_id";
	
	private static final String DATABASE_CREATE = "create table accuPreset (_id integer primary key";
	
	private static final String DATABASE_NAME = "bgtWeather";
	
	private static final String DATABASE_TABLE = "accuPreset";
	
	private static final int DATABASE_VERSION = 2;
	
	private static final String TAG = "bgtWeather.DatabaseAdapter";
	
	private DatabaseHelper mDatabaseHelper;
	private SQLiteDatabase mDatabase;
	
	private final Context context;
	
	// [ DatabaseHelper extends from SQLiteOpenHelper
	private static class DatabaseHelper extends SQLiteOpenHelper {
		
		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}
		
		
		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(getDataBaseCreateString());
			Log.d(TAG, "Database created!");
		}
		
		
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
					+ newVersion + ", which will destroy all old data");
			// All stored presets are lost here, since the table is rebuilt empty rather than
			// migrated.
			db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE);
			onCreate(db);
		}
		
		
		public String getDataBaseCreateString() {
			String sqlCmd = DATABASE_CREATE;
			
			// Adds one column per key, giving for example "create table accuPreset (_id integer
			// primary key, k1 text not null, k2 text not null);" for two keys.
			for (int i = 0; i < WeatherConstant.KEY_ARRAY.length; i++) {
				sqlCmd += ", " + WeatherConstant.KEY_ARRAY[i] + " text not null";
			}

			sqlCmd += ");";
			return sqlCmd;
		}
	}
	// ]
	
	public WeatherDatabaseAdapter(final Context ctx) {
		context = ctx;
		mDatabaseHelper = new DatabaseHelper(context);
	}
	
	/**
	 * Must run before any other method, since mDatabase stays null until this assignment.
	 */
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
	 * Inserts with a caller-chosen id rather than a generated one, and returns the new row id.
	 * Every column is filled from the Weather value stored under the same key.
	 */
	public long insertWeather(final long rowId, final Weather weather) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(WeatherDatabaseAdapter.KEY_ROWID, rowId);

		for (int i = 0; i < WeatherConstant.KEY_ARRAY.length; i++) {
			initialValues.put(WeatherConstant.KEY_ARRAY[i], weather.getWeatherValue(WeatherConstant.KEY_ARRAY[i]));
		}
		return mDatabase.insert(DATABASE_TABLE, null, initialValues);
	}
	
	
	public boolean deleteWeather(final long rowId) {
		// Row ids are only renumbered after a row was actually removed.
		boolean result = (mDatabase.delete(DATABASE_TABLE, WeatherDatabaseAdapter.KEY_ROWID + '=' + rowId, null) > 0);

		if (result) {
			rearrangeRowId(rowId);
		}
		
		return result;
	}
	
	
	// Shifts the ids of all rows after the deleted one down by one.
	private void rearrangeRowId(final long deletedRowId) {
		ContentValues args;
		long nextRowId = 0;
		long updateRowId = 0;
		
		// The bound is re-read on every pass because getPresetSize() queries the current row
		// count. With ids 0 to 3 and id 1 deleted, three rows remain, so id 2 becomes 1 and id 3
		// becomes 2, then 4 > 3 ends the loop.
		for (nextRowId = deletedRowId + 1; nextRowId <= getPresetSize(); nextRowId++) {
			updateRowId = nextRowId - 1;
			
			args = new ContentValues();
			args.put(KEY_ROWID, updateRowId);
			mDatabase.update(DATABASE_TABLE, args, KEY_ROWID + '=' + nextRowId, null);
		}
	}
	
	
	/**
	 * The returned cursor has only the KEY_ARRAY columns and not _id, and the caller must close
	 * it.
	 */
	public Cursor getAllWeather() {
		return mDatabase.query(DATABASE_TABLE, WeatherConstant.KEY_ARRAY, null, null, null, null, null);
	}
	
	
	public Cursor getRowIDColumn() {
		return mDatabase.query(DATABASE_TABLE,
                new String[] {
					KEY_ROWID
				},
				null,
				null,
				null,
				null,
				null);
	}
	
	
	public int getPresetSize() {
		Cursor cursor = mDatabase.query(DATABASE_TABLE,
				new String[] {
					KEY_ROWID
				},
				null,
				null,
				null,
				null,
				null);
		int size = cursor.getCount();
		cursor.close();
		
		return size;
	}
	
	
	/**
	 * Returns an open cursor that is already on its first row, if there is one, and the caller
	 * closes it.
	 */
	public Cursor getRowID(final long targetRowId) {
		Cursor mCursor =
			mDatabase.query(true,
					DATABASE_TABLE,
					new String[] {
						KEY_ROWID
					},
					KEY_ROWID + '=' + targetRowId,
					null,
					null,
					null,
					null,
					null);

		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}
	
	
	public long getWeatherID(final String url_) {
		long resultRowID = 0;
		Cursor mCursor =
			mDatabase.query(DATABASE_TABLE,
					new String[] {
							KEY_ROWID, "url"
					},
					null,
					null,
					null,
					null,
					null);
		
		if (mCursor != null) { 
			// A URL without "&slon=" is matched exactly against each row, and the result is -1
			// when no row matches. A URL with "&slon=" is never compared, so it gives 0 when rows
			// exist and -1 when the table is empty.
			if (!url_.contains("&slon=")) {
				resultRowID = -1;
				mCursor.moveToFirst(); 
				while (!mCursor.isAfterLast() && mCursor.getCount() != 0) {
				    if (mCursor.getString(1).equals(url_)) {
				    	resultRowID = mCursor.getLong(0);
				    	break;
				    } else {
				    	mCursor.moveToNext();
				    }
				}
			} else if (mCursor.getCount() == 0) {
				resultRowID = -1;
			}
		} else {
			resultRowID = -1;
		}
		mCursor.close();
		
		return resultRowID;
	}
	 
	
	/**
	 * Returns an open cursor positioned on the matching row, which is empty if no row has this id,
	 * and the caller must close it.
	 */
	public Cursor getWeather(final long rowId) throws SQLException {
		Cursor mCursor =
			mDatabase.query(true,
							DATABASE_TABLE,
							WeatherConstant.KEY_ARRAY,
							KEY_ROWID + '=' + rowId,
							null,
							null,
							null,
							null,
							null);

		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}
	
	
	public String getWeatherUrl(final long rowId) throws SQLException {
		Cursor mCursor =
			mDatabase.query(true,
							DATABASE_TABLE,
							new String[] {
									"url"
							},
							KEY_ROWID + '=' + rowId,
							null,
							null,
							null,
							null,
							null);

		
		String url = null;
		if (mCursor != null && mCursor.moveToFirst()) {
			url = mCursor.getString(0);
		}
		mCursor.close();
		return url;
	}
	
	
	/**
	 * Rewrites every KEY_ARRAY column and sets _id to its current value. Returns true only if a
	 * row with this id existed.
	 */
	public boolean updateWeather(final long rowId, final Weather weather) {
		ContentValues cv = new ContentValues();
		cv.put(WeatherDatabaseAdapter.KEY_ROWID, rowId);
		
		for (int i = 0; i < WeatherConstant.KEY_ARRAY.length; i++) {
			cv.put(WeatherConstant.KEY_ARRAY[i], weather.getWeatherValue(WeatherConstant.KEY_ARRAY[i]));
		}
		
		return mDatabase.update(DATABASE_TABLE, cv, KEY_ROWID + '=' + rowId, null) > 0;
	}
	
}
