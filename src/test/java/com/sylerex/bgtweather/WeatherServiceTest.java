/*
 * Drives WeatherService under Robolectric in three ways: by calling onStartCommand with an
 * update_type extra, by binding to its AIDL stub, and through the WeatherManager and the older
 * AccuWeatherLoader clients. AppHost supplies the application, the service, a seeded WeatherStore
 * and helpers that step the looper until a condition holds or a limit runs out. The listener logs
 * each callback as a string in events, and the tests wait on those strings. JUnit makes a new
 * instance for each test, so events starts empty every time. The tests cover the repeating alarm,
 * selective refresh on app start, rescheduling on boot, destroy with fetches pending, a failing
 * client callback, cancellation, and fetches held while offline.
 */
package com.sylerex.bgtweather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.DeadObjectException;
import android.os.RemoteException;

import com.sylerex.bgtweather.accuweather.deprecated.AccuWeatherLoader;
import com.sylerex.bgtweather.service.IClientInterface;
import com.sylerex.bgtweather.service.IServiceInterface;
import com.sylerex.bgtweather.service.Weather;
import com.sylerex.bgtweather.service.WeatherManager;
import com.sylerex.bgtweather.service.WeatherService;
import com.sylerex.bgtweather.service.WeatherUpdateReceiver;
import com.sylerex.bgtweather.service.database.WeatherStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.List;

