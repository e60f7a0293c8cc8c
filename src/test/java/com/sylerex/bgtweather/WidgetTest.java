/*
 * Tests each widget size through Robolectric's ShadowAppWidgetManager. fetched seeds cities and
 * runs a service UPDATE until all of them have data. place creates a widget and picks a row in its
 * config ListActivity, and then the tests read the widget's views by id. HostWidgetManager makes
 * partial updates reach the views the tests read. The tests cover drawing, refresh and click
 * intents, config lists that drop cities already placed and close when they have no row to offer,
 * redraws on data, unit, theme, zone, locale and 24-hour changes, and deletion.
 */
package com.sylerex.bgtweather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.provider.Settings;
import android.widget.ImageView;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.sylerex.bgtweather.service.Weather;
import com.sylerex.bgtweather.service.WeatherService;
import com.sylerex.bgtweather.service.database.WeatherStore;
import com.sylerex.bgtweather.service.database.WidgetStore;
import com.sylerex.bgtweather.widget.PackageRemovedReceiver;
import com.sylerex.bgtweather.widget.WidgetConfigFourByFour;
import com.sylerex.bgtweather.widget.WidgetConfigFourByOne;
import com.sylerex.bgtweather.widget.WidgetConfigFourByTwo2;
import com.sylerex.bgtweather.widget.WidgetConfigFourByTwo_GBC;
import com.sylerex.bgtweather.widget.WidgetConfigTwoByOne;
import com.sylerex.bgtweather.widget.WidgetProviderFourByFour;
import com.sylerex.bgtweather.widget.WidgetProviderFourByOne;
import com.sylerex.bgtweather.widget.WidgetProviderFourByTwo;
import com.sylerex.bgtweather.widget.WidgetProviderFourByTwo_GBC;
import com.sylerex.bgtweather.widget.WidgetProviderTwoByOne;

import java.util.Locale;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.util.ReflectionHelpers;

