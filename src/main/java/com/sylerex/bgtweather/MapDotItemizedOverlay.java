/*
 * Keeps the map's dot items in a list that ItemizedOverlay reads through size() and createItem(i).
 * Each change to the list calls populate(), so the overlay reads the items again. The mutators are
 * synchronized on the overlay, and indexes shift on removal just as a list's do.
 */
package com.sylerex.bgtweather;

import android.graphics.drawable.Drawable;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;

/**
 * The map's dots, one per stored city, kept by position like MainActivity's point list.
 */
public class MapDotItemizedOverlay extends ItemizedOverlay<OverlayItem> {
    private final ArrayList<OverlayItem> mOverlays = new ArrayList<OverlayItem>();

    public MapDotItemizedOverlay(Drawable marker) {
        super(boundCenter(marker));
        // Calling populate on the empty list lets the base class read zero items before the first
        // dot is added.
        populate();
    }

    public synchronized void addOverlay(OverlayItem item) {
        mOverlays.add(item);
        populate();
    }

    /**
     * Every later item moves down one index, so a position list kept beside this one must drop the
     * same index.
     */
    public synchronized void removeOverlay(int index) {
        mOverlays.remove(index);
        populate();
    }

    public synchronized void setOverlay(int index, OverlayItem item) {
        mOverlays.set(index, item);
        populate();
    }

    @Override
    protected OverlayItem createItem(int i) {
        return mOverlays.get(i);
    }

    @Override
    public int size() {
        return mOverlays.size();
    }
}
