/*
 * Passes a track lookup's outcome for one item back to its Audio187360 screen.
 */
package com.mivorio.dev571588.app662278;

final class Audio187360TrackResultCallback implements LoadListener.ResultCallback
{
	final /* synthetic */ Audio187360 activity;
	final /* synthetic */ AudioItem item;
	
	Audio187360TrackResultCallback(final Audio187360 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onResult(final TrackResult shoutcastInfo) {
		activity.showTrackInfo(item, shoutcastInfo);
	}
	
	@Override
	public final void onError(final String s, final int n) {
		// Codes -1 and -3 store the string in lastBadHtmlUrl, and any other code hits default and
		// changes nothing.
		switch (n) {
			default: {
				break;
			}
			case -1:
			case -3: {
				activity.lastBadHtmlUrl = s;
			}
		}
	}
}
