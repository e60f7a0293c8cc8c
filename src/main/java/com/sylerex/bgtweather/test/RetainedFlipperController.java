/*
 * Drives two parallel ViewFlippers, one of weather views and one of information views, as a ring
 * of three slots showing the previous, current and next entries of a WeatherStore. Vertical flings
 * reach flipToNextView or flipToPreviousView through a GestureDetector. These start the out
 * transitions and advance the weather flipper at once. The info flipper advances only when its
 * current view reports the end of its out transition; then the far slot is reloaded and the in
 * transitions run. The flip flags and the source, destination and current indexes are shared
 * across both stages, and FlipListener hears each start and end.
 */
package com.sylerex.bgtweather.test;

import android.graphics.Rect;
import android.util.Log;
import android.view.GestureDetector;
import android.view.GestureDetector.OnGestureListener;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.ViewFlipper;

import com.sylerex.bgtweather.MainActivity;
import com.sylerex.bgtweather.R;
import com.sylerex.bgtweather.accuweather.WeatherViewAdapter;
import com.sylerex.bgtweather.service.Weather;
import com.sylerex.bgtweather.service.database.WeatherStore;
import com.sylerex.bgtweather.weatherview.InformationView;
import com.sylerex.bgtweather.weatherview.InformationView.TransitionListener;
import com.sylerex.bgtweather.weatherview.WeatherView;

/**
 * Acts at once as touch listener, gesture listener, info-view transition listener and animation
 * listener. Touch events must be routed to onTouch for any flip gesture to be seen, and the
 * flippers stay empty until flipToViewAt or flipToViewWithoutTransition first runs.
 */
public class RetainedFlipperController implements OnTouchListener, OnGestureListener, TransitionListener, AnimationListener {

	/**
	 * Callbacks in the order of a flip: onFlippingFromTo when a flip starts, and onFlippingEndAt
	 * once the new views have finished their in transition. On the removal path, onViewRemovedAt
	 * comes just before onFlippingEndAt. onPressedMoving receives the scroll distances that
	 * onScroll lets through.
	 */
	public interface FlipListener {
		public void onFlippingFromTo(int source, int dest);
		public void onPressedMoving(float xOffset, float yOffset);
		public void onFlippingEndAt(int idx);
		public void onViewRemovedAt(int idx);
	}

	public static final int TRANSITION_TYPE_FLIP = 1;	
	public static final int TRANSITION_TYPE_FADE = 2;

	/**
	 * Minimum vertical fling speed, in pixels per second as GestureDetector reports it, for a
	 * fling to flip; setFlingThreshold replaces the default.
	 */
	public static final int FLING_THRESHOLD_OF_DEFAULT = 300;
	public static final int FLING_THRESHOLD_OF_MAPVIEW = 600;

	private static final String TAG = "bgtWeather.TouchListener";

	private int mFlingThreshold = FLING_THRESHOLD_OF_DEFAULT;

	private final int TRANSITION_TYPE = TRANSITION_TYPE_FADE;
	private MainActivity mActivity;
	private ViewFlipper mWeatherFlipper, mInfoFlipper;
	private GestureDetector mGestureDetector;
	private FlipListener mListener;
	/**
	 * Direction of the last fling that passed the threshold, true when velocityY was negative.
	 * Only onFling sets it; onTransitionEnd and flipToViewAt read it later.
	 */
	private boolean isFlipUp;
	/**
	 * When false, flipToNextView refuses to wrap from the last entry to the first, and
	 * flipToPreviousView refuses to wrap from the first to the last.
	 */
	private boolean isCycleFlipping = true;    // cycle way of flipping
	/**
	 * Set when a flip starts and cleared by the end-of-transition listeners. While it is true,
	 * flings and scrolls are ignored and ShowCancelMessageTask keeps waiting.
	 */
	private volatile boolean isFlipping = false;			// Indicate if are in the flipping

	private int mDegreeUnit;
	private int mWindspeedUnit;
	/**
	 * Source and destination store indexes of the flip in progress; set when a flip starts and
	 * read by the transition listeners that finish it.
	 */
	private int mSourceWeatherIndex;
	private int mDestWeatherIndex;
	private WeatherStore mStore;
	/**
	 * Store index of the weather in the middle slot of the ring; flips update it when their second
	 * stage begins, not when it ends.
	 */
	private int mCurrentWeatherIndex;

	private boolean mOldState = false;
	private boolean isNotSafe = false;
	private long mTrackStartTime = 0;
	private long mTrackingDuration = 0;

	/**
	 * Time of the first fling that was ignored because a flip was running or the flippers were
	 * empty; -1 means no such fling is pending. Reset when a flip finishes or a fling passes the
	 * threshold.
	 */
	private long mStartTimeNotFling = -1;

	/**
	 * Fixed pixel rectangle inside which scroll moves are forwarded. Rect.contains includes left
	 * and top but excludes right and bottom, so x runs from 60 to 259 and y from 160 to 439.
	 */
	private static final Rect mScrollArea = new Rect(60, 160, 260, 440);

	/**
	 * Animations cached across all controllers by setFlipUp and setFadeOutAndFadeIn, loaded on
	 * first use with the context of the flipper passed at that time.
	 */
	private static Animation sFlipUpInAnim  = null,
			sFlipUpOutAnim = null,
			sFadeOutAnim = null,
			sFadeInAnim = null;
	

