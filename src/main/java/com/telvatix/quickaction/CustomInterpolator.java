/*
 * Eases with overshoot: 0 gives -0.01, about 0.71 peaks at 1.2, 1 gives 0.9975.
 */
package com.telvatix.quickaction;

import android.view.animation.Interpolator;

/**
 * QuickAction Custom Interpolator class.
 */
public class CustomInterpolator implements Interpolator {

	@Override
	public float getInterpolation(float t) {
		float factor = 1.1f;
		t = t * 1.55f - factor;
		return 1.2f - t * t;
	}

}
