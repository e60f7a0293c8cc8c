/* Stand-in for the Google Maps v1 add-on (com.google.android.maps), which no registry serves:
 * only the members the app calls, with a plain drawn map. Not the real library. */
package com.google.android.maps;

public class OverlayItem {
    private final GeoPoint mPoint;

    public OverlayItem(GeoPoint point, String title, String snippet) {
        mPoint = point;
    }

    public GeoPoint getPoint() {
        return mPoint;
    }
}
