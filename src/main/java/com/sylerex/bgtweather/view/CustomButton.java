/*
 * An ImageView that swaps its image with its pressed state. The constructor reads both image
 * resources and the touch margins from the CustomButton attributes. drawableStateChanged calls
 * showImage on every state change, and setButtonImages swaps both images at once. When any margin
 * is set, onLayout gives the parent a TouchDelegate over the widened area. A parent holds one
 * TouchDelegate at a time, so with several such buttons under one parent, the one laid out last
 * holds it.
 */
package com.sylerex.bgtweather.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.TouchDelegate;
import android.view.View;
import android.widget.ImageView;

import com.sylerex.bgtweather.R;

/**
 * Bitmap button: shows unclickedSrc normally and clickedSrc while pressed. The delegate values
 * widen the area that takes its touches by that many pixels on each side.
 */
public class CustomButton extends ImageView {

    private int mUnclickedResId;
    private int mClickedResId;
    private final Rect mDelegate = new Rect();

    public CustomButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CustomButton);
        // A resource id of 0 means the attribute is absent; showImage treats 0 as no image to set.
        mUnclickedResId = a.getResourceId(R.styleable.CustomButton_unclickedSrc, 0);
        mClickedResId = a.getResourceId(R.styleable.CustomButton_clickedSrc, 0);
        mDelegate.set(a.getDimensionPixelSize(R.styleable.CustomButton_delegateLeft, 0),
                a.getDimensionPixelSize(R.styleable.CustomButton_delegateTop, 0),
                a.getDimensionPixelSize(R.styleable.CustomButton_delegateRight, 0),
                a.getDimensionPixelSize(R.styleable.CustomButton_delegateBottom, 0));
        a.recycle();
        // A view that is not clickable does not get a pressed state from touches, so without this
        // line the clicked image would never show.
        setClickable(true);
        showImage();
    }

    public void setButtonImages(int unclickedResId, int clickedResId) {
        mUnclickedResId = unclickedResId;
        mClickedResId = clickedResId;
        showImage();
    }

    private void showImage() {
        // While pressed with no clicked image, the unclicked image stays. When both ids are 0, the
        // drawable is left as it is.
        int resId = (isPressed() && mClickedResId != 0) ? mClickedResId : mUnclickedResId;
        if (resId != 0) setImageResource(resId);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // This runs on every drawable state change, including press and release, so the image
        // follows the pressed state.
        showImage();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // All margins at 0 skip the delegate. left, top, right and bottom are in the parent's
        // coordinates, which a parent's TouchDelegate expects. A button at (10, 20, 60, 70) with
        // every margin 8 gets the area (2, 12, 68, 78).
        if (mDelegate.left + mDelegate.top + mDelegate.right + mDelegate.bottom > 0 && getParent() instanceof View) {
            Rect area = new Rect(left - mDelegate.left, top - mDelegate.top, right + mDelegate.right, bottom + mDelegate.bottom);
            ((View) getParent()).setTouchDelegate(new TouchDelegate(area, this));
        }
    }
}