	public RetainedFlipperController (MainActivity activity, ViewFlipper wview, ViewFlipper iview, FlipListener listener, WeatherStore store) {
		mActivity = activity;
		isCycleFlipping = true;
		isFlipping = false;
		mWeatherFlipper = wview;
		mInfoFlipper = iview;
		mListener = listener;		
		// The detector reports back to this object's onDown, onFling and onScroll, and it only
		// sees events passed in through onTouch.
		mGestureDetector = new GestureDetector(mWeatherFlipper.getContext(), this);
		mStore = store;
	}

	public void resume () {
	}

	public void pause () {
	}

	/**
	 * Must run only after the ring of three views exists, since it reads children 0 to 2 without
	 * checking the count.
	 */
	public void updateInfoViewAppearance () {
		for (int id = 0; id < 3; ++id) {
			InformationView iView = (InformationView)mInfoFlipper.getChildAt(id);
			iView.setViewMode(mActivity.getMapMode());
			iView.setTextViewAppearance(mActivity.getTextAppearanceMode());
		}
	}

	/**
	 * Stores the units for later view updates and, if the ring exists, redraws the temperatures at
	 * once. Child i is treated as the slot for weather current + i - 1, wrapped: with 4 entries
	 * and current 0, children 0, 1 and 2 get weathers 3, 0 and 1.
	 */
	public void setDegreeUnit (int degreeUnit, int windspeedUnit) {
		mDegreeUnit = degreeUnit;
		mWindspeedUnit = windspeedUnit;
		if (mInfoFlipper.getChildCount() > 0) {			
			int count = mStore.getWeatherCount();
			for (int i = 0; i < 3; ++i) {
				int idx = (mCurrentWeatherIndex + i - 1 + count) % count;
				Weather weather = mStore.getWeatherAtId(idx);
				InformationView view = (InformationView)mInfoFlipper.getChildAt(i);
				view.setTemperatureByDegreeUnit(weather, mDegreeUnit, mWindspeedUnit);
			}
		}
	}

	public void addWeather (final Weather weather) {
		// Animates to the last index in the store, so the new entry must already be in mStore
		// before this call.
		int destIdx = mStore.getWeatherCount() - 1;
		flipToViewAt(destIdx);
	}
	
	public void updateWeatherAt (final int id, int totalCount) {
		// tricky way, have to update the corresponding views when:
		// 1. updated the previous weather
		// 2. be flipping toward to current weather
		// 3. updated the next weather
		int offset = 0;
		// A sole weather is always the current one. Otherwise the offset is a plain difference,
		// not wrapped: with 5 entries and current 0, id 4 gives 4 and matches no case.
		if (totalCount == 1 && id == 0) {
			offset = 0;
		} else {
			offset = id - mCurrentWeatherIndex;
		}
		// Neighbours are refreshed in place with their data loaded; the current entry is redrawn
		// through an animated flipToViewAt.
		switch (offset) {
		case -1: case 1:
			int viewCount = mWeatherFlipper.getChildCount();
			int currentViewIndex = mWeatherFlipper.getDisplayedChild();
			// Maps the neighbour to its slot around the displayed child: with 3 views, displayed
			// child 0 and offset -1, the slot is (0 + 3 - 1) % 3 = 2.
			int indexToUpdate = (currentViewIndex + viewCount + offset) % viewCount;

			WeatherView view2 = (WeatherView)mWeatherFlipper.getChildAt(indexToUpdate);
			Weather weather = mStore.getWeatherAtId(id);
			WeatherViewAdapter.updateWeatherView(mWeatherFlipper.getContext(), weather, view2, true);
			InformationView iView = (InformationView)mInfoFlipper.getChildAt(indexToUpdate);						
			WeatherViewAdapter.updateInfoView(iView, weather, mDegreeUnit, mWindspeedUnit, mActivity.getMapMode(), mActivity.getTextAppearanceMode() );						
			iView.stopUpdateAnimation();
			
			// With two weathers, the previous and next slots both hold the other entry, so the
			// slot on the opposite side gets the same update.
			if (totalCount == 2) {
				indexToUpdate = (currentViewIndex + viewCount - offset) % viewCount;
				view2 = (WeatherView)mWeatherFlipper.getChildAt(indexToUpdate);
				WeatherViewAdapter.updateWeatherView(mWeatherFlipper.getContext(), weather, view2, true);
				iView = (InformationView)mInfoFlipper.getChildAt(indexToUpdate);						
				WeatherViewAdapter.updateInfoView(iView, weather, mDegreeUnit, mWindspeedUnit, mActivity.getMapMode(), mActivity.getTextAppearanceMode() );							
				iView.stopUpdateAnimation();
			}
			break;
		case 0:
			flipToViewAt(id);			
			break;
		}		
	}
	
	
	/**
	 * Like updateWeatherAt but without any flip. The current entry is redrawn in place too, with
	 * load false, and the position text is rewritten as id+1 over the count, for example 2/5 for
	 * id 1.
	 */
	public void updateWeatherWithoutTransition(final int id) {
		final int count = mStore.getWeatherCount();
		int offset = 0;
		if (count == 1 && id == 0) {
			offset = 0;
		} else {
			offset = id - mCurrentWeatherIndex;			
		}

		switch (offset) {
		case -1: case 0: case 1:
			Weather weather = mStore.getWeatherAtId(id);

			// tricky way, have to update the corresponding views when:
			// 1. updated the previous weather
			// 2. be flipping toward to current weather
			// 3. updated the next weather


			int viewCount = mWeatherFlipper.getChildCount();
			int currentViewIndex = mWeatherFlipper.getDisplayedChild();
			int indexToUpdate = (currentViewIndex + viewCount + offset) % viewCount;

			WeatherView view = (WeatherView)mWeatherFlipper.getChildAt(indexToUpdate);

			WeatherViewAdapter.updateWeatherView(mWeatherFlipper.getContext(), weather, view, false);
			
			InformationView iView = (InformationView)mInfoFlipper.getChildAt(indexToUpdate);
			WeatherViewAdapter.updateInfoView(iView, weather, mDegreeUnit, mWindspeedUnit, mActivity.getMapMode(), mActivity.getTextAppearanceMode() );
			
			iView.setWeatherTextWithId(R.id.textview_city_count, (id + 1) + "/" + count);

			// With two entries, the mirror slot on the other side of the current view holds the
			// same weather as the updated neighbour.
			if (count == 2 && Math.abs(offset) == 1) {
				// synchronize the information of previous views

				indexToUpdate = (currentViewIndex + viewCount - offset) % viewCount;
				view = (WeatherView)mWeatherFlipper.getChildAt(indexToUpdate);				
				WeatherViewAdapter.updateWeatherView(mWeatherFlipper.getContext(), weather, view, true);
				iView = (InformationView)mInfoFlipper.getChildAt(indexToUpdate);
				WeatherViewAdapter.updateInfoView(iView, weather, mDegreeUnit, mWindspeedUnit, mActivity.getMapMode(), mActivity.getTextAppearanceMode() );
				
				iView.stopUpdateAnimation();
				iView.setWeatherTextWithId(R.id.textview_city_count, (id + 1) + "/" + count);
			}

			// With one entry all three slots show it, so both neighbours are refilled; offset here
			// is always 0 because of the check above.
			if (count == 1) {
				// synchronize information of previous views
				indexToUpdate = (currentViewIndex + viewCount - 1) % viewCount;
				WeatherView view2 = (WeatherView)mWeatherFlipper.getChildAt(indexToUpdate);
				WeatherViewAdapter.updateWeatherView(mWeatherFlipper.getContext(), weather, view2, true);
				iView = (InformationView)mInfoFlipper.getChildAt(indexToUpdate);
				WeatherViewAdapter.updateInfoView(iView, weather, mDegreeUnit, mWindspeedUnit, mActivity.getMapMode(), mActivity.getTextAppearanceMode() );
				iView.stopUpdateAnimation();
				iView.setWeatherTextWithId(R.id.textview_city_count, (id + 1) + "/" + count);

				// synchronize information of next views				
				indexToUpdate = (currentViewIndex + viewCount + 1) % viewCount;
				view2 = (WeatherView)mWeatherFlipper.getChildAt(indexToUpdate);
				WeatherViewAdapter.updateWeatherView(mWeatherFlipper.getContext(), weather, view2, true);
				iView = (InformationView)mInfoFlipper.getChildAt(indexToUpdate);
				WeatherViewAdapter.updateInfoView(iView, weather, mDegreeUnit, mWindspeedUnit, mActivity.getMapMode(), mActivity.getTextAppearanceMode() );
				iView.stopUpdateAnimation();
				iView.setWeatherTextWithId(R.id.textview_city_count, (id + 1) + "/" + count);
			}

			break;
		}
	}
		

