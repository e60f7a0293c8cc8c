/*
 * Runs the weather scenes as a slideshow. onCreate fills the flipper with one day scene per type
 * from CLEAR to STORMY and makes a single video view that every scene shares. onResume calls
 * showScene, which starts the shown scene's in-transition, points the shared video at that scene's
 * type and posts mNextScene. mNextScene moves the flipper on and calls showScene again, so one
 * posted step keeps the loop going until onPause removes it.
 */
package com.sylerex.bgtweather;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.widget.RelativeLayout;
import android.widget.ViewFlipper;

import com.sylerex.bgtweather.accuweather.WeatherViewAdapter;
import com.sylerex.bgtweather.weatherview.WeatherVideoView;
import com.sylerex.bgtweather.weatherview.WeatherView;

/**
 * Demo screen: the six weather scenes, one after another, with the video view of each.
 */
public class DemoActivity extends Activity {
    /**
     * Each scene stays for 4000 ms before the handler moves on, so after 4500 ms the flipper shows
     * its second child.
     */
    private static final long SCENE_TIME = 4000;
    private ViewFlipper mFlipper;
    private WeatherVideoView mVideo;
    private final Handler mHandler = new Handler();
    private final Runnable mNextScene = new Runnable() {
        public void run() {
            ((WeatherView) mFlipper.getCurrentView()).startTransitionOut();
            // The outgoing scene gets its out-transition before showNext, while it is still the
            // current view; after showNext, getCurrentView returns the next scene.
            mFlipper.showNext();
            showScene();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.demo_layout);
        mFlipper = (ViewFlipper) findViewById(R.id.demo_flipper);
        for (int type = WeatherView.CLEAR; type <= WeatherView.STORMY; type++) {
            mFlipper.addView(WeatherViewAdapter.getWeatherView(this, type, WeatherViewAdapter.DAY, null, true));
        }
        mVideo = WeatherViewAdapter.getVideoView(this, WeatherView.CLEAR, WeatherViewAdapter.DAY, null, true);
        ((RelativeLayout) findViewById(R.id.demo_video)).addView(mVideo);
    }

    @Override
    protected void onResume() {
        super.onResume();
        showScene();
    }

    @Override
    protected void onPause() {
        // Taking out the pending step first stops the loop; without it the flipper would keep
        // turning while paused, and the next onResume would start a second loop that runs beside
        // the first.
        mHandler.removeCallbacks(mNextScene);
        ((WeatherView) mFlipper.getCurrentView()).startTransitionOut();
        mVideo.startTransitionOut();
        super.onPause();
    }

    private void showScene() {
        // The scene type comes from the view itself, so the video follows whatever scene the
        // flipper reached, whatever the order of its children.
        WeatherView scene = (WeatherView) mFlipper.getCurrentView();
        scene.startTransitionIn();
        // mVideo is passed in as the view to reuse and the return value is dropped, so this call
        // only takes effect through the changes it makes to mVideo itself.
        WeatherViewAdapter.getVideoView(this, scene.getViewType(), WeatherViewAdapter.DAY, mVideo, false);
        // The video's in-transition starts only when mVideo says it must be shown for the type it
        // now holds; otherwise it is left as it is.
        if (mVideo.isNeedToShow()) mVideo.startTransitionIn();
        // Each call posts exactly one next step, so this and mNextScene together keep one step
        // pending at a time.
        mHandler.postDelayed(mNextScene, SCENE_TIME);
    }
}
