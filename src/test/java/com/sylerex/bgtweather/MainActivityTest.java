/*
 * Drives MainActivity and the screens it opens under Robolectric, against the WeatherServer that
 * AppHost reaches through the HTTP proxy properties. Each test gets a new AppHost and usually
 * seeds cities into WeatherStore before launching. runUntil and settle then move the main looper
 * on, hand intents to the service and give background fetches time, before the test checks the
 * store, the flipper pages, dialogs or started intents. A child screen's answer reaches
 * MainActivity by building that activity from the started Intent and passing its result code and
 * Intent to receiveResult. serverDown points the proxy at a dead port so that fetches fail.
 */
package com.sylerex.bgtweather;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.sylerex.bgtweather.accuweather.WeatherViewAdapter;
import com.sylerex.bgtweather.service.Weather;
import com.sylerex.bgtweather.service.database.WeatherStore;
import com.sylerex.bgtweather.weatherview.InformationView;
import com.sylerex.bgtweather.weatherview.WeatherView;
import com.sylerex.weather.themeplus.identify.AndroidIdentifyActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Locale;

import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        // A new AppHost per test clears the providers' static database, waits for fetches left
        // from earlier tests and binds a new service, so every test starts with an empty store and
        // the same location.
        host = new AppHost();
    }

    private MainActivity launch(Intent intent) {
        // setup() takes the activity through create, start, resume and visible, so its views are
        // laid out before any touch or click.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, intent).setup();
        return c.get();
    }

    private boolean allFetched(WeatherStore store, int count) {
        // The count must match exactly. An extra row left by a pending add keeps this false just
        // like a missing one.
        if (store.getWeatherCount() != count) return false;
        // A row that is still updating counts as not fetched, even when it holds data from an
        // earlier fetch.
        for (int i = 0; i < count; i++) if (!store.getWeatherAtId(i).hasData() || store.getWeatherAtId(i).isUpdating()) return false;
        return true;
    }

    /** Runs until the fetched weather has reached the pages and no flip runs. */
    private void awaitPages(MainActivity a) {
        // No running AsyncTask is part of the condition because a fetch still in flight would add
        // to mViewUpdateQueue after the queue looked empty.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        assertTrue(host.runUntil(() -> pool.getActiveCount() == 0 && a.mViewUpdateQueue.isEmpty()
                && !a.mFlipperController.isFlipping(), 20000));
        // The extra second lets the animations started by the last page updates finish.
        host.settle(1000);
    }

    private String shown(MainActivity a, int id) {
        // Reads the text from the information page that is shown now, not from the city's row in
        // the store.
        return ((InformationView) a.mInformationViewFlipper.getCurrentView()).getWeatherText(id).getText().toString();
    }

    /** A quick vertical swipe on the main layout, which hands it to the flipper's gestures. */
    private void swipe(MainActivity a, float velocityY) {
        // Touches go to the main layout, which hands them to the flipper's gesture listener before
        // its children.
        View main = a.findViewById(R.id.mainLayout);
        long t = android.os.SystemClock.uptimeMillis();
        // Only the sign of velocityY is used. With -2000, the finger goes from 300 up to 100 in 20
        // ms, a fast upward swipe; with a positive value it goes down to 500.
        float from = 300, to = from + Math.signum(velocityY) * 200;
        main.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 160, from, 0));
        main.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 160, (from + to) / 2, 0));
        main.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 160, to, 0));
    }

    private void fling(MainActivity a, float velocityY) {
        // Waiting for any earlier flip to end first means the swipe starts a new flip instead of
        // landing mid-animation.
        assertTrue(host.runUntil(() -> !a.mFlipperController.isFlipping(), 10000));
        swipe(a, velocityY);
        // This lets the flip that the swipe set off start on the looper before the wait for its
        // end.
        host.settle(100);
        assertTrue(host.runUntil(() -> !a.mFlipperController.isFlipping(), 10000));
    }

    @Test
    public void launchShowsStoredCitiesAsWeatherPages() {
        // The expected texts are the server's data for Tokyo shown with the default units.
        MainActivity a = launchFetched("ASI|JP|TOKYO", "EUR|GB|LONDON");
        assertEquals("Tokyo - Tokyo, Japan", shown(a, R.id.textview_city_name));
        assertEquals("12°", shown(a, R.id.textview_temp_now));
        assertEquals("Sunny", shown(a, R.id.textview_weather_description));
        assertEquals("45%", shown(a, R.id.humidity_text));
        assertEquals("H 13°", shown(a, R.id.textview_temp_high));
        assertEquals("L 4°", shown(a, R.id.textview_temp_low));
        assertEquals("03", shown(a, R.id.uv_text));
        assertEquals("12kph", shown(a, R.id.wind_text));
        // The forecast strip's first high temperature differs from today's high above.
        View days = a.mInformationViewFlipper.getCurrentView().findViewById(R.id.forecast_days);
        assertEquals("H 12°", ((TextView) days.findViewById(R.id.textview_forecast_temp_high)).getText().toString());
        // The count reads as the shown position over the number of cities, starting from 1.
        assertEquals("1/2", shown(a, R.id.textview_city_count));
        WeatherView scene = (WeatherView) a.mWeatherViewFlipper.getCurrentView();
        assertEquals(WeatherView.CLEAR, scene.getViewType());
        // Each scene is the day or night one by the city's own time, sunrise and sunset.
        WeatherStore store = new WeatherStore(a);
        // Sunrise and sunset come as 12-hour text and the city's time as 24-hour text, so two
        // formats are needed.
        DateTimeFormatter ampm = DateTimeFormatter.ofPattern("h:mm a", Locale.US);
        for (int i = 0; i < 2; i++) {
            Weather w = store.getWeatherAtId(i);
            LocalTime now = LocalTime.parse(w.getWeatherValue("time"), DateTimeFormatter.ofPattern("H:mm"));
            // Day covers sunrise to sunset with both ends included: a time of 6:30 with sunrise at
            // 6:30 AM counts as day.
            boolean day = !now.isBefore(LocalTime.parse(w.getWeatherValue("sunrise"), ampm))
                    && !now.isAfter(LocalTime.parse(w.getWeatherValue("sunset"), ampm));
            // The flipper keeps three pages in a ring, so the child at (displayed + 1) % 3 is the
            // next city's page.
            View page = a.mWeatherViewFlipper.getChildAt((a.mWeatherViewFlipper.getDisplayedChild() + i) % 3);
            assertEquals(day ? WeatherView.DAY : WeatherView.NIGHT, (int) ReflectionHelpers.getField(page, "mDayOrNight"));
        }
    }

    @Test
    public void firstRunMakesTheCurrentLocationPage() {
        // A null Intent with an empty store leaves only the current location to fetch.
        MainActivity a = launch(null);
        WeatherStore store = new WeatherStore(a);
        assertTrue(host.runUntil(() -> allFetched(store, 1), 30000));
        // The first row's URL carries the location parameter, so its weather was fetched by
        // position and not by city code.
        assertTrue(store.getWeatherAtId(0).getUrl().contains("&slon="));
        assertEquals("Taipei - Taipei City", store.getWeatherAtId(0).getWeatherValue("city"));
        assertEquals("Taiwan", store.getWeatherAtId(0).getWeatherValue("state"));
    }

    @Test
    public void verticalFlingFlipsToNextAndPreviousCity() {
        MainActivity a = launchFetched("ASI|JP|TOKYO", "EUR|GB|LONDON", "EUR|FR|PARIS");
        // The last city is the first one's previous page, and shows its weather once fetched.
        View previous = a.mInformationViewFlipper.getChildAt((a.mInformationViewFlipper.getDisplayedChild() + 2) % 3);
        // (displayed + 2) % 3 is the page before the shown one; with the first city shown it holds
        // the last city, Paris.
        assertEquals(new WeatherStore(a).getWeatherAtId(2).getWeatherValue("temperature") + "°",
                ((TextView) previous.findViewById(R.id.textview_temp_now)).getText().toString());
        // An upward swipe moves to the next city, index 1.
        fling(a, -2000);
        assertEquals(1, a.mFlipperController.getViewIndex());
        assertTrue(shown(a, R.id.textview_city_name).startsWith("London - England, United Kingdom"));
        fling(a, 2000);
        // Two downward swipes go from 1 to 0 and then wrap around to the last index, 2.
        fling(a, 2000);
        assertEquals(2, a.mFlipperController.getViewIndex());
        assertTrue(shown(a, R.id.textview_city_name).startsWith("Paris - Ile-de-France, France"));
    }

    @Test
    public void presetCityIsAddedFetchedAndShown() {
        // The city is stored before launch, so the activity finds it unfetched and fetches it at
        // start.
        WeatherStore store = host.seed("ASI|JP|TOKYO");
        MainActivity a = launch(null);
        assertTrue(host.runUntil(() -> allFetched(store, 1), 30000));
        // clickMenuItem returns true when the menu has that item.
        assertTrue(shadowOf(a).clickMenuItem(MainActivity.MENU_ID_LOCATION));
        Intent started = shadowOf(a).getNextStartedActivity();
        // Building the search screen from the Intent that MainActivity started gives it the same
        // extras as on a device.
        LocationSearchActivity search = Robolectric.buildActivity(LocationSearchActivity.class, started).setup().get();
        ((TextView) search.findViewById(R.id.edit_location)).setText("Seo");
        // Half a second of looper time lets the search screen filter its list on the typed text.
        host.settle(500);
        ListView list = (ListView) search.findViewById(R.id.locationList);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Seoul, Seoul", list.getAdapter().getItem(0));
        shadowOf(list).performItemClick(0);
        assertTrue(search.isFinishing());
        // The search screen's own result Intent is handed back, just as the platform would on
        // finish.
        shadowOf(a).receiveResult(started, Activity.RESULT_OK, shadowOf(search).getResultIntent());
        assertTrue(host.runUntil(() -> allFetched(store, 2), 30000));
        awaitPages(a);
        assertEquals("Seoul - Seoul", store.getWeatherAtId(1).getWeatherValue("city"));
        // A newly added city becomes the shown page.
        assertEquals(1, a.mFlipperController.getViewIndex());

        // A city that is already stored is flipped to, not added again.
        assertTrue(shadowOf(a).clickMenuItem(MainActivity.MENU_ID_LOCATION));
        started = shadowOf(a).getNextStartedActivity();
        search = Robolectric.buildActivity(LocationSearchActivity.class, started).setup().get();
        ((TextView) search.findViewById(R.id.edit_location)).setText("Tok");
        host.settle(500);
        shadowOf((ListView) search.findViewById(R.id.locationList)).performItemClick(0);
        shadowOf(a).receiveResult(started, Activity.RESULT_OK, shadowOf(search).getResultIntent());
        awaitPages(a);
        // Picking a stored city again moves to its index, 0, and the count stays 2.
        assertEquals(0, a.mFlipperController.getViewIndex());
        assertEquals(2, store.getWeatherCount());
    }

    @Test
    public void addingStopsAtTheCapOf25Cities() throws Exception {
        String[] codes;
        // The same city list the server uses: lines starting with # are skipped, and each code is
        // the text before the first ';'.
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                getClass().getResourceAsStream("/weatherserver/cities.csv"), StandardCharsets.UTF_8))) {
            codes = in.lines().filter(l -> !l.startsWith("#")).map(l -> l.split(";")[0]).toArray(String[]::new);
        }
        // The first 24 codes are seeded and fetched, one below the cap.
        MainActivity a = launchFetched(Arrays.copyOf(codes, 24));
        // Two cities come back from the search screen before either is added: the second would
        // pass the cap of 25 and is dropped.
        for (int n = 24; n < 26; n++) {
            // Both results are handed over with no looper time between them, so neither add has
            // run when the second arrives.
            assertTrue(shadowOf(a).clickMenuItem(MainActivity.MENU_ID_LOCATION));
            Intent started = shadowOf(a).getNextStartedActivity();
            Intent result = new Intent(MainActivity.INTENT_ACTION_NAME_SEARCH)
                    .putExtra(MainActivity.INTENT_DATA_LOCATION_CODE, codes[n]).putExtra(MainActivity.INTENT_DATA_LOCATION_NAME, "City, State");
            // A hand-made Intent replaces the search screen, carrying only the code and the name.
            shadowOf(a).receiveResult(started, Activity.RESULT_OK, result);
        }
        WeatherStore store = new WeatherStore(a);
        // Because allFetched needs the count to be exactly 25, a 26th row would keep this waiting
        // until it times out.
        assertTrue(host.runUntil(() -> allFetched(store, 25), 30000));
        awaitPages(a);
        assertEquals(25, store.getWeatherCount());
        // A fresh menu goes through create and prepare, since the enabled state is set in
        // onPrepareOptionsMenu.
        RoboMenu menu = new RoboMenu(a);
        a.onCreateOptionsMenu(menu);
        a.onPrepareOptionsMenu(menu);
        assertFalse(menu.findItem(MainActivity.MENU_ID_LOCATION).isEnabled());
    }

    @Test
    public void aboutMenuShowsTheAboutDialog() {
        MainActivity a = launch(null);
        // The second of looper time lets start-up work finish before the menu choice.
        host.settle(1000);
        // The item goes straight to onOptionsItemSelected, with no menu built.
        a.onOptionsItemSelected(new RoboMenuItem(MainActivity.MENU_ID_ABOUT));
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        // The dialog's version field is filled from the app's version name.
        assertTrue(((TextView) a.mAboutDialog.findViewById(R.id.dialog_weather_version)).getText().toString().equals("Version 1.3.10"));
    }

    @Test
    public void demoScreenShowsTheScenes() {
        MainActivity a = launch(null);
        host.settle(1000);
        // The demo menu item only starts DemoActivity; the test builds it from the started Intent.
        a.onOptionsItemSelected(new RoboMenuItem(MainActivity.MENU_ID_DEMO));
        Intent demo = shadowOf(a).getNextStartedActivity();
        assertEquals(DemoActivity.class.getName(), demo.getComponent().getClassName());
        DemoActivity d = Robolectric.buildActivity(DemoActivity.class, demo).setup().get();
        android.widget.ViewFlipper flipper = d.findViewById(R.id.demo_flipper);
        // One child per scene type.
        assertEquals(6, flipper.getChildCount());
        // 4500 ms is past one SCENE_TIME of 4000 ms and short of two, so exactly one step has run.
        host.settle(4500);
        assertEquals(1, flipper.getDisplayedChild());
        assertFalse(d.isFinishing());
    }

    /**
     * Seeds the codes, launches with no Intent, and waits until every row is fetched and shown
     * with no flip running. The first city is the shown page on return.
     */
    private MainActivity launchFetched(String... codes) {
        WeatherStore store = host.seed(codes);
        MainActivity a = launch(null);
        assertTrue(host.runUntil(() -> allFetched(store, codes.length), 30000));
        awaitPages(a);
        return a;
    }

    private void serverDown(boolean down) {
        // Connections through port 1 on this host fail, so fetches end in network errors. Setting
        // the saved port again brings the server back.
        System.setProperty("http.proxyPort", down ? "1" : host.proxyPort);
    }

    @Test
    public void onlineSearchListsMatchesNotFoundAndError() {
        // Built with no Intent, as the search screen would be when opened on its own.
        LocationSearchActivity s = Robolectric.buildActivity(LocationSearchActivity.class).setup().get();
        ListView results = (ListView) s.findViewById(R.id.searchList);
        ((TextView) s.findViewById(R.id.edit_location)).setText("san fran");
        // The search button runs an online lookup, so the list gets its adapter only when the
        // answer arrives.
        s.findViewById(R.id.button_search).performClick();
        assertTrue(host.runUntil(() -> results.getAdapter() != null, 20000));
        assertEquals("San Francisco, California", results.getAdapter().getItem(0));
        shadowOf(results).performItemClick(0);
        // A click on a result puts that city's code in the result Intent.
        assertEquals("NAM|US|CA|SAN FRANCISCO", shadowOf(s).getResultIntent().getStringExtra("code"));

        s = Robolectric.buildActivity(LocationSearchActivity.class).setup().get();
        ListView none = (ListView) s.findViewById(R.id.searchList);
        ((TextView) s.findViewById(R.id.edit_location)).setText("qqxz");
        s.findViewById(R.id.button_search).performClick();
        assertTrue(host.runUntil(() -> none.getAdapter() != null, 20000));
        // A search with no matches still fills the list, with one row that holds the not-found
        // message.
        assertEquals(1, none.getAdapter().getCount());
        assertEquals(s.getString(R.string.message_not_found), none.getAdapter().getItem(0));

        serverDown(true);
        LocationSearchActivity failed = Robolectric.buildActivity(LocationSearchActivity.class).setup().get();
        ((TextView) failed.findViewById(R.id.edit_location)).setText("paris");
        failed.findViewById(R.id.button_search).performClick();
        String searching = failed.getString(R.string.message_search);
        // The search first shows a dialog with the searching message. The wait ends when a later
        // alert with another message replaces it.
        assertTrue(host.runUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && !searching.equals(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString()), 20000));
        serverDown(false);
        // The service sends 2 for a network error, which shows the network text.
        assertEquals(failed.getString(R.string.error_network),
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
    }

    @Test
    public void updateMenuAndUpdateAreaRefreshTheShownCity() {
        // Two cities, so that the second can be checked for not being refreshed.
        MainActivity a = launchFetched("ASI|JP|TOKYO", "EUR|GB|LONDON");
        WeatherStore store = new WeatherStore(a);
        String before = store.getWeatherAtId(0).getWeatherValue("updatetime");
        // The second lets update times that are only as fine as the clock move on, so a new fetch
        // shows a different updatetime.
        host.settle(1000);
        assertTrue(shadowOf(a).clickMenuItem(MainActivity.MENU_ID_UPDATE));
        // The update menu refreshes the shown city, row 0.
        assertTrue(host.runUntil(() -> !before.equals(store.getWeatherAtId(0).getWeatherValue("updatetime")), 20000));
        String second = store.getWeatherAtId(0).getWeatherValue("updatetime");
        host.settle(1000);
        ((InformationView) a.mInformationViewFlipper.getCurrentView()).findViewById(R.id.image_update_area).performClick();
        // The update area on the information page refreshes the same city again.
        assertTrue(host.runUntil(() -> !second.equals(store.getWeatherAtId(0).getWeatherValue("updatetime")), 20000));
        // London's updatetime is earlier than Tokyo's latest, so London was not refetched. The
        // comparison relies on these strings sorting the way their times do.
        assertTrue(store.getWeatherAtId(1).getWeatherValue("updatetime").compareTo(second) < 0);

        // Weather that comes without an icon code shows the first scene on the next page.
        Weather london = store.getWeatherAtId(1);
        // The blank icon is stored and then reported through the activity's own listener, as the
        // service would after a fetch, so the page is rebuilt from the stored row.
        london.setWeatherValue("weathericon", "");
        store.addWeather(london);
        ((com.sylerex.bgtweather.service.WeatherManager.WeatherServiceListener)
                ReflectionHelpers.getField(a, "mWeatherServiceListener")).onWeatherFetched(london.getUrl());
        awaitPages(a);
        // (displayed + 1) % 3 is London's page, next to the shown Tokyo.
        WeatherView next = (WeatherView) a.mWeatherViewFlipper.getChildAt((a.mWeatherViewFlipper.getDisplayedChild() + 1) % 3);
        assertEquals(WeatherView.CLEAR, next.getViewType());
    }

    @Test
    public void failedFetchShowsItsErrorOnThatCity() {
        MainActivity a = launchFetched("ASI|JP|TOKYO", "EUR|GB|LONDON", "EUR|FR|PARIS");
        // The flip to London first makes London the shown city, so the update targets row 1.
        fling(a, -2000);
        serverDown(true);
        assertTrue(shadowOf(a).clickMenuItem(MainActivity.MENU_ID_UPDATE));
        WeatherStore store = new WeatherStore(a);
        // isExcepted on row 1 marks the failed fetch in the store.
        assertTrue(host.runUntil(() -> store.getWeatherAtId(1).isExcepted(), 20000));
        serverDown(false);
        // Two seconds let the error reach the shown page after the server is back.
        host.settle(2000);
        TextView error = ((InformationView) a.mInformationViewFlipper.getCurrentView()).findViewById(R.id.textview_update);
        assertEquals(a.getString(R.string.exception_net_unreach), error.getText().toString());
        // The error shows on London's page, and the failure did not move the flipper.
        assertTrue(shown(a, R.id.textview_city_name).startsWith("London"));
    }

    @Test
    public void failureReportedDuringAFlipShowsOnThePageOfItsCity() throws Exception {
        MainActivity a = launchFetched("ASI|JP|TOKYO", "EUR|GB|LONDON", "EUR|FR|PARIS");
        fling(a, -2000);
        serverDown(true);
        // London's update fails while the flip to Paris runs, frame by frame in real time.
        swipe(a, -2000);
        // The update is requested while the flip to Paris runs, so it targets London, the city
        // that was shown when the flip began.
        assertTrue(shadowOf(a).clickMenuItem(MainActivity.MENU_ID_UPDATE));
        WeatherStore store = new WeatherStore(a);
        boolean failedDuringFlip = false;
        // The loop runs the flip by hand: it hands service intents on, gives the fetch 30 ms of
        // real time, notes whether London's failure is stored while the flip still runs, and then
        // moves the looper on by one 16 ms frame.
        while (a.mFlipperController.isFlipping()) {
            host.deliverServiceIntents();
            Thread.sleep(30);
            failedDuringFlip |= store.getWeatherAtId(1).isExcepted();
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(16));
        }
        serverDown(false);
        assertTrue(failedDuringFlip);
        host.settle(3000);
        // The flip still ends on Paris, at index 2.
        assertEquals(2, a.mFlipperController.getViewIndex());
        // London's page is now the one before the shown page, and it carries the error, so the
        // failure reached its own city's page.
        int prev = (a.mInformationViewFlipper.getDisplayedChild() + 2) % 3;
        TextView error = a.mInformationViewFlipper.getChildAt(prev).findViewById(R.id.textview_update);
        assertEquals(a.getString(R.string.exception_net_unreach), error.getText().toString());
    }

    @Test
    public void currentLocationUpdatesAgainAfterAFailedOne() {
        // Launching with no stored cities makes the current-location row, as in the first-run
        // test.
        MainActivity a = launch(null);
        WeatherStore store = new WeatherStore(a);
        assertTrue(host.runUntil(() -> allFetched(store, 1), 30000));
        awaitPages(a);
        serverDown(true);
        assertTrue(shadowOf(a).clickMenuItem(MainActivity.MENU_ID_UPDATE));
        assertTrue(host.runUntil(() -> store.getWeatherAtId(0).isExcepted(), 20000));
        serverDown(false);
        host.settle(1000);
        // Taken after the server is back, so the next update must change it.
        String before = store.getWeatherAtId(0).getWeatherValue("updatetime");
        assertTrue(shadowOf(a).clickMenuItem(MainActivity.MENU_ID_UPDATE));
        // A new updatetime shows that the failed update did not stop the current location from
        // being fetched again.
        assertTrue(host.runUntil(() -> !before.equals(store.getWeatherAtId(0).getWeatherValue("updatetime")), 20000));
    }

    @Test
    public void disabledLocationProviderOffersTheLocationSettings() {
        LocationManager lm = (LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE);
        // Every provider is turned off and the last known location cleared, so the app has no way
        // to get a position.
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.PASSIVE_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.FUSED_PROVIDER, false);
        shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, null);
        MainActivity a = launch(null);
        assertTrue(host.runUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog, 20000));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(a.getString(R.string.message_locating_disabled), shadowOf(dialog).getMessage().toString());
        // The alert's positive button opens the system's location source settings.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.settle(100);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
    }

    @Test
    public void removeMenuRemovesTheShownCityButNeverTheFirst() {
        MainActivity a = launchFetched("ASI|JP|TOKYO", "EUR|GB|LONDON", "EUR|FR|PARIS");
        WeatherStore store = new WeatherStore(a);
        // The first city is shown, so remove does nothing and the count stays 3 after two seconds.
        shadowOf(a).clickMenuItem(MainActivity.MENU_ID_REMOVE);
        host.settle(2000);
        assertEquals(3, store.getWeatherCount());
        // After the flip to London, remove takes row 1, and Paris moves up to index 1.
        fling(a, -2000);
        shadowOf(a).clickMenuItem(MainActivity.MENU_ID_REMOVE);
        assertTrue(host.runUntil(() -> store.getWeatherCount() == 2, 10000));
        assertTrue(store.getWeatherAtId(1).getUrl().contains("PARIS"));
        assertTrue(store.getWeatherAtId(0).getUrl().contains("TOKYO"));
        assertTrue(host.runUntil(() -> !a.mFlipperController.isFlipping(), 10000));
        assertEquals(1, a.mFlipperController.getViewIndex());
        assertTrue(shown(a, R.id.textview_city_name).startsWith("Paris"));
        // With two cities left, Paris shows as the second of two.
        assertEquals("2/2", shown(a, R.id.textview_city_count));

        // A city picked in the search screen is still waiting to be added when the shown one is
        // removed: both happen.
        assertTrue(shadowOf(a).clickMenuItem(MainActivity.MENU_ID_LOCATION));
        // The add for Berlin is only handed over here, then remove is chosen at once, so the add
        // is still pending when Paris is removed.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent(MainActivity.INTENT_ACTION_NAME_SEARCH)
                        .putExtra(MainActivity.INTENT_DATA_LOCATION_CODE, "EUR|DE|BERLIN")
                        .putExtra(MainActivity.INTENT_DATA_LOCATION_NAME, "Berlin, Berlin"));
        shadowOf(a).clickMenuItem(MainActivity.MENU_ID_REMOVE);
        // Both happen: Paris leaves and Berlin takes row 1, so the count is still 2.
        assertTrue(host.runUntil(() -> store.getWeatherCount() == 2 && store.getWeatherAtId(1).getUrl().contains("BERLIN"), 20000));
    }

    @Test
    public void removingTheCityLeftDuringAFlipKeepsThePagesInOrder() {
        MainActivity a = launchFetched("ASI|JP|TOKYO", "EUR|GB|LONDON", "EUR|FR|PARIS");
        WeatherStore store = new WeatherStore(a);
        // The first flip makes London the shown city.
        fling(a, -2000);
        // Remove is chosen on London while the flip to Paris runs; London is removed after it.
        swipe(a, -2000);
        // This checks that the swipe really started a flip, so the remove below lands in the
        // middle of one.
        assertTrue(a.mFlipperController.isFlipping());
        shadowOf(a).clickMenuItem(MainActivity.MENU_ID_REMOVE);
        assertTrue(host.runUntil(() -> store.getWeatherCount() == 2 && !a.mFlipperController.isFlipping(), 10000));
        host.settle(1000);
        // With London gone, Paris is at index 1 and stays the shown page.
        assertEquals(1, a.mFlipperController.getViewIndex());
        assertTrue(shown(a, R.id.textview_city_name).startsWith("Paris"));
        // The page before Paris is Tokyo's and not London's, so the ring of pages was rebuilt in
        // the new order.
        View previous = a.mInformationViewFlipper.getChildAt((a.mInformationViewFlipper.getDisplayedChild() + 2) % 3);
        assertTrue(((TextView) previous.findViewById(R.id.textview_city_name)).getText().toString().startsWith("Tokyo"));
        // A downward swipe goes back from index 1 to index 0.
        fling(a, 2000);
        assertEquals(0, a.mFlipperController.getViewIndex());
        assertTrue(shown(a, R.id.textview_city_name).startsWith("Tokyo"));
    }

    @Test
    public void settingsSwitchBackgroundUnitsNotificationAndUpdateFrequency() {
        // Tokyo is shown, so the unit changes can be checked against its 12° reading.
        MainActivity a = launchFetched("ASI|JP|TOKYO", "EUR|GB|LONDON");
        assertTrue(shadowOf(a).clickMenuItem(MainActivity.MENU_ID_SETTING));
        Intent started = shadowOf(a).getNextStartedActivity();
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class, started).setup().get();
        ((ListPreference) settings.findPreference("degree")).setValue("1");
        ((ListPreference) settings.findPreference("windspeed")).setValue("1");
        ((ListPreference) settings.findPreference("update_frequency")).setValue("2");
        ((CheckBoxPreference) settings.findPreference("notification")).setChecked(true);
        ((ListPreference) settings.findPreference("background")).setValue("2");
        // Finishing the screen makes its result final before it is read, as a back press would.
        settings.finish();
        // The result code is RESULT_OK because the listener saw the changes.
        shadowOf(a).receiveResult(started, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
        host.settle(2000);
        // Background index 2 shows the map in satellite mode.
        assertEquals(View.VISIBLE, a.mGoogleMapView.getVisibility());
        assertTrue((Boolean) ReflectionHelpers.getField(a, "mSatelliteMode"));
        // With degree index 1, Tokyo's 12° shows as 54°: 12 × 9 / 5 + 32 = 53.6, rounded.
        assertEquals("54°", shown(a, R.id.textview_temp_now));
        assertTrue(shown(a, R.id.wind_text).endsWith("mph"));
        fling(a, -2000);
        assertEquals("46°", shown(a, R.id.textview_temp_now));
        // The notification setting is copied into the activity's own preferences under "notify".
        assertTrue(a.getSharedPreferences(MainActivity.PREFS_NAME, 0).getBoolean("notify", false));
        ShadowAlarmManager alarms = shadowOf((AlarmManager) a.getSystemService(Context.ALARM_SERVICE));
        // Update frequency index 2 schedules a repeating alarm every 3600000 ms, one hour.
        assertEquals(3600000L, alarms.peekNextScheduledAlarm().interval);

        shadowOf(a).clickMenuItem(MainActivity.MENU_ID_SETTING);
        started = shadowOf(a).getNextStartedActivity();
        settings = Robolectric.buildActivity(SettingActivity.class, started).setup().get();
        ((ListPreference) settings.findPreference("update_frequency")).setValue("0");
        ((ListPreference) settings.findPreference("background")).setValue("1");
        // This time the screen is not finished; the result the listener set is read from it
        // anyway.
        shadowOf(a).receiveResult(started, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
        host.settle(1000);
        // Frequency index 0 cancels the alarm.
        assertNull(alarms.peekNextScheduledAlarm());
        assertFalse((Boolean) ReflectionHelpers.getField(a, "mSatelliteMode"));
        // Background index 1 shows the map without satellite mode.
        assertTrue(a.getMapMode());

        shadowOf(a).clickMenuItem(MainActivity.MENU_ID_SETTING);
        started = shadowOf(a).getNextStartedActivity();
        settings = Robolectric.buildActivity(SettingActivity.class, started).setup().get();
        ((ListPreference) settings.findPreference("background")).setValue("0");
        shadowOf(a).receiveResult(started, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
        host.settle(2000);
        // Background index 0 turns the map off.
        assertFalse(a.getMapMode());
    }

    @Test
    public void reorderScreenReordersTheCities() {
        MainActivity a = launchFetched("ASI|JP|TOKYO", "EUR|GB|LONDON", "EUR|FR|PARIS");
        shadowOf(a).clickMenuItem(MainActivity.MENU_ID_SETTING);
        Intent setting = shadowOf(a).getNextStartedActivity();
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class, setting).setup().get();
        // The arrange entry answers RESULT_FIRST_USER, and MainActivity then starts the reorder
        // screen.
        settings.onPreferenceTreeClick(settings.getPreferenceScreen(), settings.findPreference("arrange"));
        shadowOf(a).receiveResult(setting, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
        Intent started = shadowOf(a).getNextStartedActivity();
        LocationReorderActivity r = Robolectric.buildActivity(LocationReorderActivity.class, started).setup().get();
        // A click on position 2 swaps Paris with London one place up, so the order becomes 0, 2,
        // 1.
        shadowOf((ListView) r.findViewById(R.id.arrangeList)).performItemClick(2);
        // Back returns RESULT_OK with that order.
        r.onBackPressed();
        shadowOf(a).receiveResult(started, shadowOf(r).getResultCode(), shadowOf(r).getResultIntent());
        host.settle(3000);
        WeatherStore store = new WeatherStore(a);
        assertTrue(store.getWeatherAtId(1).getUrl().contains("PARIS"));
        assertTrue(store.getWeatherAtId(2).getUrl().contains("LONDON"));
        // After reordering, the first city is the one shown.
        assertEquals(0, a.mFlipperController.getViewIndex());
    }

    @Test
    public void mapBackgroundShowsADotPerCityPansAndZooms() {
        // This first launch only fills the store; the map background is set afterwards and takes
        // effect in the second launch.
        launchFetched("ASI|JP|TOKYO", "EUR|GB|LONDON");
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putString("background", "1").commit();
        MainActivity a = launch(null);
        host.settle(3000);
        assertEquals(View.VISIBLE, a.mGoogleMapView.getVisibility());
        // One dot per stored city.
        assertEquals(2, a.mItemizedOverlay.size());
        // The map starts centred on the shown city, checked in microdegrees within 10.
        assertEquals(35690000, a.mGoogleMapView.getMapCenter().getLatitudeE6(), 10);
        int zoom = a.mGoogleMapView.getZoomLevel();
        // The zoom-in button raises the zoom level by one.
        a.mZoomInButton.performClick();
        host.settle(1000);
        assertEquals(zoom + 1, a.mGoogleMapView.getZoomLevel());
        // A slow upward drag on the main layout pans the map south.
        View main = a.findViewById(R.id.mainLayout);
        long t = android.os.SystemClock.uptimeMillis();
        // The finger moves up 20 px every 100 ms, 200 px/s, slow enough to pan the map instead of
        // flipping the page.
        main.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 160, 250, 0));
        for (int i = 1; i <= 5; i++) {
            main.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 100, MotionEvent.ACTION_MOVE, 160, 250 - i * 20, 0));
        }
        main.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, 160, 150, 0));
        assertTrue(a.mGoogleMapView.getMapCenter().getLatitudeE6() < 35690000);
        // The page stays at index 0, so the drag did not flip.
        assertEquals(0, a.mFlipperController.getViewIndex());
    }

    @Test
    public void detailWebAndForecastButtonsOpenTheirPages() {
        MainActivity a = launchFetched("ASI|JP|TOKYO", "EUR|GB|LONDON");
        // London is shown, so each button must use London's URLs.
        fling(a, -2000);
        InformationView info = (InformationView) a.mInformationViewFlipper.getCurrentView();
        Weather london = new WeatherStore(a).getWeatherAtId(1);
        info.findViewById(R.id.button_detail).performClick();
        // The detail button opens the forecast URL.
        assertEquals(london.getWeatherValue("forecast_url"), shadowOf(a).getNextStartedActivity().getDataString());
        info.findViewById(R.id.button_accuweather).performClick();
        Intent web = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        // The second button opens the current conditions URL with "current" replaced by "details".
        assertEquals(london.getWeatherValue("current_url").replace("current", "details"), web.getDataString());
        info.findViewById(R.id.image_forecast_weather_icon).performClick();
        // The forecast icon opens the same forecast URL as the detail button.
        assertEquals(london.getWeatherValue("forecast_url"), shadowOf(a).getNextStartedActivity().getDataString());
    }

    @Test
    public void viewIntentOpensThatCity() {
        WeatherStore store = host.seed("ASI|JP|TOKYO", "EUR|GB|LONDON", "EUR|FR|PARIS");
        String url = store.getWeatherAtId(2).getUrl();
        MainActivity a = launch(new Intent(Intent.ACTION_VIEW, Uri.parse("weather://weather/url?" + url)));
        assertTrue(host.runUntil(() -> allFetched(store, 3), 30000));
        awaitPages(a);
        assertEquals(2, a.mFlipperController.getViewIndex());
    }

    @Test
    public void currentLocationUpdatePostsTheNotification() {
        // Turning the setting on before launch makes the current-location update post a
        // notification.
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putBoolean("notification", true).commit();
        MainActivity a = launch(null);
        WeatherStore store = new WeatherStore(a);
        assertTrue(host.runUntil(() -> allFetched(store, 1), 30000));
        awaitPages(a);
        shadowOf(a).clickMenuItem(MainActivity.MENU_ID_UPDATE);
        NotificationManager nm = (NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE);
        // The wait ends when a notification with this id has been posted.
        assertTrue(host.runUntil(() -> shadowOf(nm).getNotification(13158496) != null, 20000));
        assertTrue(shadowOf(shadowOf(nm).getNotification(13158496)).getContentText().toString().startsWith("Now in Taipei"));
    }

    @Test
    public void adBannerShowsThroughItsStandIn() {
        MainActivity a = launchFetched("ASI|JP|TOKYO");
        // Online, the banner is visible.
        assertEquals(View.VISIBLE, a.findViewById(R.id.ad).getVisibility());
        // Offline, the banner is hidden.
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // A second launch with no active network hides the banner from the start.
        MainActivity offline = launch(null);
        host.settle(1000);
        assertEquals(View.GONE, offline.findViewById(R.id.ad).getVisibility());
    }

    @Test
    public void lastPageUnitsBackgroundAndZoomAreKeptAcrossARestart() {
        // Degree index 1 and map background are both stored before the first launch.
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putString("degree", "1")
                .putString("background", "1").commit();
        WeatherStore store = host.seed("ASI|JP|TOKYO", "EUR|GB|LONDON");
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(host.runUntil(() -> allFetched(store, 2), 30000));
        awaitPages(first.get());
        // The flip and the zoom are what must survive the restart.
        fling(first.get(), -2000);
        first.get().mZoomInButton.performClick();
        host.settle(1000);
        int zoom = first.get().mGoogleMapView.getZoomLevel();
        // Going through pause, stop and destroy gives the activity the chance to save the page and
        // the zoom.
        first.pause().stop().destroy();
        MainActivity b = Robolectric.buildActivity(MainActivity.class).setup().get();
        host.settle(3000);
        // The new activity opens on London at index 1, with London's 46° in the stored units.
        assertEquals(1, b.mFlipperController.getViewIndex());
        assertEquals("46°", shown(b, R.id.textview_temp_now));
        assertEquals(View.VISIBLE, b.mGoogleMapView.getVisibility());
        assertEquals(16, zoom);
        assertEquals(zoom, b.mGoogleMapView.getZoomLevel());
    }

    /** Installs a stand-in theme package (stubs/src/test/themeplus*) under the app's user id. */
    private void installStandInTheme(String theme, String apk) throws Exception {
        PackageManager pm = host.app.getPackageManager();
        PackageInfo info = new PackageInfo();
        info.packageName = theme;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = theme;
        // The package shares the app's user id, which is how the app finds theme packages.
        info.applicationInfo.uid = pm.getPackageInfo(host.app.getPackageName(), 0).applicationInfo.uid;
        shadowOf(pm).installPackage(info);
        // A bare AssetManager with the built package's path added gives the package its own
        // resources.
        AssetManager assets = AssetManager.class.newInstance();
        ReflectionHelpers.callInstanceMethod(assets, "addAssetPath",
                ClassParameter.from(String.class, new File("target/" + apk).getAbsolutePath()));
        Resources res = host.app.getResources();
        // Registering the resources under the package name makes resource lookups for that package
        // use them.
        ShadowPackageManager.resources.put(theme, new Resources(assets, res.getDisplayMetrics(), res.getConfiguration()));
    }

    /** Picks row of the theme screen that the theme menu opens; returns the screen. */
    private SelectThemeActivity chooseTheme(MainActivity a, int row) {
        // Opens the theme screen from the menu and clicks the row's checkbox.
        assertTrue(shadowOf(a).clickMenuItem(MainActivity.MENU_ID_THEMESELECTED));
        Intent started = shadowOf(a).getNextStartedActivity();
        SelectThemeActivity screen = Robolectric.buildActivity(SelectThemeActivity.class, started).setup().get();
        ListView list = (ListView) screen.findViewById(R.id.themeList);
        list.getAdapter().getView(row, null, list).findViewById(R.id.theme_checkbox).performClick();
        Intent identify = shadowOf(screen).getNextStartedActivity();
        // Only a theme that passes the screen's first checks starts the identify step. Its answer
        // goes back to the theme screen before that screen finishes.
        if (identify != null) {
            assertEquals(AndroidIdentifyActivity.class.getName(), identify.getComponent().getClassName());
            Activity step = Robolectric.buildActivity(AndroidIdentifyActivity.class, identify).setup().get();
            shadowOf(screen).receiveResult(identify, shadowOf(step).getResultCode(), shadowOf(step).getResultIntent());
        }
        // The screen must have finished before its result is handed to MainActivity.
        assertTrue(screen.isFinishing());
        shadowOf(a).receiveResult(started, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        return screen;
    }

    @Test
    public void themeMenuListsThemePackagesAndAppliesOnlyWhatPassesItsChecks() throws Exception {
        MainActivity a = launchFetched("ASI|JP|TOKYO");
        assertTrue(shadowOf(a).clickMenuItem(MainActivity.MENU_ID_THEMESELECTED));
        // With no theme packages installed, the theme menu opens a market search.
        assertTrue(shadowOf(a).getNextStartedActivity().getDataString().startsWith("market://search"));

        String theme = "com.sylerex.weather.themeplus.standin", newer = "com.sylerex.weather.themeplus.newer";
        installStandInTheme(theme, "themeplus.ap_");
        installStandInTheme(newer, "themeplus-newer.ap_");
        PackageManager pm = host.app.getPackageManager();
        // Another package under the same user id that is no theme.
        String other = "com.sylerex.weather.other";
        // A package under the same user id whose resources have no theme description.
        PackageInfo otherInfo = new PackageInfo();
        otherInfo.packageName = other;
        otherInfo.applicationInfo = new ApplicationInfo();
        otherInfo.applicationInfo.packageName = other;
        shadowOf(pm).installPackage(otherInfo);
        ShadowPackageManager.resources.put(other, Resources.getSystem());
        // The order given here for the user id is theme, app, newer, other.
        shadowOf(pm).setPackagesForUid(pm.getPackageInfo(host.app.getPackageName(), 0).applicationInfo.uid,
                theme, host.app.getPackageName(), newer, other);
        MainActivity b = launch(null);
        host.settle(1000);
        String own = b.getPackageName();
        // The menu lists the app's own theme first, then the theme package with its description.
        assertTrue(shadowOf(b).clickMenuItem(MainActivity.MENU_ID_THEMESELECTED));
        Intent started = shadowOf(b).getNextStartedActivity();
        // The app's own package comes first, and the others follow in the user id's order without
        // it.
        assertArrayEquals(new String[] {own, theme, newer, other}, started.getStringArrayExtra(MainActivity.INTENT_DATA_PLUGIN_PACKAGENAMES));
        SelectThemeActivity screen = Robolectric.buildActivity(SelectThemeActivity.class, started).setup().get();
        ListView list = (ListView) screen.findViewById(R.id.themeList);
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("Stand-in theme", ((TextView) row.findViewById(R.id.theme_description)).getText().toString());
        row = list.getAdapter().getView(3, null, list);
        // A package that has no description gets the fallback text.
        assertEquals("no theme description", ((TextView) row.findViewById(R.id.theme_description)).getText().toString());
        // A theme made for a newer app is refused at the version gate, which shows its version.
        list.getAdapter().getView(2, null, list).findViewById(R.id.theme_checkbox).performClick();
        // The version gate starts nothing and leaves the screen open.
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertFalse(screen.isFinishing());
        assertTrue(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString().endsWith(": 1.3.11"));
        // The stand-in's identify step refuses, so its theme is not applied; the app's own is.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(chooseTheme(b, 1)).getResultCode());
        // The refused theme leaves the app on its own package.
        host.settle(1000);
        assertEquals(own, ReflectionHelpers.getField(b, "mThemePackageName"));
        // Choosing the app's own theme returns RESULT_OK and keeps the same package.
        assertEquals(Activity.RESULT_OK, shadowOf(chooseTheme(b, 0)).getResultCode());
        host.settle(1000);
        assertEquals(own, ReflectionHelpers.getField(b, "mThemePackageName"));
    }

    @Test
    public void stormySceneKeepsBothBoltsBelowTheTopMargin() {
        WeatherView storm = WeatherViewAdapter.getWeatherView(host.app, WeatherView.STORMY, WeatherViewAdapter.DAY, null, true);
        int top = host.app.getResources().getInteger(R.integer.thunber_top_margin);
        int count = storm.getChildCount();
        // The last two children are checked, and both must take their top margin from the resource
        // value.
        for (int i = count - 2; i < count; i++) {
            assertEquals(top, ((RelativeLayout.LayoutParams) storm.getChildAt(i).getLayoutParams()).topMargin);
        }
    }

    private int backgroundUsers(int id) {
        // Reads WeatherView's static reference counts by reflection. An id with no entry counts as
        // 0 users.
        Object counter = ((java.util.Map<?, ?>) ReflectionHelpers.getStaticField(WeatherView.class, "sReferenceCounts")).get(id);
        return counter == null ? 0 : (int) ReflectionHelpers.callInstanceMethod(counter, "getCount");
    }

    @Test
    public void aSceneThatChangesReleasesItsBackground() {
        WeatherView scene = WeatherViewAdapter.getWeatherView(host.app, WeatherView.STORMY, WeatherViewAdapter.DAY, null, true);
        // The count is taken after the stormy scene is made, so it includes that scene.
        int users = backgroundUsers(R.drawable.weather_bg_stormy_d);
        WeatherViewAdapter.getWeatherView(host.app, WeatherView.CLEAR, WeatherViewAdapter.DAY, scene, true);
        // Turning the same view into a clear scene gives up one use of the stormy background.
        assertEquals(users - 1, backgroundUsers(R.drawable.weather_bg_stormy_d));
    }
}
