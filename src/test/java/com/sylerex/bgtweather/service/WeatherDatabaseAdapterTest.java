/*
 * Runs the current and the deprecated preset adapters, and the widget store, against Robolectric's
 * application context. Each test builds its objects afresh.
 */
package com.sylerex.bgtweather.service;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.sylerex.bgtweather.service.database.WidgetStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The preset adapters and the widget store: lookups of rows that are not there. */
@RunWith(RobolectricTestRunner.class)
public class WeatherDatabaseAdapterTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void urlOfAMissingPresetIsNull() {
        // Each line opens its own adapter; open() returns the adapter, so the lookup chains
        // straight onto it.
        assertNull(new WeatherDatabaseAdapter(app).open().getWeatherUrl(7));
        assertNull(new com.sylerex.bgtweather.service.deprecated.WeatherDatabaseAdapter(app).open().getWeatherUrl(7));
    }

    @Test
    public void widgetWhoseIdIsTakenIsNotReportedAdded() {
        WidgetStore widgets = new WidgetStore(app);
        assertTrue(widgets.addWidget(5, "http://a/weather-data.asp?location=A&metric=1", 2));
        // The second URL differs only in its location, so the false result rests on widget id 5
        // already being taken.
        assertFalse(widgets.addWidget(5, "http://a/weather-data.asp?location=B&metric=1", 2));
    }
}
