/*
 * Uses the cloudy weather behavior unchanged and only swaps in the partly cloudy day or night
 * background drawable.
 */
package com.sylerex.bgtweather.weatherview;

import android.content.Context;

import com.sylerex.bgtweather.R;

public class PartlyWeather extends CloudyWeather {
	public PartlyWeather(Context context) {
		super(context);
	}

	@Override
	int getBackgroundId(int dayOrNightType) {
		return dayOrNightType == WeatherView.DAY ? R.drawable.weather_bg_partly_d
				: R.drawable.weather_bg_partly_n;
	}

}
