package com.sylerex.bgtweather.weatherview;

import android.graphics.Rect;
import android.text.TextPaint;
import android.widget.TextView;

/**
 * Utility for measuring the pixel width of text drawn by a TextView.
 */
public class TextViewScroller {
	
	/**
	 * Measures tight glyph bounds, not advance width, so leading and trailing spaces may not
	 * count.
	 */
	public static int getTextWidthOfView(TextView TextView){
		Rect r = new Rect();
		String strText = TextView.getText().toString();
		TextPaint TextPaint = TextView.getPaint();
		TextPaint.getTextBounds(strText, 0, strText.length(),
				r);
		return r.width();
	}
	
	public static int getTextWidthOfView(TextView TextView, String strText){
		Rect r = new Rect();
		TextPaint TextPaint = TextView.getPaint();
		TextPaint.getTextBounds(strText, 0, strText.length(),
				r);
		return r.width();
	}

}