	/**
	 * Changes only the index. No view is redrawn, so the slots keep what they showed until the
	 * next update.
	 */
	public void setViewIndex (int index) {
		mCurrentWeatherIndex = index;
	}

	public int getViewIndex () {
		return mCurrentWeatherIndex;
	}

	public boolean isFlipping () {
		return isFlipping;
	}

	public boolean isCycleFlipping () {
		return isCycleFlipping;
	}

	public void setCycleFlipping (boolean cycle) {
		this.isCycleFlipping = cycle;
	}

	/**
	 * Any value is accepted; onFling compares the absolute vertical speed against it.
	 */
	public void setFlingThreshold (int thresholdOfMapView) {
		mFlingThreshold = thresholdOfMapView;
	}

	/**
	 * Maps each index to a ring slot by its offset from the current entry plus one, modulo the
	 * count, and uses that value directly as the child position. With 5 entries and current 2,
	 * index 1 gives (1 - 2 + 5 + 1) % 5 = 0, and index 4 gives 3, outside the ring. Each slot in
	 * the ring receives the other entry's weather.
	 */
	public void swapView (int sIndex, int tIndex) {
		int count = mStore.getWeatherCount();
		int sOffset = sIndex - mCurrentWeatherIndex;
		int tOffset = tIndex - mCurrentWeatherIndex;
		sOffset = (sOffset + count + 1) % count;
		tOffset = (tOffset + count + 1) % count;
		if (sOffset >= 3 && tOffset >= 3) {
			// If both weathers are outside the scope of the buffer, we do nothing.		
			return;
		}
		
		WeatherView sWView = null, tWView = null;
		if (sOffset < 3) {

			Weather tWeather = mStore.getWeatherAtId(tIndex);
			
			// Swap the view
			InformationView siView = (InformationView)mInfoFlipper.getChildAt(sOffset);
			WeatherViewAdapter.updateInfoView(siView, tWeather, mDegreeUnit, mWindspeedUnit, mActivity.getMapMode(), mActivity.getTextAppearanceMode() );
			
			WeatherView swView = (WeatherView)mWeatherFlipper.getChildAt(sOffset);
			sWView = swView;
			// The weather view is taken out and re-added at the same position because the adapter
			// may hand back a different view object for the new weather.
			mWeatherFlipper.removeViewAt(sOffset);
			swView = WeatherViewAdapter.getWeatherViewOfWeather(mWeatherFlipper.getContext(), tWeather, swView, true);					
			mWeatherFlipper.addView(swView, sOffset);
			// When the adapter reused the old view, that view must not be unloaded, so the
			// reference is dropped. Otherwise the replaced view is unloaded after both swaps.
			if (swView == sWView) {
				sWView = null;
			}
		}

		if (tOffset < 3) {

			Weather sWeather = mStore.getWeatherAtId(sIndex);

			InformationView tiView = (InformationView)mInfoFlipper.getChildAt(tOffset);
			WeatherViewAdapter.updateInfoView(tiView, sWeather, mDegreeUnit, mWindspeedUnit, mActivity.getMapMode(), mActivity.getTextAppearanceMode() );
			
			WeatherView twView = (WeatherView)mWeatherFlipper.getChildAt(tOffset);
			tWView = twView;
			mWeatherFlipper.removeViewAt(tOffset);
			twView = WeatherViewAdapter.getWeatherViewOfWeather(mWeatherFlipper.getContext(), sWeather, twView, true);
			mWeatherFlipper.addView(twView, tOffset);
			if (twView == tWView) {
				tWView = null;
			}
		}

		// Plugins are unloaded only after both slots are rebuilt, and only for views that were
		// actually replaced.
		if (sWView != null) {
			sWView.unloadPlugin();
		}
		if (tWView != null) {
			tWView.unloadPlugin();
		}
	}

