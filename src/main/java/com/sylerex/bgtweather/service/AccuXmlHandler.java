/*
 * Builds one Weather from a weather XML feed through SAX callbacks. startElement raises a flag on
 * entering the local/currentconditions or forecast section and, inside forecast, counts day
 * elements and notes daytime or nighttime. characters buffers text only while a flag is up, and
 * endElement stores the buffered text under a key chosen by the active section, then empties the
 * buffer. getWeather returns the result once parsing ends.
 */
package com.sylerex.bgtweather.service;

import java.util.Arrays;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

class AccuXmlHandler extends DefaultHandler {

	private static final String TAG = "bgtWeather.accuWeatherHandler";
	private List<String> mForecastKeys, mLocalCurrentKeys;
	private StringBuffer buf = new StringBuffer();

	private boolean isLocalAndCurrentConditions = false;
	private boolean isForecast = false;

	/**
	 * Counts the day elements seen inside forecast, starting at 0, and is appended to forecast
	 * keys: hightemperature under the second day is stored as hightemperature2.
	 */
	private int mDayCount = 0;
	private String mDayOrNight = "";

	private Weather mWeather = null;

	/** 初始化weather */
	@Override
	public void startDocument() throws SAXException {
		mWeather = new Weather();
		mLocalCurrentKeys = Arrays
				.asList(WeatherConstant.KEY_LOCALANDCURRENT_ARRAY);
		mForecastKeys = Arrays.asList(WeatherConstant.KEY_FORECAST_ARRAY);
	}

	@Override
	public void endDocument() throws SAXException {

	}

	@Override
	public void startElement(String namespaceURI, String localName, String qName,
			Attributes atts) throws SAXException {

		// 判断读到的是local和currentconditions节点
		if (localName.equalsIgnoreCase("currentconditions")
				|| localName.equals("local")) {
			isLocalAndCurrentConditions = true;
		} else if (localName.equalsIgnoreCase("forecast")) {
			isForecast = true;
		} else if (localName.equalsIgnoreCase("uvindex")) {
			// 得到uv index的数值
			String uvindex = atts.getValue("index");
			// The UV value comes from the index attribute, not from element text.
			// parseLocalAndCurrentConditions returns early on uvindex so that the buffered text
			// does not overwrite it.
			mWeather.setWeatherValue(localName, uvindex);
		}

		if (isForecast) {
			if (localName.equals("day")) {
				mDayCount++;
			} else if (localName.equals("daytime")) {
				mDayOrNight = "day";
			} else if (localName.equals("nighttime")) {
				mDayOrNight = "night";
			}
		}
	}

	@Override
	public void endElement(String namespaceURI, String localName, String qName)
			throws SAXException {
		if (isLocalAndCurrentConditions) {
			parseLocalAndCurrentConditions(localName);
			// Emptied after each end tag in a section so that one element's text does not run into
			// the next.
			buf.setLength(0);
		} else if (isForecast) {
			parseForecast(mDayCount, localName);
			buf.setLength(0);
		}
	}

	private void parseForecast(int day, String localName) {
		// Icons also carry the daypart: weathericon under nighttime of day 2 becomes
		// weathericonnight2. Sunrise and sunset are taken from day 1 only, and a url seen before
		// the first day becomes the forecast URL.
		if (mForecastKeys.contains(localName)) {
			if (localName.equals("weathericon")) {
				mWeather.setWeatherValue(localName + mDayOrNight
						+ mDayCount, buf.toString().trim());
			} else {
				mWeather.setWeatherValue(localName + mDayCount,
						buf.toString().trim());
			}
		} else if (localName.equalsIgnoreCase("sunrise") && mDayCount == 1) {
			mWeather.setWeatherValue(localName, buf.toString().trim());
		} else if (localName.equalsIgnoreCase("sunset") && mDayCount == 1) {
			mWeather.setWeatherValue(localName, buf.toString().trim());
		} else if (localName.equalsIgnoreCase("forecast")) {
			isForecast = false;
		} else if (localName.equalsIgnoreCase("url") && mDayCount == 0) {
			mWeather.setWeatherValue(WeatherConstant.KEY_FORECAST_URL, buf.toString().trim());
		}
	}

	private void parseLocalAndCurrentConditions(String localName) {
		// A url in these sections is stored as current_url. Closing currentconditions or local
		// ends the section.
		if (mLocalCurrentKeys.contains(localName)) {
			if (localName.equals("url")) {
				mWeather.setWeatherValue(WeatherConstant.KEY_WEATHER_CURRENT_URL, buf.toString()
						.trim());
			} else if (localName.equalsIgnoreCase(WeatherConstant.KEY_WEATHER_UV)) {
				return;
			} else {
				mWeather.setWeatherValue(localName, buf.toString().trim());
			}
		} else if (localName.equals("currentconditions")
				|| localName.equals("local")) {
			isLocalAndCurrentConditions = false;
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		if (isLocalAndCurrentConditions || isForecast) {
			buf.append(ch, start, length);
		}
	}

	public Weather getWeather() {
		return mWeather;
	}
}
