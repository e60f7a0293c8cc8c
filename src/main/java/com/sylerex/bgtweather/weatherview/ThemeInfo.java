/*
 * Holds the resource ids, colors and flags that ThemeManager reads from one theme package, and
 * turns a weather type into a video or view plugin for that package. Weather types 1 to 6 pick the
 * clear, partly, cloudy, rainy, snow and storm raw resource, and any other value falls back to
 * clear. The package Resources are looked up lazily and kept once found.
 */
package com.sylerex.bgtweather.weatherview;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;

public class ThemeInfo {
	
	public String packageName;
	
	/**
	 * Drawable ids in fixed order: sunny, partly, cloudy, windy, rainy, snow, stormy, hot and
	 * cold; an entry is 0 where the theme has no drawable of that name.
	 */
	public int forecastLogoMap[];
	public int logoSunny;
	public int logoPartly;
	public int logoWindy;
	public int logoRainy;
	public int logoSnowy;
	public int logoStormy;
	public int logoHot;
	public int logoCold;
	
	
	public int clearXmlId;
	public int partlyXmlId;
	public int cloudyXmlId;
	public int rainyXmlId;
	public int snowXmlId;
	public int stormXmlId;
	
	public int defaultTextStyleId;
	public int mapTextStyleId;
	public int defaultBoldTextStyleId;
	public int mapBoldTextStyleId;
	
	public int defaultTextShadowColor;
	public int mapTextShadowColor;
	public int defaultCityCountColor;
	public int mapCityCountColor;
	
	public boolean defaultShowImageBar;
	public boolean mapShowImageBar;
	
	private Resources mResources;
	/**
	 * Set by ThemeManager.setTheme to a context created for packageName.
	 */
	public Context themeContext;
	
	/**
	 * Builds a new plugin on every call; nothing is cached here.
	 */
	public WeatherViewPlugin getPluginOfWeatherType(Context context, int weatherType) {
		int id;
		
		switch (weatherType) {
		case 1:
			id = clearXmlId;
			break;
			
		case 2:
			id = partlyXmlId;
			break;
			
		case 3:
			id = cloudyXmlId;
			break;
			
		case 4:
			id = rainyXmlId;
			break;
			
		case 5:
			id = snowXmlId;
			break;
			
		case 6:
			id = stormXmlId;
			break;
			
		default:
			id = clearXmlId;
			break;
		}
		
		return new XmlWeatherViewPlugin(context, packageName, id);
	}
	
	public XmlWeatherVideoViewPlugin getVideoPluginOfWeatherType(Context context, int weatherType) {
		int id;
		
		switch (weatherType) {
		case 1:
			id = clearXmlId;
			break;
			
		case 2:
			id = partlyXmlId;
			break;
			
		case 3:
			id = cloudyXmlId;
			break;
			
		case 4:
			id = rainyXmlId;
			break;
			
		case 5:
			id = snowXmlId;
			break;
			
		case 6:
			id = stormXmlId;
			break;
			
		default:
			id = clearXmlId;
			break;
		}
		
		return new XmlWeatherVideoViewPlugin(context, packageName, id);
	}
	
	
	/**
	 * If the package is not installed, the error is printed and null is returned; mResources then
	 * stays null, so the lookup is tried again on the next call.
	 */
	public Resources getResources(Context context) {
		if (null == mResources) {		
			try {
				mResources = context.getPackageManager().getResourcesForApplication(packageName);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}
		
		return mResources;
	}
}
