package com.sylerex.bgtweather.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

/**
 * Root layout of the main screen. Every touch on it is handed to the super touch listener first
 * (the flipper controller's gestures), then dispatched to the children as usual.
 */
public class MainLayout extends RelativeLayout {

    private View.OnTouchListener mSuperTouchListener;

    public MainLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSuperTouchListener(View.OnTouchListener listener) {
        mSuperTouchListener = listener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (mSuperTouchListener != null) {
            mSuperTouchListener.onTouch(this, ev);
        }
        super.dispatchTouchEvent(ev);
        return true;
    }
}
