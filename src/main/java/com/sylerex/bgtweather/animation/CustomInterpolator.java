/*
 * Returns animation progress unchanged, so the animation runs at a constant rate.
 */
package com.sylerex.bgtweather.animation;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Interpolator;

public class CustomInterpolator implements Interpolator {

    /**
     * Constructor
     */
    public CustomInterpolator() {
    }

    /**
     * Matches the (Context, AttributeSet) form used for inflating interpolators from XML; both
     * arguments are ignored.
     */
    public CustomInterpolator(Context context, AttributeSet attrs) {
    }


    @Override
    public float getInterpolation(float input) {
        return input;
    }
}
