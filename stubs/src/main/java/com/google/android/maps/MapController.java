/* Stand-in for the Google Maps v1 add-on (com.google.android.maps), which no registry serves:
 * only the members the app calls, with a plain drawn map. Not the real library. */
package com.google.android.maps;

public class MapController {
    private final MapView mMapView;

    MapController(MapView mapView) {
        mMapView = mapView;
    }

    public int setZoom(int zoomLevel) {
        return mMapView.setZoom(zoomLevel);
    }

    public boolean zoomIn() {
        int level = mMapView.getZoomLevel();
        return mMapView.setZoom(level + 1) != level;
    }

    public boolean zoomOut() {
        int level = mMapView.getZoomLevel();
        return mMapView.setZoom(level - 1) != level;
    }

    /** Pans by the given pixels: a positive x shows what lies east, a positive y what lies south. */
    public void scrollBy(int x, int y) {
        GeoPoint c = mMapView.getMapCenter();
        double e6PerPixel = 1e6 / mMapView.pixelsPerDegree();
        mMapView.setCenter(new GeoPoint((int) (c.getLatitudeE6() - y * e6PerPixel), (int) (c.getLongitudeE6() + x * e6PerPixel)));
    }

    public void animateTo(GeoPoint point) {
        mMapView.setCenter(point);
    }

    public void stopAnimation(boolean jumpToFinish) {
    }
}