	/**
	 * Starts the first stage of a forward flip and returns isFlipping; onFling only calls it when
	 * no flip is running. With cycling off and the last entry current, dest wraps to 0 and nothing
	 * starts. With one entry and cycling on, it flips onto the same entry.
	 */
	public boolean flipToNextView() {

		int count = mStore.getWeatherCount();
		int dest = (mCurrentWeatherIndex + 1) % count;
		if (isCycleFlipping || dest != 0) {
			if (dest >= 0 && dest < count) {
				int currentViewIndex = mWeatherFlipper.getDisplayedChild();

				mSourceWeatherIndex = mCurrentWeatherIndex;
				mDestWeatherIndex = dest;
				int nextViewIndex = (currentViewIndex + 1) % mWeatherFlipper.getChildCount();

				// The flag is set before the listener call and the transitions, so any gesture
				// during the animation is ignored.
				isFlipping = true;
				mListener.onFlippingFromTo(mSourceWeatherIndex, mDestWeatherIndex);

				WeatherView wView = (WeatherView)mWeatherFlipper.getCurrentView();			
				wView.startTransitionOut();
				// The fade animations must be in place before setDisplayedChild below, since the
				// flipper plays its in and out animations when the displayed child changes.
				setShowNext(mWeatherFlipper, TRANSITION_TYPE_FADE);

				InformationView iView = (InformationView)mInfoFlipper.getCurrentView();
				// This controller's onTransitionEnd runs the second stage once the info view
				// reports that its out transition has ended; the info flipper is not advanced
				// here.
				iView.setTransitionListener(this);
				iView.startTransitionOut();

				mWeatherFlipper.setDisplayedChild(nextViewIndex);
			}
		}
		return isFlipping;
	}

	/**
	 * Mirror of flipToNextView going backward. onTransitionEnd picks the backward slot and
	 * neighbour from isFlipUp, which only onFling sets before calling this.
	 */
	public boolean flipToPreviousView() {

		int count = mStore.getWeatherCount();
		int dest = (mCurrentWeatherIndex - 1 + count) % count;
		// Without cycling, only the wrap from the first weather to the last is refused.
		if (isCycleFlipping || dest != count - 1) {
			if (dest >= 0 && dest < count) {
				int currentViewIndex = mWeatherFlipper.getDisplayedChild();
				int viewCount = mWeatherFlipper.getChildCount();
				int prevViewIndex = (currentViewIndex + viewCount - 1) % viewCount;

				mSourceWeatherIndex = mCurrentWeatherIndex;
				mDestWeatherIndex = dest;

				isFlipping = true;

				mListener.onFlippingFromTo(mSourceWeatherIndex, mDestWeatherIndex);

				WeatherView wView = (WeatherView)mWeatherFlipper.getCurrentView();			
				wView.startTransitionOut();
				setShowPrevious(mWeatherFlipper, TRANSITION_TYPE_FADE);

				InformationView iView = (InformationView)mInfoFlipper.getCurrentView();
				iView.setTransitionListener(this);
				iView.startTransitionOut();

				mWeatherFlipper.setDisplayedChild(prevViewIndex);
			}
		}
		return isFlipping;

	}
	
	/**
	 * Fills all three slots around the displayed child with weathers id-1, id and id+1 (wrapped)
	 * without loading their data, then reports the start and end of the move at once. The
	 * displayed child is not changed, and with one entry all three slots show weather 0.
	 */
	public void flipToViewWithoutTransition (int id) {
		// Builds the ring on first use from weather 0, so the store must hold at least one entry.
		// Each step adds one child to each flipper, so the slot positions of the two flippers line
		// up.
		if (mInfoFlipper.getChildCount() == 0) {
			Weather weather = mStore.getWeatherAtId(0);
			for (int i = 0; i < 3; ++i) {
				InformationView iView = WeatherViewAdapter.getInformationViewOfWeather(mInfoFlipper.getContext(), weather, mDegreeUnit, mWindspeedUnit, mActivity.getMapMode(), mActivity.getTextAppearanceMode());
				WeatherView wView = WeatherViewAdapter.getWeatherViewOfWeather(mWeatherFlipper.getContext(), weather, null, true);
				mInfoFlipper.addView(iView);
				mWeatherFlipper.addView(wView);
			}
		}
		int count = mStore.getWeatherCount();
		if (id >= 0 && id < count) {
			int currentViewIndex = mWeatherFlipper.getDisplayedChild();
			int viewCount = mWeatherFlipper.getChildCount();
			
			int updatedViewIndex = (currentViewIndex + viewCount - 1) % viewCount;
			int updateIndex = (id + count - 1) % count;
			updateWeatherViewAt(count, updatedViewIndex, updateIndex, false);
			
			updatedViewIndex = (currentViewIndex);
			updateIndex = (id);
			updateWeatherViewAt(count, updatedViewIndex, updateIndex, false);
			
			updatedViewIndex = (currentViewIndex + 1) % viewCount;
			updateIndex = (id + 1) % count;
			updateWeatherViewAt(count, updatedViewIndex, updateIndex, false);
			
			mSourceWeatherIndex = mCurrentWeatherIndex;
			mDestWeatherIndex = id;
			mListener.onFlippingFromTo(mSourceWeatherIndex, mDestWeatherIndex);

			// Clears any animation left from an earlier flip; no transition is started here.
			setNullAnimation(mWeatherFlipper);

			mCurrentWeatherIndex = id;
			mListener.onFlippingEndAt(mDestWeatherIndex);
		}
	}

