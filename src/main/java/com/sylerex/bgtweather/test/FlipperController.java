/*
 * Keeps two ViewFlippers, one of weather views and one of information views, as a three-slot
 * window over a WeatherStore: child 0 shows the entry before the current one, child 1 the current
 * entry at mViewIndex, and child 2 the entry after it, with store indices wrapping modulo the
 * store count. A vertical fling, a jump to an index or the removal of the shown entry adds a
 * fourth child pair on the side being entered and animates toward the destination. When the shown
 * information view reports the end of its outgoing transition, the destination transitions in and
 * a task posted 610 ms later drops the pair left behind, so the window is back to three children
 * with the shown entry at child 1. The isFlipping flag, set when an animated flip starts, makes
 * flings and scrolls return early until a removal task or a later transition callback clears it.
 * The FlipListener hears the start and end of each flip, removals, and small press-drags inside a
 * fixed rectangle.
 */
package com.sylerex.bgtweather.test;

import android.graphics.Rect;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ViewFlipper;

import com.sylerex.bgtweather.MainActivity;
import com.sylerex.bgtweather.R;
import com.sylerex.bgtweather.accuweather.WeatherViewAdapter;
import com.sylerex.bgtweather.service.Weather;
import com.sylerex.bgtweather.service.database.WeatherStore;
import com.sylerex.bgtweather.weatherview.InformationView;
import com.sylerex.bgtweather.weatherview.WeatherView;

/**
 * Acts as touch listener, as gesture listener for its own GestureDetector, as transition listener
 * for the information views and as animation listener for the flipper animations, so all the
 * callbacks below share the fields of one instance.
 */
public class FlipperController implements View.OnTouchListener, GestureDetector.OnGestureListener, InformationView.TransitionListener, Animation.AnimationListener{
	
	/**
	 * Select the animation pair in setShowNext and setShowPrevious: flip uses the slide
	 * animations, fade uses the update fade pair.
	 */
	public static final int TRANSITION_TYPE_FLIP = 1;
	public static final int TRANSITION_TYPE_FADE = 2;
	/**
	 * Fling speed thresholds for setFlingThreshold; a fling counts only when its absolute vertical
	 * speed is above the threshold.
	 */
	public static final int FLING_THRESHOLD_OF_MAPVIEW = 600;
	public static final int FLING_THRESHOLD_OF_DEFAULT = 300;

	private static final int TRACK_FLIPPING_STATE = 1; 

	private static final String TAG = "bgtWeather.TouchListener";
	/**
	 * Fixed to fade, so every transition this class starts uses the shared fade pair, whose
	 * outgoing animation carries the listener.
	 */
	private final int TRANSITION_TYPE = TRANSITION_TYPE_FADE;
	/**
	 * Area, in the touched view's coordinates, where small scroll steps are reported as
	 * press-drags; shared by all instances.
	 */
	private static final Rect mScrollArea = new Rect(60, 160, 260, 440);
	
	/**
	 * Loaded lazily by the static setters and shared by all flippers and controllers; each setter
	 * call reattaches its listener, so the most recent caller receives the animation callbacks.
	 */
	private static Animation sFlipUpInAnim = null;
	private static Animation sFlipUpOutAnim = null;
	private static Animation sFadeOutAnim = null;
	private static Animation sFadeInAnim = null;

	/**
	 * Callbacks as a flip runs them: onFlippingFromTo when a transition starts, onFlippingEndAt
	 * once the leftover child pair is dropped, onViewRemovedAt when a removal is applied, and
	 * onPressedMoving for each small scroll step.
	 */
	public interface FlipListener{
		public void onFlippingEndAt(int index);
		public void onFlippingFromTo(int sourceIndex, int destIndex);
		public void onPressedMoving(float dX, float dY);
		public void onViewRemovedAt(int index);
	}

	private GestureDetector mGestureDetector;
	private FlipListener mListener;
	private ViewFlipper mWeatherFlipper;
	private ViewFlipper mInfoFlipper;
	private MainActivity mActivity;

	private WeatherStore mStore;
	/**
	 * Store index of the entry shown at child 1; children 0 and 2 hold its wrapped neighbours.
	 */
	private int mViewIndex;

	private boolean isFlipUp;
	/**
	 * When false, a flip that would wrap past either end of the store is refused.
	 */
	private boolean isCycleFlipping = true;
	/**
	 * Set when an animated flip starts; while it is true onFling and onScroll return without
	 * acting.
	 */
	private volatile boolean isFlipping = false;
	private volatile boolean isRemoving = false;
	
	/**
	 * Child position the flip lands on: 2 after a next flip or a jump, 1 after a previous flip,
	 * because that flip inserts at 0 and pushes the destination to 1.
	 */
	private int mDestIndex;
	/**
	 * Store indices passed to the listener when a flip starts and ends; the source is also what
	 * onViewRemovedAt reports.
	 */
	private int mSourceWeatherIndex;
	private int mDestWeatherIndex;
	
	private int mDegreeUnit;
	private int mWindspeedUnit;
	
	/**
	 * Minimum absolute vertical fling speed; starts equal to FLING_THRESHOLD_OF_DEFAULT.
	 */
	private int mFlingThreshold = 300;
	
	/**
	 * Set by removeViewAt when the shown entry was removed; it makes the next flip land on the
	 * entry that slid into mViewIndex and drop the removed pair afterwards.
	 */
	private boolean isToRemoveViewAfterTransition;
	/**
	 * Child position dropped after the transition, read when the transition-end callback posts its
	 * removal task.
	 */
	private int mIndexToRemove;
	
	private boolean mOldState = false;
	
