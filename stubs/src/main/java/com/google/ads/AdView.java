/* Stand-in for the old AdMob SDK (com.google.ads), which no registry serves: it serves no ad.
 * Only the members the app calls. Not the real library. */
package com.google.ads;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/** A plain banner that says it is the ad space. loadAd answers every request with NO_FILL. */
public class AdView extends View implements Ad {
    private AdListener mListener;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setColor(Color.WHITE);
        mPaint.setTextSize(24);
        mPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setAdListener(AdListener listener) {
        mListener = listener;
    }

    public void loadAd(AdRequest request) {
        if (mListener != null) mListener.onFailedToReceiveAd(this, AdRequest.ErrorCode.NO_FILL);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.rgb(60, 60, 110));
        canvas.drawText("Ad", getWidth() / 2f, getHeight() / 2f + 8, mPaint);
    }
}
