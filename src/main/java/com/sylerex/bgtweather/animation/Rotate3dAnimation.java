/*
 * Animation that turns a view about the Y axis. initialize resolves the pivot from its type and
 * value pairs against the view's and parent's sizes and creates the Camera. applyTransformation
 * interpolates the angle, lets the Camera build the rotation matrix and moves that matrix onto the
 * pivot. The animation framework calls initialize before any frame; until then mCamera is null.
 */
package com.sylerex.bgtweather.animation;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Class for 3D rotation.
 * Turns the view about its Y axis from fromDegrees to toDegrees, around the pivot resolved from
 * the given types and values like RotateAnimation's.
 */
public class Rotate3dAnimation extends Animation {

    private final float mFromDegrees;
    private final float mToDegrees;
    private final int mPivotXType;
    private final float mPivotXValue;
    private final int mPivotYType;
    private final float mPivotYValue;
    private float mPivotX;
    private float mPivotY;
    private Camera mCamera;

    public Rotate3dAnimation(float fromDegrees, float toDegrees, int pivotXType, float pivotXValue, int pivotYType, float pivotYValue) {
        mFromDegrees = fromDegrees;
        mToDegrees = toDegrees;
        mPivotXType = pivotXType;
        mPivotXValue = pivotXValue;
        mPivotYType = pivotYType;
        mPivotYValue = pivotYValue;
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
        // resolveSize gives ABSOLUTE values as they are, and multiplies RELATIVE_TO_SELF values by
        // the view's size and RELATIVE_TO_PARENT values by the parent's. For example,
        // RELATIVE_TO_SELF with 0.5 on a view 200 px wide gives a pivot x of 100.
        mPivotX = resolveSize(mPivotXType, mPivotXValue, width, parentWidth);
        mPivotY = resolveSize(mPivotYType, mPivotYValue, height, parentHeight);
        mCamera = new Camera();
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // A linear blend of the two angles: from 0 to 90 with an interpolated time of 0.5 gives 45
        // degrees.
        float degrees = mFromDegrees + (mToDegrees - mFromDegrees) * interpolatedTime;
        Matrix matrix = t.getMatrix();
        // save and restore around the rotation keep the Camera in the same state after each frame,
        // so the angles of earlier frames never add up.
        mCamera.save();
        mCamera.rotateY(degrees);
        mCamera.getMatrix(matrix);
        mCamera.restore();
        // The pre-translate moves the pivot to the origin before the rotation, and the
        // post-translate moves it back afterwards, so the turn is about the pivot and not the
        // view's top-left corner. With a pivot of (100, 50), a point at (100, 50) stays where it
        // is.
        matrix.preTranslate(-mPivotX, -mPivotY);
        matrix.postTranslate(mPivotX, mPivotY);
    }
}