	private boolean isNotSafe = false;
	
	private long mTrackStartTime = 0;
	private long mTrackingDuration = 0;
	
	/**
	 * Time of the first fling ignored since the last flip or trim; -1 while none is pending.
	 */
	private long mStartTimeNotFling = -1;

	/**
	 * The gesture detector is built on the weather flipper's context with this instance as
	 * listener, so flings and scrolls arrive only once this object is registered as a view's touch
	 * listener.
	 */
	public FlipperController(MainActivity activity, ViewFlipper weatherFlipper, ViewFlipper infoFlipper, FlipListener listener, WeatherStore store){
		this.mActivity = activity;
		isCycleFlipping = true;
		isFlipping = false;
		isToRemoveViewAfterTransition = false;
		
		this.mWeatherFlipper = weatherFlipper;
		this.mInfoFlipper = infoFlipper;
		this.mListener = listener;
		mGestureDetector = new GestureDetector(mWeatherFlipper.getContext(), this);
		this.mStore = store;
	}
	
	public void resume(){
	}
	
	public void pause(){
	}

	/**
	 * Pushes the activity's current map mode and text appearance to information children 0 to 2,
	 * so it expects the flipper to hold at least three children.
	 */
	public void updateInfoViewAppearance(){
		InformationView iView;
		for(int i = 0; i < 3; i++){
			iView = (InformationView) mInfoFlipper.getChildAt(i);
			iView.setViewMode(mActivity.getMapMode());
			iView.setTextViewAppearance(mActivity.getTextAppearanceMode());
		}
	}

	/**
	 * Stores the units for later views and re-renders the three existing information views. Child
	 * i shows store entry (mViewIndex + i - 1) wrapped by count: with mViewIndex 0 and four
	 * entries, children 0, 1, 2 show entries 3, 0, 1.
	 */
	public void setUnit(int degreeUnit, int windspeedUnit) {
		this.mDegreeUnit = degreeUnit;
		this.mWindspeedUnit = windspeedUnit;

		if (mInfoFlipper.getChildCount() > 0) {
			int count = mStore.getWeatherCount();
			int index;
			Weather weather;
			InformationView view;
			for (int i = 0; i < 3; i++) {
				index = (mViewIndex + i - 1 + count) % count;
				weather = mStore.getWeatherAtId(index);
				view = (InformationView) mInfoFlipper.getChildAt(i);
				view.setTemperatureByDegreeUnit(weather, mDegreeUnit, mWindspeedUnit);
			}
		}
	}

	/**
	 * Flips with animation to the store's last entry, so the store must already hold the new
	 * weather when this is called.
	 */
	public void addWeather(Weather weather){
		int count = mStore.getWeatherCount();
		flipToViewAt(count - 1);
	}

	public void updateWeatherAt(int index, int count){
		// Maps a store index to a window slot: 0 for the previous entry, 1 for the current, 2 for
		// the next; any other result is off screen and nothing happens. Example: mViewIndex 3,
		// count 5, index 4 gives 7 % 5 = 2, the next slot.
		int i = (index - mViewIndex + 1 + count) % count;
		// With a single entry the formula gives 0, so the current entry is forced to slot 1 and
		// takes the flip path.
		if(count == 1 && index == 0){
			i = 1;
		}
		Log.d(TAG, "i : " + i + ", view index : " + mViewIndex);
		switch(i){
		// The shown entry is redrawn through a full animated flip to itself, since index equals
		// mViewIndex here.
		case 1:
			flipToViewAt(index);
			break;
		case 0:
		case 2:
			Weather weather = mStore.getWeatherAtId(index);
			WeatherView view = (WeatherView) mWeatherFlipper.getChildAt(i);
			// The adapter may return the passed view updated in place or a new view; only a new
			// view replaces the child, at the same position.
			WeatherView wView = WeatherViewAdapter.getWeatherViewOfWeather(mWeatherFlipper.getContext(), weather, view, true);
			if(view != wView){
				mWeatherFlipper.removeViewAt(i);
				mWeatherFlipper.addView(wView, i);
			}
			InformationView iView = (InformationView) mInfoFlipper.getChildAt(i);
			WeatherViewAdapter.updateInfoView(iView, weather, mDegreeUnit, mWindspeedUnit, 
					mActivity.getMapMode(), mActivity.getTextAppearanceMode());
			iView.stopUpdateAnimation();
			break;
		}
	}

	/**
	 * Refreshes whichever of the three slots shows index, the current one included, without any
	 * flip and with load passed as false to the adapter; the slot mapping matches updateWeatherAt.
	 */
	public void updateWeatherWithoutTransition(int index){
		int count = mStore.getWeatherCount();
		int i = (index - mViewIndex + 1 + count) % count;
		switch(i){
		case 0:
		case 1:
		case 2:
			Weather weather = mStore.getWeatherAtId(index);
			WeatherView view = (WeatherView) mWeatherFlipper.getChildAt(i);
			WeatherView wView = WeatherViewAdapter.getWeatherViewOfWeather(mWeatherFlipper.getContext(), weather, view, false);
			if(wView != view){
				mWeatherFlipper.removeViewAt(i);
				mWeatherFlipper.addView(wView, i);
			}
			InformationView iView = (InformationView) mInfoFlipper.getChildAt(i);
			WeatherViewAdapter.updateInfoView(iView, weather, mDegreeUnit, mWindspeedUnit, 
					mActivity.getMapMode(), mActivity.getTextAppearanceMode());
			break;
		}
	}

	public void setViewIndex(int index){
		this.mViewIndex = index;
	}