/** The home-screen widgets, placed through Robolectric's AppWidgetManager and their configs. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = WidgetTest.HostWidgetManager.class)
public class WidgetTest {
    /** A host applies a partial update onto the widget's view; Robolectric's manager drops it. */
    @Implements(AppWidgetManager.class)
    public static class HostWidgetManager extends ShadowAppWidgetManager {
        @Implementation
        protected void partiallyUpdateAppWidget(int appWidgetId, RemoteViews views) {
            // Reapplies onto the view Robolectric holds for this id, so text set by a partial
            // update can be read through getViewFor.
            views.reapply(RuntimeEnvironment.getApplication(), getViewFor(appWidgetId));
        }
    }

    private AppHost host;
    private ShadowAppWidgetManager widgets;
    /**
     * Set by fetched; a test that never calls fetched assigns it itself before reading.
     */
    private WeatherStore store;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        widgets = shadowOf(AppWidgetManager.getInstance(host.app));
    }

    /**
     * Codes are seeded in order, so store index i is codes[i]. The loop waits until each one has
     * data, and the settle gives the widgets time to redraw.
     */
    private void fetched(String... codes) {
        store = host.seed(codes);
        host.service.onStartCommand(new Intent(WeatherService.ACTION_SERVICE).putExtra("update_type", "UPDATE"), 0, 1);
        assertTrue(host.runUntil(() -> {
            for (int i = 0; i < codes.length; i++) if (!store.getWeatherAtId(i).hasData()) return false;
            return true;
        }, 30000));
        host.settle(500);
    }

    /** Places a widget, opens its config and picks the city in the given row of its list. */
    private int place(Class<? extends AppWidgetProvider> provider, int layout, Class<? extends ListActivity> config, int row) {
        // Returns the widget id. RESULT_OK shows the config accepted the row. Placed cities drop
        // out of the list, so picking row 0 again places the next unplaced city.
        int id = widgets.createWidget(provider, layout);
        ListActivity c = Robolectric.buildActivity(config,
                new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup().get();
        shadowOf(c.getListView()).performItemClick(row);
        assertEquals(Activity.RESULT_OK, shadowOf(c).getResultCode());
        host.settle(500);
        return id;
    }

    private int rows(Class<? extends ListActivity> config) {
        // Opens the config on a new 2x1 widget whatever config class is given; a null adapter
        // counts as 0 rows.
        int id = widgets.createWidget(WidgetProviderTwoByOne.class, R.layout.widget_2x1_layout);
        ListActivity c = Robolectric.buildActivity(config,
                new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup().get();
        return c.getListView().getAdapter() == null ? 0 : c.getListView().getAdapter().getCount();
    }

    private String text(int widgetId, int viewId) {
        // Reads from the view the shadow holds for the widget, which the partial-update override
        // keeps current.
        return ((TextView) widgets.getViewFor(widgetId).findViewById(viewId)).getText().toString();
    }

    /**
     * Taps the widget's refresh icon, with the host building its views anew from what the widget
     * last pushed: the widget shows the updating text over its city, and the service is asked.
     */
    private void refreshKeepsTheCity(int id, int updateTextId) {
        String city = text(id, R.id.widget_cityname);
        // Left on after this method returns; tests that send later broadcasts switch it off again.
        widgets.setAlwaysRecreateViewsDuringUpdate(true);
        widgets.getViewFor(id).findViewById(R.id.widget_update_icon).performClick();
        host.settle(100);
        // peek rather than get, so the started-service intent stays queued.
        assertEquals("UPDATE", shadowOf(host.app).peekNextStartedService().getStringExtra("update_type"));
        assertEquals(host.app.getString(R.string.message_updating), text(id, updateTextId));
        assertEquals(city, text(id, R.id.widget_cityname));
    }

    /** The platform's update of several widgets in one broadcast. */
    private void updateTogether(AppWidgetProvider provider, int... ids) {
        // One ACTION_APPWIDGET_UPDATE carrying every id, passed straight to the provider's
        // onReceive.
        provider.onReceive(host.app, new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids));
    }

    @Test
    public void twoByOneListsUnplacedCitiesDrawsRefreshesAndOpensItsCity() {
        fetched("ASI|JP|TOKYO", "EUR|GB|LONDON");
        // Row 0 here is Tokyo, the first seeded city.
        int id = place(WidgetProviderTwoByOne.class, R.layout.widget_2x1_layout, WidgetConfigTwoByOne.class, 0);
        assertEquals("Tokyo - Tokyo", text(id, R.id.widget_cityname));
        assertEquals("12°", text(id, R.id.widget_temp));
        assertNotNull(((android.widget.ImageView) widgets.getViewFor(id).findViewById(R.id.widget_image)).getDrawable());
        // With Tokyo placed, only London is left in the list.
        assertEquals(1, rows(WidgetConfigTwoByOne.class));
        // Places London; after that no city is free, so the next config must finish at once and
        // start the app's action instead.
        place(WidgetProviderTwoByOne.class, R.layout.widget_2x1_layout, WidgetConfigTwoByOne.class, 0);
        int all = widgets.createWidget(WidgetProviderTwoByOne.class, R.layout.widget_2x1_layout);
        ListActivity full = Robolectric.buildActivity(WidgetConfigTwoByOne.class,
                new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, all)).setup().get();
        assertTrue(full.isFinishing());
        assertEquals("com.sylerex.demo.weather", shadowOf(full).getNextStartedActivity().getAction());

        refreshKeepsTheCity(id, R.id.widget_update_text);

        widgets.getViewFor(id).findViewById(R.id.widget_image).performClick();
        Intent open = shadowOf(host.app).getNextStartedActivity();
        assertEquals("weather://weather/url?" + store.getWeatherAtId(0).getUrl(), open.getDataString());
    }

    @Test
    public void firstFourByOneSeedsTheInitialCityAndShowsHighLowAndLink() {
        // Placing the first 4x1 widget on an empty store seeds a single city whose url is
        // initial_city_code.
        int seeded = widgets.createWidget(WidgetProviderFourByOne.class, R.layout.widget_4x1_layout);
        store = new WeatherStore(host.app);
        assertEquals(1, store.getWeatherCount());
        assertEquals(host.app.getString(R.string.initial_city_code), store.getWeatherAtId(0).getUrl());
        // Delivers the service start queued by that seeding, so the city can be fetched.
        host.deliverServiceIntents();
        assertTrue(host.runUntil(() -> store.getWeatherAtId(0).hasData(), 30000));
        host.settle(500);
        // WidgetStore records type 1 for this 4x1 widget; the deletion test expects 2 for a 2x1.
        assertEquals(1, new WidgetStore(host.app).getTypeOfWidget(seeded));
        assertTrue(text(seeded, R.id.widget_cityname).startsWith("Taipei"));
        // The pattern allows an optional space and degree sign, so both "H 24° L 18°" and "H24
        // L18" match.
        assertTrue(text(seeded, R.id.widget_hilow).matches("H ?24°? +L ?18°?"));
        widgets.getViewFor(seeded).findViewById(R.id.widget_link_area).performClick();
        // The link area must open the city's stored current_url.
        assertEquals(store.getWeatherAtId(0).getWeatherValue("current_url"),
                shadowOf(host.app).getNextStartedActivity().getDataString());
        refreshKeepsTheCity(seeded, R.id.widget_update_text);
    }

    private void installAlarmClock() {
        // Registers a deskclock AlarmClock activity so a tap on the clock has a target to resolve.
        ActivityInfo clock = new ActivityInfo();
        clock.packageName = "com.android.deskclock";
        clock.name = "com.android.deskclock.AlarmClock";
        shadowOf(host.app.getPackageManager()).addOrUpdateActivity(clock);
    }

    private void assertClock(int id) {
        // One or two hour digits, a colon and two minute digits, which fits both 12-hour and
        // 24-hour time.
        assertTrue(text(id, R.id.clock_time).matches("\\d{1,2}:\\d\\d"));
        assertFalse(text(id, R.id.clock_date).isEmpty());
    }

    @Test
    public void fourByTwoShowsClockAndForecastAtMostThreeAndOpensTheAlarmClock() {
        installAlarmClock();
        // Four cities are seeded, so the fourth config below still has a city free when it must
        // finish.
        fetched("ASI|JP|TOKYO", "EUR|GB|LONDON", "EUR|FR|PARIS", "EUR|DE|BERLIN");
        int id = place(WidgetProviderFourByTwo.class, R.layout.widget_4x2_layout, WidgetConfigFourByTwo2.class, 0);
        assertClock(id);
        assertTrue(text(id, R.id.widget_cityname).startsWith("Tokyo"));
        assertEquals("12°", text(id, R.id.widget_temp));
        assertEquals("Sunny", text(id, R.id.widget_description));
        assertFalse(text(id, R.id.widget_forecast_day_one).isEmpty());
        assertFalse(text(id, R.id.widget_update_time).isEmpty());
        widgets.getViewFor(id).findViewById(R.id.widget_clock).performClick();
        assertEquals("com.android.deskclock.AlarmClock",
                shadowOf(host.app).getNextStartedActivity().getComponent().getClassName());
        // A widget with no city yet, updated with a placed one, is given none of its city.
        int unplaced = widgets.createWidget(WidgetProviderFourByTwo.class, R.layout.widget_4x2_layout);
        updateTogether(new WidgetProviderFourByTwo(), id, unplaced);
        // The unplaced widget must get no city text from the joint update.
        assertEquals("", text(unplaced, R.id.widget_cityname));
        refreshKeepsTheCity(id, R.id.widget_update_time);
        // Switched back off so the later broadcasts redraw the views already held.
        widgets.setAlwaysRecreateViewsDuringUpdate(false);

        // The service's receiver follows a change of the device's zone in the update time.
        String updated = text(id, R.id.widget_update_time);
        TimeZone zone = TimeZone.getDefault();
        try {
            // Picks a zone whose offset differs from the current one: GMT+05:00 if the raw offset
            // is 0, otherwise GMT. The finally block restores the default so other tests are not
            // affected.
            TimeZone.setDefault(TimeZone.getTimeZone(zone.getRawOffset() == 0 ? "GMT+05:00" : "GMT"));
            host.app.sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED));
            host.settle(500);
            assertFalse(updated.equals(text(id, R.id.widget_update_time)));
        } finally {
            TimeZone.setDefault(zone);
        }
        // ...and a change of locale in the date.
        String date = text(id, R.id.clock_date);
        Locale locale = Locale.getDefault();
        try {
            // Same pattern for the locale; the date must be reformatted in French.
            Locale.setDefault(Locale.FRANCE);
            host.app.sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
            host.settle(500);
            assertFalse(date.equals(text(id, R.id.clock_date)));
        } finally {
            Locale.setDefault(locale);
        }

        // Set to 24 hours, the clock changes to the 24-hour layout, which has no AM and PM.
        assertNotNull(widgets.getViewFor(id).findViewById(R.id.clock_am));
        Settings.System.putString(host.app.getContentResolver(), Settings.System.TIME_12_24, "24");
        host.app.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
        host.settle(500);
        assertNull(widgets.getViewFor(id).findViewById(R.id.clock_am));
        assertClock(id);

        place(WidgetProviderFourByTwo.class, R.layout.widget_4x2_layout, WidgetConfigFourByTwo2.class, 0);
        place(WidgetProviderFourByTwo.class, R.layout.widget_4x2_layout, WidgetConfigFourByTwo2.class, 0);
        int fourth = widgets.createWidget(WidgetProviderFourByTwo.class, R.layout.widget_4x2_layout);
        // Only create() runs, and the config must already be finishing after three 4x2 widgets are
        // placed.
        assertTrue(Robolectric.buildActivity(WidgetConfigFourByTwo2.class,
                new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, fourth)).create().get().isFinishing());
    }

    @Test
    public void fourByTwoGbcShowsClockCityTemperatureAndBackground() {
        fetched("EUR|GB|LONDON");
        int id = place(WidgetProviderFourByTwo_GBC.class, R.layout.widget_4x2_gbc_layout, WidgetConfigFourByTwo_GBC.class, 0);
        // Delivers any service starts queued so far, then lets the widget redraw.
        host.deliverServiceIntents();
        host.settle(500);
        assertClock(id);
        assertTrue(text(id, R.id.widget_cityname).startsWith("London"));
        assertEquals("8°", text(id, R.id.widget_temp));
        assertNotNull(((ImageView) widgets.getViewFor(id).findViewById(R.id.widget_image)).getDrawable());
        int unplaced = widgets.createWidget(WidgetProviderFourByTwo_GBC.class, R.layout.widget_4x2_gbc_layout);
        updateTogether(new WidgetProviderFourByTwo_GBC(), id, unplaced);
        assertEquals("", text(unplaced, R.id.widget_cityname));

        // An icon code that the app has no scene for draws as the first one.
        Weather london = store.getWeatherAtId(0);
        // After "50" is stored, the temperature of 9 must still be drawn, so the widget redraws
        // with an icon it has no scene for.
        london.setWeatherValue("weathericon", "50");
        london.setWeatherValue("temperature", "9");
        store.addWeather(london);
        host.settle(500);
        assertEquals("9°", text(id, R.id.widget_temp));
    }

    @Test
    public void fourByFourShowsEverythingAtMostOnce() {
        fetched("ASI|JP|TOKYO", "EUR|GB|LONDON");
        int id = place(WidgetProviderFourByFour.class, R.layout.widget_4x4_layout, WidgetConfigFourByFour.class, 0);
        host.deliverServiceIntents();
        host.settle(500);
        assertClock(id);
        assertEquals("12°", text(id, R.id.widget_temp));
        assertEquals("45%", text(id, R.id.widget_humidity));
        // Wind text ends in "kph" under the default unit.
        assertTrue(text(id, R.id.widget_wind).endsWith("kph"));
        assertFalse(text(id, R.id.widget_uv).isEmpty());
        assertFalse(text(id, R.id.widget_forecast_temp_hi_one).isEmpty());
        refreshKeepsTheCity(id, R.id.widget_update_time);
        widgets.setAlwaysRecreateViewsDuringUpdate(false);

        // The first update in a new process on a 24-hour device draws the 24-hour layout.
        ReflectionHelpers.setStaticField(WidgetProviderFourByFour.class, "sTimeFormatter", null);
        ReflectionHelpers.setStaticField(WidgetProviderFourByFour.class, "is24HourFormat", false);
        Settings.System.putString(host.app.getContentResolver(), Settings.System.TIME_12_24, "24");
        updateTogether(new WidgetProviderFourByFour(), id);
        assertNull(widgets.getViewFor(id).findViewById(R.id.clock_am));
        // Restores the 12-hour setting and refreshes the cached formatters, so the static fields
        // keep no 24-hour state.
        Settings.System.putString(host.app.getContentResolver(), Settings.System.TIME_12_24, "12");
        WidgetProviderFourByFour.updateFormatters(host.app);
        int second = widgets.createWidget(WidgetProviderFourByFour.class, R.layout.widget_4x4_layout);
        // London is still unplaced, yet the second 4x4 config must finish at once.
        assertTrue(Robolectric.buildActivity(WidgetConfigFourByFour.class,
                new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, second)).create().get().isFinishing());
    }

    @Test
    public void widgetsRedrawOnCityUnitAndThemeChanges() {
        fetched("ASI|JP|TOKYO", "EUR|GB|LONDON");
        int tokyo = place(WidgetProviderTwoByOne.class, R.layout.widget_2x1_layout, WidgetConfigTwoByOne.class, 0);
        // Row 0 again, now London, because Tokyo is already placed.
        int london = place(WidgetProviderTwoByOne.class, R.layout.widget_2x1_layout, WidgetConfigTwoByOne.class, 0);
        Weather w = store.getWeatherAtId(0);
        // Re-adding the edited record must redraw the widget without any fetch.
        w.setWeatherValue("temperature", "30");
        store.addWeather(w);
        host.settle(500);
        assertEquals("30°", text(tokyo, R.id.widget_temp));

        SharedPreferences prefs = host.app.getSharedPreferences(MainActivity.PREFS_NAME, 0);
        // After degree is set to 1 and a theme package that then gets removed, the removal
        // broadcast must reset curr_theme_package to the app's own package. 86 is 30 × 9/5 + 32,
        // so the redraw shows Fahrenheit.
        prefs.edit().putInt("degree", 1).putString("curr_theme_package", "com.example.gone.theme").commit();
        new PackageRemovedReceiver().onReceive(host.app,
                new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.gone.theme")));
        host.settle(500);
        assertEquals(host.app.getPackageName(), prefs.getString("curr_theme_package", ""));
        assertEquals("86°", text(tokyo, R.id.widget_temp));

        // Deleting London's record must make its widget show the widget_removed text as the city
        // name.
        store.deleteWeather(store.getWeatherAtId(1));
        host.settle(500);
        assertEquals(host.app.getString(R.string.widget_removed), text(london, R.id.widget_cityname));
    }

    @Test
    public void deletingAWidgetForgetsIt() {
        fetched("ASI|JP|TOKYO");
        int id = place(WidgetProviderTwoByOne.class, R.layout.widget_2x1_layout, WidgetConfigTwoByOne.class, 0);
        assertEquals(2, new WidgetStore(host.app).getTypeOfWidget(id));
        new WidgetProviderTwoByOne().onReceive(host.app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        // -1 shows that WidgetStore no longer has an entry for the deleted id.
        assertEquals(-1, new WidgetStore(host.app).getTypeOfWidget(id));
    }

    @Test
    public void configWithNoCityOpensTheApp() {
        // With no city seeded, the config must finish at once and start the app's action.
        int id = widgets.createWidget(WidgetProviderTwoByOne.class, R.layout.widget_2x1_layout);
        ListActivity c = Robolectric.buildActivity(WidgetConfigTwoByOne.class,
                new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup().get();
        assertTrue(c.isFinishing());
        assertEquals("com.sylerex.demo.weather", shadowOf(c).getNextStartedActivity().getAction());
    }
}
