/* Stand-in for the old AdMob SDK (com.google.ads), which no registry serves: it serves no ad.
 * Only the members the app calls. Not the real library. */
package com.google.ads;

import java.util.HashSet;
import java.util.Set;

public class AdRequest {
    public static final String TEST_EMULATOR = "TEST_EMULATOR";

    public enum ErrorCode { INVALID_REQUEST, NO_FILL, NETWORK_ERROR, INTERNAL_ERROR }

    private final Set<String> mTestDevices = new HashSet<String>();

    public AdRequest addTestDevice(String device) {
        mTestDevices.add(device);
        return this;
    }
}
