/*
 * Defines the string keys shared by the XML parser, the Weather map and the database columns, and
 * groups them into arrays. KEY_ARRAY lists every stored key and drives both Weather's constructor
 * and its cursor reading. KEY_LOCALANDCURRENT_ARRAY and KEY_FORECAST_ARRAY list the element names
 * the parser keeps in each feed section. Forecast keys append the day number to a base name, with
 * icons taking day or night before the number, so obsdate plus 1 gives obsdate1, the key the
 * parser writes for the first forecast day.
 */
package com.sylerex.bgtweather.service;

/**
 * 定义的常量.
 */
public class WeatherConstant {

	/**
	 * A compile-time constant false, so any branch tested on it never runs. Changing it requires
	 * rebuilding every class that reads it.
	 */
	public static final boolean ISDEBUG = false;

	/**
	 * 版本使用,url
	 */
	public static final String KEY_WEATHER_URL = "url";

	/**
	 * 版本使用,当前天气页url
	 */
	public static final String KEY_WEATHER_CURRENT_URL = "current_url";

	/**
	 * 版本使用,预测页url
	 */
	public static final String KEY_FORECAST_URL = "forecast_url";

	/**
	 * 版本使用,数据表ID
	 */
	public static final String KEY_WEATHER_ID = "_id";

	/**
	 * 版本使用,城市
	 */
	public static final String KEY_WEATHER_CITY = "city";

	/**
	 * 版本使用,州.省
	 */
	public static final String KEY_WEATHER_STATE = "state";

	/**
	 * 版本使用,温度(摄氏/华氏)
	 */
	public static final String KEY_WEATHER_TEMPERATURE = "temperature";

	/**
	 * 版本使用,观测时间
	 */
	public static final String KEY_WEATHER_OBSERVATIONTIME = "time";

	/**
	 * 版本使用,时区
	 */
	public static final String KEY_WEATHER_TIMEZONE = "timeZone";

	/**
	 * 版本使用,夏令时
	 */
	public static final String KEY_WEATHER_DAYLIGHT = "obsDaylight";

	/**
	 * 版本使用,日出时间
	 */
	public static final String KEY_WEATHER_SUNRISE = "sunrise";

	/**
	 * 版本使用,日落时间
	 */
	public static final String KEY_WEATHER_SUNSET = "sunset";

	/**
	 * 版本使用,体感温度
	 */
	public static final String KEY_WEATHER_REALFEEL = "realfeel";

	/**
	 * 版本使用,湿度
	 */
	public static final String KEY_WEATHER_HUMIDITY = "humidity";

	/**
	 * 版本使用,风速
	 */
	public static final String KEY_WEATHER_WIND_SPEED = "windspeed";

	/**
	 * 版本使用,天气图示编号
	 */
	public static final String KEY_WEATHER_CODE = "weathericon";

	/**
	 * 版本使用,经度
	 */
	public static final String KEY_WEATHER_LONGITUDE = "lon";

	/**
	 * 版本使用,纬度.
	 */
	public static final String KEY_WEATHER_LATITUDE = "lat";

	/**
	 * 版本使用,紫外线指数.
	 */
	public static final String KEY_WEATHER_UV = "uvindex";

	/**
	 * 版本使用,更新时间.
	 */
	public static final String KEY_WEATHER_UPDATE_TIME = "updatetime";

	/**
	 * 版本使用,是否正在更新.
	 */
	public static final String KEY_IS_UPDATING = "updating";

	/**
	 * 版本使用,是否请求异常.
	 */
	public static final String KEY_IS_EXCEPTED = "excepted";

	/**
	 * 版本使用,异常文字信息.
	 */
	public static final String KEY_EXCEPTION_MESSAGE = "ex_msg";
	
	/**
	 * 版本使用，当地时区偏移.
	 */
	public static final String KEY_WEATHER_CURRENTGMTOFFSET = "currentGmtOffset";
	
	/**
	 * 版本使用，当地时区简写(GMT+10).
	 */
	public static final String KEY_WEATHER_TIMEZONEABBREVIATION = "timeZoneAbbreviation";

	// 预测页的键值
	/**
	 * 版本使用,预测页温度
	 */
	public static final String KEY_FORECAST_LOW_TEMP = "lowtemperature";

	/**
	 * 版本使用,预测页温度
	 */
	public static final String KEY_FORECAST_HIGH_TEMP = "hightemperature";

	/**
	 * 版本使用,预测页图标
	 */
	public static final String KEY_FORECAST_ICON_CODE = "weathericon";

	/**
	 * 版本使用,预测页日期
	 */
	public static final String KEY_FORECAST_DATE = "obsdate";

	/**
	 * 版本使用,预测页编码
	 */
	public static final String KEY_FORECAST_DAYCODE = "daycode";