	public int getViewIndex(){
		return this.mViewIndex;
	}

	public boolean isFlipping(){
		return isFlipping;
	}

	public boolean isCycleFlipping(){
		return isCycleFlipping;
	}

	public void setCycleFlipping(boolean cycle){
		this.isCycleFlipping = cycle;
	}
	
	public void setFlingThreshold(int velocity){
		this.mFlingThreshold = velocity;
	}
	
	public boolean isToRemoveViewAfterTransition(){
		return isToRemoveViewAfterTransition;
	}

	public boolean isRemoving(){
		return this.isRemoving;
	}

	/**
	 * Rewrites the slots of two store indices crosswise: the slot that showed source takes the
	 * store's entry at target, and the slot that showed target takes the entry at source. Slots
	 * are computed as in updateWeatherAt, and positions 3 and above are off screen and skipped.
	 */
	public void swapView(int source, int target){
		int count = mStore.getWeatherCount();
		int sIndex = (source - mViewIndex + count + 1) % count;
		int tIndex = (target - mViewIndex + count + 1) % count;
		Weather tWeather, sWeather; 
		InformationView siView, tiView; 
		WeatherView view1 = null, view2 = null;
		if(sIndex < 3 || tIndex < 3){
			if(sIndex < 3){
				tWeather = mStore.getWeatherAtId(target);
				siView = (InformationView) mInfoFlipper.getChildAt(sIndex);
				WeatherViewAdapter.updateInfoView(siView, tWeather, mDegreeUnit, mWindspeedUnit, mActivity.getMapMode(), mActivity.getTextAppearanceMode());
				view1 = (WeatherView) mWeatherFlipper.getChildAt(sIndex);
				// The old child is removed before the adapter call and the result is added back at
				// the same position, whether it is a new view or the same one.
				mWeatherFlipper.removeViewAt(sIndex);
				WeatherView swView1 = WeatherViewAdapter.getWeatherViewOfWeather(mWeatherFlipper.getContext(), tWeather, view1, true);
				mWeatherFlipper.addView(swView1, sIndex);
				// A reused view must not be unloaded, so its reference is dropped; replaced views
				// are unloaded only after both slots are refilled.
				if(swView1 == view1){
					view1 = null;
				}
			}

			if(tIndex < 3){
				sWeather = mStore.getWeatherAtId(source);
				tiView = (InformationView) mInfoFlipper.getChildAt(tIndex);
				WeatherViewAdapter.updateInfoView(tiView, sWeather, mDegreeUnit, mWindspeedUnit, mActivity.getMapMode(), mActivity.getTextAppearanceMode());
				view2 = (WeatherView) mWeatherFlipper.getChildAt(tIndex);
				mWeatherFlipper.removeViewAt(tIndex);
				WeatherView twView1 = WeatherViewAdapter.getWeatherViewOfWeather(mWeatherFlipper.getContext(), sWeather, view2, true);
				mWeatherFlipper.addView(twView1, tIndex);
				if(twView1 == view2){
					view2 = null;
				}
			}
			if(view1 != null){
				view1.unloadPlugin();
			}
			if(view2 != null){
				view2.unloadPlugin();
			}
		}
	}

	/**
	 * Starts an animated flip to the entry after mViewIndex and returns whether a flip started. A
	 * fourth pair for the entry after the destination is appended at child 3, the flip lands on
	 * child 2, and onTransitionEnd later posts removal of child 0, which shifts the destination
	 * down to 1.
	 */
	public boolean flipToNextView(){
		int count = mStore.getWeatherCount();
		int dest = (mViewIndex + 1) % count;
		// After the shown entry was removed from the store, the following entry has moved down
		// into mViewIndex, so that index is the destination.
		if(isToRemoveViewAfterTransition){
			dest = mViewIndex;
		}
		// Without cycling, landing on entry 0 means wrapping from the last entry, so the flip is
		// refused.
		if(!isCycleFlipping && dest == 0){
			return false;
		}else{
			int next = (dest + 1) % count;
			Weather weather = mStore.getWeatherAtId(next);
			WeatherView view = WeatherViewAdapter.getWeatherViewOfWeather(mWeatherFlipper.getContext(), weather, null, true);
			mWeatherFlipper.addView(view);
			InformationView iView = 
				WeatherViewAdapter.getInformationViewOfWeather(mInfoFlipper.getContext(), 
															   weather, 
															   mDegreeUnit, 
															   mWindspeedUnit, 
															   mActivity.getMapMode(), 
															   mActivity.getTextAppearanceMode());
			mInfoFlipper.addView(iView);
			if(dest >= 0 && dest < count){
				// From here the flip is committed: the outgoing weather view starts its
				// transition, the flipper animations are set, and the information view's outgoing
				// transition begins with this instance as listener so that onTransitionEnd
				// continues the flip.
				isFlipping = true;
				mSourceWeatherIndex = mViewIndex;
				mDestWeatherIndex = dest;
				mDestIndex = 2;
				mListener.onFlippingFromTo(mSourceWeatherIndex, mDestWeatherIndex);
				((WeatherView) mWeatherFlipper.getCurrentView()).startTransitionOut();
				if(isFlipUp){
					setShowNext(mWeatherFlipper, TRANSITION_TYPE);
				}else{
					setShowPrevious(mWeatherFlipper, TRANSITION_TYPE);
				}
				// Child 1 is still the shown information view, since the new pair was appended
				// after it.
				InformationView currentInfoView = (InformationView) mInfoFlipper.getChildAt(1);
				currentInfoView.setTransitionListener(this);
				currentInfoView.startTransitionOut();
				// Only the weather flipper switches now; the information flipper switches in
				// onTransitionEnd once the outgoing transition is over.
				mWeatherFlipper.setDisplayedChild(mDestIndex);
			}
		    return isFlipping;
		}
	}

