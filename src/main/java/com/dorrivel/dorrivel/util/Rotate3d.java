package com.dorrivel.dorrivel.util;

import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;

/**
 * First half of a 3D flip; callers swap the content in the Runnable and run the second half.
 */
public class Rotate3d {

	// Turns container from start to end degrees about its centre, then posts onHalfDone
	public static void applyRotation(final View container, final Runnable onHalfDone, float start, float end) {
		final float centerX = container.getWidth() / 2.0f;
		final float centerY = container.getHeight() / 2.0f;

		// Recedes while turning away; the callers' second half (reverse false) comes back
		Rotate3dAnimation rotation = new Rotate3dAnimation(start, end, centerX, centerY, 310.0f, true);
		rotation.setDuration(500);
		rotation.setFillAfter(true);
		rotation.setInterpolator(new AccelerateInterpolator());
		rotation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				container.post(onHalfDone);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}
		});

		container.startAnimation(rotation);
	}
}
