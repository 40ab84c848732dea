package com.elvevia.util;

import android.view.animation.Animation;

/**
 * An AnimationListener that does nothing, so subclasses override only what they need.
 */
public class MyAnimationListener implements Animation.AnimationListener {

	@Override
	public void onAnimationStart(Animation animation) {
	}

	@Override
	public void onAnimationEnd(Animation animation) {
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}
}
