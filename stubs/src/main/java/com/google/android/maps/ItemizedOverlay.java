/* Stand-in for the Google Maps v1 add-on (com.google.android.maps), which no registry serves:
 * only the members the app calls, with a plain drawn map. Not the real library. */
package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {
    private final Drawable mDefaultMarker;
    private List<Item> mItems = new ArrayList<Item>();

    public ItemizedOverlay(Drawable defaultMarker) {
        mDefaultMarker = defaultMarker;
    }

    /** Centres the marker on its point. */
    protected static Drawable boundCenter(Drawable marker) {
        int w = marker.getIntrinsicWidth(), h = marker.getIntrinsicHeight();
        marker.setBounds(-w / 2, -h / 2, w - w / 2, h - h / 2);
        return marker;
    }

    protected abstract Item createItem(int i);

    public abstract int size();

    /** Reads the items again after they change. */
    protected final void populate() {
        List<Item> items = new ArrayList<Item>();
        for (int i = 0; i < size(); i++) items.add(createItem(i));
        mItems = items;
    }

    public Item getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        if (shadow) return;
        Point p = new Point();
        for (Item item : mItems) {
            mapView.toPixels(item.getPoint(), p);
            canvas.save();
            canvas.translate(p.x, p.y);
            mDefaultMarker.draw(canvas);
            canvas.restore();
        }
    }
}
