/*
 * Receives weather data-change broadcasts and redraws the home-screen widgets they affect. The
 * "type" extra selects the scope: 1 and 2 refresh the widgets of one URL, 3 redraws for every
 * stored weather, and 4 refreshes each registered 2x1 and 4x1 widget from its own stored URL. The
 * drawing itself is done by the static updateAppWidget methods of the two widget providers.
 */
package com.sylerex.bgtweather.widget;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.sylerex.bgtweather.service.Weather;
import com.sylerex.bgtweather.service.database.WeatherStore;
import com.sylerex.bgtweather.service.database.WidgetStore;
import com.sylerex.bgtweather.service.WidgetConstant;

import java.util.ArrayList;

public class WeatherDataReceiver extends BroadcastReceiver {

    /**
     * Recreated at the start of each onReceive; the helper methods read it, so they may only run
     * after that assignment.
     */
    private WeatherStore mWeathers = null;

    @Override
    public void onReceive(Context context, Intent intent) {
        mWeathers = new WeatherStore(context);
        Bundle extras = intent.getExtras();
        // A broadcast without "type" reads as 0, hits default and does nothing.
        int type = extras.getInt("type");
        String url = extras.getString("url");

        switch (type) {
        case 1:
        case 2:
            updateWidget(context, url);
            break;
        case 3:
            updateDegreeUnit(context);
            break;
        case 4:
            updateAllWidgets(context);
            break;
        default:
            break;
        }
    }

    /**
     * For each size, reads the widget ids from WidgetStore, maps each widget's bound URL back to
     * its weather index, and has that size's provider redraw it.
     */
    private void updateAllWidgets(Context context) {
        WidgetStore widgets = new WidgetStore(context);
        AppWidgetManager appWidgetManager = AppWidgetManager
                .getInstance(context);

        int id;
        String url;
        ArrayList<Integer> widgetIds = widgets
                .getWidgetIdOfType(WidgetConstant.TYPE_2X1);

        if ((widgetIds != null) && !widgetIds.isEmpty()) {
            for (Integer appWidgetId : widgetIds) {
                url = widgets.getWeatherUrlOfWidgetAndType(appWidgetId, WidgetConstant.TYPE_2X1);
                id = mWeathers.getIdOfWeather(url);
                WidgetProviderTwoByOne.updateAppWidget(context,
                        appWidgetManager, id, url);
            }
        }

        widgetIds = widgets.getWidgetIdOfType(WidgetConstant.TYPE_4X1);

        if ((widgetIds != null) && !widgetIds.isEmpty()) {
            for (Integer appWidgetId : widgetIds) {
                url = widgets.getWeatherUrlOfWidgetAndType(appWidgetId, WidgetConstant.TYPE_4X1);
                id = mWeathers.getIdOfWeather(url);
                WidgetProviderFourByOne.updateAppWidget(context,
                        appWidgetManager, id, url);
            }
        }
    }

    /**
     * Walks the stored weathers by index from 0 to count-1 and asks both the 2x1 and 4x1 providers
     * to redraw for each one.
     */
    private void updateDegreeUnit(Context context) {

        int id;
        int count = mWeathers.getWeatherCount();
        String url = "";

        AppWidgetManager app_manager = AppWidgetManager
                .getInstance(context);

        for (id = 0; id < count; id++) {
            Weather weather = mWeathers.getWeatherAtId(id);
            url = weather.getUrl();
            WidgetProviderTwoByOne.updateAppWidget(context, app_manager, id,
                    url);
            WidgetProviderFourByOne.updateAppWidget(context, app_manager, id,
                    url);
        }
    }

    /**
     * Maps the URL to its weather index and has both the 2x1 and 4x1 providers redraw for it.
     */
    private void updateWidget(Context context, String url) {
        AppWidgetManager app_manager = AppWidgetManager
                .getInstance(context);

        int id = mWeathers.getIdOfWeather(url);
        WidgetProviderTwoByOne.updateAppWidget(context, app_manager, id,
                url);
        WidgetProviderFourByOne.updateAppWidget(context, app_manager, id,
                url);
    }

}
