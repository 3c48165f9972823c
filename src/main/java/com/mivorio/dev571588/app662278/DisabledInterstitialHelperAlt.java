/*
 * Overrides each InterstitialHelperBase query to return false, or AdNetwork.NONE for the type, and
 * leaves onDestroy empty, so this helper is never enabled, ready, loaded or showable in any
 * activity.
 */
package com.mivorio.dev571588.app662278;

import android.app.Activity;

public final class DisabledInterstitialHelperAlt extends InterstitialHelperBase {
	@Override
	protected final boolean isEnabled() {
		return false;
	}

	@Override
	protected final boolean canShow(Activity activity) {
		return false;
	}

	@Override
	protected final int getType() {
		return AdNetwork.NONE;
	}

	@Override
	protected final boolean isReady(Activity activity) {
		return false;
	}

	@Override
	protected final void onDestroy() {

	}

	@Override
	protected final boolean isLoaded() {
		return false;
	}
}
