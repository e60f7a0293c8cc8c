/*
 * Shows two lightning-bolt images over a WeatherView at random intervals while the weather is
 * showing. Initialization adds both bolts, hidden, to the main view. Transition-in posts a start
 * message for a random bolt, and the Handler chains from there: each start message shows a bolt,
 * schedules a message to hide it after 700 ms, and schedules the next random start. Transition-out
 * only clears isAnimating, which ends the chain the next time a start message arrives. Destroy
 * removes every pending message and both views.
 */
package com.sylerex.bgtweather.weatherview;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.sylerex.bgtweather.R;

import java.util.Random;

public class StormyWeather extends WeatherViewPlugin {

	/**
	 * The start codes must stay 1 and 2, because sendRandomThunder sends 1 or 2 directly as the
	 * message code.
	 */
	public static final short START_THUNDER_ONE = 1;
	public static final short START_THUNDER_TWO = 2;

	/**
	 * Evaluates to 4; the stop codes 4, 5 and 6 stay distinct from the start codes.
	 */
	public static final short STOP_THUNDER_ONE = START_THUNDER_ONE * 3 + 1;
	public static final short STOP_THUNDER_TWO = 5;

	public static final short STOP_ANIMATING = START_THUNDER_TWO * 3;

	ImageView mThunderBolt1;// thunder position1
	ImageView mThunderBolt2;// thunder position2
	private int mTopMargin;// thunder top margin
	/**
	 * Checked by the start cases only, so a bolt already on screen is still hidden by its pending
	 * stop message after transition out.
	 */
	boolean isAnimating = true;// thunder animation flag
	private Random mRandomThunder = null;// picks which thunder to show
	private Random mRandomDelay = null;// random delay
	/**
	 * Runs on the thread that created this plugin's Handler; each start case schedules both the
	 * bolt's hide and the next bolt, which forms a self-perpetuating chain.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case START_THUNDER_ONE:
				if (!isAnimating) {
					break;
				}
				mThunderBolt1.setVisibility(View.VISIBLE);
				sendEmptyMessageDelayed(STOP_THUNDER_ONE, 700);
				sendRandomThunderDelayedMessage();
				break;
			case START_THUNDER_TWO:
				if (!isAnimating) {
					break;
				}
				mThunderBolt2.setVisibility(View.VISIBLE);
				sendEmptyMessageDelayed(STOP_THUNDER_TWO, 700);
				sendRandomThunderDelayedMessage();
				break;
			case STOP_THUNDER_ONE:
				mThunderBolt1.setVisibility(View.GONE);
				break;
			case STOP_THUNDER_TWO:
				mThunderBolt2.setVisibility(View.GONE);
				break;
			case STOP_ANIMATING:
				break;
			}
			super.handleMessage(msg);
		}
	};

	public StormyWeather(Context context) {
		super(context);
	}

	@Override
	void destroyDay(WeatherView mainView) {
		// Clearing every pending message means no chained callback touches the bolt fields after
		// they are set to null below.
		mHandler.removeMessages(START_THUNDER_ONE);
		mHandler.removeMessages(START_THUNDER_TWO);
		mHandler.removeMessages(STOP_THUNDER_ONE);
		mHandler.removeMessages(STOP_THUNDER_TWO);
		if (mThunderBolt1 != null) {
			mThunderBolt1.setBackgroundDrawable(null);
			mainView.removeView(mThunderBolt1);
		}
		if (mThunderBolt2 != null) {
			mThunderBolt2.setBackgroundDrawable(null);
			mainView.removeView(mThunderBolt2);
		}
		mThunderBolt1 = null;
		mThunderBolt2 = null;
	}

	@Override
	void destroyNight(WeatherView mainView) {
		destroyDay(mainView);
	}

	@Override
	int getBackgroundId(int dayOrNightType) {
		return dayOrNightType == WeatherView.DAY ? R.drawable.weather_bg_stormy_d
				: R.drawable.weather_bg_stormy_n;
	}

	@Override
	void initialDay(WeatherView mainView) {
		Context context = mainView.getContext();
		mThunderBolt1 = new ImageView(context);
		mThunderBolt2 = new ImageView(context);
		try {
			mThunderBolt1.setBackgroundResource(R.anim.stormy_thunder_1);
		} catch (OutOfMemoryError e1) {
			e1.printStackTrace();
		}
		try {
			mThunderBolt2.setBackgroundResource(R.anim.stormy_thunder_2);
		} catch (OutOfMemoryError e2) {
			e2.printStackTrace();
		}
		// Both bolts are placed with a left margin of 0 and this top margin, so they share a
		// position.
		mTopMargin = context.getResources().getInteger(R.integer.thunber_top_margin);
		RelativeLayout.LayoutParams param1 = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		mThunderBolt1.setLayoutParams(param1);
		// relocateThunderOne replaces the layout params set just above with new ones, while
		// relocateThunderTwo casts and edits the existing ones, so param2 must be set before
		// relocateThunderTwo runs.
		relocateThunderOne();
		RelativeLayout.LayoutParams param2 = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		mThunderBolt2.setLayoutParams(param2);
		relocateThunderTwo();
		
		// The bolts stay hidden until the handler's start cases reveal them.
		mThunderBolt1.setVisibility(View.GONE);
		mThunderBolt2.setVisibility(View.GONE);
		mainView.addView(mThunderBolt1);
		mainView.addView(mThunderBolt2);
	}

	protected void relocateThunderTwo() {
		RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams)mThunderBolt2.getLayoutParams();
		param.leftMargin = 0;
		param.topMargin = mTopMargin;
		mThunderBolt2.setLayoutParams(param);
	}

	protected void relocateThunderOne() {
		RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		param.leftMargin = 0;
		param.topMargin = mTopMargin;
		mThunderBolt1.setLayoutParams(param);
	}

	@Override
	void initialNight(WeatherView mainView) {
		initialDay(mainView);
	}

	@Override
	void startDayTransitionIn() {
		if (mThunderBolt1 != null) {
			// Only starts when initialized; the first bolt comes after 300 ms. A start message
			// left from before the last transition out would run a second chain, so it goes.
			isAnimating = true;
			mHandler.removeMessages(START_THUNDER_ONE);
			mHandler.removeMessages(START_THUNDER_TWO);
			sendRandomThunder(300);
		}
	}

	/**
	 * function:send Random Thunder
	 * @param delay delay in milliseconds before the thunder is shown
	 */
	private void sendRandomThunder(long delay) {
		if (mRandomThunder == null) {
			mRandomThunder = new Random();
		}
		// nextFloat × 2 truncates to 0 or 1, and adding 1 gives 1 or 2, which is START_THUNDER_ONE
		// or START_THUNDER_TWO.
		int leftOrRight = (int) (mRandomThunder.nextFloat() * 2) + 1;
		mHandler.sendEmptyMessageDelayed(leftOrRight, delay);
	}

	/**
	 * function:random Delay
	 */
	private void sendRandomThunderDelayedMessage() {
		if (mRandomDelay == null) {
			mRandomDelay = new Random(System.currentTimeMillis() + 91);
		}
		// The delay lies in [400, 2400) ms; for example, a draw of 0.5 gives 1400 ms until the
		// next bolt.
		long delay = (long) (mRandomDelay.nextFloat() * 2000) + 400;
		sendRandomThunder(delay);
	}

	@Override
	void startDayTransitionOut() {
		// Pending messages are left queued; the next start message sees the flag false and ends
		// the chain.
		isAnimating = false;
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
