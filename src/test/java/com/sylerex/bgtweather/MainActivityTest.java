package com.sylerex.bgtweather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.sylerex.bgtweather.service.database.WeatherStore;
import com.sylerex.bgtweather.weatherview.InformationView;
import com.sylerex.bgtweather.weatherview.WeatherView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
    }

    private MainActivity launch(Intent intent) {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, intent).setup();
        return c.get();
    }

    private boolean allFetched(WeatherStore store, int count) {
        if (store.getWeatherCount() != count) return false;
        for (int i = 0; i < count; i++) if (!store.getWeatherAtId(i).hasData() || store.getWeatherAtId(i).isUpdating()) return false;
        return true;
    }

    private String shown(MainActivity a, int id) {
        return ((InformationView) a.mInformationViewFlipper.getCurrentView()).getWeatherText(id).getText().toString();
    }

    private void fling(MainActivity a, float velocityY) {
        assertTrue(host.runUntil(() -> !a.mFlipperController.isFlipping(), 10000));
        a.mFlipperController.onFling(null, null, 0, velocityY);
        host.settle(100);
        assertTrue(host.runUntil(() -> !a.mFlipperController.isFlipping(), 10000));
    }

    @Test
    public void launchShowsStoredCitiesAsWeatherPages() {
        WeatherStore store = host.seed("ASI|JP|TOKYO", "EUR|GB|LONDON");
        MainActivity a = launch(null);
        assertTrue(host.runUntil(() -> allFetched(store, 2), 30000));
        host.settle(2000);
        assertEquals("Tokyo - Tokyo, Japan", shown(a, R.id.textview_city_name));
        assertEquals("12°", shown(a, R.id.textview_temp_now));
        assertEquals("Sunny", shown(a, R.id.textview_weather_description));
        assertEquals("45%", shown(a, R.id.humidity_text));
        assertEquals("1/2", shown(a, R.id.textview_city_count));
        WeatherView scene = (WeatherView) a.mWeatherViewFlipper.getCurrentView();
        assertEquals(WeatherView.CLEAR, scene.getViewType());
    }

    @Test
    public void firstRunMakesTheCurrentLocationPage() {
        MainActivity a = launch(null);
        WeatherStore store = new WeatherStore(a);
        assertTrue(host.runUntil(() -> allFetched(store, 1), 30000));
        assertTrue(store.getWeatherAtId(0).getUrl().contains("&slon="));
        assertEquals("Taipei - Taipei City", store.getWeatherAtId(0).getWeatherValue("city"));
        assertEquals("Taiwan", store.getWeatherAtId(0).getWeatherValue("state"));
    }

    @Test
    public void verticalFlingFlipsToNextAndPreviousCity() {
        WeatherStore store = host.seed("ASI|JP|TOKYO", "EUR|GB|LONDON", "EUR|FR|PARIS");
        MainActivity a = launch(null);
        assertTrue(host.runUntil(() -> allFetched(store, 3), 30000));
        host.settle(2000);
        fling(a, -2000);
        assertEquals(1, a.mFlipperController.getViewIndex());
        assertTrue(shown(a, R.id.textview_city_name).startsWith("London - England, United Kingdom"));
        fling(a, 2000);
        fling(a, 2000);
        assertEquals(2, a.mFlipperController.getViewIndex());
        assertTrue(shown(a, R.id.textview_city_name).startsWith("Paris - Ile-de-France, France"));
    }

    @Test
    public void presetCityIsAddedFetchedAndShown() {
        WeatherStore store = host.seed("ASI|JP|TOKYO");
        MainActivity a = launch(null);
        assertTrue(host.runUntil(() -> allFetched(store, 1), 30000));
        assertTrue(shadowOf(a).clickMenuItem(MainActivity.MENU_ID_LOCATION));
        Intent started = shadowOf(a).getNextStartedActivity();
        LocationSearchActivity search = Robolectric.buildActivity(LocationSearchActivity.class, started).setup().get();
        ((TextView) search.findViewById(R.id.edit_location)).setText("Seo");
        host.settle(500);
        ListView list = (ListView) search.findViewById(R.id.locationList);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Seoul, Seoul", list.getAdapter().getItem(0));
        shadowOf(list).performItemClick(0);
        assertTrue(search.isFinishing());
        shadowOf(a).receiveResult(started, Activity.RESULT_OK, shadowOf(search).getResultIntent());
        assertTrue(host.runUntil(() -> allFetched(store, 2), 30000));
        host.settle(3000);
        assertEquals("Seoul - Seoul", store.getWeatherAtId(1).getWeatherValue("city"));
        assertEquals(1, a.mFlipperController.getViewIndex());
    }

    @Test
    public void aboutMenuShowsTheAboutDialog() {
        MainActivity a = launch(null);
        host.settle(1000);
        a.onOptionsItemSelected(new RoboMenuItem(MainActivity.MENU_ID_ABOUT));
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        assertTrue(((TextView) a.mAboutDialog.findViewById(R.id.dialog_weather_version)).getText().toString().endsWith("1.3.10"));
    }

    @Test
    public void demoScreenShowsTheScenes() {
        MainActivity a = launch(null);
        host.settle(1000);
        a.onOptionsItemSelected(new RoboMenuItem(MainActivity.MENU_ID_DEMO));
        Intent demo = shadowOf(a).getNextStartedActivity();
        assertEquals(DemoActivity.class.getName(), demo.getComponent().getClassName());
        DemoActivity d = Robolectric.buildActivity(DemoActivity.class, demo).setup().get();
        android.widget.ViewFlipper flipper = d.findViewById(R.id.demo_flipper);
        assertEquals(6, flipper.getChildCount());
        host.settle(4500);
        assertEquals(1, flipper.getDisplayedChild());
        assertFalse(d.isFinishing());
    }
}
