/*
 * Animates the layout weight of a view inside a LinearLayout, so it grows or shrinks against its
 * siblings. slideView wraps the view so that ObjectAnimator can drive a "weight" property through
 * the wrapper's getter and setter. The animator is kept in one static field that every call
 * shares.
 */
package com.lorvavex.mybuskaki.util;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.widget.LinearLayout;

public class AnimationHelper {

	static public void slideView(final View view, final float target_weight, long duration) {
		try {
			// Only one slide runs at a time across all views. Cancelling a running one sets that
			// view straight to its own target weight through its cancel listener.
			if (animation != null && animation.isRunning()) {
				animation.cancel();
			}
			final ViewWeightAnimationWrapper wrapper = new ViewWeightAnimationWrapper(view);
			// Starts from the weight the view has now, which after a cancel is the old slide's
			// target.
			animation = ObjectAnimator.ofFloat(wrapper, "weight", new float[] {
					wrapper.getWeight(), target_weight });
			animation.setDuration(duration);
			animation.setInterpolator(new AccelerateInterpolator());
			animation.addListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					wrapper.setWeight(target_weight);
				}
				@Override
				public void onAnimationCancel(Animator animation) {
					wrapper.setWeight(target_weight);
				}
			});
			animation.start();
		} catch (Exception e) {
			Logger.error(e);
		}
	}

	public static class ViewWeightAnimationWrapper {
		private final View view;
		public ViewWeightAnimationWrapper(View view) {
			// Weight exists only on LinearLayout params, so any other parent throws here, and
			// slideView catches and logs it.
			if (!(view.getLayoutParams() instanceof LinearLayout.LayoutParams)) {
				throw new IllegalArgumentException("The view should have LinearLayout as parent");
			}
			this.view = view;
		}
		public void setWeight(float weight) {
			((LinearLayout.LayoutParams) view.getLayoutParams()).weight = weight;
			// The parent must lay out again before the new weight takes effect.
			view.getParent().requestLayout();
		}
		public float getWeight() {
			return ((LinearLayout.LayoutParams) view.getLayoutParams()).weight;
		}
	}
	
	private static ObjectAnimator animation = null;
	
}