	/**
	 * Mirror of flipToNextView: the entry before the destination is inserted at child 0, pushing
	 * the destination to child 1 and the shown pair to 2, and onTransitionEnd later drops child 3,
	 * the old next entry. Example with count 5 and mViewIndex 2: dest is 1, entry 0 is inserted,
	 * the children show 0, 1, 2, 3, and the pair for entry 3 is dropped.
	 */
	public boolean flipToPreviousView(){
		int count = mStore.getWeatherCount();
		int dest = (mViewIndex - 1 + count) % count;
		// Without cycling, a flip that would wrap from index 0 to the last entry is refused. After
		// the last entry was removed, mViewIndex equals count and the flip back is no wrap.
		if(!isCycleFlipping && mViewIndex == 0){
			return false;
		}else{
			int previous = (dest - 1 + count) % count;
			Weather weather = mStore.getWeatherAtId(previous);
			WeatherView view = WeatherViewAdapter.getWeatherViewOfWeather(mWeatherFlipper.getContext(), weather, null, true);
			InformationView iView = WeatherViewAdapter.getInformationViewOfWeather(mInfoFlipper.getContext(), 
																				   weather, 
																				   mDegreeUnit, 
																				   mWindspeedUnit, 
																				   mActivity.getMapMode(), 
																				   mActivity.getTextAppearanceMode());
			mWeatherFlipper.addView(view, 0);
			mInfoFlipper.addView(iView, 0);
			if(dest >= 0 && dest < count){
				isFlipping = true;
				mSourceWeatherIndex = mViewIndex;
				mDestWeatherIndex = dest;
				mDestIndex = 1;
				mListener.onFlippingFromTo(mSourceWeatherIndex, mDestWeatherIndex);
				((WeatherView) mWeatherFlipper.getCurrentView()).startTransitionOut();
				if(isFlipUp){
					setShowNext(mWeatherFlipper, TRANSITION_TYPE);
				}else{
					setShowPrevious(mWeatherFlipper, TRANSITION_TYPE);
				}
				// The shown information view moved from child 1 to 2 because of the insertion at
				// 0.
				InformationView currentInfoView = (InformationView) mInfoFlipper.getChildAt(2);
				currentInfoView.setTransitionListener(this);
				currentInfoView.startTransitionOut();
				mWeatherFlipper.setDisplayedChild(mDestIndex);
			}
		    return isFlipping;
		}
	}
	
	/**
	 * Jumps to index at once, without animation and without setting isFlipping: slots 2 and 0 are
	 * refilled with index and its predecessor, the successor is appended at 3, and the old current
	 * pair at 1 is unloaded and removed so the target moves down to 1. Both listener callbacks are
	 * made within this call.
	 */
	public void flipToViewWithoutTransition(int index){
		int count = mStore.getWeatherCount();
		if(index >= 0 && index < count){
			int indexToPrepare = index;
			int viewIndex = 2;
			updateWeatherViewAt(count, viewIndex, indexToPrepare, false);
			indexToPrepare = (index - 1 + count) % count;
			viewIndex = 0;
			updateWeatherViewAt(count, viewIndex, indexToPrepare, false);
            int next = (index + 1) % count;
			Weather weather = mStore.getWeatherAtId(next);
			WeatherView view = WeatherViewAdapter.getWeatherViewOfWeather(mWeatherFlipper.getContext(), weather, null, true);
			mWeatherFlipper.addView(view);
			InformationView iView = 
				WeatherViewAdapter.getInformationViewOfWeather(mInfoFlipper.getContext(), 
															   weather, 
															   mDegreeUnit, 
															   mWindspeedUnit, 
															   mActivity.getMapMode(), 
															   mActivity.getTextAppearanceMode());
			mInfoFlipper.addView(iView);
			mSourceWeatherIndex = mViewIndex;
			mDestWeatherIndex = index;
			mListener.onFlippingFromTo(mSourceWeatherIndex, mDestWeatherIndex);
			
			// Child 1 is removed below and the target at 2 moves into its place, so child 1 is
			// the one to show.
			mWeatherFlipper.setDisplayedChild(1);
			mInfoFlipper.setDisplayedChild(1);

			WeatherView view1 = (WeatherView) mWeatherFlipper.getChildAt(1);
			view1.unloadPlugin();
			mWeatherFlipper.removeViewAt(1);
			mInfoFlipper.removeViewAt(1);
			// Clears the flipper animations so later child changes are not animated until a flip
			// sets them again.
			setNullAnimation(mWeatherFlipper);
			mViewIndex = index;
			mListener.onFlippingEndAt(mDestWeatherIndex);
		}
	}