	/**
	 * Animated jump to any index. The slots on both sides of the displayed child are prepared
	 * first. The next slot receives id and becomes the new current view. The previous slot
	 * receives id+1, which in a ring of three is the next neighbour of that new current view. The
	 * flipper always moves forward one slot, whatever isFlipUp says.
	 */
	public void flipToViewAt(int id) {
		// Initialization if there is not any views in the ViewFlipper

		if (mInfoFlipper.getChildCount() == 0) {
			Weather weather = mStore.getWeatherAtId(0);
			for (int i = 0; i < 3; ++i) {
				InformationView iView = WeatherViewAdapter.getInformationViewOfWeather(mInfoFlipper.getContext(), weather, mDegreeUnit, mWindspeedUnit, mActivity.getMapMode(), mActivity.getTextAppearanceMode());
				WeatherView wView = WeatherViewAdapter.getWeatherViewOfWeather(mWeatherFlipper.getContext(), weather, null, true);
				mInfoFlipper.addView(iView);
				mWeatherFlipper.addView(wView);
			}
		}

		int count = mStore.getWeatherCount();

		if (id >= 0 && id < count) {
			int currentViewIndex = mWeatherFlipper.getDisplayedChild();
			int viewCount = mWeatherFlipper.getChildCount();
			int updatedViewIndex = (currentViewIndex + viewCount - 1) % viewCount;
			int offset = id + 1;
			int updateIndex = offset % count;

			updateWeatherViewAt(count, updatedViewIndex, updateIndex, true);

			updatedViewIndex = (currentViewIndex + 1) % viewCount;
			updateIndex = (id);
			updateWeatherViewAt(count, updatedViewIndex, updateIndex, true);

			// Both branches install the same fade animations, so the direction only decides which
			// setter runs.
			if (isFlipUp) {
				setShowNext(mWeatherFlipper, TRANSITION_TYPE_FADE);
			} else {
				setShowPrevious(mWeatherFlipper, TRANSITION_TYPE_FADE);
			}

			InformationView iView = (InformationView)mInfoFlipper.getCurrentView();
			// The second stage is in mFlipToIndexListener. It proceeds only if isFlipping is
			// already true, which this method itself does not set.
			iView.setTransitionListener(mFlipToIndexListener);
			iView.startTransitionOut();

			WeatherView wView = (WeatherView)mWeatherFlipper.getCurrentView();
			wView.startTransitionOut();

			int nextViewIndex = ((currentViewIndex + 1) % viewCount);
			mWeatherFlipper.setDisplayedChild(nextViewIndex);

			mSourceWeatherIndex = mCurrentWeatherIndex;
			mDestWeatherIndex = id;
			mListener.onFlippingFromTo(mSourceWeatherIndex, mDestWeatherIndex);
		} 
	}

	/**
	 * Loads one weather into the same child position of both flippers, so the two flippers must
	 * keep equal child counts and order. Also writes the position text, for example 3/4 for
	 * weather index 2 of 4.
	 */
	private void updateWeatherViewAt (int weatherCount, int viewIndex, int weatherIndex, boolean load) {
		WeatherView view = (WeatherView)mWeatherFlipper.getChildAt(viewIndex);
		InformationView iView = (InformationView)mInfoFlipper.getChildAt(viewIndex);					
		Weather weather = mStore.getWeatherAtId(weatherIndex);
		WeatherViewAdapter.updateWeatherView(mWeatherFlipper.getContext(), weather, view, load);
		
		WeatherViewAdapter.updateInfoView(iView, weather, mDegreeUnit, mWindspeedUnit, mActivity.getMapMode(), mActivity.getTextAppearanceMode() );		

		iView.setWeatherTextWithId(R.id.textview_city_count, (weatherIndex + 1) + "/" + weatherCount);		
	}

