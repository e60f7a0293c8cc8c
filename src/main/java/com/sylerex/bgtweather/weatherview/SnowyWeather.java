/*
 * Draws animated snowfall over a WeatherView: initialization adds an AbsoluteLayout holding ten
 * large and ten small flake ImageViews at random x positions, sizes and start delays. Each flake
 * gets a self-restarting SnowAnimation that scales, spins, moves and fades it over ten seconds.
 * Transition-in posts mSnowFallTask to the main view 800 ms later, and that task reveals the
 * flakes and starts their animations. Transition-out cancels the pending task and hides and clears
 * the flakes. The two flake bitmaps are static, decoded once and kept across instances.
 */
package com.sylerex.bgtweather.weatherview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;

import com.sylerex.bgtweather.R;
import com.sylerex.bgtweather.animation.CurveMoveAnimation;
import com.sylerex.bgtweather.animation.CustomInterpolator;

import java.util.Random;

public class SnowyWeather extends WeatherViewPlugin {
	public static final int BIG_SNOWS = 10;
	public static final int BIG_SNOW_IMAGE_ID = R.drawable.weather_snow_b;
	public static final int SMALL_SNOWS = 10;
	public static final int SMALL_SNOW_IMAGE_ID = R.drawable.weather_snow_s;

	/**
	 * Loaded lazily in initialDay and never recycled, because other instances may still display
	 * them.
	 */
	private static Bitmap BigSnowBitmap = null;
	private static Bitmap SmallSnowBitmap = null;

	/**
	 * Set in initialDay and cleared in destroyDay; the transition methods check it to tell whether
	 * the views exist.
	 */
	private WeatherView mMainView;
	private AbsoluteLayout mSnowLayout;
	ImageView[] mBigSnowImages;
	ImageView[] mSmallSnowImages;
	Animation[] mBigSnowAnimations;
	Animation[] mSmallSnowAnimations;

	/**
	 * A ten-second set that holds the flake at a fixed scale, spins it twice about its center,
	 * moves it with CurveMoveAnimation, and fades it in over the first 2 s and out over the last 2
	 * s. It is its own listener, so it restarts on its view when it ends.
	 */
	private static class SnowAnimation extends AnimationSet implements
			Animation.AnimationListener {
		public static final long ANIMATION_DURATION = 10000;
		private View mView;

		public SnowAnimation(boolean shareInterpolator, float scale, View mView) {
			super(shareInterpolator);
			this.mView = mView;
			// From and to are equal, so this only holds the size; the pivot is given in absolute
			// pixels.
			Animation scaleAnim = new ScaleAnimation(scale, scale, scale, scale,
					1.0f, 1.0f);
			scaleAnim.setDuration(ANIMATION_DURATION);
			addAnimation(scaleAnim);

	          Animation rotateAnim = new RotateAnimation(0.0f, 720.0f,
	                  Animation.RELATIVE_TO_SELF, 0.5f,
	                  Animation.RELATIVE_TO_SELF, 0.5f);
	          rotateAnim.setDuration(ANIMATION_DURATION);
	          addAnimation(rotateAnim);
			int y_delta = mView.getContext().getResources().getInteger(R.integer.snow_animation_y_delta);

			Animation translateAnim = new CurveMoveAnimation(0,
					y_delta, 4);
			translateAnim.setDuration(ANIMATION_DURATION);
			addAnimation(translateAnim);
			Animation alphaAnim = new AlphaAnimation(0.0f, 1.0f);
			alphaAnim.setDuration(2000);
			addAnimation(alphaAnim);

			alphaAnim = new AlphaAnimation(1.0f, 0.0f);
			alphaAnim.setDuration(2000);
			// With a 10000 ms duration this fade-out starts at 8000 ms, so it lines up with the
			// set's end.
			alphaAnim.setStartOffset(ANIMATION_DURATION - 2000);
			addAnimation(alphaAnim);

			// createNewSnowAnimation passes shareInterpolator as true, so this interpolator drives
			// every child animation.
			setInterpolator(new CustomInterpolator());
			setAnimationListener(this);
		}

		public void onAnimationStart(Animation animation) {
		}

		public void onAnimationEnd(Animation animation) {
			// Restarts unconditionally; only startDayTransitionOut and destroyDay stop the loop,
			// by clearing the animation.
			mView.startAnimation(this);
		}

		public void onAnimationRepeat(Animation animation) {
		}
	}

