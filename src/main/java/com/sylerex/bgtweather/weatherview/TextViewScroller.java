/*
 * Measures the tight pixel width of text with a TextView's paint, either for the view's current
 * text or for a given string.
 */
package com.sylerex.bgtweather.weatherview;

import android.graphics.Rect;
import android.text.TextPaint;
import android.widget.TextView;

/**
 * Utility for measuring the pixel width of text drawn by a TextView.
 */
public class TextViewScroller {
	
	public static int getTextWidthOfView(TextView textView){
		Rect r = new Rect();
		String text = textView.getText().toString();
		TextPaint textPaint = textView.getPaint();
		// getTextBounds returns the drawn ink box rather than the advance width, so surrounding
		// spacing is excluded, and an empty string gives a width of 0.
		textPaint.getTextBounds(text, 0, text.length(),
				r);
		return r.width();
	}
	
	public static int getTextWidthOfView(TextView textView, String text){
		Rect r = new Rect();
		TextPaint textPaint = textView.getPaint();
		textPaint.getTextBounds(text, 0, text.length(),
				r);
		return r.width();
	}

}
