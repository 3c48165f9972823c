package com.mivorio.dev571588.app662278;

/**
 * Ad network types an interstitial helper reports.
 */
public final class AdNetwork {
	public static final int NONE = 0;

	private AdNetwork() {
	}
}