	/**
	 * Animated jump to any index: slots 2 and 0 are refilled with the target and its predecessor,
	 * the successor is appended at 3, and the flip lands on child 2; mFlipToIndexListener then
	 * posts removal of child 1, the pair shown before the jump.
	 */
	public void flipToViewAt(int index){
		// On an empty information flipper, three child pairs all showing entry 0 are built first,
		// so the slot logic below has children to refill.
		if(mInfoFlipper.getChildCount() == 0){
			Weather weather = mStore.getWeatherAtId(0);
			for(int i = 0; i < 3; i++){
			    InformationView iView = WeatherViewAdapter.getInformationViewOfWeather(mInfoFlipper.getContext(), 
			                                                                           weather, 
			                                                                           mDegreeUnit, 
			                                                                           mWindspeedUnit, 
			                                                                           mActivity.getMapMode(), 
			                                                                           mActivity.getTextAppearanceMode());
			    WeatherView wView = WeatherViewAdapter.getWeatherViewOfWeather(mWeatherFlipper.getContext(), 
			                                                                   weather, 
			                                                                   null, 
			                                                                   true);
				mInfoFlipper.addView(iView);
				mWeatherFlipper.addView(wView);
			}
		}
		int count = mStore.getWeatherCount();
		if(index >= 0 && index < count){
		    // Set before the slots are refilled, so flings and scrolls that arrive meanwhile
		    // return early.
		    isFlipping = true;
		    int indexToPrepare = index;
		    int viewIndex = 2;
		    updateWeatherViewAt(count, viewIndex, indexToPrepare, true);
		    updateWeatherViewAt(count, 0, ((index - 1 + count) % count), true);

		    Weather weather = mStore.getWeatherAtId((index + 1) % count);
		    WeatherView view = WeatherViewAdapter.getWeatherViewOfWeather(mWeatherFlipper.getContext(), weather, null, true);
		    mWeatherFlipper.addView(view);
		    InformationView iView = WeatherViewAdapter.getInformationViewOfWeather(mInfoFlipper.getContext(), 
		                                                                           weather, 
		                                                                           mDegreeUnit, 
		                                                                           mWindspeedUnit, 
		                                                                           mActivity.getMapMode(), 
		                                                                           mActivity.getTextAppearanceMode());
		    mInfoFlipper.addView(iView);
		    // Child 1 holds the entry shown before the jump; once it is dropped the target at 2
		    // moves down to 1.
		    mIndexToRemove = 1;
		    mDestIndex = 2;
		    mSourceWeatherIndex = mViewIndex;
		    mDestWeatherIndex = index;
		    mListener.onFlippingFromTo(mSourceWeatherIndex, mDestWeatherIndex);
		    WeatherView currentWeatherView = (WeatherView) mWeatherFlipper.getCurrentView();
		    currentWeatherView.startTransitionOut();
		    if(isFlipUp){
		        setShowNext(mWeatherFlipper, TRANSITION_TYPE);
		    }else{
		        setShowPrevious(mWeatherFlipper, TRANSITION_TYPE);
		    }
		    InformationView currentInfoView = (InformationView) mInfoFlipper.getCurrentView();
		    // The jump listener ends the flip by dropping mIndexToRemove and does not read
		    // isToRemoveViewAfterTransition.
		    currentInfoView.setTransitionListener(mFlipToIndexListener);
		    currentInfoView.startTransitionOut();
		    mWeatherFlipper.setDisplayedChild(mDestIndex);
		}
	}

	/**
	 * Points the child pair at viewIndex to store entry index: the weather view is reused or
	 * replaced as the adapter decides, the information view is refreshed, and its counter reads
	 * the 1-based position, so index 2 of 5 entries shows 3/5.
	 */
	private void updateWeatherViewAt(int weatherCount, int viewIndex, int index,
                                     boolean load) {
	    Weather weather = mStore.getWeatherAtId(index);
	    WeatherView view2delete = (WeatherView) mWeatherFlipper.getChildAt(viewIndex);
	    WeatherView view = WeatherViewAdapter.getWeatherViewOfWeather(mWeatherFlipper.getContext(), 
	                                                                  weather, 
	                                                                  view2delete, 
	                                                                  load);
	    if(view != view2delete){
	        mWeatherFlipper.removeViewAt(viewIndex);
	        mWeatherFlipper.addView(view, viewIndex);
	    }
	    InformationView iView = (InformationView) mInfoFlipper.getChildAt(viewIndex);
	    WeatherViewAdapter.updateInfoView(iView, weather, mDegreeUnit, mWindspeedUnit, 
	                                      mActivity.getMapMode(), mActivity.getTextAppearanceMode());
        iView.setWeatherTextWithId(R.id.textview_city_count, 
                                   (index + 1) + "/" + weatherCount);
    }

    /**
     * Shows the stored exception message of entry index on the slots that display it; during a
     * flip the task runs 600 ms later instead of immediately.
     */
    public void showCancelMessageAt(int index){
		if(mInfoFlipper.getChildCount() == 0) return;
		ShowCancelMessageTask task = new ShowCancelMessageTask(index);
		if(isFlipping){
			mInfoFlipper.postDelayed(task, 600);
		}else{
			task.run();
		}
	}

	/**
	 * Updates the window after the store entry at index was removed, with count read as the store
	 * size after removal. Removing the shown entry starts an animated flip away from it and
	 * returns whether that flip started; any other index refreshes neighbour slots at once, and
	 * the result is false when no views exist yet.
	 */
	public boolean removeViewAt(int index){
		boolean result = true;
		isToRemoveViewAfterTransition = false;
		// Recorded before any flip so onViewRemovedAt reports the index that was shown when the
		// removal happened.
		this.mSourceWeatherIndex = mViewIndex;
		int count = mStore.getWeatherCount();
		if(index == mViewIndex && count > 0){
			isToRemoveViewAfterTransition = true;
			// mViewIndex equals count only when the removed entry was the last, so the flip goes
			// back to the new last entry and the removed pair sits at child 2 after the insertion
			// at 0. Otherwise the next entry has moved into mViewIndex and the removed pair stays
			// at child 1 after the append.
			if(index == count)
			{
				isFlipUp = false;
				mIndexToRemove = 2;
				result = flipToPreviousView();
			}else{
				isFlipUp = true;
				mIndexToRemove = 1;
				result = flipToNextView();
			}
			this.isRemoving = result;
		}else{
			if(mInfoFlipper.getChildCount() > 0)
				doRemoveView(index);
			else
				result = false;
		}
		return result;
	}