/** The service's jobs: scheduled and start-up updates, boot, cancel, offline fetches, and its clients. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WeatherServiceTest {
    /**
     * Built fresh before each test; the tests use its app, its service and its seed, settle and
     * runUntil helpers.
     */
    private AppHost host;
    /**
     * Tests look for exact strings here, so the formats built in the listener must match the
     * strings the tests build.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * onDisconnected and onSearchResult log nothing, so no test can wait on them.
     */
    private final WeatherManager.WeatherServiceListener listener = new WeatherManager.WeatherServiceListener() {
        public void onConnected() { events.add("connected"); }
        public void onWeatherFetched(String url) { events.add("fetched " + url); }
        public void onDisconnected() { }
        public void onFetchCanceled(String url, int code) { events.add("canceled " + url + " " + code); }
        public void onSearchResult(int result, String[] names, String[] codes) { }
        public void onLocatingDisabled() { events.add("disabled"); }
    };

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
    }

    /**
     * Calls onStartCommand directly instead of startService, so the intent reaches the service
     * without a delivery step. A repeatTime of 0 leaves the extra out rather than sending 0.
     */
    private void start(String type, long repeatTime) {
        Intent intent = new Intent(WeatherService.ACTION_SERVICE).putExtra("update_type", type);
        if (repeatTime != 0) intent.putExtra("repeatTime", repeatTime);
        host.service.onStartCommand(intent, 0, 1);
    }

    /**
     * The stored update time of the city at a store index; comparing these strings shows whether
     * the record was rewritten.
     */
    private String updated(WeatherStore store, int id) {
        return store.getWeatherAtId(id).getWeatherValue("updatetime");
    }

    /**
     * Each test that connects waits for "connected", and the assert fails the test if it never
     * arrives within the limit.
     */
    private WeatherManager connect() {
        WeatherManager manager = new WeatherManager(host.app, listener);
        manager.requestService();
        assertTrue(host.runUntil(() -> events.contains("connected"), 5000));
        return manager;
    }

    @Test
    public void alarmUpdatesEveryCityAppStartStaleOnesAndBootReschedules() throws Exception {
        // Store indices follow seed order, so 0 is Tokyo and 1 is London in the reads below.
        WeatherStore store = host.seed("ASI|JP|TOKYO", "EUR|GB|LONDON");
        // "SET" with 3600000 ms (one hour) must schedule a repeating alarm with exactly that
        // interval.
        start("SET", 3600000L);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE));
        assertEquals(3600000L, alarms.peekNextScheduledAlarm().interval);
        // One alarm firing must fill in both seeded cities.
        assertTrue(host.fireAlarm());
        assertTrue(host.runUntil(() -> store.getWeatherAtId(0).hasData() && store.getWeatherAtId(1).hasData(), 20000));

        Weather tokyo = store.getWeatherAtId(0);
        // Back-dating Tokyo by an hour makes it stale, while London keeps the time it was just
        // fetched.
        tokyo.setWeatherValue("updatetime", Long.toString(System.currentTimeMillis() - 3600000L));
        store.addWeather(tokyo);
        String stale = updated(store, 0), fresh = updated(store, 1);
        // APPSTART must refresh only the stale city. After settling, London's update time must
        // still equal the value read before the start.
        start("APPSTART", 0);
        assertTrue(host.runUntil(() -> !stale.equals(updated(store, 0)), 20000));
        host.settle(2000);
        assertEquals(fresh, updated(store, 1));

        ((AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE)).cancel(alarms.peekNextScheduledAlarm().operation);
        // The alarm was cancelled just before this, so any alarm found afterwards must come from
        // the boot broadcast, at the hour interval set earlier.
        new WeatherUpdateReceiver().onReceive(host.app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The receiver only queues a service start, and the alarm cannot exist until that start is
        // delivered.
        host.deliverServiceIntents();
        assertEquals(3600000L, alarms.peekNextScheduledAlarm().interval);

        // An update broadcast with no extras still starts the service.
        new WeatherUpdateReceiver().onReceive(host.app, new Intent(WeatherUpdateReceiver.ACTION_WEATHER_UPDATE));
        assertEquals(WeatherService.ACTION_SERVICE, shadowOf(host.app).getNextStartedService().getAction());
    }

    @Test
    public void destroyingTheServiceWithFetchesPendingEndsThemQuietly() {
        host.seed("ASI|JP|TOKYO", "EUR|GB|LONDON");
        start("UPDATE", 0);
        host.serviceController.destroy();
        host.settle(3000);
    }

    @Test
    public void aClientWhoseCallbackFailsDoesNotStopLaterBroadcasts() throws Exception {
        WeatherStore store = host.seed("ASI|JP|TOKYO", "EUR|GB|LONDON");
        // A raw client registered straight on the binder, next to the WeatherManager connected
        // below, so both receive loadComplete.
        IServiceInterface binder = IServiceInterface.Stub.asInterface(host.service.onBind(new Intent()));
        binder.registerCallback(new IClientInterface.Stub() {
            // Throws DeadObjectException on its first loadComplete only, then returns quietly on
            // every later call.
            private boolean mDead;
            public void loadComplete(String url) throws RemoteException {
                if (!mDead) {
                    mDead = true;
                    throw new DeadObjectException();
                }
            }
            public void canceled(String url, int type) { }
            public void onSearchLocationResult(int type, String[] names, String[] codes) { }
        });
        WeatherManager manager = connect();
        // Tokyo's completion is the broadcast that reaches the throwing client.
        manager.fetchWeather(store.getWeatherAtId(0));
        assertTrue(host.runUntil(() -> store.getWeatherAtId(0).hasData(), 10000));
        host.settle(1000);
        Weather london = store.getWeatherAtId(1);
        // London's "fetched" event on the manager's listener shows that broadcasts still go out
        // after the client's failure.
        manager.fetchWeather(london);
        assertTrue(host.runUntil(() -> events.contains("fetched " + london.getUrl()), 10000));
    }

    @Test
    public void deprecatedLoaderReconnectsAfterClosingAndAsksFahrenheitWithoutMetric() {
        AccuWeatherLoader loader = new AccuWeatherLoader(host.app, new AccuWeatherLoader.WeatherLoadingListener() {
            public void onConnected() { events.add("connected"); }
            public void onDisconnected() { }
            public void onFinishedLoading(String code) { }
            public void onLocatingDisabled() { }
            public void onLoadingCanceled(String code, int type) { }
        });
        loader.requestService();
        // events counts the loader's onConnected calls, one after the first connect and two after
        // the reconnect.
        assertTrue(host.runUntil(() -> events.size() == 1, 5000));
        loader.closeService();
        assertFalse(loader.isConnected());
        loader.cancelLoading("ASI|JP|TOKYO");
        loader.closeService();
        loader.requestService();
        assertTrue(host.runUntil(() -> events.size() == 2, 5000));
        // With false as the second argument, the built URL must leave "metric" out.
        assertFalse(AccuWeatherLoader.getAccuWeatherURL("ASI|JP|TOKYO", false).contains("metric"));
    }

    @Test
    public void cancellingAFetchStopsAndReportsIt() {
        WeatherStore store = host.seed("ASI|JP|TOKYO", "EUR|GB|LONDON");
        WeatherManager manager = connect();
        Weather tokyo = store.getWeatherAtId(0);
        // Both fetches are queued before Tokyo's is cancelled.
        manager.fetchWeather(tokyo);
        manager.fetchWeather(store.getWeatherAtId(1));
        manager.cancelLoading(tokyo.getUrl());
        // The cancel must be reported with code -1. London must still complete, and Tokyo must
        // still have no data after settling.
        assertTrue(host.runUntil(() -> events.contains("canceled " + tokyo.getUrl() + " -1"), 10000));
        assertTrue(host.runUntil(() -> store.getWeatherAtId(1).hasData(), 10000));
        host.settle(3000);
        assertFalse(store.getWeatherAtId(0).hasData());
    }

    @Test
    public void fetchMadeOfflineWaitsAndGoesOnWhenTheNetworkReturns() {
        WeatherStore store = host.seed("ASI|JP|TOKYO", "EUR|GB|LONDON");
        ConnectivityManager cm = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Saves the live network info so it can be restored; setting it to null makes the device
        // look offline.
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        start("APPSTART", 0);
        // The condition never holds, so this runs the looper for the full limit and its result is
        // ignored.
        host.runUntil(() -> false, 2000);
        assertFalse(store.getWeatherAtId(0).hasData() || store.getWeatherAtId(1).hasData());
        shadowOf(cm).setActiveNetworkInfo(online);
        // The connectivity broadcast must resume the held APPSTART fetches for both cities.
        host.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(host.runUntil(() -> store.getWeatherAtId(0).hasData() && store.getWeatherAtId(1).hasData(), 30000));
    }
}
