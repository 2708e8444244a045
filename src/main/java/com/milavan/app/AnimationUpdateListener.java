package com.milavan.app;

import android.animation.ValueAnimator;
import android.view.View;

import animation.ContainerInvalidator;
import widget.ContainerHost;

// Shared update listener: mode 0 passes the animated value to MainActivity,
// other modes redraw the parent of a host's container view.
public final class AnimationUpdateListener implements ValueAnimator.AnimatorUpdateListener {
	public final int mode;
	public final Object target;

	public AnimationUpdateListener(MainActivity target) {
		this.mode = 0;
		this.target = target;
	}

	@Override
	public final void onAnimationUpdate(ValueAnimator animation) {
		switch (mode) {
			case 0: {
				MainActivity activity = (MainActivity) target;
				activity.setSystemBarsColor((Integer) animation.getAnimatedValue());
				return;
			}
			default: {
				((View) ((ContainerHost) ((ContainerInvalidator) target).host).containerView.getParent()).invalidate();
				return;
			}
		}
	}

	/**
	 * host is not stored; the view that is redrawn comes from the host field of owner.
	 */
	public AnimationUpdateListener(ContainerInvalidator owner, View host) {
		this.mode = 1;
		this.target = owner;
	}
}
