package com.sylerex.bgtweather;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.sylerex.bgtweather.service.Weather;
import com.sylerex.bgtweather.service.database.WeatherStore;

import java.util.ArrayList;

/**
 * Reorders the stored cities. A tap on a city moves it up one place; the current location stays
 * first. Back returns RESULT_OK with "orderarray": for each new position, the current id of the
 * city that goes there. Any other exit returns the unchanged order with RESULT_CANCELED.
 */
public class LocationReorderActivity extends Activity implements AdapterView.OnItemClickListener {
    private int[] mOrder;
    private ArrayList<String> mNames = new ArrayList<String>();
    private ArrayAdapter<String> mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bgtweather_arrange_location);

        WeatherStore store = new WeatherStore(getApplicationContext());
        int count = store.getWeatherCount();
        mOrder = new int[count];
        for (int i = 0; i < count; i++) {
            mOrder[i] = i;
            Weather w = store.getWeatherAtId(i);
            mNames.add(w.getWeatherValue("city") + "," + w.getWeatherValue("state"));
        }
        setResult(RESULT_CANCELED, resultIntent());

        mAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, mNames);
        ListView list = (ListView) findViewById(R.id.arrangeList);
        list.setAdapter(mAdapter);
        list.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (position < 2) return;
        int moved = mOrder[position];
        mOrder[position] = mOrder[position - 1];
        mOrder[position - 1] = moved;
        String name = mNames.remove(position);
        mNames.add(position - 1, name);
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_OK, resultIntent());
        finish();
    }

    private Intent resultIntent() {
        Intent intent = new Intent(MainActivity.INTENT_ACTION_NAME_ARRANGE);
        intent.putExtra(MainActivity.INTENT_DATA_LOCATION_ORDER_ARRAY, mOrder.clone());
        return intent;
    }
}
