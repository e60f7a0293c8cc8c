/*
 * Creates the widget table with an integer _id primary key, a non-null text weather_url column and
 * a non-null integer type column. On any version increase it drops the table and recreates it
 * empty, so stored rows are not kept.
 */
package com.sylerex.bgtweather.service.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class WidgetDBHelper extends SQLiteOpenHelper {
	
	private final String DATABASE_CREATE_PREFIX;
	
	private String mDBTable;
	
	public WidgetDBHelper(Context context, String dbName, String dbTable, int version) {
		super(context, dbName, null, version);
		
		mDBTable = dbTable;
		DATABASE_CREATE_PREFIX = "create table " + mDBTable + " (_id integer primary key";
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(getDataBaseCreateString());
	}
	
	private String getDataBaseCreateString() {
	    String string = DATABASE_CREATE_PREFIX;
	    
	    string += ", " + "weather_url" + " text not null";
	    string += ", " + "type" + " integer not null";
	    
	    // With the table name "widget", this yields "create table widget (_id integer primary key,
	    // weather_url text not null, type integer not null);".
	    return string + ");";
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		if (oldVersion < newVersion) {
	    	db.execSQL("DROP TABLE IF EXISTS " + mDBTable);
	    	onCreate(db);
	    }
	}

}
