package com.sylerex.bgtweather.animation;

import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Class for curve move animation.
 * The object moves straight down by yDelta over the duration while it sways from side to side
 * along a sine curve: sways is the number of full swings, each as wide as a quarter of yDelta.
 */
public class CurveMoveAnimation extends Animation {

    private final float mFromY;
    private final float mYDelta;
    private final int mSways;

    /**
     * @param fromY  Starting y offset in pixels.
     * @param yDelta Distance moved down in pixels.
     * @param sways  Number of side to side swings.
     */
    public CurveMoveAnimation(float fromY, float yDelta, int sways) {
        mFromY = fromY;
        mYDelta = yDelta;
        mSways = sways;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        float dy = mFromY + mYDelta * interpolatedTime;
        float dx = (mYDelta / 4) * (float) Math.sin(2 * Math.PI * mSways * interpolatedTime);
        t.getMatrix().setTranslate(dx, dy);
    }
}
