/*
 * Draws animated rain over a WeatherView: initialization adds an AbsoluteLayout of thirty
 * ImageView drops, each with a randomized position, tilt, scale and start offset. The
 * transition-in methods start every drop's animation, and each animation restarts itself on end
 * while isStart is true. The transition-out methods clear that flag and hide the drops. The drop
 * bitmaps and the shared Random are static and reference-counted through sLock and sCounter:
 * initialization increments the count, finalize decrements it, and the last instance recycles the
 * bitmaps. Day and night behave the same and differ only in background.
 */
package com.sylerex.bgtweather.weatherview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;

import com.sylerex.bgtweather.R;

import java.util.Random;

public class RainyWeather extends WeatherViewPlugin {
	public static final int[] RAINDROP_IMAGE_IDS = { R.drawable.weather_rain,
			R.drawable.ani_rain_2 };

	/*
	 * the total number of rain drops; position, scale and angle of each rain
	 * drop and its animation are generated randomly, so they won't be the
	 * same.
	 */
	public static final int RAINDROPS = 30;

	/*
	 * the animation time for one rain drop (total time for scale, move, and
	 * rotate time) be higher for slower rains, and shorter for stronger rains
	 */
	public static final long RAINDROP_DURATION = 300;

	/* in milliseconds */
	public static final long RESTART_TIME_INTERVAL = 1800;

	/**
	 * Guards the shared bitmaps, the random source and the counter, because instances are
	 * initialized and finalized on different threads.
	 */
	private static Object sLock = new Object();
	private static WeatherView.Counter sCounter = new WeatherView.Counter();

	// general assets
	private static Bitmap[] sDefaultRainDropBitmaps = null;

	/**
	 * Shared with the per-drop bitmap choice in createNewRainDrop; created together with the
	 * bitmaps and cleared with them.
	 */
	private static Random sRandomRain = null;

	private AbsoluteLayout mRainDropLayout;

	/**
	 * Parallel arrays, so index i of mRainDropAnims is the animation for drop i; both are null
	 * outside initialization and destroy.
	 */
	private ImageView[] mRainDrops;
	private Animation[] mRainDropAnims;
	
	/**
	 * Read by RestartAnimListener, so a drop's animation loops only while rain is showing.
	 */
	private boolean isStart = false;

	public RainyWeather(Context context) {
		super(context);
	}

	@Override
	void destroyDay(WeatherView mainView) {
		/*
		 * other instances may still use sDefaultRainDropBitmaps, so they are
		 * not cleaned up here; only this instance's rain drop views and
		 * animations are released.
		 */
		if (mRainDropLayout != null) {
			mainView.removeView(mRainDropLayout);
		}

		mRainDropLayout = null;
		mRainDrops = null;
		mRainDropAnims = null;
	}

	@Override
	void destroyNight(WeatherView mainView) {
		destroyDay(mainView);
	}

	@Override
	int getBackgroundId(int dayOrNightType) {
		return dayOrNightType == WeatherView.DAY ? R.drawable.weather_bg_rainy_d
				: R.drawable.weather_bg_rainy_n;
	}

	@Override
	void initialDay(WeatherView mainView) {
		initialRainDropImageViews(mainView);
	}

	@Override
	void initialNight(WeatherView mainView) {
		initialDay(mainView);
	}

	private void initialRainDropImageViews(WeatherView mainView) {
		Context context = mainView.getContext();
		// The rain layout reuses the snow layout's size, and its height keeps a fixed ratio to its
		// width; for example, a width of 320 gives (int)(1.421875 × 320) = 455.
		int snowLayoutWidth = context.getResources().getInteger(R.integer.snow_layout_width);
		mRainDropLayout = new AbsoluteLayout(context);
		mRainDropLayout.setLayoutParams(new AbsoluteLayout.LayoutParams(
				snowLayoutWidth, (int) (1.421875f * snowLayoutWidth), 0, 0));
		mainView.addView(mRainDropLayout);
		mRainDrops = new ImageView[RAINDROPS];
		mRainDropAnims = new Animation[RAINDROPS];

		synchronized (sLock) {
			// The count is raised on every initialization, even when the bitmaps are already
			// loaded, so finalize frees them only when the last counted instance goes.
			sCounter.increment();
			if (sDefaultRainDropBitmaps == null) {
				sDefaultRainDropBitmaps = new Bitmap[RAINDROP_IMAGE_IDS.length];
				for (int i = 0; i < RAINDROP_IMAGE_IDS.length; i++) {
					try {
						// A failed decode leaves that slot null.
						sDefaultRainDropBitmaps[i] = BitmapFactory
								.decodeResource(context.getResources(),
										RAINDROP_IMAGE_IDS[i]);
					} catch (OutOfMemoryError e) {
						// if OOM, we can't draw rain drop.
						e.printStackTrace();
					}
				}
				sRandomRain = new Random();
			}
		}
		long current_time = System.currentTimeMillis();
		// generate three types of random values
		Random x_position_random = new Random(current_time);
		// Seeds are offset from one another so the three sequences differ even though they share
		// the same clock reading.
		Random angle_random = new Random(current_time - 111);
		Random start_time_random = new Random(current_time + 15);
		
		int x_offset = context.getResources().getInteger(R.integer.rainy_x_offset);
		int y_range = context.getResources().getInteger(R.integer.rainy_translate_y_range);

		for (int i = 0; i < mRainDrops.length; i++) {
			// Starts anywhere across the layout width, shifted left by x_offset so drops that
			// drift right still cover the left edge.
			double x_position = x_position_random.nextDouble()
					* snowLayoutWidth - x_offset;
			// nextDouble lies in [0,1), so the angle lies in [-8,-6) degrees.
			double angle = angle_random.nextDouble() * 2 - 8;
			double start_time = start_time_random.nextDouble()
					* RESTART_TIME_INTERVAL;
			// Steeper drops are drawn larger; for example, an angle of -7 gives scalex 0.7 + 0.4 =
			// 1.1 and scaley 0.7 + 1.0 = 1.7.
			float scalex = Math.abs((float) angle / 10) + 0.4f;
			float scaley = Math.abs((float) angle / 10) + 1.0f;

			mRainDrops[i] = createNewRainDrop(context, x_position, angle,
					scalex, scaley);
			mRainDropAnims[i] = createNewRainDropAnimation(mRainDrops[i],
					angle, scalex, scaley, start_time, y_range);
			mRainDropLayout.addView(mRainDrops[i]);
		}

	}