	/**
	 * 版本使用,新版本所对应actual key,
	 * 实际应用包含一项创建表格的ID在此没有加入
	 */
	public static final String[] KEY_ARRAY = {KEY_WEATHER_CITY, KEY_WEATHER_STATE,
			KEY_WEATHER_LATITUDE, KEY_WEATHER_LONGITUDE, KEY_WEATHER_OBSERVATIONTIME,
			KEY_WEATHER_TIMEZONE, KEY_WEATHER_DAYLIGHT, KEY_WEATHER_CURRENTGMTOFFSET,
			KEY_WEATHER_TIMEZONEABBREVIATION, KEY_WEATHER_REALFEEL, KEY_WEATHER_TEMPERATURE,
			KEY_WEATHER_CODE, KEY_WEATHER_URL, KEY_WEATHER_SUNRISE,
			KEY_WEATHER_SUNSET, KEY_WEATHER_CURRENT_URL, KEY_FORECAST_URL,
			KEY_WEATHER_HUMIDITY, KEY_WEATHER_UV, KEY_WEATHER_WIND_SPEED,
			KEY_FORECAST_DATE + "1", KEY_FORECAST_DAYCODE + "1",
			KEY_FORECAST_HIGH_TEMP + "1", KEY_FORECAST_LOW_TEMP + "1",
			KEY_FORECAST_ICON_CODE + "day" + 1, KEY_FORECAST_ICON_CODE + "night"
					+ 1, KEY_FORECAST_DATE + 2, KEY_FORECAST_DAYCODE + 2,
			KEY_FORECAST_HIGH_TEMP + 2, KEY_FORECAST_LOW_TEMP + 2,
			KEY_FORECAST_ICON_CODE + "day" + 2, KEY_FORECAST_ICON_CODE + "night"
					+ 2, KEY_FORECAST_DATE + 3, KEY_FORECAST_DAYCODE + 3,
			KEY_FORECAST_HIGH_TEMP + 3, KEY_FORECAST_LOW_TEMP + 3,
			KEY_FORECAST_ICON_CODE + "day" + 3, KEY_FORECAST_ICON_CODE + "night"
					+ 3, KEY_FORECAST_DATE + 4, KEY_FORECAST_DAYCODE + 4,
			KEY_FORECAST_HIGH_TEMP + 4, KEY_FORECAST_LOW_TEMP + 4,
			KEY_FORECAST_ICON_CODE + "day" + 4, KEY_FORECAST_ICON_CODE + "night"
					+ 4, KEY_WEATHER_UPDATE_TIME };
	
	/**
	 * The key set of the older table layout: KEY_ARRAY minus realfeel, currentGmtOffset and
	 * timeZoneAbbreviation, giving 42 entries against 45. Both arrays cover four forecast days
	 * with six keys each, such as weathericonday3 and weathericonnight3. A feed with more days
	 * still puts keys like obsdate5 in the map, but those lie outside both arrays and are never
	 * read from a cursor. KEY_WEATHER_CODE and KEY_FORECAST_ICON_CODE share the name weathericon;
	 * the parser tells them apart by section, leaving the current icon unsuffixed.
	 */
	public static final String[] KEY_ARRAY_OLD = {KEY_WEATHER_CITY, KEY_WEATHER_STATE,
			KEY_WEATHER_LATITUDE, KEY_WEATHER_LONGITUDE, KEY_WEATHER_OBSERVATIONTIME,
			KEY_WEATHER_TIMEZONE, KEY_WEATHER_DAYLIGHT,
			KEY_WEATHER_TEMPERATURE,
			KEY_WEATHER_CODE, KEY_WEATHER_URL, KEY_WEATHER_SUNRISE,
			KEY_WEATHER_SUNSET, KEY_WEATHER_CURRENT_URL, KEY_FORECAST_URL,
			KEY_WEATHER_HUMIDITY, KEY_WEATHER_UV, KEY_WEATHER_WIND_SPEED,
			KEY_FORECAST_DATE + "1", KEY_FORECAST_DAYCODE + "1",
			KEY_FORECAST_HIGH_TEMP + "1", KEY_FORECAST_LOW_TEMP + "1",
			KEY_FORECAST_ICON_CODE + "day" + 1, KEY_FORECAST_ICON_CODE + "night"
					+ 1, KEY_FORECAST_DATE + 2, KEY_FORECAST_DAYCODE + 2,
			KEY_FORECAST_HIGH_TEMP + 2, KEY_FORECAST_LOW_TEMP + 2,
			KEY_FORECAST_ICON_CODE + "day" + 2, KEY_FORECAST_ICON_CODE + "night"
					+ 2, KEY_FORECAST_DATE + 3, KEY_FORECAST_DAYCODE + 3,
			KEY_FORECAST_HIGH_TEMP + 3, KEY_FORECAST_LOW_TEMP + 3,
			KEY_FORECAST_ICON_CODE + "day" + 3, KEY_FORECAST_ICON_CODE + "night"
					+ 3, KEY_FORECAST_DATE + 4, KEY_FORECAST_DAYCODE + 4,
			KEY_FORECAST_HIGH_TEMP + 4, KEY_FORECAST_LOW_TEMP + 4,
			KEY_FORECAST_ICON_CODE + "day" + 4, KEY_FORECAST_ICON_CODE + "night"
					+ 4, KEY_WEATHER_UPDATE_TIME };

	/**
	 * 定义需要在 local 与 currentconditions 节点中抓取的键值
	 */
	public static final String[] KEY_LOCALANDCURRENT_ARRAY = {KEY_WEATHER_CITY,
			KEY_WEATHER_STATE, KEY_WEATHER_LATITUDE, KEY_WEATHER_LONGITUDE,
			KEY_WEATHER_OBSERVATIONTIME, KEY_WEATHER_TIMEZONE,
			KEY_WEATHER_DAYLIGHT,KEY_WEATHER_CURRENTGMTOFFSET,KEY_WEATHER_TIMEZONEABBREVIATION, KEY_WEATHER_REALFEEL,
			KEY_WEATHER_TEMPERATURE, KEY_WEATHER_CODE, KEY_WEATHER_URL,
			KEY_WEATHER_SUNRISE, KEY_WEATHER_SUNSET, KEY_WEATHER_HUMIDITY,
			KEY_WEATHER_UV, KEY_WEATHER_WIND_SPEED };
	/**
	 * 定义需要在 forecast 节点中抓取的键值
	 */

	public static final String[] KEY_FORECAST_ARRAY = {KEY_FORECAST_DATE,
			KEY_FORECAST_DAYCODE, KEY_FORECAST_HIGH_TEMP, KEY_FORECAST_LOW_TEMP,
			KEY_FORECAST_ICON_CODE };

}
