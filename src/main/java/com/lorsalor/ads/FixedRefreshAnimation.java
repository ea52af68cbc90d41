/*
 * Plays a cube-style flip between two views: the first view turns about its horizontal axis from 0
 * to 90 degrees while the second turns from -90 to 0 degrees. Each turn is also shifted vertically
 * by up to half the view height. cube() builds both animations from the first view's current size,
 * so it should run after layout. Only the first view's animation reports its end, and that one end
 * event is passed to the optional Listener.
 */
package com.lorsalor.ads;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class FixedRefreshAnimation implements Animation.AnimationListener {
	private boolean halfAnimation = false;
	private View firstView;
	private View secondView;

	private boolean cube = false;
	private boolean rotate = false;
	private boolean slide = false;

	private Listener listener = null;

	private static final String TAG = "FixedRefreshAnimation";

	public FixedRefreshAnimation(View first, View second) {
		this.firstView = first;
		this.secondView = second;
	}

	public void setListener(Listener listener) {
		this.listener = listener;
	}

	public void cube()
	{
		cube = true;
		float offset = 0;
		
		float fromXFirst = 0.0f + offset;
		float toXFirst = 90.0f + offset;

		float fromXSecond = -90.0f - offset;
		float toXSecond = 0.0f - offset;

		// The pivot comes from the first view only and is applied to both animations; before
		// layout the size is 0 and the pivot falls at the top-left corner.
		float centerX = firstView.getWidth() / 2f;
		float centerY = firstView.getHeight() / 2f;

		CubeAnimation translateFirst = new CubeAnimation(fromXFirst, toXFirst,
				centerX, centerY, false);

		CubeAnimation translateSecond = new CubeAnimation(fromXSecond,
				toXSecond, centerX, centerY, true);

		translateFirst.setDuration(500);
		translateFirst.setFillAfter(true);
		translateFirst.setInterpolator(new AccelerateInterpolator());
		// Only the first animation is observed, so onAnimationEnd fires once for the pair; both
		// share the same duration and interpolator, so they finish together.
		translateFirst.setAnimationListener(this);

		translateSecond.setDuration(500);
		translateSecond.setFillAfter(true);
		translateSecond.setInterpolator(new AccelerateInterpolator());

		firstView.startAnimation(translateFirst);
		secondView.startAnimation(translateSecond);
	}

	private class CubeAnimation extends Animation {
		private Camera camera;

		private final float fromDeg;
		private final float toDeg;
		private final float centerX;
		private final float centerY;
		private final boolean reverse;

		public CubeAnimation(float fromDegress, float toDegrees, float centerX,
				float centerY, boolean reverse) {
			this.fromDeg = fromDegress;
			this.toDeg = toDegrees;
			this.centerX = centerX;
			this.centerY = centerY;
			this.reverse = reverse;
			camera = new Camera();
		}

		@Override
		protected void applyTransformation(float interpolatedTime,
				Transformation transfo) {

			// Linear mix of the angle bounds; at interpolatedTime 0.5 the first view is at 45
			// degrees and the second at -45 degrees.
			final float degrees = fromDeg + (toDeg - fromDeg) * interpolatedTime;

			final Matrix matrix = transfo.getMatrix();
			// Saving and then restoring keeps each frame's translate and rotate from piling up on
			// the shared Camera.
			camera.save();

			// With a height of 200, centerY is 100. The reverse (incoming) view moves from -100 to
			// 0, and the other view moves from 0 to 100; at t=0.5 they are at -50 and 50.
			if (reverse) {
				camera.translate(0, centerY * interpolatedTime - centerY, 0);
			} else {
				camera.translate(0, centerY * 1f * interpolatedTime, 0);
			}

			camera.rotateX(degrees);

			camera.getMatrix(matrix);
			camera.restore();

			// Moving the origin to the view centre before the camera matrix and back after it
			// makes the rotation pivot on the centre rather than the top-left corner.
			matrix.preTranslate(-centerX, -centerY);
			matrix.postTranslate(centerX, centerY);
		}
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		if (listener != null)
			listener.onAnimationEnd();
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}

	@Override
	public void onAnimationStart(Animation animation) {
	}

	public interface Listener {
		void onAnimationEnd();
	}

}
