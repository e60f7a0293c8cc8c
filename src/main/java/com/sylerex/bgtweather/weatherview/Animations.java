/*
 * Builds the shared view animations used by the weather views and keeps them in static fields, so
 * every caller reuses the same instances. initialAnimations must run first, with a Context whose
 * resources hold the two y-delta integers, because the six null-initialised fields are created
 * only there. The scale, rotate and set fields exist from class load but get their durations and
 * interpolators only in that call. Repeat calls leave the move and fade animations already built
 * and apply the scale and rotate settings again.
 */
package com.sylerex.bgtweather.weatherview;

import android.content.Context;
import android.content.res.Resources;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;

import com.sylerex.bgtweather.R;
import com.sylerex.bgtweather.animation.CustomInterpolator;
import com.sylerex.bgtweather.animation.OverShootInterpolator;

public class Animations {

	public static Animation animMoveTopIn = null;
	public static Animation animMoveBottomIn = null;
	public static Animation animMoveTopOut = null;
	public static Animation animMoveBottomOut = null;
	public static Animation animFadeOut = null;
	public static Animation animFadeIn = null;
	/**
	 * Grows the view from zero to full size on both axes, pivoting on its own centre.
	 */
	public static Animation animScaleOut = new ScaleAnimation(
            0, 1, 0, 1,
            Animation.RELATIVE_TO_SELF, 0.5f, 
            Animation.RELATIVE_TO_SELF, 0.5f);		
	/**
	 * One full turn from 360 down to 0 degrees around the view's centre.
	 */
	public static Animation animRotate = new RotateAnimation(
			360,0,
            Animation.RELATIVE_TO_SELF,
            0.5f,
            Animation.RELATIVE_TO_SELF,
            0.5f);    
	public static AnimationSet animScaleAndFadeIn = new AnimationSet(false);
	
	public static void initialAnimations(Context context) {

		Resources res = context.getResources();
		
		// Both deltas are read on every call, but they are used only while a move animation is
		// still null.
		int y_top_delta = res.getInteger(R.integer.anim_top_y_delta);
		int y_bottom_delta = res.getInteger(R.integer.anim_bottom_y_delta);
		
		// Move top in
		if (animMoveTopIn == null) {
			// TranslateAnimation values are pixel offsets from the view's laid-out place; with a
			// delta of 100 the view starts 100 pixels above and slides down to rest.
			animMoveTopIn = new TranslateAnimation(0, 0, - y_top_delta, 0);
			animMoveTopIn.setDuration(300);
			animMoveTopIn.setInterpolator(new DecelerateInterpolator());
		}
		// Move bottom in
		if (animMoveBottomIn == null) {
			animMoveBottomIn = new TranslateAnimation(0, 0, y_bottom_delta, 0);
			animMoveBottomIn.setDuration(300);
			animMoveBottomIn.setInterpolator(new DecelerateInterpolator());
		}
		// Move top out
		if (animMoveTopOut == null) {			
			// Mirrors the top-in move: it starts in place and ends the delta above it, speeding up
			// as it leaves.
			animMoveTopOut = new TranslateAnimation(0, 0, 0, - y_top_delta);
			animMoveTopOut.setDuration(300);
			animMoveTopOut.setInterpolator(new AccelerateInterpolator());
		}
		// Move bottom out
		if (animMoveBottomOut == null) {
			animMoveBottomOut = new TranslateAnimation(0, 0, 0, y_bottom_delta);
			animMoveBottomOut.setDuration(300);
			animMoveBottomOut.setInterpolator(new AccelerateInterpolator());
		}
		// Fade out
		if (animFadeOut == null) {
			// The moves decelerate on the way in and accelerate on the way out, but the fades go
			// the other way: fade-out decelerates and fade-in accelerates.
			animFadeOut = new AlphaAnimation(1f, 0f);
			animFadeOut.setDuration(300);
			animFadeOut.setInterpolator(new DecelerateInterpolator());
		}
		// Fade in
		if (animFadeIn == null) {
			animFadeIn = new AlphaAnimation(0f, 1f);
			animFadeIn.setDuration(300);
			animFadeIn.setInterpolator(new AccelerateInterpolator());
		}
		// Scale out
		animScaleOut.setDuration(400);
		animScaleOut.setInterpolator(new OverShootInterpolator());
		
		// animFadeIn must already exist here, so this comes after its null-guarded block. The set
		// is built with false, so each child keeps its own interpolator.
		// The set is shared, so a later call must not add its children again.
		if (animScaleAndFadeIn.getAnimations().isEmpty()) {
			animScaleAndFadeIn.addAnimation(animScaleOut);
			animScaleAndFadeIn.addAnimation(animFadeIn);
		}

		// Animation Rotate
		animRotate.setDuration(2000);
		// -1 equals Animation.INFINITE, so the spin never stops on its own and has to be cleared
		// from the view.
		animRotate.setRepeatCount(-1);
		animRotate.setInterpolator(new CustomInterpolator());
	}	
	
	

}