	/**
	 * Second stage of flipToViewAt: advances the info flipper one slot, gives the old current slot
	 * the entry before the destination (with 4 entries and dest 0, that is 3), then runs the in
	 * transitions. isFlipping clears and onFlippingEndAt fires only when the new info view reports
	 * the end of its in transition. Any other flags, or no flip in progress, just clear the flag.
	 */
	private TransitionListener mFlipToIndexListener = new TransitionListener() {

		@Override
		public void onTransitionEnd(int flags) {
			if (isFlipping && flags == 0) {
				int currentViewIndex = mInfoFlipper.getDisplayedChild();
				int nextViewIndex = ((currentViewIndex + 1) % mInfoFlipper.getChildCount());

				int count = mStore.getWeatherCount();
				mInfoFlipper.setDisplayedChild(nextViewIndex);

				// The old current view is now the previous neighbour of the destination.
				updateWeatherViewAt(count, currentViewIndex, (mDestWeatherIndex + count - 1) % count, true);

				InformationView iView = (InformationView)mInfoFlipper.getCurrentView();
				iView.setTransitionListener(new TransitionListener() {

					@Override
					public void onTransitionEnd(int flags) {
						// reset animation
						mWeatherFlipper.setInAnimation(null);
						mWeatherFlipper.setOutAnimation(null);
						isFlipping = false;
						mStartTimeNotFling = -1L;
						mListener.onFlippingEndAt(mDestWeatherIndex);							
					}
					@Override
					public void onTransitionStart(int flags) {				
					}
				});

				iView.startTransitionIn();

				WeatherView wView = (WeatherView)mWeatherFlipper.getCurrentView();
				wView.startTransitionIn();

				// The current index changes while the in transitions are still running, so
				// getViewIndex already reports the destination before onFlippingEndAt.
				mCurrentWeatherIndex = mDestWeatherIndex;
			} else {
				isFlipping = false;
			}
		}
		@Override
		public void onTransitionStart(int flags) {
		}

	};

	/**
	 * Does nothing before the ring exists; otherwise the message is shown later, from the view's
	 * message queue.
	 */
	public void showCancelMessageAt (final int id) {
		if (mInfoFlipper.getChildCount() != 0) {			
			ShowCancelMessageTask runnable = new ShowCancelMessageTask(id);
			mInfoFlipper.post(runnable);
		}
	}

	/**
	 * Shows a weather's exception message on every ring slot that currently displays that weather,
	 * waiting out any running flip first.
	 */
	private class ShowCancelMessageTask implements Runnable {

		private int mIndex;

		public ShowCancelMessageTask (int index) {
			mIndex = index;
		}

		@Override
		public void run() {
			// Retries every 600 ms until no flip is running, so the slot mapping below uses the
			// settled current index.
			if (isFlipping) {
				mInfoFlipper.postDelayed(this, 600L);
			} else {
				int count = mStore.getWeatherCount();
				String string = mStore.getWeatherAtId(mIndex).getExceptionMessage();
				if (count > 2) {
					int offset = mIndex - mCurrentWeatherIndex;
					// With more than two entries, slots 0, 1 and 2 stand for current-1, current
					// and current+1. With 4 entries and current 0, index 3 gives (3 - 0 + 1 + 4) %
					// 4 = 0, the previous slot.
					offset = (offset + 1 + count) % count;
					switch (offset) {
					case 0: case 1: case 2:
						showMessageOnView(string, offset);
						break;
					}
				} else {
					switch (count) {
					case 2:
						// With two entries the other weather sits on both sides of the current
						// view, so the message goes to slots 0 and 2.
						int offset = Math.abs(mIndex - mCurrentWeatherIndex);
						if (offset == 1) {
							showMessageOnView(string, 0);
							showMessageOnView(string, 2);
						} else if (offset == 0) {
							showMessageOnView(string, 1);
						} 
						break;
					// A single entry fills all three slots, so each one gets the message.
					case 1:
						if (mIndex == mCurrentWeatherIndex) {								
							for (int i = 0; i < 3; ++i) {
								showMessageOnView(string, i);
							}
						}
						break;
					}
				}
			}

		}

		/**
		 * offset is used directly as the child position in the info flipper.
		 */
		private void showMessageOnView (String string, int offset) {
			InformationView iView = (InformationView)mInfoFlipper.getChildAt(offset);
			iView.stopUpdateAnimation();
			iView.setUpdateText(string);					
		}
	}

	/**
	 * Returns false for index 0, an empty store, or an entry not next to the current one. Removing
	 * the current entry starts a backward flip to the entry before it, finished by
	 * mRemoveViewListener. An adjacent entry only has its slot redrawn in place, without loading,
	 * from store index id wrapped by the count.
	 */
	public boolean removeViewAt(int id) {
		int count = mStore.getWeatherCount();
		int currentViewIndex = mWeatherFlipper.getDisplayedChild();
		int viewCount = mWeatherFlipper.getChildCount();
		if (count > 0 && id != 0) {
			if (id == mCurrentWeatherIndex) {
				int dest = (id - 1 + count) % count;
				if (dest >= 0 && dest < count) {				
					int prevViewIndex = (currentViewIndex + viewCount - 1) % viewCount;

					mSourceWeatherIndex = id;
					mDestWeatherIndex = dest;

					isFlipping = true;

					mListener.onFlippingFromTo(mSourceWeatherIndex, mDestWeatherIndex);

					WeatherView wView = (WeatherView)mWeatherFlipper.getCurrentView();			
					wView.startTransitionOut();
					setShowPrevious(mWeatherFlipper, TRANSITION_TYPE_FADE);

					InformationView iView = (InformationView)mInfoFlipper.getCurrentView();
					iView.setTransitionListener(mRemoveViewListener);
					iView.startTransitionOut();

					mWeatherFlipper.setDisplayedChild(prevViewIndex);				
				}
				// Returns the flag, which is true once the flip has started.
				return isFlipping;
			} else {
				int offset = id - mCurrentWeatherIndex;
				// Offsets are plain differences, so only indexes next to the current one by value
				// are handled.
				if (Math.abs(offset) == 1) {
					int viewIndex = (currentViewIndex + offset + viewCount) % viewCount;
					int updateIndex = id % count;
					updateWeatherViewAt(count, viewIndex, updateIndex, false);
					return true;
				}
			}
			return false;
		} else {
			return false;
		}
	}

