/*
 * Checks that WeatherStore keeps a Weather record: adding one raises the count by one, and it can
 * be found again by its url value with its city intact.
 */
package com.sylerex.bgtweather;

import static org.junit.Assert.assertEquals;

import org.robolectric.RuntimeEnvironment;

import com.sylerex.bgtweather.service.Weather;
import com.sylerex.bgtweather.service.database.WeatherStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WeatherStoreTest {
    @Test
    public void addedCityIsReadBack() {
        WeatherStore store = new WeatherStore(RuntimeEnvironment.getApplication());
        Weather w = new Weather();
        w.setWeatherValue("url", "http://example/weather-data.asp?location=X&metric=1");
        w.setWeatherValue("city", "Taipei");
        // The count is compared to its starting value because the store may already hold records.
        int before = store.getWeatherCount();
        store.addWeather(w);
        assertEquals(before + 1, store.getWeatherCount());
        assertEquals("Taipei", store.getWeatherByUrl(w.getUrl()).getWeatherValue("city"));
    }
}
