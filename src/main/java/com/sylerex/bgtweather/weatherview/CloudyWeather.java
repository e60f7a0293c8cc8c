/*
 * Animates a single cloud drifting sideways across the weather view, and day and night behave the
 * same apart from the background. initialDay creates the ImageView and three Random generators,
 * and startDayTransitionIn shows the view and starts the first pass. Each pass picks a random
 * cloud drawable, height and duration. Because the class is its own listener, onAnimationEnd
 * starts the next pass, so the cloud keeps crossing until the transition-out clears the animation
 * or destroyDay removes the view and drops the state.
 */
package com.sylerex.bgtweather.weatherview;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.Interpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.sylerex.bgtweather.R;
import com.sylerex.bgtweather.animation.CustomInterpolator;

import java.util.Random;

public class CloudyWeather extends WeatherViewPlugin implements AnimationListener {
		
	private ImageView mCloudImage;
	private Animation mCloudAnimation;
	/**
	 * The cloud choice scales a random float by 3, so this array must keep at least three entries.
	 */
	public static final int[] CLOUD_IMAGE_ID = {
		R.drawable.weather_cloud_1,
		R.drawable.weather_cloud_2,
		R.drawable.weather_cloud_3,
	};
	
	private Interpolator mInterpolator = new CustomInterpolator();
	private Random mRandomCloud;
	private Random mRandomDuration;
	private Random mRandomY;
	public CloudyWeather(Context context) {
		super(context);		
	}	

	void destroyDay(WeatherView view) {
		if (mCloudImage != null) {
			mCloudImage.clearAnimation();
			view.removeView(mCloudImage);
		}
		// The fields are nulled even when the view was already null, leaving the class ready for a
		// fresh initialDay.
		mCloudImage = null;
		mCloudAnimation = null;
		mRandomCloud = null;
		mRandomDuration = null;
		mRandomY = null;
	}

	void destroyNight(WeatherView view) {
		destroyDay(view);
	}

	int getBackgroundId(int dayType) {
		if (dayType == WeatherView.DAY)
			return R.drawable.weather_bg_cloudy_d;
		else 
			return R.drawable.weather_bg_cloudy_n;	
	}

	void initialDay(WeatherView view) {
		Log.d("debg", "cloudy weather init day");
		mRandomCloud  = new Random();
		mRandomDuration = new Random(System.currentTimeMillis() - 91);
		mRandomY = new Random(System.currentTimeMillis() + 31);
		mCloudImage = new ImageView(view.getContext());		   
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, 
				RelativeLayout.LayoutParams.WRAP_CONTENT);		
		mCloudImage.setLayoutParams(params);    
		view.addView(mCloudImage);    
	}  


	private void createAndStartCloudAnimation() {

		int index;
		// nextFloat is below 1, so index is 0, 1 or 2; without a generator, as after destroyDay,
		// the middle cloud is used.
		if (mRandomCloud != null)
			index = (int) (mRandomCloud.nextFloat() * 3);
		else 
			index = 1;
		try {
			if (mCloudImage != null) {

				mCloudImage.setBackgroundResource(CLOUD_IMAGE_ID[index]);	



			}			
		}catch(OutOfMemoryError e) {
			e.printStackTrace();
		}
		// Checked again because the drawable step above can run while the image is missing.
		if (mCloudImage != null) {

			Context context = mCloudImage.getContext();

			int width = context.getResources().getInteger(R.integer.snow_layout_width);
			int y_range = context.getResources().getInteger(R.integer.cloudy_random_y_range);
			int y_offset = context.getResources().getInteger(R.integer.cloudy_random_y_offset);
			int y;
			// The vertical position falls in [offset, offset + range); without a generator the
			// middle of the range is used.
			if (mRandomY != null) 
				y = (int)(mRandomY.nextFloat() * y_range) + y_offset;
			else 
				y = (int)(0.5f * y_range) + y_offset;
			long duration;

			if (mRandomDuration != null) {
				long cycle_range = 3000L;
				long cycle_offset = 12000L;
				// Duration lies between 12000 and under 15000 ms, and the 13500 ms fallback is the
				// middle of that span.
				duration = (long)(mRandomDuration.nextFloat() * cycle_range) + cycle_offset;
			}else {
				duration  = 13500L;
			}

			// Moves from width pixels right of the laid-out place to width pixels left of it at a
			// fixed height y, so the cloud crosses a band twice width wide.
			mCloudAnimation = new TranslateAnimation(width, -width, y, y);	
			mCloudAnimation.setDuration(duration);	
			mCloudAnimation.setInterpolator(mInterpolator);
			// A short pause before each pass, one fiftieth of the duration: 13500 ms gives 270 ms.
			mCloudAnimation.setStartOffset(duration / 50);
			// A single pass per animation, so onAnimationEnd fires once and the next pass gets new
			// random values.
			mCloudAnimation.setRepeatCount(0);	
			mCloudAnimation.setAnimationListener(this);	
			mCloudImage.startAnimation(mCloudAnimation);		

		}else {
			// With no image no new animation starts, so no further end callback comes and the
			// chain of passes stops here.
			Log.e("debg", "animation mCloudImage == null");
		}

	}

	void initialNight(WeatherView view) {
		initialDay(view);
	}

	void startDayTransitionIn() {
		if (mCloudImage != null) {
			mCloudImage.setVisibility(View.VISIBLE);
			createAndStartCloudAnimation();
		}    

	}

	void startDayTransitionOut() {

		if (mCloudImage != null) {
			mCloudImage.clearAnimation();
			mCloudImage.setVisibility(View.GONE);
		}   
	}

	void startNightTransitionIn() {
		startDayTransitionIn();
	}

	void startNightTransitionOut() {
		startDayTransitionOut();
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		// Each pass ends by starting a new cloud with fresh random parameters
		createAndStartCloudAnimation();		
	}

	@Override
	public void onAnimationRepeat(Animation animation) {

	} 

	@Override
	public void onAnimationStart(Animation animation) {

	}


}