	/**
	 * Second stage of removing the current entry. It moves the info flipper back one slot, then
	 * refills the old current slot with the weather now at mSourceWeatherIndex and the slot after
	 * it with the following weather, both wrapped by the count read at this moment. With three
	 * views and displayed child 1, the flipper goes to 0, child 1 gets the source index and child
	 * 2 gets source + 1.
	 */
	private TransitionListener mRemoveViewListener = new TransitionListener() {

		@Override
		public void onTransitionEnd(int flags) {
			if (isFlipping && flags == 0) {
				int currentViewIndex = mInfoFlipper.getDisplayedChild();
				int viewCount = mInfoFlipper.getChildCount();
				int prevViewIndex = (currentViewIndex + viewCount - 1) % viewCount;
				int nextViewIndex = ((currentViewIndex + 1) % viewCount);

				int count = mStore.getWeatherCount();
				mInfoFlipper.setDisplayedChild(prevViewIndex);

				int updateIndex = mSourceWeatherIndex % count;
				updateWeatherViewAt(count, currentViewIndex, updateIndex, true);

				updateIndex = (mSourceWeatherIndex + 1) % count;
				updateWeatherViewAt(count, nextViewIndex, updateIndex, true);


				InformationView iView = (InformationView)mInfoFlipper.getCurrentView();
				iView.setTransitionListener(new TransitionListener() {

					@Override
					public void onTransitionEnd(int flags) {
						// reset animation
						mWeatherFlipper.setInAnimation(null);
						mWeatherFlipper.setOutAnimation(null);
						isFlipping = false;
						mStartTimeNotFling = -1L;
						// The removal is reported just before the end of the flip, and both are
						// reported after the new info view's in transition ends.
						mListener.onViewRemovedAt(mSourceWeatherIndex);
						mListener.onFlippingEndAt(mDestWeatherIndex);
					}
					@Override
					public void onTransitionStart(int flags) {				
					}

				});

				iView.startTransitionIn();


				WeatherView wView = (WeatherView)mWeatherFlipper.getCurrentView();
				wView.startTransitionIn();

				mCurrentWeatherIndex = mDestWeatherIndex;

			} else {
				isFlipping = false;
			}
		}
		@Override
		public void onTransitionStart(int flags) {
		}
	};

