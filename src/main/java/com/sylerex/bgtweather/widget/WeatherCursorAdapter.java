/*
 * Adapter that shows a list of weather URLs as single text rows. getView looks each URL up in
 * WeatherStore and shows either the localized current-location label or "city, state" for that
 * weather.
 */
package com.sylerex.bgtweather.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.sylerex.bgtweather.R;
import com.sylerex.bgtweather.service.Weather;
import com.sylerex.bgtweather.service.database.WeatherStore;

import java.util.ArrayList;

public class WeatherCursorAdapter extends BaseAdapter {

    private Context mContext;
    private LayoutInflater mInflater;
    private ArrayList<String> mExistWeathers;
    private WeatherStore mWeathers;

    public WeatherCursorAdapter(Context context, ArrayList<String> weathers) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mExistWeathers = weathers;
        mWeathers = new WeatherStore(context);
    }

    public int getCount() {
        return mExistWeathers.size();
    }

    public Object getItem(int number) {
        return mExistWeathers.get(number);
    }

    public long getItemId(int pos) {
        return pos;
    }

    /**
     * Reuses convertView when the list recycles a row, expecting it to be the TextView inflated
     * here from simple_list_item_1.
     */
    public View getView(int position, View convertView, ViewGroup parent) {

        TextView textview = (TextView) convertView;
        if (textview == null) {
            textview = (TextView) mInflater.inflate(
                    android.R.layout.simple_list_item_1, null, false);
        }

        String url = (String)getItem(position);
        Weather weather = mWeathers.getWeatherByUrl(url);
        // The label depends on the URL stored with the weather, not on the list entry. "GPS" or a
        // URL containing "&slon" counts as a location-based entry.
        url = weather.getUrl();
        if (url.equals("GPS")
                || url.contains("&slon")) {
            textview.setText(mContext.getString(R.string.message_current_location));
        } else {
            textview.setText(weather.getWeatherValue("city") + ", " + weather.getWeatherValue("state"));
        }

        return textview;
    }
}
