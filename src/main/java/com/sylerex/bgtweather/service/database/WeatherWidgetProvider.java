package com.sylerex.bgtweather.service.database;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;

public class WeatherWidgetProvider extends ContentProvider {

	public static final String PROVIDER_NAME = "com.sylerex.weather.widget";
	
	private static final String TAG = "WeatherWidgetProvider";

	private static final String DATABASE_NAME = "bgtWidget.db";

	private static final String DATABASE_TABLE = "widget";
	
	private static final int DATABASE_VERSION = 2;

	public static final Uri CONTENT_URI = Uri.parse("content://" + PROVIDER_NAME + "/" + DATABASE_TABLE);
	
	private static WidgetDBHelper mDBHelper = null;
	
	private static SQLiteDatabase mWidgetDB = null;
	
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int rc = 0;
		try {
			// Any exception, including a null handle before onCreate has opened the database, is
			// caught, and 0 is returned.
			rc = mWidgetDB.delete(DATABASE_TABLE, selection, selectionArgs);
		} catch (Exception e) {
			// ignored, nothing is deleted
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
		if (mWidgetDB != null && mWidgetDB.isOpen()) {
			long rowID = mWidgetDB.insert(DATABASE_TABLE, null, values);
			// Only a non-negative row id becomes a URI, so a failed insert, which returns -1,
			// gives the caller null.
			if (rowID >= 0) {
				_uri = ContentUris.withAppendedId(CONTENT_URI, rowID);
			}
		}
		return _uri;
	}

	@Override
	public boolean onCreate() {
		return createDatabase();
	}
	
    /**
     * When no handle is held yet, opens one and returns true, or returns false on SQLiteException.
     * When the helper exists and a handle is already held, returns false without touching it.
     */
    private boolean createDatabase() {
    	boolean rc = false;
    	if (mDBHelper == null) {
    		mDBHelper = new WidgetDBHelper(getContext(), DATABASE_NAME, DATABASE_TABLE, DATABASE_VERSION);
    	}
    	if (mDBHelper != null && mWidgetDB == null) {
    		if (mWidgetDB == null || !mWidgetDB.isOpen()) {
    			try {
    				mWidgetDB = mDBHelper.getWritableDatabase();
    			} catch (SQLiteException e) {
    				e.printStackTrace();
    				return rc;
    			}
    		}
    		rc = true;
    	} else if(mDBHelper != null) {
    		rc = false;
    	} else {
    		rc = true;
    	}
    	return rc;
    }

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		Cursor c = null;
		if (mWidgetDB != null && mWidgetDB.isOpen()) {
			c = mWidgetDB.query(DATABASE_TABLE,
					projection, selection,
					selectionArgs, null, null, sortOrder);
		}
		return c;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		int rc = 0;
		if (mWidgetDB != null && mWidgetDB.isOpen()) {
			rc = mWidgetDB.update(DATABASE_TABLE,
					values, selection, selectionArgs);
		}
		return rc;
	}
	
	@Override
	public void finalize() throws Throwable {
		// Closes and clears the shared handle, so later calls on any instance return null or 0;
		// the helper is kept.
		if (mWidgetDB != null) {
			mWidgetDB.close();
			mWidgetDB = null;
		}
		super.finalize();
	}
	
}