	/**
	 * Passes every event to the gesture detector and returns its result as the consumed flag.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return mGestureDetector.onTouchEvent(event);
	}

	/**
	 * Returning true on down lets the detector go on to deliver scroll and fling for the same
	 * gesture.
	 */
	@Override
	public boolean onDown(MotionEvent e) {
		return true;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {

		// Ignored flings are timed: the first stores a timestamp, and a later one more than 1500
		// ms on posts a rebuild. The rebuild needs isFlipping false, while entry here needs
		// isFlipping true or an empty info flipper, so the rebuild runs only while the info
		// flipper is empty.
		if (isFlipping || mInfoFlipper.getChildCount() == 0) {
			if (mStartTimeNotFling == -1) {
				mStartTimeNotFling = System.currentTimeMillis();
			} else {
				long delayed = System.currentTimeMillis() - mStartTimeNotFling;
				Log.e(TAG, "delayed : " + delayed);
				if (delayed > 1500L && !isFlipping) {
					mInfoFlipper.post(new Runnable() {

						@Override
						public void run() {
							// Trims each flipper to three children by dropping the oldest, then
							// refills the ring around the current index without animation.
							while (mWeatherFlipper.getChildCount() > 3) {
								Log.e(TAG, "remove view of weather flipper");
								mWeatherFlipper.removeViewAt(0);
							}
							
							while (mInfoFlipper.getChildCount() > 3) {
								Log.e(TAG, "remove view of info flipper");
								mInfoFlipper.removeViewAt(0);
							}
							flipToViewWithoutTransition(mCurrentWeatherIndex);
							mStartTimeNotFling = -1L;
						}						
					});
				}
			}
			return true;
		}
		// Screen y grows downward, so a negative velocity is an upward fling, which goes to the
		// next entry. With threshold 300, a velocityY of -450 flips forward; with threshold 600 it
		// does nothing.
		isFlipUp = velocityY < 0;
		boolean isFlip = Math.abs(velocityY) > mFlingThreshold;
		if(isFlip) {
			mStartTimeNotFling = -1L;
			long time = System.currentTimeMillis();
			if (isFlipUp) {
				flipToNextView();
			}else {
				flipToPreviousView();
			}
			long endTime = System.currentTimeMillis();
			Log.e("debug", "fling flip time : " + (endTime - time));
		}
		return true;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		if (isFlipping || mInfoFlipper.getChildCount() == 0) {
			return true;
		}

		int x = (int)e2.getX();
		int y = (int)e2.getY();
		// Check if the touch point is inside the scroll area and the move is small
		double norm = Math.sqrt(Math.pow(distanceX, 2) + Math.pow(distanceY, 2));
		// Forwards only short moves that end inside mScrollArea. Distances of 30 and 40 give a
		// norm of 50 and are dropped; 30 and 39 give about 49.2 and are passed on.
		if (!mScrollArea.contains(x, y) || isFlipping || norm >= 50) {
			return true;
		}
		mListener.onPressedMoving(distanceX, distanceY);
		return true;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return true;
	}

	/**
	 * Second stage of flipToNextView and flipToPreviousView, running when the current info view
	 * ends its out transition; nothing happens unless a flip is in progress and flags is 0.
	 */
	@Override
	public void onTransitionEnd(int flags) {
		if (isFlipping) {
			if (flags == 0) {

				int currentViewIndex = mInfoFlipper.getDisplayedChild();
				int viewCount = mInfoFlipper.getChildCount();
				// Moves one slot in the fling direction and picks the slot on the far side of the
				// new current view. With 3 views and displayed child 0, an upward flip shows 1 and
				// refills 2; a downward one shows 2 and refills 1.
				int nextViewIndex = (currentViewIndex + (isFlipUp ? 1 : viewCount - 1)) % viewCount;
				int indexToUpdate = (currentViewIndex + (isFlipUp ? viewCount - 1 : 1)) % viewCount;

				mInfoFlipper.setDisplayedChild(nextViewIndex);


				int count = mStore.getWeatherCount();			

				// After an upward flip, the far view gets the weather after the destination.
				// Otherwise it gets the one before the destination. Both wrap. With count 4, going
				// up to dest 3 loads 0; going down to dest 0 loads 3.
				int index = isFlipUp ? (mDestWeatherIndex + (isFlipUp ? 1 : count - 1)) % count : ((mDestWeatherIndex + (isFlipUp ? 1 : count - 1)) % count);

				updateWeatherViewAt(count, indexToUpdate, index, true);				

				InformationView iView = (InformationView)mInfoFlipper.getCurrentView();
				iView.setTransitionListener(new TransitionListener() {

					@Override
					public void onTransitionEnd(int flags) {
						// When the animation of transitionIn of InformationView finished.
						mWeatherFlipper.setInAnimation(null);
						mWeatherFlipper.setOutAnimation(null);						
						isFlipping = false;
						mStartTimeNotFling = -1L;
						mListener.onFlippingEndAt(mDestWeatherIndex);
					}

					@Override
					public void onTransitionStart(int flags) {
					}
				});
				iView.startTransitionIn();

				WeatherView wView = (WeatherView)mWeatherFlipper.getCurrentView();
				wView.startTransitionIn();
				// Updated as the in transitions start, so any read of getViewIndex during them
				// already sees the destination.
				mCurrentWeatherIndex = mDestWeatherIndex;
			}
		}
	}

	@Override
	public void onTransitionStart(int flags) {
	}

	/**
	 * When type is TRANSITION_TYPE_FADE both directions use the fade pair; only
	 * TRANSITION_TYPE_FLIP differs between next and previous.
	 */
	public void setShowNext(ViewFlipper flipper, int type) {
		if (type == TRANSITION_TYPE_FADE) {
			setFadeOutAndFadeIn(flipper, this);
		} else if (type == TRANSITION_TYPE_FLIP){
			setFlipUp(flipper, this);
		}
	}

	public void setShowPrevious(ViewFlipper flipper, int type) {
		if (type == TRANSITION_TYPE_FADE) {
			setFadeOutAndFadeIn(flipper, this);
		} else if (type == TRANSITION_TYPE_FLIP){
			setFlipDown(flipper);
		}
	}

	/**
	 * Loads fresh slide animations on each call, unlike the cached ones below, and listens only on
	 * the in animation.
	 */
	public void setFlipDown (ViewFlipper flipper) {

		Animation slideDownin = AnimationUtils.loadAnimation(flipper.getContext(), R.anim.top_down_animation);
		slideDownin.setAnimationListener(this);
		flipper.setInAnimation(slideDownin);
		Animation slideDownout = AnimationUtils.loadAnimation(flipper.getContext(), R.anim.bottom_down_animation);
		flipper.setOutAnimation(slideDownout);
	}

	/**
	 * The shared animations are set on the flipper only when its in animation is not already the
	 * cached one. The listener is replaced on every call, so the most recent caller gets the end
	 * event for every flipper using these animations.
	 */
	public static void setFlipUp (ViewFlipper flipper, AnimationListener listener) {

		if (sFlipUpInAnim == null) {
			sFlipUpInAnim = AnimationUtils.loadAnimation(flipper.getContext(), R.anim.bottom_up_animation);
		}
		if (sFlipUpOutAnim == null) {
			sFlipUpOutAnim = AnimationUtils.loadAnimation(flipper.getContext(), R.anim.top_up_animation);
		}
		if (flipper.getInAnimation() != sFlipUpInAnim) {
			flipper.setInAnimation(sFlipUpInAnim);
			flipper.setOutAnimation(sFlipUpOutAnim);
		}
		sFlipUpInAnim.setAnimationListener(listener);
	}


	/**
	 * Same caching as setFlipUp, but the listener sits on the out animation, so onAnimationEnd
	 * fires when the outgoing view has faded.
	 */
	public static void setFadeOutAndFadeIn (ViewFlipper flipper, AnimationListener listener) {
		if (sFadeOutAnim == null) {
			sFadeOutAnim = AnimationUtils.loadAnimation(flipper.getContext(), R.anim.update_out_animation);
		}
		if (sFadeInAnim == null) {
			sFadeInAnim = AnimationUtils.loadAnimation(flipper.getContext(), R.anim.update_in_animation);
		}
		if (flipper.getInAnimation() != sFadeInAnim) {
			flipper.setOutAnimation(sFadeOutAnim);
			flipper.setInAnimation(sFadeInAnim);
		}
		sFadeOutAnim.setAnimationListener(listener);
	}

	public void setNullAnimation (ViewFlipper flipper) {
		flipper.setOutAnimation(null);
		flipper.setInAnimation(null);
	}

	/**
	 * Starts the in transition of the weather view at child position 1, not of the displayed
	 * child.
	 */
	@Override
	public void onAnimationEnd(Animation animation) {
		WeatherView wView = (WeatherView)mWeatherFlipper.getChildAt(1);
		wView.startTransitionIn();
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}

	@Override
	public void onAnimationStart(Animation animation) {
	}
}