	/**
	 * Refreshes slot 2 or slot 0 when the removed index was a neighbour of the shown entry,
	 * reading the entry that now sits at that store index; a removal farther away changes no view.
	 * Example: mViewIndex 1 with four entries left, removing index 2 refreshes slot 2 from the new
	 * entry 2.
	 */
	private void doRemoveView(int index) {
		int count = mStore.getWeatherCount();
		int next = (mViewIndex + 1) % count;
		int previous = (mViewIndex - 1 + count) % count;
		if(index == next){
			next = (mViewIndex + 1) % count;
			Weather weather = mStore.getWeatherAtId(next);
			WeatherView view2delete = (WeatherView) mWeatherFlipper.getChildAt(2);
			WeatherView view = WeatherViewAdapter.getWeatherViewOfWeather(mWeatherFlipper.getContext(), weather, view2delete, true);
			if(view != view2delete){
				mWeatherFlipper.removeViewAt(2);
				mWeatherFlipper.addView(view, 2);
			}
			InformationView iView = (InformationView) mInfoFlipper.getChildAt(2);
			WeatherViewAdapter.updateInfoView(iView, weather, mDegreeUnit, mWindspeedUnit, mActivity.getMapMode(), mActivity.getTextAppearanceMode());
		}
		if(index == previous){
			previous = (mViewIndex - 1 + count) % count;
			Weather weather = mStore.getWeatherAtId(previous);
			WeatherView view2delete = (WeatherView) mWeatherFlipper.getChildAt(0);
			WeatherView view = WeatherViewAdapter.getWeatherViewOfWeather(mWeatherFlipper.getContext(), weather, view2delete, true);
			if(view != view2delete){
				mWeatherFlipper.removeViewAt(0);
				mWeatherFlipper.addView(view, 0);
			}
			InformationView iView = (InformationView) mInfoFlipper.getChildAt(0);
			WeatherViewAdapter.updateInfoView(iView, weather, mDegreeUnit, mWindspeedUnit, mActivity.getMapMode(), mActivity.getTextAppearanceMode());
		}
		this.mListener.onViewRemovedAt(mSourceWeatherIndex);
	}

	/**
	 * Feeds every touch into the gesture detector; because onDown returns true, the down event is
	 * consumed and the view keeps receiving the rest of the gesture.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return mGestureDetector.onTouchEvent(event);
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return true;
	}

	/**
	 * Flips on a vertical fling faster than mFlingThreshold: a negative velocityY is an upward
	 * fling, since screen y grows downward, and goes to the next entry, while a positive one goes
	 * to the previous. Example with threshold 300: velocityY -450 gives speed 450 and a next flip;
	 * -250 is ignored.
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		if(isFlipping || mInfoFlipper.getChildCount() <= 0)
		{
			// flings ignored for too long: trim the flippers and rebuild the current view
			if (mStartTimeNotFling == -1) {
				mStartTimeNotFling = System.currentTimeMillis();
			} else {
				// The delay is measured from the first ignored fling, so a second ignored fling
				// 1600 ms after the first passes the 1500 ms limit.
				long delayed = System.currentTimeMillis() - mStartTimeNotFling;
				Log.e(TAG, "delayed : " + delayed);
				if (delayed > 1500) {
					// The trim is posted only when no flip runs at this check; it removes children
					// from the front until three remain in each flipper, rebuilds the shown entry
					// without animation and then resets the timer.
					if (!isFlipping) {
						mInfoFlipper.post(new Runnable() {
							@Override
							public void run() {
								while (mWeatherFlipper.getChildCount() > 3) {
									Log.e(TAG, "remove view of weather flipper");
									mWeatherFlipper.removeViewAt(0);
								}
								while (mInfoFlipper.getChildCount() > 3) {
									Log.e(TAG, "remove view of info flipper");
									mInfoFlipper.removeViewAt(0);
								}
								flipToViewWithoutTransition(mViewIndex);
								mStartTimeNotFling = -1;
							}
						});
					}
				}
			}
			return true;
		}
		isFlipUp = velocityY < 0;
		
		float velocity = Math.abs(velocityY);
		boolean isFlip = mFlingThreshold < velocity;
		if(isFlip)
		{
		    mStartTimeNotFling = -1;
		    long time = System.currentTimeMillis();
		    if(isFlipUp){
			flipToNextView();
		    }else{
			flipToPreviousView();
		    }
		    Log.e("debug", String.format("fling flip time : %d", System.currentTimeMillis() - time));
		}
		return true;
	}
	
	/**
	 * Reports a press-drag only when the finger is inside mScrollArea, no flip or removal is
	 * running, and the step since the previous scroll event is under 50 px. Example: step
	 * distances 30 and 40 give a length of 50, which is not below 50, so it is dropped.
	 */
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		if(isFlipping || mInfoFlipper.getChildCount() <= 0)
		{
			return true;
		}
		
		int x = (int) e2.getX();
		int y = (int) e2.getY();
		
