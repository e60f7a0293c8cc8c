/*
 * Turns two broadcasts into a start request for WeatherService. The update action copies all
 * incoming extras, and boot completion sets update_type to "BOOT". Any other action starts the
 * service with no extras.
 */
package com.sylerex.bgtweather.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class WeatherUpdateReceiver extends BroadcastReceiver {
	public static final String ACTION_WEATHER_UPDATE = "com.sylerex.bgtweather.service.WeatherUpdateReceiver";
	public static final String TAG = "bgtWeather.UpdateReceiver";

	@Override
	//Receive broadcast: Start WeatherService to update
	public void onReceive(Context context, Intent intent) {
		Intent intentService = new Intent("com.sylerex.bgtweather.service.WeatherService").setPackage("com.sylerex.bgtweather");
		if (ACTION_WEATHER_UPDATE.equals(intent.getAction())) {
			intentService.putExtras(intent);
		} else if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
			intentService.putExtra("update_type", "BOOT");
		}
		context.startService(intentService);
	}
}
