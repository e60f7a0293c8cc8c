/*
 * Base for weather plugins: WeatherView calls the mode-taking methods with DAY or NIGHT, and each
 * one dispatches to the matching day or night hook that subclasses implement. getBackgroundId
 * gives the resource id WeatherView loads for a mode.
 */
package com.sylerex.bgtweather.weatherview;

import android.content.Context;
import android.graphics.Color;
import android.widget.RelativeLayout;

public abstract class WeatherViewPlugin {

	public WeatherViewPlugin(Context context){

	}
	/**
	 * Default keeps the params as passed; subclasses may add rules and margins.
	 */
	RelativeLayout.LayoutParams getBackgroundLayoutParams(int dayOrNight, RelativeLayout.LayoutParams p){
		return p;
	}
	/**
	 * Any mode other than DAY is handled as night.
	 */
	void initial(int dayOrNight, WeatherView view){
		view.setBackgroundColor(Color.TRANSPARENT);
		if(dayOrNight == WeatherView.DAY){
			initialDay(view);
		} else {
			initialNight(view);
		}
	}
	void destroy(int dayOrNight, WeatherView view){
		if(dayOrNight == WeatherView.DAY){
			destroyDay(view);
			
		} else {
			destroyNight(view);
			
		}
	}
	void startTransitionIn(int dayOrNight){
		if(dayOrNight == WeatherView.DAY){
			startDayTransitionIn();
		} else {
			startNightTransitionIn();
		}
	}
	void startTransitionOut(int dayOrNight){
		if(dayOrNight == WeatherView.DAY){
			startDayTransitionOut();
		} else {
			startNightTransitionOut();
		}
	}
	abstract void initialDay(WeatherView view);
	abstract void destroyDay(WeatherView view);
	abstract void initialNight(WeatherView view);
	abstract void destroyNight(WeatherView view);
	abstract void startDayTransitionIn();
	abstract void startDayTransitionOut();
	abstract void startNightTransitionIn();
	abstract void startNightTransitionOut();
	abstract int getBackgroundId(int dayOrNight);
}
