package com.sylerex.bgtweather;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.Choreographer;

import com.sylerex.bgtweather.service.Weather;
import com.sylerex.bgtweather.service.WeatherManager;
import com.sylerex.bgtweather.service.WeatherService;
import com.sylerex.bgtweather.service.database.WeatherProvider;
import com.sylerex.bgtweather.service.database.WeatherStore;
import com.sylerex.bgtweather.service.database.WeatherWidgetProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import weatherserver.WeatherServer;

/**
 * The host's part of running the app under Robolectric, for the start and the tests: the weather
 * server's stand-in behind the JVM's proxy setting, the real WeatherService bound and started as
 * the platform would, a location, and a main looper that runs until the app has done its work.
 */
public class AppHost {
    private static WeatherServer sServer;
    private static final List<Object> sProviders = new ArrayList<>();
    public final Application app = RuntimeEnvironment.getApplication();
    public final ServiceController<WeatherService> serviceController;
    public final WeatherService service;
    public final String proxyPort;

    public AppHost() throws Exception {
        // Frames run as the looper's clock reaches them; unpaused, the scenes' endless view
        // animations keep the clock from ever reaching the end of an idle.
        ShadowChoreographer.setPaused(true);
        // Frame callbacks that an earlier run's views left queued would run against this run.
        for (Object queue : (Object[]) ReflectionHelpers.getField(Choreographer.getInstance(), "mCallbackQueues")) {
            ReflectionHelpers.callInstanceMethod(queue, "removeCallbacksLocked",
                    ClassParameter.from(Object.class, null), ClassParameter.from(Object.class, null));
        }
        // A fetch that an earlier run left going would write into this run's database.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        for (int i = 0; i < 300 && pool.getActiveCount() > 0; i++) Thread.sleep(100);
        // The providers keep their database in statics; each run starts from a new one.
        for (Class<?> provider : new Class<?>[] {WeatherProvider.class, WeatherWidgetProvider.class}) {
            for (Field f : provider.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
        // A provider that is finalized closes the database that every instance shares: keep
        // each run's providers alive.
        for (String authority : new String[] {"com.sylerex.weather", "com.sylerex.weather.widget"}) {
            ContentProviderClient client = app.getContentResolver().acquireContentProviderClient(authority);
            sProviders.add(client.getLocalContentProvider());
            client.close();
        }
        if (sServer == null) {
            sServer = WeatherServer.fromDefaultData();
            int port = sServer.start(0);
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", Integer.toString(port));
        }
        proxyPort = System.getProperty("http.proxyPort");
        setLocation(25.04, 121.53);
        serviceController = Robolectric.buildService(WeatherService.class).create();
        service = serviceController.get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, WeatherService.class), service.onBind(new Intent()));
        // As on a device, unbinding does not call onServiceDisconnected.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
    }

    public void setLocation(double lat, double lon) {
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAccuracy(100);
        location.setTime(System.currentTimeMillis());
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location);
    }

    /** Stores cities by their codes, unfetched, as the add-city job leaves them. */
    public WeatherStore seed(String... codes) {
        WeatherStore store = new WeatherStore(app);
        for (String code : codes) {
            Weather w = new Weather();
            w.setWeatherValue("url", WeatherManager.getAccuWeatherURL(code, true));
            w.setWeatherValue("city", code);
            store.addWeather(w);
        }
        return store;
    }

    /** Hands every intent started for the service to it, as the platform would. */
    public void deliverServiceIntents() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (WeatherService.class.getName().equals(intent.getComponent() == null ? null : intent.getComponent().getClassName())
                    || app.getPackageName().equals(intent.getPackage())) {
                service.onStartCommand(intent, 0, 1);
            }
        }
    }

    /** Fires the service's next scheduled alarm, if any; returns whether there was one. */
    public boolean fireAlarm() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        if (alarm == null) return false;
        Intent intent = shadowOf(alarm.operation).getSavedIntent();
        service.onStartCommand(intent, 0, 1);
        return true;
    }

    /** Runs the main looper, the service's intents and the background fetches until done holds. */
    public boolean runUntil(BooleanSupplier done, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            if (!step(500)) return false;
            if (done.getAsBoolean()) return true;
        }
        return done.getAsBoolean();
    }

    /** Runs the main looper for ms of its own clock: lets posted work and animations finish. */
    public void settle(long ms) {
        for (long step = Math.min(ms, 250); ms > 0; ms -= step) {
            if (!step(step)) return;
        }
    }

    /**
     * Hands on the service's intents, idles the main looper for ms a frame at a time (a paused
     * choreographer draws one frame per clock change), and gives fetches a moment.
     */
    private boolean step(long ms) {
        deliverServiceIntents();
        long frame = ShadowChoreographer.getFrameDelay().toMillis();
        for (long t = 0; t < ms; t += frame) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(frame, ms - t)));
        }
        try {
            Thread.sleep(20);
            return true;
        } catch (InterruptedException e) {
            return false;
        }
    }
}
