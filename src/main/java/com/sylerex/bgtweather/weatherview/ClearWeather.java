/*
 * Draws the clear-sky background and, at night only, a few twinkling stars placed at random spots.
 * initialNight reads the position ranges, adds one ImageView per star to the WeatherView and
 * builds a matching alpha animation for each. startNightTransitionIn shows the stars and starts
 * those animations, and startNightTransitionOut hides them and stops them. destroyNight removes
 * the views and drops every array and Random, so the next initialNight places the stars afresh.
 * The day hooks do nothing beyond choosing the background.
 */
package com.sylerex.bgtweather.weatherview;

import android.content.Context;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.sylerex.bgtweather.R;

import java.util.Random;

public class ClearWeather extends WeatherViewPlugin {

	private static final int[] STAR_RESOURCES = {
			R.drawable.weather_star_b,
			R.drawable.weather_star_s};
	/**
	 * Both star arrays are sized by this count and mStarIndex is read up to it, so mStarIndex must
	 * hold at least this many entries.
	 */
	private static final int STARS = 3;
	private Animation[] mStarAnimations;
	private int mXFactor;
	private int mYFactor;
	private int mRangeOffset;
	/**
	 * Picks each star's drawable from STAR_RESOURCES: the first star uses index 0 and the other
	 * two use index 1.
	 */
	private int[] mStarIndex = {0, 1, 1};	
	private ImageView[] mStarImages;	
	private Random mRandomPos = null;
	private Random mRandomDuration = null;

	public ClearWeather(Context context) {
		super(context);		
	}	

	int getBackgroundId(int dayType) {
		if (dayType == WeatherView.DAY)
			return R.drawable.weather_bg_sunny_d;
		else 
			return R.drawable.weather_bg_sunny_n;	
	}

	void initialDay(WeatherView view) {
	}

	void initialNight(WeatherView view) {

		Context context = view.getContext();

		mXFactor = context.getResources().getInteger(R.integer.clear_star_x_range);
		mYFactor = context.getResources().getInteger(R.integer.clear_star_y_range);
		mRangeOffset = context.getResources().getInteger(R.integer.clear_star_range_offset);

		mStarImages = new ImageView[STARS];
		for (int i = 0; i < STARS; i++) {
			mStarImages[i] = createRandomStar(view.getContext());

			// If decoding the drawable runs out of memory, the star is still added, just with no
			// image.
			try {
				mStarImages[i].setBackgroundResource(STAR_RESOURCES[mStarIndex[i]]);
			}catch(OutOfMemoryError e) {
				e.printStackTrace();
			}
			view.addView(mStarImages[i]);
		}
		mStarAnimations = new Animation[STARS];
		for (int i = 0; i < STARS; i++) {
			mStarAnimations[i] = createRandomStarAnimation();
		}
	}



	private ImageView createRandomStar(Context context) {
		// Seeded once per init cycle from the clock; the different added constants keep this
		// generator and the duration one from sharing a seed when both are made in the same
		// millisecond.
		if (mRandomPos == null) 
			mRandomPos = new Random(System.currentTimeMillis() + 31);

		// nextFloat is in [0, 1), so x falls in [offset, offset + range); with a range of 200, an
		// offset of 20 and a draw of 0.5, the left margin is 120.
		int x = (int)(mRandomPos.nextFloat() * mXFactor) + mRangeOffset;
		int y = (int)(mRandomPos.nextFloat() * mYFactor) + mRangeOffset;		
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, 
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.leftMargin = x;
		params.topMargin = y;
		ImageView imageView = new ImageView(context);
		imageView.setLayoutParams(params);
		return imageView;
	}

	private Animation createRandomStarAnimation() {
		if (mRandomDuration == null)
			mRandomDuration  = new Random(System.currentTimeMillis() + 11);

		// Duration spans 800 to under 1800 ms and the start offset 100 to under 500 ms; a draw of
		// 0.25 gives a 1050 ms fade.
		long duration = (long)(mRandomDuration.nextFloat() * 1000) + 800L;
		long offset = (long)(mRandomDuration.nextFloat() * 400) + 100L;
		Animation animation = new AlphaAnimation(0.3f, 1f);
		animation.setDuration(duration);
		animation.setStartOffset(offset);
		// REVERSE with INFINITE makes each star pulse from 0.3 to full opacity and back without
		// end, until clearAnimation stops it.
		animation.setRepeatMode(Animation.REVERSE);
		animation.setRepeatCount(Animation.INFINITE);
		return animation;
	}

	void startDayTransitionIn() {
	}

	void startDayTransitionOut() {
	}

	void startNightTransitionIn() {
		// The null check makes this do nothing before initialNight or after destroyNight;
		// mStarAnimations is filled in the same call as mStarImages, so it is set whenever this
		// check passes.
		if (mStarImages != null) {
			for (int i = 0; i < STARS; i++) {
				mStarImages[i].setVisibility(View.VISIBLE);
				mStarImages[i].startAnimation(mStarAnimations[i]);
			}
		}
	}

	void startNightTransitionOut() {
		if (mStarImages != null) {
			for (int i = 0; i < STARS; i++) {				
				mStarImages[i].setVisibility(View.GONE);
				mStarImages[i].clearAnimation();
			}
		}
	}


	void destroyDay(WeatherView view) {
	}

	void destroyNight(WeatherView view) {
		if (mStarImages != null) {
			for (ImageView image : mStarImages) {				
				image.clearAnimation();
				view.removeView(image);
			}
		}
		mStarImages = null;
		mStarAnimations = null;		
		mRandomDuration = null;
		mRandomPos  = null;
	}



}
