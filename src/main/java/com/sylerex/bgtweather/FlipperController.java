/*
 * Keeps two ViewFlippers, one of weather visuals and one of info panels, as matching rings of
 * three children around a wrapping list of cities in the WeatherStore: the displayed child holds
 * the current city, the child before it the previous city and the child after it the next. A fling
 * or a call starts a flip, and the weather flipper switches at once while the info panel plays an
 * out transition. The end callback of that transition advances the info flipper, starts the in
 * transitions and refreshes the video container. When the in transition ends, a posted runnable
 * refills the slot that turned stale and clears isFlipping, which holds off gestures and updates
 * meanwhile.
 */
package com.sylerex.bgtweather;

import android.content.res.Resources;
import android.graphics.Rect;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.ViewFlipper;

import com.sylerex.bgtweather.accuweather.WeatherViewAdapter;
import com.sylerex.bgtweather.service.Weather;
import com.sylerex.bgtweather.service.database.WeatherStore;
import com.sylerex.bgtweather.weatherview.InformationView;
import com.sylerex.bgtweather.weatherview.WeatherVideoView;
import com.sylerex.bgtweather.weatherview.WeatherView;

/**
 * Serves as the touch listener, and as the info panel's transition listener for next and previous
 * flips; the anonymous listeners below handle jumps to an index and removals. Its Animation
 * callbacks are empty, so being set on the shared animations only fills their listener slot.
 */