	/**
	 * Posted by startDayTransitionIn; it reads the image and animation arrays, so it must only run
	 * between initialDay and destroyDay.
	 */
	private Runnable mSnowFallTask = new Runnable() {
		public void run() {
			for (int i = 0; i < mBigSnowImages.length; i++) {
				mBigSnowImages[i].setVisibility(View.VISIBLE);
				mBigSnowImages[i].startAnimation(mBigSnowAnimations[i]);
			}
			for (int i = 0; i < mSmallSnowImages.length; i++) {
				mSmallSnowImages[i].setVisibility(View.VISIBLE);
				mSmallSnowImages[i].startAnimation(mSmallSnowAnimations[i]);
			}
		}
	};

	public SnowyWeather(Context context) {
		super(context);
	}

	@Override
	void destroyDay(WeatherView mainView) {
		/*
		 * other instances may still use the shared snow bitmaps, so they are
		 * not cleaned up here; only this instance's snowflake views and
		 * animations are released.
		 */
		if (mBigSnowImages != null) {
			for (View mAnimImageView : mBigSnowImages) {
				mAnimImageView.clearAnimation();
			}
		}
		if (mSmallSnowImages != null) {
			for (View mAnimImageView : mSmallSnowImages) {
				mAnimImageView.clearAnimation();
			}
		}
		mBigSnowImages = null;
		mSmallSnowImages = null;
		mBigSnowAnimations = null;
		mSmallSnowAnimations = null;

		// The flakes are detached from their layout before the layout is removed from the main
		// view.
		if (mSnowLayout != null) {
			mSnowLayout.removeAllViews();
			mainView.removeView(mSnowLayout);
		}
		mSnowLayout = null;
		mMainView = null;
	}

	@Override
	void destroyNight(WeatherView mainView) {
		destroyDay(mainView);
	}

	@Override
	int getBackgroundId(int dayOrNightType) {
		return dayOrNightType == WeatherView.DAY ? R.drawable.weather_bg_snowy_d
				: R.drawable.weather_bg_snowy_n;
	}