	private ImageView createNewRainDrop(Context context, double x_position,
			double angle, float scaleX, float scaleY) {
		ImageView newImage = new ImageView(context);
		// nextFloat × 2 truncates to 0 or 1, which picks one of the two entries in
		// RAINDROP_IMAGE_IDS.
		int rainType = (int) (sRandomRain.nextFloat() * 2);
		newImage.setImageBitmap(sDefaultRainDropBitmaps[rainType]);
		newImage.setAlpha((int) (15.0 * angle));
		// The top is set to minus the scaled bitmap height, so the drop starts just above the
		// layout's top edge.
		newImage.setLayoutParams(new AbsoluteLayout.LayoutParams(
				AbsoluteLayout.LayoutParams.WRAP_CONTENT,
				AbsoluteLayout.LayoutParams.WRAP_CONTENT,
				(int) x_position, (int) -(scaleY * sDefaultRainDropBitmaps[rainType].getHeight())));// start
																// position
		return newImage;
	}

	private Animation createNewRainDropAnimation(View mView, double angle,
			float scaleX, float scaleY, double startTime, int y_range) {
		AnimationSet rainDropAnim = new AnimationSet(true);

		Animation scaleAnimation = new ScaleAnimation(scaleX, scaleX, scaleY,
				scaleY, 0.0f, 0.0f);
		rainDropAnim.addAnimation(scaleAnimation);

		Animation rotateAnimation = new RotateAnimation((float) angle,
				(float) angle, 0.5f, 0.5f);
		rainDropAnim.addAnimation(rotateAnimation);

		// moving from left top to right bottom
		float toX = (float) Math.tan(angle * Math.PI / 180) * -y_range;
		int toY = y_range;
		TranslateAnimation tAnim = new TranslateAnimation(0, toX, 0, toY);
		rainDropAnim.addAnimation(tAnim);

		// The offset is reapplied whenever the same animation is restarted, so every cycle waits
		// its random delay before falling again, which staggers the drops.
		rainDropAnim.setStartOffset((long) startTime);
		rainDropAnim.setDuration(RAINDROP_DURATION);
		rainDropAnim.setAnimationListener(new RestartAnimListener(mView,
				(long) startTime));
		return rainDropAnim;
	}

	@Override
	void startDayTransitionIn() {
		// Does nothing before initialization or after destroy, because the arrays are null then.
		if (mRainDrops != null) {
			for (int i = 0; i < mRainDrops.length; i++) {
				mRainDrops[i].setVisibility(View.VISIBLE);
				mRainDrops[i].startAnimation(mRainDropAnims[i]);
			}
			isStart = true;
		}
	}

	@Override
	void startDayTransitionOut() {
		// The flag is cleared before the animations are cleared, so any later end callback does
		// not restart a drop.
		isStart = false;
		if (mRainDrops != null) {
			for (int i = 0; i < mRainDrops.length; i++) {
				mRainDrops[i].setVisibility(View.GONE);
				mRainDrops[i].clearAnimation();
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

	private class RestartAnimListener implements Animation.AnimationListener {
		private View mView;

		public RestartAnimListener(View view, long startTime) {
			mView = view;
		}

		public void onAnimationStart(Animation animation) {
		}

		/**
		 * Restarts the same AnimationSet on its own view, which loops the drop until transition
		 * out.
		 */
		public void onAnimationEnd(Animation animation) {
			if(isStart){
				mView.startAnimation(animation);
			}
		}

		public void onAnimationRepeat(Animation animation) {
		}
	}

	protected void finalize() throws Throwable {
		synchronized (sLock) {
			// Pairs with the increment in initialRainDropImageViews; only when the count reaches
			// zero are the shared bitmaps recycled and the static references dropped.
			if (sCounter.decrement() == 0) {
				for (Bitmap b : sDefaultRainDropBitmaps) {
					b.recycle();
				}
				sDefaultRainDropBitmaps = null;
				sRandomRain = null;
			}
		}
		super.finalize();
	};
}
