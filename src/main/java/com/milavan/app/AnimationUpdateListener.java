/*
 * Forwards each frame's animated value to MainActivity.setSystemBarsColor; the animator must yield
 * Integer values, or the cast throws ClassCastException.
 */
package com.milavan.app;

import android.animation.ValueAnimator;

// Update listener: mode 0 passes the animated value to MainActivity.
public final class AnimationUpdateListener implements ValueAnimator.AnimatorUpdateListener {
	public final int mode;
	public final Object target;

	/**
	 * The only constructor fixes mode at 0, so the switch always takes its single case.
	 */
	public AnimationUpdateListener(MainActivity target) {
		this.mode = 0;
		this.target = target;
	}

	@Override
	public final void onAnimationUpdate(ValueAnimator animation) {
		switch (mode) {
			case 0: {
				((MainActivity) target).setSystemBarsColor((Integer) animation.getAnimatedValue());
				return;
			}
		}
	}
}
