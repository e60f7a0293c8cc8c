/*
 * Finds theme packages and records which one is active. A theme is any other package that the
 * system reports under the same uid as this app, and its settings are read by resource name: raw
 * videos, logo drawables, text styles, colors and bools are resolved with getIdentifier and copied
 * into a ThemeInfo. The uid is resolved once in the constructor, and searchThemes and
 * getThemesPackageNames both depend on it. setTheme stores the chosen ThemeInfo after giving it a
 * package context, and getTheme hands it to views such as WeatherVideoView.
 */
package com.sylerex.bgtweather.weatherview;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;

import java.util.ArrayList;

public class ThemeManager {

	/**
	 * Uid of this app, or -1 if its own package could not be found.
	 */
	private int mUserId;
	private Context mContext;
	private PackageManager mPackageManager;
	
	private ThemeInfo mActiveTheme;
	
	public ThemeManager(Context context) {
		mContext = context;
		mPackageManager = mContext.getPackageManager();
		mUserId = getUserID(mContext, mPackageManager);
	}
	
	/**
	 * Reads the uid from this app's own PackageInfo; on lookup failure it prints the error and
	 * returns -1.
	 */
	private int getUserID(Context context, PackageManager packageManager) {
		int userId = -1;
		
		String packageName = mContext.getPackageName();
		
		try {
			PackageInfo packageInfo = mPackageManager.getPackageInfo(packageName, 0);
			
			userId = packageInfo.applicationInfo.uid;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		return userId;
	}
	
	
	/**
	 * Returns every package sharing the uid, this app's own included, or null when that list is
	 * null or empty.
	 */
	public String[] getThemesPackageNames() {
		PackageManager packageManager = mContext.getPackageManager();
		String packages[] = packageManager.getPackagesForUid(mUserId);
		
		if (null == packages || packages.length == 0) {
			packages = null;
		}
		
		return packages;
	}
	
	/**
	 * Collects a ThemeInfo for each package sharing the uid except this app, skipping any that
	 * getThemeInfo returns as null; an app that is alone on its uid gets an empty list.
	 */
	public ArrayList<ThemeInfo> searchThemes() {

		PackageManager packageManager = mContext.getPackageManager();
		
		String packages[] = packageManager.getPackagesForUid(mUserId);

		ThemeInfo info = null;
		ArrayList<ThemeInfo> list = new ArrayList<ThemeInfo>();
		
		for (String packageName : packages) {
			
			if (packageName.equals(mContext.getPackageName())) {
				continue;
			} 
			
			info = getThemeInfo(packageName);
		
			if (null != info) {
				list.add(info);
			}
		}
		return list;
	}
	
	public ThemeInfo getThemeInfoWithPackageName(String packageName) {
		return getThemeInfo(packageName);
	}
	
	/**
	 * Returns null when getResourcesForApplication cannot find the package. Otherwise
	 * getIdentifier yields 0 for any name the theme does not define, so a missing raw or drawable
	 * resource shows up as id 0.
	 */
	private ThemeInfo getThemeInfo(String packageName) {
		
		Resources res = null;
		ThemeInfo info = null;
		
		try {
			res = mPackageManager.getResourcesForApplication(packageName);
			info = new ThemeInfo();
			info.packageName = packageName;
			
			info.clearXmlId = res.getIdentifier("clear", "raw", packageName);
			info.partlyXmlId = res.getIdentifier("partly", "raw", packageName);
			info.cloudyXmlId = res.getIdentifier("cloudy", "raw", packageName);
			info.rainyXmlId = res.getIdentifier("rainy", "raw", packageName);
			info.snowXmlId = res.getIdentifier("snow", "raw", packageName);
			info.stormXmlId = res.getIdentifier("storm", "raw", packageName);
			
			// Nine slots, indexed in the order listed on ThemeInfo.forecastLogoMap.
			info.forecastLogoMap = new int[9];
			
			info.forecastLogoMap[0] =
					res.getIdentifier("logo_sunny", "drawable", packageName);
			
			info.forecastLogoMap[1] =
					res.getIdentifier("logo_partly", "drawable", packageName);
			
			info.forecastLogoMap[2] =
					res.getIdentifier("logo_cloudy", "drawable", packageName);
			
			info.forecastLogoMap[3] =
					res.getIdentifier("logo_windy", "drawable", packageName);
			
			info.forecastLogoMap[4] =
					res.getIdentifier("logo_rainy", "drawable", packageName);
			
			info.forecastLogoMap[5] =
					res.getIdentifier("logo_snow", "drawable", packageName);
			
			info.forecastLogoMap[6] =
					res.getIdentifier("logo_stormy", "drawable", packageName);
			
			info.forecastLogoMap[7] =
					res.getIdentifier("logo_hot", "drawable", packageName);
			
			info.forecastLogoMap[8] =
					res.getIdentifier("logo_cold", "drawable", packageName);
			
			info.defaultTextStyleId = res.getIdentifier("defaultTextStyle", "style", packageName);
			info.mapTextStyleId = res.getIdentifier("mapTextStyle", "style", packageName);
			
			info.defaultBoldTextStyleId = res.getIdentifier("defaultBoldTextStyle", "style", packageName);
			info.mapBoldTextStyleId = res.getIdentifier("mapBoldTextStyle", "style", packageName);
			
			// Colors and bools are stored as resolved values rather than ids, so they are read
			// from the theme's Resources once, at load time.
			info.defaultTextShadowColor = res.getColor(res.getIdentifier("defaultTextShadowColor", "color", packageName));
			info.mapTextShadowColor = res.getColor(res.getIdentifier("mapTextShadowColor", "color", packageName));
			
			info.defaultCityCountColor = res.getColor(res.getIdentifier("defaultCityCountColor", "color", packageName));
			info.mapCityCountColor = res.getColor(res.getIdentifier("mapCityCountColor", "color", packageName));
			
			info.defaultShowImageBar = res.getBoolean(res.getIdentifier("defaultShowImageBar", "bool", packageName));
			info.mapShowImageBar = res.getBoolean(res.getIdentifier("mapShowImageBar", "bool", packageName));
			
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	
		return info;
	}
	
	public void setTheme(ThemeInfo theme) {
		
		try {
			if (null != theme) {
				// CONTEXT_IGNORE_SECURITY lets the context be created without the usual security
				// restrictions on the other package; if creation fails, the catch below leaves the
				// previous active theme in place.
				theme.themeContext = mContext.createPackageContext(theme.packageName,  Context.CONTEXT_IGNORE_SECURITY);
			}
			
			// A null theme clears the active theme, after which WeatherVideoView drops its plugin
			// on its next update.
			mActiveTheme = theme;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}
	
	public ThemeInfo getTheme() {
		return mActiveTheme;
	}
}