	@Override
	void initialDay(WeatherView mainView) {
		mMainView = mainView;
		Context context = mainView.getContext();
		int snowLayoutWidth = context.getResources().getInteger(R.integer.snow_layout_width);
		mSnowLayout = new AbsoluteLayout(context);
		mSnowLayout.setLayoutParams(new AbsoluteLayout.LayoutParams(
				snowLayoutWidth, (int) (1.421875f * snowLayoutWidth), 0, 0));
		mainView.addView(mSnowLayout);
		// Decoded only once, on first use; if decoding runs out of memory the bitmap stays null
		// and createNewSnow returns a bare ImageView for that flake.
		if (BigSnowBitmap == null) {
			try {
				BigSnowBitmap = BitmapFactory.decodeResource(
						context.getResources(), R.drawable.weather_snow_b);
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
			}
		}
		if (SmallSnowBitmap == null) {
			try {
				SmallSnowBitmap = BitmapFactory.decodeResource(
						context.getResources(), R.drawable.weather_snow_s);
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
			}
		}
		mBigSnowImages = new ImageView[BIG_SNOWS];
		mSmallSnowImages = new ImageView[SMALL_SNOWS];
		mBigSnowAnimations = new Animation[BIG_SNOWS];
		mSmallSnowAnimations = new Animation[SMALL_SNOWS];
		long current_time = System.currentTimeMillis();
		// generate three types of random values
		Random x_position_random = new Random(current_time);
		// The seeds are offset so the x, size and time sequences differ; the small-flake loop
		// continues the same three sequences.
		Random size_scale_random = new Random(current_time + 111);
		Random timeOffset_random = new Random(current_time - 91);
		int x_range = mSnowLayout.getLayoutParams().width;
		for (int i = 0; i < mBigSnowImages.length; i++) {
			// x lies in [0, layout width); size_scale lies in [0.5, 1.0); the delay lies in [0,
			// 5000) ms, so a draw of 0.3 gives a 1500 ms delay.
			double x_position = x_position_random.nextDouble() * x_range;
			float size_scale = size_scale_random.nextFloat() * 0.5f + 0.5f;
			double time_offset = timeOffset_random.nextDouble() * 5000;
			mBigSnowImages[i] = createNewSnow(context, BigSnowBitmap,
					x_position, size_scale);
			mBigSnowAnimations[i] = createNewSnowAnimation(mBigSnowImages[i],
					size_scale, (long) time_offset);
			mSnowLayout.addView(mBigSnowImages[i]);
		}
		for (int i = 0; i < mSmallSnowImages.length; i++) {
			double x_position = x_position_random.nextDouble() * x_range;
			float size_scale = size_scale_random.nextFloat() * 0.5f + 0.5f;
			double time_offset = timeOffset_random.nextDouble() * 5000;
			mSmallSnowImages[i] = createNewSnow(context, SmallSnowBitmap,
					x_position, size_scale);
			mSmallSnowAnimations[i] = createNewSnowAnimation(
					mSmallSnowImages[i], size_scale, (long) time_offset);
			mSnowLayout.addView(mSmallSnowImages[i]);
		}
	}

	private Animation createNewSnowAnimation(ImageView newSnow,
			float size_scale, long time_offset) {
		Animation snowAnimation = new SnowAnimation(true, size_scale, newSnow);
		snowAnimation.setStartOffset(time_offset);
		return snowAnimation;
	}

	private ImageView createNewSnow(Context context, Bitmap mSnowBitmap,
			double x_position, double size_scale) {
		ImageView newImage = new ImageView(context);
		if (mSnowBitmap != null) {
			newImage.setImageBitmap(mSnowBitmap);
			int image_height = (int) (mSnowBitmap.getHeight() * size_scale);
			AbsoluteLayout.LayoutParams mLayoutParams = new AbsoluteLayout.LayoutParams(
					AbsoluteLayout.LayoutParams.WRAP_CONTENT,
					AbsoluteLayout.LayoutParams.WRAP_CONTENT,
					(int) x_position, 0);
			newImage.setLayoutParams(mLayoutParams);
			// Kept invisible until mSnowFallTask reveals it, so flakes don't show before they
			// start falling.
			newImage.setVisibility(View.INVISIBLE);
		}
		return newImage;
	}

	@Override
	void initialNight(WeatherView mainView) {
		initialDay(mainView);
	}

	@Override
	void startDayTransitionIn() {
		if (mMainView != null) {
			// The 800 ms delay runs from the transition-in call; if a transition out comes first,
			// the pending task is removed.
			mMainView.postDelayed(mSnowFallTask, 800);
		}
	}

	@Override
	void startDayTransitionOut() {
		if (mMainView != null) {
			// Cancels the snow-fall task if it hasn't run yet, so it can't reveal flakes after
			// they were hidden.
			mMainView.removeCallbacks(mSnowFallTask);
			for (int i = 0; i < mBigSnowImages.length; i++) {
				mBigSnowImages[i].setVisibility(View.GONE);
				mBigSnowImages[i].clearAnimation();
			}
			for (int i = 0; i < mSmallSnowImages.length; i++) {
				mSmallSnowImages[i].setVisibility(View.GONE);
				mSmallSnowImages[i].clearAnimation();
			}
		}
	}

	@Override
	void startNightTransitionIn() {
		startDayTransitionIn();

	}

	@Override
	void startNightTransitionOut() {
		startDayTransitionOut();
	}

}
