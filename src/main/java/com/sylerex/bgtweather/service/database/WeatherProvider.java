package com.sylerex.bgtweather.service.database;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;

/**
 * \class	WeatherProvider
 * \brief	Weather content provider
 */
public class WeatherProvider extends ContentProvider {

	private static final String TAG = "WeatherProvider";

	public static final String PROVIDER_NAME = "com.sylerex.weather";

	public static final String DATABASE_TABLE = "weather";

	public static final String DATABASE_NAME = "bgtWeather.db";

	/**
	 * Raising this number makes WeatherDBHelper.onUpgrade run on the next open.
	 */
	public static final int DATABASE_VERSION = 5;

	public static final Uri CONTENT_URI = Uri.parse("content://"
			+ PROVIDER_NAME + "/" + DATABASE_TABLE);

	private static final int WEATHER_ALL = 1;

	private static final int WEATHER_ID = 2;

	private static final UriMatcher sUriMatcher;
	static {
		sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		sUriMatcher.addURI(PROVIDER_NAME, DATABASE_TABLE, WEATHER_ALL);
		sUriMatcher.addURI(PROVIDER_NAME, DATABASE_TABLE + "/#", WEATHER_ID);
	}

	// ==== Local Value ====
	private static WeatherDBHelper mDBHelper = null;

	private static SQLiteDatabase mWeatherDB = null;

	// ==== Content Provider API ====
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int rc = 0;
		if (mWeatherDB != null && mWeatherDB.isOpen()) {
			// The URI is not matched here; the caller's selection is applied to the whole table.
			rc = mWeatherDB.delete(DATABASE_TABLE, selection, selectionArgs);
		}
		return rc;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		Uri _uri = null;
		if (openDatabase() && mWeatherDB != null && mWeatherDB.isOpen()) {
			long rowID = mWeatherDB.insert(DATABASE_TABLE, null, values);
			// The id returned by insert is appended as is; SQLiteDatabase.insert returns -1 when
			// the row cannot be inserted.
			_uri = ContentUris.withAppendedId(CONTENT_URI, rowID);
		}
		return _uri;
	}

	@Override
	public boolean onCreate() {
		if (mDBHelper == null) {
			mDBHelper = new WeatherDBHelper(getContext(), DATABASE_NAME,
					DATABASE_TABLE, DATABASE_VERSION);
		}
		return openDatabase();
	}

	/**
	 * Returns true when the helper exists and the handle is open or opens now. Returns false when
	 * closeDataBase has cleared the helper or getWritableDatabase throws.
	 */
	private boolean openDatabase() {
		boolean rc = false;

		if (mDBHelper != null) {
			if (mWeatherDB == null || !mWeatherDB.isOpen()) {
				try {
					// getWritableDatabase runs the helper's onCreate or onUpgrade when the file is
					// new or its version is lower.
					mWeatherDB = mDBHelper.getWritableDatabase();
				} catch (SQLiteException e) {
					e.printStackTrace();
					return rc;
				}
			}
			rc = true;
		}

		return rc;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		Cursor c = null;
		if (openDatabase() && mWeatherDB != null && mWeatherDB.isOpen()) {
			// Unmatched URIs fall through, and the method returns null.
			switch (sUriMatcher.match(uri)) {
				case WEATHER_ALL:
					c = mWeatherDB.query(DATABASE_TABLE, projection, selection,
							selectionArgs, null, null, sortOrder);
					break;
				case WEATHER_ID:
					// The id segment is put straight into the where clause; in this branch the
					// caller's selection and selectionArgs are ignored.
					String id = uri.getLastPathSegment();
					c = mWeatherDB.query(DATABASE_TABLE, projection, WeatherStore.KEY_ID
							+ " = " + id, null, null, null, sortOrder);
					break;
				default:
					break;
			}
		}
		return c;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		int rc = 0;
		if (openDatabase() && mWeatherDB != null && mWeatherDB.isOpen()) {
			switch (sUriMatcher.match(uri)) {
				case WEATHER_ALL:
					rc = mWeatherDB.update(DATABASE_TABLE, values, selection,
							selectionArgs);
					break;
				case WEATHER_ID:
					String id = uri.getLastPathSegment();
					// As in query, the path id replaces the caller's selection for single-row
					// updates.
					rc = mWeatherDB.update(DATABASE_TABLE, values,
							WeatherStore.KEY_ID + " = " + id, null);
					break;
				default:
					break;
			}
		}
		return rc;
	}

	public static final String ACTION_WEATHER_DATA_CHANGED = "com.sylerex.bgtweather.WEATHER_DATA_CHANGED";

	@Override
	public void finalize() throws Throwable {
		if (mDBHelper != null) {
			mDBHelper.close();
			mDBHelper = null;
		}
		super.finalize();
	}

	/**
	 * Clears only the helper; mWeatherDB keeps its reference, but openDatabase now fails before
	 * reaching it.
	 */
	public static void closeDataBase() {
		if (mDBHelper != null) {
			mDBHelper.close();
			mDBHelper = null;
		}
	}

}
