package com.mivorio.dev571588.app662278;

import android.app.Activity;

/**
 * What an interstitial ad helper answers: whether it is enabled, loaded and ready, whether it may
 * show over an activity, and its ad network.
 */
public abstract class InterstitialHelperBase {
	protected abstract boolean isEnabled();

	protected abstract boolean canShow(Activity activity);

	protected abstract int getType();

	protected abstract boolean isReady(Activity activity);

	protected abstract void onDestroy();

	protected abstract boolean isLoaded();
}
