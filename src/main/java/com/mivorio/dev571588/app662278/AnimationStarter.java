/*
 * Starts a stored Animation on a View that is held only through a WeakReference, so keeping this
 * runnable does not keep the view reachable. It does nothing once the view is collected or set to
 * GONE.
 */
package com.mivorio.dev571588.app662278;

import android.view.View;
import android.view.animation.Animation;

import java.lang.ref.WeakReference;

final class AnimationStarter implements Runnable {
	private final WeakReference<View> viewRef;
	private final Animation animation;

	public AnimationStarter(View view, Animation animation) {
		viewRef = new WeakReference<>(view);
		this.animation = animation;
	}

	@Override
	public final void run() {
		View view = viewRef.get();
		Animation animation = this.animation;
		if (view != null && animation != null) {
			if (view.getVisibility() == View.GONE) {
				return;
			}
			view.startAnimation(animation);
		}
	}
}