public class FlipperController implements View.OnTouchListener, GestureDetector.OnGestureListener,
        InformationView.TransitionListener, Animation.AnimationListener {
    /**
     * Callbacks to the owner. onFlippingFromTo fires when a flip begins, with source and
     * destination city indices. onFlippingEndAt fires once the info panel's in transition ends,
     * and onViewRemovedAt just before it for flips caused by a removal.
     * flipToViewWithoutTransition fires onFlippingFromTo and onFlippingEndAt back to back.
     * onPressedMoving gets small scroll steps inside the map scroll area.
     */
    public static interface FlipListener {
        void onFlippingFromTo(int from, int to);

        void onFlippingEndAt(int index);

        void onPressedMoving(float distanceX, float distanceY);

        void onViewRemovedAt(int index);
    }
    
    /**
     * Puts the store's exception message for city mIndex on every info panel that currently shows
     * that city. While a flip runs, the task reposts itself on the info flipper every 600 ms,
     * since slot positions only settle once isFlipping is cleared.
     */
    private class ShowCancelMessageTask implements Runnable {
        private int mIndex;
        
        public ShowCancelMessageTask(int index) {
            mIndex = index;
        }
        
        @Override
        public void run() {
            if (isFlipping) {
                mInfoFlipper.postDelayed(this, 600);
            } else {
                int count = mStore.getWeatherCount();
                String message = mStore.getWeatherAtId(mIndex).getExceptionMessage();
                if (count > 2) {
                    // Position relative to the current city: 0 is previous, 1 is current, 2 is
                    // next, and larger values are off screen and fall to default. Example: count
                    // 5, current 1, mIndex 2 gives (2-1+1+5)%5 = 2, the next slot, then mapped to
                    // displayed child plus one on the ring.
                    int viewIndex = (mIndex - mCurrentWeatherIndex + 1 + count) % count;
                    switch (viewIndex) {
                    case 0:
                    case 1:
                    case 2:
                        viewIndex = (mInfoFlipper.getDisplayedChild() + viewIndex - 1 + mInfoFlipper.getChildCount())
                                % mInfoFlipper.getChildCount();
                        showMessageOnView(message, viewIndex);
                        break;
                    default:
                        break;
                    }
                } else {
                    // With one or two cities a city can occupy several slots, so these cases are
                    // handled separately.
                    switch (count) {
                    case 1:
                        // A single city fills all three slots, so each panel gets the message, but
                        // only when it is that city.
                        if (mIndex == mCurrentWeatherIndex) {
                            for (int i = 0; i < 3; i++) {
                                showMessageOnView(message, i);
                            }
                        }
                        break;
                    case 2:
                        // With two cities the other city fills both the previous and the next
                        // slot, and the raw difference is 1 in either order, so both neighbours
                        // get the message; distance 0 means only the displayed panel.
                        int distance = Math.abs(mIndex - mCurrentWeatherIndex);
                        if (distance == 1) {
                            distance = (mInfoFlipper.getDisplayedChild() - 1 + mInfoFlipper.getChildCount())
                                    % mInfoFlipper.getChildCount();
                            showMessageOnView(message, distance);
                            distance = (mInfoFlipper.getDisplayedChild() + 1 + mInfoFlipper.getChildCount())
                                    % mInfoFlipper.getChildCount();
                            showMessageOnView(message, distance);
                        } else if (distance == 0) {
                            showMessageOnView(message, mInfoFlipper.getDisplayedChild());
                        }
                        break;
                    default:
                        break;
                    }
                }
            }
        }
        
        private void showMessageOnView(String message, int index) {
            InformationView view = (InformationView) mInfoFlipper.getChildAt(index);
            view.stopUpdateAnimation();
            view.setUpdateText(message);
        }
    }

    /**
     * Values for setFlingThreshold; onFling flips only when the absolute vertical velocity exceeds
     * the current threshold.
     */
    public static final int FLING_THRESHOLD_OF_DEFAULT = 300;
    public static final int FLING_THRESHOLD_OF_MAPVIEW = 600;

    public static final int TRANSITION_TYPE_FLIP = 1;
    public static final int TRANSITION_TYPE_FADE = 2;
    /**
     * Fixed to fade, so setShowNext and setShowPrevious install the shared fade pair whenever this
     * controller calls them.
     */
    private final int TRANSITION_TYPE = TRANSITION_TYPE_FADE;

    /**
     * Loaded once and shared by every controller through static fields; the listener set last on
     * an animation replaces any earlier one.
     */
    private static Animation sFlipUpInAnim = null;
    private static Animation sFlipUpOutAnim = null;
    private static Animation sFadeOutAnim = null;
    private static Animation sFadeInAnim = null;

    private static final String TAG = "FlipperController";

    private GestureDetector mGestureDetector;
    private RelativeLayout mWeatherVideoView;
    ViewFlipper mWeatherFlipper;
    ViewFlipper mInfoFlipper;
    FlipListener mListener;
    MainActivity mActivity;
    WeatherStore mStore;

    /**
     * When false, flipToNextView refuses the wrap from the last city to the first.
     */
    private boolean isCycleFlipping = true;
    /**
     * Direction of the last fling, true for negative velocityY; onFling is the only place that
     * sets it, and onTransitionEnd and the jump methods read it.
     */
    private boolean isFlipUp;
    /**
     * Screen rectangle, read from integer resources, inside which scroll steps reach
     * onPressedMoving.
     */
    private final Rect mScrollArea;

    /**
     * Store index of the city in the displayed slot. Flips move it after their out transition;
     * setViewIndex, the decrement in removeViewAt and flipToViewWithoutTransition move it at once.
     */
    int mCurrentWeatherIndex;
    /**
     * Endpoints of the flip in progress; the transition listeners read them after the out
     * transition to choose the cities that refill the slots.
     */
    int mSourceWeatherIndex;
    int mDestWeatherIndex;
    int mDegreeUnit;
    int mWindspeedUnit;
    private int mFlingThreshold = FLING_THRESHOLD_OF_DEFAULT;
    /**
     * Set from the start of a flip until the runnable posted after the in transition. It is
     * volatile; ShowCancelMessageTask polls it and posted runnables clear it.
     */
    volatile boolean isFlipping = false;
    private boolean mOldState = false; 
    private boolean isNotSafe = false;
    
    private long mTrackStartTime = 0;
    private long mTrackingDuration = 0;
    /**
     * Time of the first fling that could not start a flip, or -1; onFling triggers a rebuild 1500
     * ms after it, and every flip end resets it.
     */
    long mStartTimeNotFling = -1;

    /**
     * Reads the map scroll rectangle from resources and sends the detector's gestures to this
     * object; the flippers stay empty until a jump method first builds their three children.
     */
    public FlipperController(MainActivity activity, ViewFlipper weatherFlipper,
            ViewFlipper infoFlipper, RelativeLayout videoView, FlipListener listener, WeatherStore store) {
        mActivity = activity;
        isCycleFlipping = true;
        isFlipping = false;
        mWeatherVideoView = videoView;
        mWeatherFlipper = weatherFlipper;
        mInfoFlipper = infoFlipper;
        mListener = listener;
        mGestureDetector = new GestureDetector(mWeatherFlipper.getContext(), this);
        mStore = store;
        Resources res = activity.getResources();
        mScrollArea = new Rect(res.getInteger(R.integer.map_scroll_left),
                res.getInteger(R.integer.map_scroll_top), res.getInteger(R.integer.map_scroll_right),
                res.getInteger(R.integer.map_scroll_bottom));
    }

    /**
     * Same setup as the other constructor, but it takes no video container.
     */
    public FlipperController(MainActivity activity, ViewFlipper weatherFlipper,
            ViewFlipper infoFlipper, FlipListener listener, WeatherStore store) {
        mActivity = activity;
        isCycleFlipping = true;
        isFlipping = false;
        mWeatherFlipper = weatherFlipper;
        mInfoFlipper = infoFlipper;
        mListener = listener;
        mGestureDetector = new GestureDetector(mWeatherFlipper.getContext(), this);
        mStore = store;
        Resources res = activity.getResources();
        mScrollArea = new Rect(res.getInteger(R.integer.map_scroll_left),
                res.getInteger(R.integer.map_scroll_top), res.getInteger(R.integer.map_scroll_right),
                res.getInteger(R.integer.map_scroll_bottom));
    }

    public void resume() {
    }

    public void pause() {
        // The shared animations must not keep this controller, and through it the activity.
        if (sFlipUpInAnim != null) sFlipUpInAnim.setAnimationListener(null);
        if (sFadeOutAnim != null) sFadeOutAnim.setAnimationListener(null);
    }

    /**
     * Pushes the activity's map mode and text appearance to info children 0 to 2, so the ring must
     * already hold them.
     */
    public void updateInfoViewAppearance() {
        InformationView iView;
        for (int i = 0; i < 3; i++) {
            iView = (InformationView) mInfoFlipper.getChildAt(i);
            iView.setViewMode(mActivity.getMapMode());
            iView.setTextViewAppearance(mActivity.getTextAppearanceMode());
        }
    }

    /**
     * Stores the units for later panel updates and reformats the three visible panels now, pairing
     * each slot with its city. Example with three children, focused 0, current 4 of 5: i 0 gives
     * child 2 and city 3, i 1 child 0 and city 4, i 2 child 1 and city 0. Count is a modulus here,
     * so the store must hold a city whenever panels exist.
     */
    public void setUnit(int degreeUnit, int windspeedUnit) {
        mDegreeUnit = degreeUnit;
        mWindspeedUnit = windspeedUnit;
        int childCount = mInfoFlipper.getChildCount();
        if (childCount > 0) {
            int focused = mInfoFlipper.getDisplayedChild();
            Weather weather;
            int count = mStore.getWeatherCount();
            int index;
            int viewIndex;
            InformationView view;
            for (int i = 0; i < 3; i++) {
                viewIndex = (childCount - 1 + i + focused) % childCount;
                index = (mCurrentWeatherIndex + i - 1 + count) % count;
                weather = mStore.getWeatherAtId(index);
                view = (InformationView) mInfoFlipper.getChildAt(viewIndex);
                view.setTemperatureByDegreeUnit(weather, mDegreeUnit, mWindspeedUnit);
            }
        }
    }

    /**
     * Jumps with a transition to the last index in the store through flipToNewViewAt.
     */
    public void addWeather(Weather weather) {
        flipToNewViewAt(mStore.getWeatherCount() - 1);
    }

    /**
     * Refreshes the slot showing city index after its data changed, given the store's count.
     * Offset is the signed distance from the current city; a lone city at index 0 counts as
     * current.
     */
    public void updateWeatherAt(int index, int count) {
        int offset = (count == 1 && index == 0) ? 0 : (index - mCurrentWeatherIndex);
        // The first and the last city are neighbours across the wrap.
        if (count > 2 && Math.abs(offset) == count - 1) {
            // Example: count 5, current 0, index 4 gives offset 4, turned into -1, the previous
            // slot.
            offset = -Integer.signum(offset);
        }
        switch (offset) {
            case -1:
            case 1:
                // A neighbour slot is rewritten in place on both flippers at the same child
                // position, with loading on, and its panel's update animation is stopped.
                int viewCount = mWeatherFlipper.getChildCount();
                int currentViewIndex = mWeatherFlipper.getDisplayedChild();
                int indexToUpdate = (currentViewIndex + viewCount + offset) % viewCount;
                WeatherView view = (WeatherView) mWeatherFlipper.getChildAt(indexToUpdate);
                Weather weather = mStore.getWeatherAtId(index);
                WeatherViewAdapter.updateWeatherView(mWeatherFlipper.getContext(), weather, view,
                        true);
                InformationView iView = (InformationView) mInfoFlipper.getChildAt(indexToUpdate);
                WeatherViewAdapter.updateInfoView(iView, weather, mDegreeUnit, mWindspeedUnit,
                        mActivity.getMapMode(), mActivity.getTextAppearanceMode());
                iView.setCityCount(index, count);
                iView.stopUpdateAnimation();

                // With two cities the same city also fills the slot on the far side, current minus
                // offset on the ring, so that slot mirrors the update.
                if (count == 2) {
                    indexToUpdate = (currentViewIndex + viewCount - offset) % viewCount;
                    WeatherView otherView = (WeatherView) mWeatherFlipper.getChildAt(indexToUpdate);
                    WeatherViewAdapter.updateWeatherView(mWeatherFlipper.getContext(), weather,
                            otherView, true);
                    InformationView otherInfoView = (InformationView) mInfoFlipper
                            .getChildAt(indexToUpdate);
                    WeatherViewAdapter.updateInfoView(otherInfoView, weather, mDegreeUnit,
                            mWindspeedUnit, mActivity.getMapMode(),
                            mActivity.getTextAppearanceMode());
                    otherInfoView.setCityCount(index, count);
                    otherInfoView.stopUpdateAnimation();
                }
                break;
            case 0:
                // The current city is redisplayed through a full transition jump, but only when no
                // flip is running; any other offset is off screen and ignored.
                if (!isFlipping) {
                    flipToViewAt(index);
                }
                break;
        }
    }

    /**
     * Like updateWeatherAt but without a flip for the current city: the slot is rewritten in place
     * with loading off, and count comes from the store. Cities more than one step away return
     * early.
     */
    public void updateWeatherWithoutTransition(int index) {
        int count = mStore.getWeatherCount();
        int offset = (count == 1 && index == 0) ? 0 : (index - mCurrentWeatherIndex);
        if (count > 2 && Math.abs(offset) == count - 1) {
            offset = -Integer.signum(offset);
        }
        if (offset < -1 || offset > 1) {
            return;
        }

        Weather weather = mStore.getWeatherAtId(index);
        int viewCount = mWeatherFlipper.getChildCount();
        int currentViewIndex = mWeatherFlipper.getDisplayedChild();
        int indexToUpdate = (currentViewIndex + viewCount + offset) % viewCount;
        WeatherView view = (WeatherView) mWeatherFlipper.getChildAt(indexToUpdate);
        WeatherViewAdapter.updateWeatherView(mWeatherFlipper.getContext(), weather,
                view, false);
        InformationView iView = (InformationView) mInfoFlipper.getChildAt(indexToUpdate);
        WeatherViewAdapter.updateInfoView(iView, weather, mDegreeUnit, mWindspeedUnit,
                mActivity.getMapMode(), mActivity.getTextAppearanceMode());
        iView.setCityCount(index, count);

        // With two cities the mirrored slot on the other side is refreshed as well, with loading
        // on.
        if (count == 2 && Math.abs(offset) == 1) {
            indexToUpdate = (currentViewIndex + viewCount - offset) % viewCount;
            WeatherView otherView = (WeatherView) mWeatherFlipper.getChildAt(indexToUpdate);
            WeatherViewAdapter.updateWeatherView(mWeatherFlipper.getContext(),
                    weather, otherView, true);
            InformationView otherInfoView = (InformationView) mInfoFlipper
                    .getChildAt(indexToUpdate);
            WeatherViewAdapter.updateInfoView(otherInfoView, weather,
                    mDegreeUnit, mWindspeedUnit, mActivity.getMapMode(),
                    mActivity.getTextAppearanceMode());
            otherInfoView.stopUpdateAnimation();
            otherInfoView.setCityCount(index, count);
        }

        // A single city also fills the previous and next slots, so both are rewritten with the
        // same data.
        if (count == 1) {
            indexToUpdate = (currentViewIndex + viewCount - 1) % viewCount;
            WeatherView prevView = (WeatherView) mWeatherFlipper.getChildAt(indexToUpdate);
            WeatherViewAdapter.updateWeatherView(mWeatherFlipper.getContext(),
                    weather, prevView, true);
            InformationView prevInfoView = (InformationView) mInfoFlipper
                    .getChildAt(indexToUpdate);
            WeatherViewAdapter.updateInfoView(prevInfoView, weather,
                    mDegreeUnit, mWindspeedUnit, mActivity.getMapMode(),
                    mActivity.getTextAppearanceMode());
            prevInfoView.stopUpdateAnimation();
            prevInfoView.setCityCount(index, count);

            indexToUpdate = (currentViewIndex + viewCount + 1) % viewCount;
            WeatherView nextView = (WeatherView) mWeatherFlipper.getChildAt(indexToUpdate);
            WeatherViewAdapter.updateWeatherView(mWeatherFlipper.getContext(),
                    weather, nextView, true);
            InformationView nextInfoView = (InformationView) mInfoFlipper
                    .getChildAt(indexToUpdate);
            WeatherViewAdapter.updateInfoView(nextInfoView, weather,
                    mDegreeUnit, mWindspeedUnit, mActivity.getMapMode(),
                    mActivity.getTextAppearanceMode());
            nextInfoView.stopUpdateAnimation();
            nextInfoView.setCityCount(index, count);
        }
    }

    /**
     * Moves the current index without touching any view; later updates and jumps treat it as the
     * centre of the ring.
     */
    public void setViewIndex(int index) {
        mCurrentWeatherIndex = index;
    }

    public int getViewIndex() {
        return mCurrentWeatherIndex;
    }

    public boolean isFlipping() {
        return isFlipping;
    }

    public boolean isCycleFlipping() {
        return isCycleFlipping;
    }

    public void setCycleFlipping(boolean cycle) {
        isCycleFlipping = cycle;
    }

    /**
     * Velocity a vertical fling must exceed to flip; onFling compares it with the absolute
     * velocityY.
     */
    public void setFlingThreshold(int velocity) {
        mFlingThreshold = velocity;
    }

    /**
     * Updates the visible slots when cities source and target trade places: the slot at source's
     * position gets the store's city at target, and the slot at target's position the city at
     * source. Positions off screen are skipped.
     */
    public void swapView(int source, int target) {
        int count = mStore.getWeatherCount();
        // Positions relative to the current city: 0 is previous, 1 is current, 2 is next, and only
        // these are on screen. Example with count 5 and current 2: source 3 gives 2, and target 0
        // gives 4, which is off screen. The position is mapped onto the child ring around the
        // displayed child.
        int sIndex = (source - mCurrentWeatherIndex + count + 1) % count;
        int tIndex = (target - mCurrentWeatherIndex + count + 1) % count;

        // When both positions are off the ring, nothing on screen changes.
        if (sIndex < 3 || tIndex < 3) {
            int viewCount = mWeatherFlipper.getChildCount();
            int sChild = (mWeatherFlipper.getDisplayedChild() + sIndex - 1 + viewCount) % viewCount;
            int tChild = (mWeatherFlipper.getDisplayedChild() + tIndex - 1 + viewCount) % viewCount;
            WeatherView sourceView = null;
            WeatherView targetView = null;
            InformationView siView;
            Weather tWeather;
            if (sIndex < 3) {
                tWeather = mStore.getWeatherAtId(target);
                siView = (InformationView) mInfoFlipper.getChildAt(sChild);
                WeatherViewAdapter.updateInfoView(siView, tWeather, mDegreeUnit, mWindspeedUnit,
                        mActivity.getMapMode(), mActivity.getTextAppearanceMode());
                // The weather view is taken out and replaced by the adapter's view for the new
                // city, which may be the same object passed in; only a view that really left the
                // flipper is kept for unloading.
                sourceView = (WeatherView) mWeatherFlipper.getChildAt(sChild);
                mWeatherFlipper.removeViewAt(sChild);
                WeatherView swView = WeatherViewAdapter.getWeatherViewOfWeather(mWeatherFlipper.getContext(), tWeather,
                        sourceView, true);
                mWeatherFlipper.addView(swView, sChild);
                if (swView == sourceView) {
                    sourceView = null;
                }
            }

            if (tIndex < 3) {
                tWeather = mStore.getWeatherAtId(source);
                InformationView tiView = (InformationView) mInfoFlipper.getChildAt(tChild);
                WeatherViewAdapter.updateInfoView(tiView, tWeather, mDegreeUnit, mWindspeedUnit,
                        mActivity.getMapMode(), mActivity.getTextAppearanceMode());
                targetView = (WeatherView) mWeatherFlipper.getChildAt(tChild);
                mWeatherFlipper.removeViewAt(tChild);
                WeatherView twView = WeatherViewAdapter.getWeatherViewOfWeather(mWeatherFlipper.getContext(), tWeather,
                        targetView, true);
                mWeatherFlipper.addView(twView, tChild);
                if (twView == targetView) {
                    targetView = null;
                }
            }

            // Unloading waits until both slots are rebuilt; a view the adapter handed back
            // unchanged was nulled above and stays loaded.
            if (sourceView != null) {
                sourceView.unloadPlugin();
            }

            if (targetView != null) {
                targetView.unloadPlugin();
            }
        }
    }

    /**
     * Ends flips started by flipToViewAt and flipToNewViewAt. These always advance the info flipper
     * to the next child, whatever isFlipUp is. After the in transition, the old current slot, now
     * previous, is refilled with mDestWeatherIndex - 1.
     */
    private InformationView.TransitionListener mFlipToIndexListener = new InformationView.TransitionListener() {
        @Override
        public void onTransitionEnd(final int phase) {
            // Only the end of phase 0, the out transition, continues the flip; any other phase
            // end, or an end with no flip running, just clears isFlipping.
            if (isFlipping && phase == 0) {
                int currentViewIndex = mInfoFlipper.getDisplayedChild();
                int nextViewIndex = (currentViewIndex + 1) % mInfoFlipper.getChildCount();
                final int count = mStore.getWeatherCount();
                final int indexToUpdate = (mDestWeatherIndex + count - 1) % count;

                // The info flipper catches up with the weather flipper, which moved to the next
                // child when the jump started.
                mInfoFlipper.setDisplayedChild(nextViewIndex);
                final InformationView iView = (InformationView) mInfoFlipper
                        .getCurrentView();
                iView.setTransitionListener(new InformationView.TransitionListener() {
                    @Override
                    public void onTransitionStart(int phase) {
                    }

                    @Override
                    public void onTransitionEnd(int phase) {
                        // Clearing the weather flipper's animations makes the next setShowNext or
                        // setShowPrevious install the pair again.
                        mWeatherFlipper.setInAnimation(null);
                        mWeatherFlipper.setOutAnimation(null);
                        mListener.onFlippingEndAt(mDestWeatherIndex);
                        // The refill is posted rather than run inside the transition callback, and
                        // isFlipping stays set until it has run.
                        mWeatherFlipper.post(new Runnable() {
                            @Override
                            public void run() {
                                updateWeatherViewAt(count, currentViewIndex, indexToUpdate, true);

                                isFlipping = false;
                                mStartTimeNotFling = -1;
                            }
                        });
                    }
                });
                iView.startTransitionIn();
                ((WeatherView) mWeatherFlipper.getCurrentView()).startTransitionIn();

                // The current index moves between the out and the in transitions.
                mCurrentWeatherIndex = mDestWeatherIndex;

                Weather weather = WeatherViewAdapter.getCurrentWeather(mStore, mCurrentWeatherIndex);
                // The video container is refreshed only for a city with data; it is shown when the
                // video asks to be and the activity is not in map mode, and hidden otherwise.
                if (weather != null && weather.hasData()) {
                    WeatherVideoView video = (WeatherVideoView) mWeatherVideoView.getChildAt(0);
                    WeatherViewAdapter.getVideoViewOfWeather(mActivity.getApplicationContext(), weather, video,
                            false);
                    mWeatherVideoView.setLayoutParams(video.getVideoLayoutParams());
                    if (video.isNeedToShow() && !mActivity.getMapMode()) {
                        mWeatherVideoView.setVisibility(View.VISIBLE);
                        video.startTransitionIn();
                    } else {
                        mWeatherVideoView.setVisibility(View.INVISIBLE);
                    }
                }
            } else {
                isFlipping = false;
            }
        }

        @Override
        public void onTransitionStart(int phase) {
        }
    };

    /**
     * Starts a flip to the following city and returns isFlipping, which is true once a flip
     * started. The weather flipper moves at once; this object becomes the info panel's listener
     * and finishes the flip in onTransitionEnd. A refused wrap returns false without touching
     * isFlipping.
     */
    public boolean flipToNextView() {
        int count = mStore.getWeatherCount();
        // Example: count 4, current 3 gives 0, the wrap to the first city.
        int dest = (mCurrentWeatherIndex + 1) % count;
        if (!isCycleFlipping && dest == 0) {
            return false;
        }

        if (dest >= 0 && dest < count) {
            int currentViewIndex = mWeatherFlipper.getDisplayedChild();
            int viewCount = mWeatherFlipper.getChildCount();
            int nextViewIndex = (currentViewIndex + 1)
                    % viewCount;
            mSourceWeatherIndex = mCurrentWeatherIndex;
            mDestWeatherIndex = dest;

            isFlipping = true;
            mListener.onFlippingFromTo(mSourceWeatherIndex, mDestWeatherIndex);

            ((WeatherView) mWeatherFlipper.getCurrentView()).startTransitionOut();
            ((WeatherVideoView) mWeatherVideoView.getChildAt(0)).startTransitionOut();
            setShowNext(mWeatherFlipper, TRANSITION_TYPE);
            InformationView currentInfoView = (InformationView) mInfoFlipper.getCurrentView();
            currentInfoView.setTransitionListener(this);
            currentInfoView.startTransitionOut();
            mWeatherFlipper.setDisplayedChild(nextViewIndex);
        }
        return isFlipping;
    }

    /**
     * Mirror of flipToNextView toward the preceding city, moving the weather flipper one child
     * back.
     */
    public boolean flipToPreviousView() {
        int count = mStore.getWeatherCount();
        // Example: count 4, current 0 gives 3.
        int dest = (mCurrentWeatherIndex - 1 + count) % count;
        // Without cycling, only the wrap from the first city to the last is refused.
        if (!isCycleFlipping && dest == count - 1) {
            return false;
        }

        if (dest >= 0 && dest < count) {
            int currentViewIndex = mWeatherFlipper.getDisplayedChild();
            int viewCount = mWeatherFlipper.getChildCount();
            int prevViewIndex = (currentViewIndex + viewCount - 1) % viewCount;
            mSourceWeatherIndex = mCurrentWeatherIndex;
            mDestWeatherIndex = dest;

            isFlipping = true;
            mListener.onFlippingFromTo(mSourceWeatherIndex, mDestWeatherIndex);

            ((WeatherView) mWeatherFlipper.getCurrentView()).startTransitionOut();
            ((WeatherVideoView) mWeatherVideoView.getChildAt(0)).startTransitionOut();
            setShowPrevious(mWeatherFlipper, TRANSITION_TYPE);
            InformationView currentInfoView = (InformationView) mInfoFlipper.getCurrentView();
            currentInfoView.setTransitionListener(this);
            currentInfoView.startTransitionOut();
            mWeatherFlipper.setDisplayedChild(prevViewIndex);
        }
        return isFlipping;
    }

    /**
     * Points the ring at city index with no animation: the previous, displayed and next slots are
     * filled around the displayed child, which keeps its position, and load is passed to the
     * adapter for each. An index outside the store only builds the ring when it is missing.
     */
    public void flipToViewWithoutTransition(int index, boolean load) {
        // The first call builds the ring: three info panels and three weather views, all showing
        // city 0, so the store must not be empty.
        if (mInfoFlipper.getChildCount() == 0) {
            Weather weather = mStore.getWeatherAtId(0);
            for (int i = 0; i < 3; i++) {
                	InformationView iView = WeatherViewAdapter.getInformationViewOfWeather(
                        mInfoFlipper.getContext(), weather, mDegreeUnit, mWindspeedUnit,
                        mActivity.getMapMode(), mActivity.getTextAppearanceMode());
                WeatherView wView = WeatherViewAdapter.getWeatherViewOfWeather(
                        mWeatherFlipper.getContext(), weather, null, true);
                mInfoFlipper.addView(iView);
                mWeatherFlipper.addView(wView);
            }
        }

        int count = mStore.getWeatherCount();
        int viewIndexToUpdate;
        int indexToUpdate;
        if (index >= 0 && index < count) {
            int currentViewIndex = mWeatherFlipper.getDisplayedChild();
            int viewCount = mWeatherFlipper.getChildCount();

            viewIndexToUpdate = (currentViewIndex + viewCount - 1) % viewCount;
            indexToUpdate = (index + count - 1) % count;
            updateWeatherViewAt(count, viewIndexToUpdate, indexToUpdate, load);

            viewIndexToUpdate = currentViewIndex;
            indexToUpdate = index;
            updateWeatherViewAt(count, viewIndexToUpdate, indexToUpdate, load);

            viewIndexToUpdate = (currentViewIndex + 1) % viewCount;
            indexToUpdate = (index + 1) % count;
            updateWeatherViewAt(count, viewIndexToUpdate, indexToUpdate, load);

            mSourceWeatherIndex = mCurrentWeatherIndex;
            mDestWeatherIndex = index;
            mListener.onFlippingFromTo(mSourceWeatherIndex, mDestWeatherIndex);

            setNullAnimation(mWeatherFlipper);
            mCurrentWeatherIndex = index;
            mListener.onFlippingEndAt(mDestWeatherIndex);
        }
    }

    // flipToIndex with transition
    public void flipToViewAt(int index) {
        // Same ring building as in flipToViewWithoutTransition.
        if (mInfoFlipper.getChildCount() == 0) {
            Weather weather = mStore.getWeatherAtId(0);
            for (int i = 0; i < 3; i++) {
                	InformationView iView = WeatherViewAdapter.getInformationViewOfWeather(
                        mInfoFlipper.getContext(), weather, mDegreeUnit, mWindspeedUnit,
                        mActivity.getMapMode(), mActivity.getTextAppearanceMode());
                WeatherView wView = WeatherViewAdapter.getWeatherViewOfWeather(
                        mWeatherFlipper.getContext(), weather, null, true);
                mInfoFlipper.addView(iView);
                mWeatherFlipper.addView(wView);
            }
        }

        int count = mStore.getWeatherCount();
        int viewIndexToUpdate, indexToUpdate;
        if (index >= 0 && index < count) {
            isFlipping = true;
            int currentViewIndex = mWeatherFlipper.getDisplayedChild();
            int viewCount = mWeatherFlipper.getChildCount();

            // The destination is staged in the next slot and the city after it in the previous
            // slot, which on a ring of three is also the next slot's next. Example: count 5, index
            // 3, displayed 0: child 2 gets city 4, child 1 gets city 3; after the flip child 1 is
            // current, child 2 follows it, and mFlipToIndexListener refills child 0 with city 2.
            viewIndexToUpdate = (currentViewIndex + viewCount - 1) % viewCount;
            indexToUpdate = (index + 1) % count;
            updateWeatherViewAt(count, viewIndexToUpdate, indexToUpdate, true);

            viewIndexToUpdate = (currentViewIndex + 1) % viewCount;
            indexToUpdate = index;
            updateWeatherViewAt(count, viewIndexToUpdate, indexToUpdate, true);

            // The direction only picks the animation, and with the fixed fade type both branches
            // install the same pair; the ring always advances to the next child.
            if (isFlipUp) {
                setShowNext(mWeatherFlipper, TRANSITION_TYPE);
            } else {
                setShowPrevious(mWeatherFlipper, TRANSITION_TYPE);
            }
            InformationView currentInfoView = (InformationView) mInfoFlipper.getCurrentView();
            // mFlipToIndexListener, not this object, receives the end of the out transition.
            currentInfoView.setTransitionListener(mFlipToIndexListener);
            currentInfoView.startTransitionOut();
            ((WeatherView) mWeatherFlipper.getCurrentView()).startTransitionOut();
            ((WeatherVideoView) mWeatherVideoView.getChildAt(0)).startTransitionOut();

            int nextViewIndex = (currentViewIndex + 1) % viewCount;
            mWeatherFlipper.setDisplayedChild(nextViewIndex);

            mSourceWeatherIndex = mCurrentWeatherIndex;
            mDestWeatherIndex = index;
            // The owner is told after the transitions are started, unlike in flipToNextView.
            mListener.onFlippingFromTo(mSourceWeatherIndex, mDestWeatherIndex);
        }
    }

    /**
     * Same staging and transition as flipToViewAt; in addition the incoming weather view's image
     * is cleared.
     */
    public void flipToNewViewAt(int index) {
        if (mInfoFlipper.getChildCount() == 0) {
            Weather weather = mStore.getWeatherAtId(0);
            for (int i = 0; i < 3; i++) {
                	InformationView iView = WeatherViewAdapter.getInformationViewOfWeather(
                        mInfoFlipper.getContext(), weather, mDegreeUnit, mWindspeedUnit,
                        mActivity.getMapMode(), mActivity.getTextAppearanceMode());
                WeatherView wView = WeatherViewAdapter.getWeatherViewOfWeather(
                        mWeatherFlipper.getContext(), weather, null, true);
                mInfoFlipper.addView(iView);
                mWeatherFlipper.addView(wView);
            }
        }

        int count = mStore.getWeatherCount();
        int viewIndexToUpdate, indexToUpdate;
        if (index >= 0 && index < count) {
            isFlipping = true;
            int currentViewIndex = mWeatherFlipper.getDisplayedChild();
            int viewCount = mWeatherFlipper.getChildCount();

            viewIndexToUpdate = (currentViewIndex + viewCount - 1) % viewCount;
            indexToUpdate = (index + 1) % count;
            updateWeatherViewAt(count, viewIndexToUpdate, indexToUpdate, true);

            viewIndexToUpdate = (currentViewIndex + 1) % viewCount;
            indexToUpdate = index;
            updateWeatherViewAt(count, viewIndexToUpdate, indexToUpdate, true);

            if (isFlipUp) {
                setShowNext(mWeatherFlipper, TRANSITION_TYPE);
            } else {
                setShowPrevious(mWeatherFlipper, TRANSITION_TYPE);
            }
            InformationView currentInfoView = (InformationView) mInfoFlipper.getCurrentView();
            currentInfoView.setTransitionListener(mFlipToIndexListener);
            currentInfoView.startTransitionOut();
            ((WeatherView) mWeatherFlipper.getCurrentView()).startTransitionOut();
            ((WeatherVideoView) mWeatherVideoView.getChildAt(0)).startTransitionOut();

            int nextViewIndex = (currentViewIndex + 1) % viewCount;
            mWeatherFlipper.setDisplayedChild(nextViewIndex);

            // Read after setDisplayedChild, so it is the incoming child, holding city index, whose
            // image is cleared.
            WeatherView w = (WeatherView) mWeatherFlipper.getCurrentView();
            w.setImageNull();

            mSourceWeatherIndex = mCurrentWeatherIndex;
            mDestWeatherIndex = index;
            mListener.onFlippingFromTo(mSourceWeatherIndex, mDestWeatherIndex);
        }
    }

    /**
     * Fills one ring position in both flippers with city index; the same child position is used in
     * each, so their children must stay in step. load goes to the adapter's weather view update,
     * and the panel also gets its place among weatherCount cities.
     */
    private void updateWeatherViewAt(int weatherCount, int viewIndex, int index, boolean load) {
        WeatherView view = (WeatherView) mWeatherFlipper.getChildAt(viewIndex);
        InformationView iView = (InformationView) mInfoFlipper.getChildAt(viewIndex);
        Weather weather = mStore.getWeatherAtId(index);
        WeatherViewAdapter.updateWeatherView(mWeatherFlipper.getContext(), weather, view, load);
        WeatherViewAdapter.updateInfoView(iView, weather, mDegreeUnit, mWindspeedUnit,
                mActivity.getMapMode(), mActivity.getTextAppearanceMode());
        if (iView != null) {
            iView.setCityCount(index, weatherCount);
        }
    }

    public void showCancelMessageAt(int index) {
        if (mInfoFlipper.getChildCount() != 0) {
            // Runs the task at once on the calling thread; it reposts itself only while a flip is
            // running. Nothing happens before the ring exists.
            new ShowCancelMessageTask(index).run();
        }
    }

    /**
     * Reacts to the removal of city index and returns true when a neighbour slot changed or a flip
     * began. Index 0 and an empty store are ignored. Removing the current city flips with a
     * transition, removing a neighbour refreshes that slot, and any other index does nothing.
     */
    public boolean removeViewAt(int index) {
        int count = mStore.getWeatherCount();
        int currentViewIndex = mWeatherFlipper.getDisplayedChild();
        int viewCount = mWeatherFlipper.getChildCount();

        if (count > 0 && index != 0) {
            if (index == mCurrentWeatherIndex) {
                Log.e("DEBUG", "index == mCurrentWeatherIndex:" + index);
                WeatherView view = (WeatherView) mWeatherFlipper.getCurrentView();
                view.startTransitionOut();
                view.unloadPlugin();
                
                boolean flipToNext;
                int dest;
                // With the store already shortened, index == count means the last city went, so
                // the flip goes back to the new last city; otherwise the city that moved into
                // index is shown by flipping forward. Example: count 3 and index 3 give dest 2 and
                // a backward flip; count 3 and index 1 give dest 1 and a forward flip.
                if(index == count) {
                    flipToNext = false;
                    dest = (index + count - 1) % count;
                } else {
                    flipToNext = true;
                    dest = index;
                }
                if (dest >= 0 && dest < count) {
                    int flipViewIndex;
                    if (flipToNext) {
                        flipViewIndex = (currentViewIndex + 1) % viewCount;
                    } else {
                        flipViewIndex = (currentViewIndex + viewCount - 1) % viewCount;
                    }

                    // The removed position stays as the source; the backward removal listener
                    // wraps it to find the city after the new last one.
                    mSourceWeatherIndex = index;
                    mDestWeatherIndex = dest;

                    isFlipping = true;
                    mListener.onFlippingFromTo(mSourceWeatherIndex, mDestWeatherIndex);

                    ((WeatherView) mWeatherFlipper.getCurrentView()).startTransitionOut();
                    ((WeatherVideoView) mWeatherVideoView.getChildAt(0)).startTransitionOut();
                    if (flipToNext) {
                        setShowNext(mWeatherFlipper, TRANSITION_TYPE);
                    } else {
                        setShowPrevious(mWeatherFlipper, TRANSITION_TYPE);
                    }

                    InformationView currentInfoView = (InformationView) mInfoFlipper
                            .getCurrentView();
                    // The removal listeners refill both neighbours, since after a removal both
                    // sides of the new current city may be stale.
                    currentInfoView.setTransitionListener(flipToNext ? mRemoveViewToNextListener
                            : mRemoveViewToPrevListener);
                    currentInfoView.startTransitionOut();

                    InformationView prevInfoView = (InformationView) mInfoFlipper
                            .getChildAt(flipViewIndex);
                    // The incoming panel gets its new place among the cities before it is shown.
                    prevInfoView.setCityCount(mDestWeatherIndex, count);

                    mWeatherFlipper.setDisplayedChild(flipViewIndex);
                }
                return isFlipping;
            } else {
                // Removing a neighbour only refreshes that neighbour's slot. index % count wraps
                // an index equal to count to the first city. Example: with count 3 and current 2,
                // index 3 loads city 0 into the next slot. The store has already shifted the
                // cities after index down by one, so removing the previous city moves the current
                // one down and the previous slot gets the city before index.
                int offset = index - mCurrentWeatherIndex;
                if (Math.abs(offset) == 1) {
                    int viewToUpdate = (currentViewIndex + offset + viewCount) % viewCount;
                    int weatherToUpdate = index % count;
                    if (offset < 0) {
                        mCurrentWeatherIndex--;
                        weatherToUpdate = (index - 1 + count) % count;
                    }

                    updateWeatherViewAt(count, viewToUpdate, weatherToUpdate, false);

                    return true;
                }
                return false;
            }
        }
        return false;
    }

    /**
     * Finishes a forward removal flip. After the out transition the info flipper joins the weather
     * flipper on the next child; after the in transition the old current slot, now previous, gets
     * dest - 1 and the old previous slot, now next, gets dest + 1. Example: count 3, dest 1,
     * displayed 0: child 1 shows city 1, child 0 gets city 0 and child 2 gets city 2.
     */
    private InformationView.TransitionListener mRemoveViewToNextListener = new InformationView.TransitionListener() {
        @Override
        public void onTransitionEnd(final int phase) {
            if (isFlipping && phase == 0) {
                int currentViewIndex = mInfoFlipper.getDisplayedChild();
                int viewCount = mInfoFlipper.getChildCount();
                final int prevViewIndex = (currentViewIndex + viewCount - 1) % viewCount;
                final int nextViewIndex = (currentViewIndex + 1) % viewCount;
                final int count = mStore.getWeatherCount();

                mInfoFlipper.setDisplayedChild(nextViewIndex);
                final int updateIndexNext = (mDestWeatherIndex + 1) % count;
                final int updateIndexPrev = (mDestWeatherIndex + count - 1) % count;
                final InformationView iView = (InformationView) mInfoFlipper
                        .getCurrentView();
                iView.setTransitionListener(new InformationView.TransitionListener() {
                    @Override
                    public void onTransitionStart(int phase) {
                    }

                    @Override
                    public void onTransitionEnd(int phase) {
                        mWeatherFlipper.setInAnimation(null);
                        mWeatherFlipper.setOutAnimation(null);
                        // The removal is reported before the end of the flip.
                        mListener.onViewRemovedAt(mSourceWeatherIndex);
                        mListener.onFlippingEndAt(mDestWeatherIndex);
                        mWeatherFlipper.post(new Runnable() {
                            @Override
                            public void run() {
                                updateWeatherViewAt(count, currentViewIndex, updateIndexPrev, true);
                                updateWeatherViewAt(count, prevViewIndex, updateIndexNext, true);

                                isFlipping = false;
                                mStartTimeNotFling = -1;
                            }
                        });
                    }
                });
                iView.startTransitionIn();
                ((WeatherView) mWeatherFlipper.getCurrentView()).startTransitionIn();

                mCurrentWeatherIndex = mDestWeatherIndex;

                Weather weather = WeatherViewAdapter.getCurrentWeather(mStore, mCurrentWeatherIndex);
                if (weather != null && weather.hasData()) {
                    WeatherVideoView video = (WeatherVideoView) mWeatherVideoView.getChildAt(0);
                    WeatherViewAdapter.getVideoViewOfWeather(mActivity.getApplicationContext(), weather, video,
                            false);
                    mWeatherVideoView.setLayoutParams(video.getVideoLayoutParams());
                    if (video.isNeedToShow() && !mActivity.getMapMode()) {
                        mWeatherVideoView.setVisibility(View.VISIBLE);
                        video.startTransitionIn();
                    } else {
                        mWeatherVideoView.setVisibility(View.INVISIBLE);
                    }
                }
            } else {
                isFlipping = false;
            }
        }

        @Override
        public void onTransitionStart(int phase) {
        }
    };

    /**
     * Finishes a backward removal flip. The info flipper moves to the previous child; after the in
     * transition the old current slot, now next, gets mSourceWeatherIndex % count, which wraps to
     * city 0, and the old next slot, now previous, gets dest - 1. Example: count 3, source 3, dest
     * 2, displayed 0: child 2 shows city 2, child 0 gets city 0 and child 1 gets city 1.
     */
    private InformationView.TransitionListener mRemoveViewToPrevListener = new InformationView.TransitionListener() {
        @Override
        public void onTransitionEnd(final int phase) {
            if (isFlipping && phase == 0) {
                int currentViewIndex = mInfoFlipper.getDisplayedChild();
                int viewCount = mInfoFlipper.getChildCount();
                final int prevViewIndex = (currentViewIndex + viewCount - 1) % viewCount;
                final int nextViewIndex = (currentViewIndex + 1) % viewCount;
                final int count = mStore.getWeatherCount();

                mInfoFlipper.setDisplayedChild(prevViewIndex);
                final int updateIndexCurrent = (mSourceWeatherIndex) % count;
                final int updateIndexPrev = (mDestWeatherIndex + count - 1) % count;

                final InformationView iView = (InformationView) mInfoFlipper
                        .getCurrentView();
                iView.setTransitionListener(new InformationView.TransitionListener() {
                    @Override
                    public void onTransitionStart(int phase) {
                    }

                    @Override
                    public void onTransitionEnd(int phase) {
                        mWeatherFlipper.setInAnimation(null);
                        mWeatherFlipper.setOutAnimation(null);
                        mListener.onViewRemovedAt(mSourceWeatherIndex);
                        mListener.onFlippingEndAt(mDestWeatherIndex);
                        mWeatherFlipper.post(new Runnable() {
                            @Override
                            public void run() {
                                updateWeatherViewAt(count, currentViewIndex, updateIndexCurrent,
                                        true);
                                updateWeatherViewAt(count, nextViewIndex, updateIndexPrev, true);

                                isFlipping = false;
                                mStartTimeNotFling = -1;
                            }
                        });
                    }
                });
                iView.startTransitionIn();
                ((WeatherView) mWeatherFlipper.getCurrentView()).startTransitionIn();
                mCurrentWeatherIndex = mDestWeatherIndex;

                Weather weather = WeatherViewAdapter.getCurrentWeather(mStore, mCurrentWeatherIndex);
                if (weather != null && weather.hasData()) {
                    WeatherVideoView video = (WeatherVideoView) mWeatherVideoView.getChildAt(0);
                    WeatherViewAdapter.getVideoViewOfWeather(mActivity.getApplicationContext(), weather, video,
                            false);
                    mWeatherVideoView.setLayoutParams(video.getVideoLayoutParams());
                    if (video.isNeedToShow() && !mActivity.getMapMode()) {
                        mWeatherVideoView.setVisibility(View.VISIBLE);
                        video.startTransitionIn();
                    } else {
                        mWeatherVideoView.setVisibility(View.INVISIBLE);
                    }
                }
            } else {
                isFlipping = false;
            }
        }

        @Override
        public void onTransitionStart(int phase) {
        }
    };

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Every touch goes to the GestureDetector; onDown returning true keeps the later fling and
        // scroll events of the same gesture coming.
        return mGestureDetector.onTouchEvent(event);
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return true;
    }

    /**
     * Flips only for a vertical fling faster than mFlingThreshold: negative velocityY goes to the
     * next city and positive to the previous one. Returns false only when the store is empty.
     */
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        if (mStore.getWeatherCount() > 0) {
            if (!isFlipping && mInfoFlipper.getChildCount() > 0) {
                isFlipUp = velocityY < 0;
                boolean isFlip = mFlingThreshold < Math.abs(velocityY);
                if (isFlip) {
                    // A fling that flips ends any waiting period.
                    mStartTimeNotFling = -1;
                    System.currentTimeMillis();
                    if (isFlipUp) {
                        flipToNextView();
                    } else {
                        flipToPreviousView();
                    }
                }
            } else if (mStartTimeNotFling == -1) {
                mStartTimeNotFling = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - mStartTimeNotFling > 1500 && !isFlipping) {
                // Flings ignored for too long: trim extra views and re-sync without transition
                mInfoFlipper.post(new Runnable() {
                    @Override
                    public void run() {
                        // The rebuild trims both flippers to three children from the front, then
                        // refills the ring around the current city without loading.
                        while (mWeatherFlipper.getChildCount() > 3) {
                            mWeatherFlipper.removeViewAt(0);
                        }
                        while (mInfoFlipper.getChildCount() > 3) {
                            mInfoFlipper.removeViewAt(0);
                        }

                        flipToViewWithoutTransition(mCurrentWeatherIndex, false);
                        mStartTimeNotFling = -1;
                    }
                });
            }

            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // Passes small scroll steps to onPressedMoving only while no flip runs, the finger's
        // current point lies inside mScrollArea and the step since the last event is shorter than
        // 50 pixels. Example: a step of 30 by 40 has length 50 and is dropped. The scroll is
        // consumed either way.
        if (!isFlipping && mInfoFlipper.getChildCount() > 0) {
            int x = (int) e2.getX();
            int y = (int) e2.getY();
            double norm = Math.sqrt(Math.pow(distanceX, 2) + Math.pow(distanceY, 2));
            if (mScrollArea.contains(x, y) && !isFlipping && norm < 50) {
                mListener.onPressedMoving(distanceX, distanceY);
            }
        }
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
     * Completes flips started by flipToNextView and flipToPreviousView, with the direction read
     * from isFlipUp. Up, the info flipper moves one child on, and the slot behind the old current,
     * now the new next, gets dest + 1; down, it moves one child back, and the slot ahead becomes
     * the new previous with dest - 1. Example: three children, displayed 0, up, dest 2 of 4: child
     * 1 becomes current and child 2 gets city 3.
     */
    @Override
    public void onTransitionEnd(final int phase) {
        if (isFlipping && phase == 0) {
            int currentViewIndex = mInfoFlipper.getDisplayedChild();
            int viewCount = mInfoFlipper.getChildCount();
            final int nextViewIndex = (currentViewIndex + (isFlipUp ? 1 : viewCount - 1))
                    % viewCount;
            final int indexToUpdate = (currentViewIndex + (isFlipUp ? viewCount - 1 : 1))
                    % viewCount;
            final int count = mStore.getWeatherCount();
            final int weatherToUpdate = (mDestWeatherIndex + (isFlipUp ? 1 : count - 1)) % count;

            final InformationView iView = (InformationView) mInfoFlipper
                    .getChildAt(nextViewIndex);
            iView.setTransitionListener(new InformationView.TransitionListener() {
                @Override
                public void onTransitionStart(int phase) {
                }

                @Override
                public void onTransitionEnd(int phase) {
                    mWeatherFlipper.setInAnimation(null);
                    mWeatherFlipper.setOutAnimation(null);
                    mListener.onFlippingEndAt(mDestWeatherIndex);
                    mWeatherFlipper.post(new Runnable() {
                        @Override
                        public void run() {
                            updateWeatherViewAt(count, indexToUpdate, weatherToUpdate, true);

                            isFlipping = false;
                            mStartTimeNotFling = -1;
                        }
                    });
                }
            });

            // The current index moves before the in transition starts, so getViewIndex already
            // returns the destination while isFlipping is still set.
            mCurrentWeatherIndex = mDestWeatherIndex;

            mInfoFlipper.setDisplayedChild(nextViewIndex);
            iView.startTransitionIn();
            ((WeatherView) mWeatherFlipper.getCurrentView()).startTransitionIn();

            Weather weather = WeatherViewAdapter.getCurrentWeather(mStore, mCurrentWeatherIndex);
            if (weather != null && weather.hasData()) {
                WeatherVideoView video = (WeatherVideoView) mWeatherVideoView.getChildAt(0);
                WeatherViewAdapter.getVideoViewOfWeather(mActivity.getApplicationContext(), weather, video,
                        false);
                mWeatherVideoView.setLayoutParams(video.getVideoLayoutParams());
                if (video.isNeedToShow() && !mActivity.getMapMode()) {
                    mWeatherVideoView.setVisibility(View.VISIBLE);
                    video.startTransitionIn();
                } else {
                    mWeatherVideoView.setVisibility(View.INVISIBLE);
                }
            }

        } else {
            isFlipping = false;
        }
    }

    @Override
    public void onAnimationEnd(Animation animation) {

    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }

    @Override
    public void onAnimationStart(Animation animation) {

    }

    @Override
    public void onTransitionStart(int phase) {

    }

    /**
     * Installs the animations for a forward switch; the fade type uses the shared fade pair, and
     * only TRANSITION_TYPE_FLIP uses the shared up pair.
     */
    public void setShowNext(ViewFlipper flipper, int type) {
        if (type == TRANSITION_TYPE_FADE) {
            setFadeOutAndFadeIn(flipper, this);
        } else if (type == TRANSITION_TYPE_FLIP) {
            setFlipUp(flipper, this);
        }
    }

    /**
     * For a backward switch the flip type loads a fresh down pair on each call, while fade reuses
     * the shared pair.
     */
    public void setShowPrevious(ViewFlipper flipper, int type) {
        if (type == TRANSITION_TYPE_FADE) {
            setFadeOutAndFadeIn(flipper, this);
        } else if (type == TRANSITION_TYPE_FLIP) {
            setFlipDown(flipper);
        }
    }

    /**
     * Loads a new pair on each call, so nothing is shared, and this controller becomes the in
     * animation's listener.
     */
    public void setFlipDown(ViewFlipper flipper) {
        Animation inAnim = AnimationUtils.loadAnimation(flipper.getContext(),
                R.anim.top_down_animation);
        inAnim.setAnimationListener(this);
        flipper.setInAnimation(inAnim);
        flipper.setOutAnimation(AnimationUtils.loadAnimation(flipper.getContext(),
                R.anim.bottom_down_animation));
    }


    /**
     * Loads the shared up pair on first use with the given flipper's context. The flipper's
     * animations are replaced only when its in animation is not the shared one, and the listener
     * is set every time, so the last caller's listener wins.
     */
    public static void setFlipUp(ViewFlipper flipper, Animation.AnimationListener listener) {
        if (sFlipUpInAnim == null) {
            sFlipUpInAnim = AnimationUtils.loadAnimation(flipper.getContext(),
                R.anim.bottom_up_animation);
        }

        if (sFlipUpOutAnim == null) {
            sFlipUpOutAnim = AnimationUtils.loadAnimation(flipper.getContext(),
                R.anim.top_up_animation);
        }

        if (flipper.getInAnimation() != sFlipUpInAnim) {
            flipper.setInAnimation(sFlipUpInAnim);
            flipper.setOutAnimation(sFlipUpOutAnim);
        }

        sFlipUpInAnim.setAnimationListener(listener);
    }

    /**
     * Same caching as setFlipUp for the fade pair, with the listener on the out animation. Flip
     * ends set both flipper animations to null, so the next flip installs the pair again.
     */
    public static void setFadeOutAndFadeIn(ViewFlipper flipper, Animation.AnimationListener listener) {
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

    /**
     * Clears both directions, so a later setDisplayedChild switches without a transition.
     */
    public void setNullAnimation(ViewFlipper flipper) {
        flipper.setOutAnimation(null);
        flipper.setInAnimation(null);
    }
}
