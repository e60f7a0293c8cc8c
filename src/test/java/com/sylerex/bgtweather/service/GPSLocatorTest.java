/*
 * Checks that calling locateMyPosition a second time restarts the locator's give-up timer. The
 * listener's callbacks append to one shared list. The main looper's clock is advanced by hand in
 * steps of 20, 20 and 15 seconds, which decides what has fired by each assertion.
 */
package com.sylerex.bgtweather.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GPSLocatorTest {
    @Test
    public void locatingAgainRestartsTheThirtySecondTimeout() {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // Only the network provider is marked enabled, and the test pushes no location to it, so
        // the expected events never include "located".
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        List<String> events = new ArrayList<>();
        GPSLocator locator = new GPSLocator(lm, new GPSLocator.LocatingListener() {
            public void onLocated(Location location) { events.add("located"); }
            public void onLocatingCanceled(boolean showToast) { events.add("canceled"); }
            public void onLocatingIsDisabled(String provider) { }
            public void onLocationProviderNotFound() { events.add("not found"); }
        });
        locator.locateMyPosition(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        locator.locateMyPosition(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        // At 40 s, a timeout counted from the first call would have ended 10 s ago, so an empty
        // list shows the second call at 20 s restarted it.
        assertEquals(List.of(), events);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        // At 55 s the restarted 30 s timeout, due at 50 s, has fired exactly once as a cancel.
        assertEquals(List.of("canceled"), events);
    }
}
