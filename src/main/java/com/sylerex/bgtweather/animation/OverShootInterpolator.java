/*
 * Reshapes animation progress so that motion passes beyond the end value and then settles back at
 * 1, with the tension setting how far it overshoots.
 */
package com.sylerex.bgtweather.animation;

import android.view.animation.Interpolator;

/**
 * Interpolator to over shot.
 *
 */
public class OverShootInterpolator implements Interpolator {
    private final float mTension;

    public OverShootInterpolator() {
        mTension = 2.0f;
    }

    public OverShootInterpolator(float tension) {
        mTension = tension;
    }

    @Override
    public float getInterpolation(float t) {
        t -= 1.0f;
        // With tension 2, input 0 gives 0, input 0.5 gives 1.125, and input 1 gives 1.
        return t * t * ((mTension + 1) * t + mTension) + 1.0f;
    }
}