		double length = Math.sqrt(Math.pow(distanceX, 2) + Math.pow(distanceY, 2));
		if(mScrollArea.contains(x, y) && !isFlipping && !isRemoving && length < 50)
		{
			mListener.onPressedMoving(distanceX, distanceY);
		}
		return true;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return true;
	}

	/**
	 * Called by the outgoing information view for flips started by flipToNextView or
	 * flipToPreviousView. Phase 0 while flipping is handled as the end of the outgoing transition:
	 * the destination pair transitions in, the information flipper switches to it, mViewIndex
	 * moves to the destination, and a removal task is posted 610 ms later. Any other call ends the
	 * flip by clearing isFlipping and isRemoving.
	 */
	@Override
	public void onTransitionEnd(int phase) {
		if(isFlipping && phase == 0){
			int count = mStore.getWeatherCount();
			InformationView destView = (InformationView) mInfoFlipper.getChildAt(mDestIndex);
			if(!isToRemoveViewAfterTransition){
				// The counter reads the destination's 1-based position over the current store
				// size.
				destView.setWeatherTextWithId(R.id.textview_city_count, 
					(mDestWeatherIndex + 1) + "/" + count);
			}else{
				destView.setWeatherTextWithId(R.id.textview_city_count, 
					(mDestWeatherIndex + 1) + "/" + count);
			}
			destView.startTransitionIn();
			WeatherView destWeatherView = (WeatherView) mWeatherFlipper.getChildAt(mDestIndex);
			destWeatherView.startTransitionIn();
			mInfoFlipper.setDisplayedChild(mDestIndex);
			mViewIndex = mDestWeatherIndex;
			// After a removal, the pair to drop is the one holding the removed entry, as chosen by
			// removeViewAt.
			if(isToRemoveViewAfterTransition){
				/********
				 * 보이지 않게 된 view를 메모리에서 내려준다.
				 * **/
				mInfoFlipper.postDelayed(new RemoveAfterTransitionTask(mIndexToRemove), 610);
			}else{
				// After a plain flip the dropped pair is the one left behind: child 3, the old
				// next entry, after a previous flip that landed on 1, or child 0 after a next flip
				// that landed on 2.
				switch(mDestIndex){
				case 1:
					mIndexToRemove = 3;
					break;
				case 2:
					mIndexToRemove = 0;
					break;
				}
				mInfoFlipper.postDelayed(new RemoveAfterNextOrPrevious(mIndexToRemove), 610);
			}
		}else{
			this.isFlipping = false;
			this.isRemoving = false;
		}
	}
	
	@Override
	public void onTransitionStart(int phase) {
	}
	
	/**
	 * Finishes a flip away from a removed entry: clears the animations so the child changes are
	 * not animated, unloads and drops the removed pair, reports the removal and the flip end,
	 * shows child 1 in both flippers, and clears all three flags.
	 */
	private class RemoveAfterTransitionTask implements Runnable{
		private int mIndex;
		public RemoveAfterTransitionTask(int index){
			this.mIndex = index;
		}
		@Override
		public void run() {
			mWeatherFlipper.setInAnimation(null);
			mWeatherFlipper.setOutAnimation(null);
			int index = mIndex;
			WeatherView view = (WeatherView) mWeatherFlipper.getChildAt(index);
			view.unloadPlugin();
			mInfoFlipper.removeViewAt(index);
			mWeatherFlipper.removeViewAt(index);
			mListener.onViewRemovedAt(mSourceWeatherIndex);
			mInfoFlipper.setDisplayedChild(1);
			mWeatherFlipper.setDisplayedChild(1);
			mListener.onFlippingEndAt(mDestWeatherIndex);
			isToRemoveViewAfterTransition = false;
			isRemoving = false;
			isFlipping = false;
		}
	}
	
	/**
	 * Finishes a plain flip or a jump the same way, without a removal report, and also resets the
	 * ignored-fling timer.
	 */
	private class RemoveAfterNextOrPrevious implements Runnable{

		private int mIndex;

		public RemoveAfterNextOrPrevious(int indexToRemove) {
			mIndex = indexToRemove;
		}

		@Override
		public void run() {
			mWeatherFlipper.setInAnimation(null);
			mWeatherFlipper.setOutAnimation(null);
			int index = mIndex;
			WeatherView view = (WeatherView) mWeatherFlipper.getChildAt(index);
			view.unloadPlugin();
			mWeatherFlipper.removeViewAt(index);
			mInfoFlipper.removeViewAt(index);
			mInfoFlipper.setDisplayedChild(1);
			mWeatherFlipper.setDisplayedChild(1);
			Log.e(TAG, "delete view at : " + index);
			mListener.onFlippingEndAt(mDestWeatherIndex);
			isRemoving = false;
			isFlipping = false;
			mStartTimeNotFling = -1;
		}

	}
	
	
	/**
	 * Sets the flipper animations for a forward flip; a type other than fade or flip leaves them
	 * as they are.
	 */
	public void setShowNext(ViewFlipper flipper, int animation_type){
		if(animation_type == TRANSITION_TYPE_FADE){
			setFadeOutAndFadeIn(flipper, this);
		}else if(animation_type == TRANSITION_TYPE_FLIP){
			setFlipUp(flipper, this);
		}
	}
	
	public void setShowPrevious(ViewFlipper flipper, int animation_type){
		if(animation_type == TRANSITION_TYPE_FADE){
			setFadeOutAndFadeIn(flipper, this);
		}else if(animation_type == TRANSITION_TYPE_FLIP){
			setFlipDown(flipper);
		}
	}

	/**
	 * Loads fresh animations on each call, unlike the shared ones below, and registers this
	 * instance on the incoming animation.
	 */
	public void setFlipDown(ViewFlipper flipper){
		Animation inAnim = AnimationUtils.loadAnimation(flipper.getContext(), R.anim.top_down_animation);
		inAnim.setAnimationListener(this);
		flipper.setInAnimation(inAnim);
		flipper.setOutAnimation(AnimationUtils.loadAnimation(flipper.getContext(), R.anim.bottom_down_animation));
	}

	/**
	 * Loads the shared pair once, from the first flipper's context, and installs it only when the
	 * flipper does not already have it; the listener is reattached to the incoming animation on
	 * every call.
	 */
	public static void setFlipUp(ViewFlipper flipper, Animation.AnimationListener listener){
		if(sFlipUpInAnim == null){
			sFlipUpInAnim = AnimationUtils.loadAnimation(flipper.getContext(), R.anim.bottom_up_animation);
		}
		if(sFlipUpOutAnim == null){
			sFlipUpOutAnim = AnimationUtils.loadAnimation(flipper.getContext(), R.anim.top_up_animation);
		}
		if(flipper.getInAnimation() != sFlipUpInAnim){
			flipper.setInAnimation(sFlipUpInAnim);
		    flipper.setOutAnimation(sFlipUpOutAnim);
		}
		sFlipUpInAnim.setAnimationListener(listener);
	}
	
	/**
	 * Same sharing as setFlipUp, but the listener goes on the outgoing fade, so onAnimationEnd
	 * fires once the old view has faded out.
	 */
	public static void setFadeOutAndFadeIn(ViewFlipper flipper, Animation.AnimationListener listener){
		if(sFadeOutAnim == null){
			sFadeOutAnim = AnimationUtils.loadAnimation(flipper.getContext(), R.anim.update_out_animation);
		}
		if(sFadeInAnim == null){
			sFadeInAnim = AnimationUtils.loadAnimation(flipper.getContext(), R.anim.update_in_animation);
		}
		if(flipper.getInAnimation() != sFadeInAnim){
			flipper.setOutAnimation(sFadeOutAnim);
			flipper.setInAnimation(sFadeInAnim);
		}
		sFadeOutAnim.setAnimationListener(listener);
	}
	
	public void setNullAnimation(ViewFlipper flipper){
		flipper.setOutAnimation(null);
		flipper.setInAnimation(null);
	}
	
	/**
	 * Starts the transition-in of the weather view at child 1 whenever an animation registered
	 * with this instance ends; it does not check which child is displayed.
	 */
	@Override
	public void onAnimationEnd(Animation animation) {
		WeatherView view = (WeatherView) mWeatherFlipper.getChildAt(1);
		view.startTransitionIn();
	}
	
	@Override
	public void onAnimationRepeat(Animation animation) {
	}
	
	@Override
	public void onAnimationStart(Animation animation) {
	}
	
	/**
	 * Shows an entry's exception message on every slot that displays it. With three or more
	 * entries each index maps to at most one slot; with fewer, the wrapped window repeats entries,
	 * so the slots are chosen by count.
	 */
	private class ShowCancelMessageTask implements Runnable{
		
		private int mIndex;

		public ShowCancelMessageTask(int index) {
			this.mIndex = index;
		}
		
		@Override
		public void run() {
			int count = mStore.getWeatherCount();
			String string = mStore.getWeatherAtId(mIndex).getExceptionMessage();
			int viewIndex;
			if(count > 2){
				viewIndex = (mIndex - mViewIndex + 1 + count) % count;
				switch(viewIndex){
				case 0:
				case 1:
				case 2:
					showMessageOnView(string, viewIndex);
					break;
				}
			}else{
				switch(count){
				// A single entry fills all three slots, so the message goes on each of them.
				case 1:
					if(mIndex == mViewIndex){
						for(int i = 0; i < 3; i++){
							showMessageOnView(string, i);
						}
					}
					break;
				// With two entries the other entry fills both slots 0 and 2, so a difference of 1
				// marks both, while a difference of 0 is the shown entry at slot 1.
				case 2:
					int d = Math.abs(mIndex - mViewIndex);
					if(d == 1){
						showMessageOnView(string, 0);
						showMessageOnView(string, 2);
					}else if(d == 0){
						showMessageOnView(string, 1);
					}
					break;
				}
			}
			
		}

		/**
		 * Stops the running update animation before its text is replaced with the message.
		 */
		private void showMessageOnView(String string, int i) {
			InformationView view = (InformationView) mInfoFlipper.getChildAt(i);
			view.stopUpdateAnimation();
			view.setUpdateText(string);
		}
	}

	/**
	 * Transition listener used only by flipToViewAt. On phase 0 while flipping it moves mViewIndex
	 * to the destination, updates the counter, transitions the destination pair in, switches the
	 * information flipper and posts removal of mIndexToRemove 610 ms later; any other call clears
	 * isFlipping and isRemoving.
	 */
	private InformationView.TransitionListener mFlipToIndexListener = new InformationView.TransitionListener() {
        
        @Override
        public void onTransitionStart(int phase) {
            
        }
        
        @Override
        public void onTransitionEnd(int phase) {
            if(isFlipping && phase == 0)
            {
                mViewIndex = mDestWeatherIndex;
                InformationView destView = (InformationView) mInfoFlipper.getChildAt(mDestIndex);
                destView.setWeatherTextWithId(R.id.textview_city_count, 
                    (mViewIndex + 1) + "/" + mStore.getWeatherCount());
                destView.startTransitionIn();
                // The weather flipper already displays the destination, switched at the end of
                // flipToViewAt.
                WeatherView destWeatherView = (WeatherView) mWeatherFlipper.getCurrentView();
                destWeatherView.startTransitionIn();
                
                mInfoFlipper.setDisplayedChild(mDestIndex);
                
                mInfoFlipper.postDelayed(new RemoveAfterNextOrPrevious(mIndexToRemove), 610);
                
            }
            else {
                isFlipping = false;
                isRemoving = false;
            }
        }
    };
}
