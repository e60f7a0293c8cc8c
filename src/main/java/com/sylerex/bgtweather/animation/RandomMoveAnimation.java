package com.sylerex.bgtweather.animation;

import android.view.animation.Animation;
import android.view.animation.Transformation;

import java.util.Random;

/**
 * Class for random move animation.
 * Starting from the given position, on every frame the object turns by a random
 * angle and moves by a random distance within the configured ranges.
 * If apply the function, then the rotation and scale of the transformation can not be applied.
 */
public class RandomMoveAnimation extends Animation {

    private float mFromXDelta;
    private float mToXDelta;
    private float mFromYDelta;
    private float mToYDelta;
    private float mFromX = 0, mFromY = 0;
    private Random mRandomAngle;
    private Random mRandomDistance;
    private final float mRangeFromDistance;
    private final float mRangeToDistance;
    private final double mRangeFromAngle;
    private final double mRangeToAngle;
    private float mFromXValue = 0.0f;
    private float mToXValue = 0.0f;
    private float mFromYValue = 0.0f;
    private float mToYValue = 0.0f;
    private int mFromXType = ABSOLUTE;
    private int mToXType = ABSOLUTE;
    private int mFromYType = ABSOLUTE;
    private int mToYType = ABSOLUTE;
    private float mMoveAngle;

    /**
     * @param fromXValue  Starting x position.
     * @param fromYValue  Starting y position.
     * @param minDistance Minimum distance moved per frame.
     * @param maxDistance Maximum distance moved per frame.
     * @param minAngle    Minimum turning angle per frame, in degrees.
     * @param maxAngle    Maximum turning angle per frame, in degrees.
     */
    public RandomMoveAnimation(float fromXValue, float fromYValue, float minDistance, float maxDistance, float minAngle, float maxAngle) {
        mFromXValue = fromXValue;
        mFromYValue = fromYValue;
        mRangeFromDistance = minDistance;
        mRangeToDistance = maxDistance;
        // Degrees become radians for Math.cos and Math.sin; for example, 90 becomes π/2.
        mRangeFromAngle = minAngle * Math.PI / 180;
        mRangeToAngle = maxAngle * Math.PI / 180;

        mRandomAngle = new Random(System.currentTimeMillis());
        // The offset gives the two generators different seeds even when both read the same clock
        // value.
        mRandomDistance = new Random(System.currentTimeMillis() + 103);
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // New random values are drawn on every frame, including the frame at time 0. The path
        // depends on how many frames run, not on interpolatedTime. Duration and interpolator only
        // change the frame count.
        double range_angle = mRangeFromAngle + mRandomAngle.nextDouble() * (mRangeToAngle - mRangeFromAngle);
        float distance = mRangeFromDistance + mRandomDistance.nextFloat() * (mRangeToDistance - mRangeFromDistance);
        // The heading accumulates as a random walk starting along +x. It is never reset, so a
        // repeat starts from the same point but with the old heading.
        mMoveAngle += range_angle;
        if (interpolatedTime == 0.0f) {
            mFromX = mFromXDelta;
            mFromY = mFromYDelta;
        } else {
            mFromX += distance * (float) Math.cos(mMoveAngle);
            mFromY += distance * (float) Math.sin(mMoveAngle);
        }

        float dx = mFromX;
        float dy = mFromY;
        // setTranslate replaces the whole matrix, so rotation and scale cannot be combined with
        // this animation.
        t.getMatrix().setTranslate(dx, dy);
    }

    @Override
    public void initialize(int width, int height, int parentWidth,
                           int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
        // All types are ABSOLUTE, so the starting values are used directly as pixel offsets.
        mFromXDelta = resolveSize(mFromXType, mFromXValue, width, parentWidth);
        mToXDelta = resolveSize(mToXType, mToXValue, width, parentWidth);
        mFromYDelta = resolveSize(mFromYType, mFromYValue, height, parentHeight);
        mToYDelta = resolveSize(mToYType, mToYValue, height, parentHeight);
    }
}
