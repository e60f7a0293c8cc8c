/* Stand-in for the Google Maps v1 add-on (com.google.android.maps), which no registry serves:
 * only the members the app calls, with a plain drawn map. Not the real library. */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/** Draws a plain map background (green when satellite) with the overlays on top. */
public class MapView extends View {
    private final MapController mController = new MapController(this);
    private final List<Overlay> mOverlays = new ArrayList<Overlay>();
    private GeoPoint mCenter = new GeoPoint(0, 0);
    private int mZoomLevel = 1;
    private boolean mSatellite;

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MapController getController() {
        return mController;
    }

    public List<Overlay> getOverlays() {
        return mOverlays;
    }

    public int getZoomLevel() {
        return mZoomLevel;
    }

    public GeoPoint getMapCenter() {
        return mCenter;
    }

    public void setSatellite(boolean on) {
        mSatellite = on;
        invalidate();
    }

    /**
     * An empty body: the Maps add-on turns its street-view layer on or off here, while this stub
     * ignores the flag.
     */
    public void setStreetView(boolean on) {
    }

    /**
     * Also ignored, whereas the add-on shows or hides traffic.
     */
    public void setTraffic(boolean on) {
    }

    int setZoom(int level) {
        mZoomLevel = Math.max(1, Math.min(21, level));
        invalidate();
        return mZoomLevel;
    }

    void setCenter(GeoPoint center) {
        mCenter = center;
        invalidate();
    }

    double pixelsPerDegree() {
        return 256.0 * (1 << mZoomLevel) / 360.0;
    }

    void toPixels(GeoPoint point, Point out) {
        double ppd = pixelsPerDegree();
        out.x = (int) Math.round(getWidth() / 2.0 + (point.getLongitudeE6() - mCenter.getLongitudeE6()) / 1e6 * ppd);
        out.y = (int) Math.round(getHeight() / 2.0 - (point.getLatitudeE6() - mCenter.getLatitudeE6()) / 1e6 * ppd);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(mSatellite ? Color.rgb(46, 84, 52) : Color.rgb(226, 220, 200));
        for (Overlay overlay : mOverlays) {
            overlay.draw(canvas, this, true);
            overlay.draw(canvas, this, false);
        }
    }
}
