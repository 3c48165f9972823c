/*
 * Passes a track lookup's outcome for one item back to its Audio187329 screen.
 */
package com.mivorio.dev571588.app662278;

final class Audio187329TrackResultCallback implements LoadListener.ResultCallback
{
	final Audio187329 activity;
	final AudioItem item;
	
	Audio187329TrackResultCallback(Audio187329 audio, AudioItem item) {
		this.activity = audio;
		this.item = item;
	}
	
	@Override
	public final void onResult(TrackResult result) {
		this.activity.showTrackInfo(this.item, result);
	}
	
	@Override
	public final void onError(String badHtml, int errorCode) {
		// Only codes -3 and -1 keep the HTML in lastBadHtml. Any other error is dropped and
		// changes nothing.
		if (errorCode != -3 && errorCode != -1) {
			return;
		}
		activity.lastBadHtml = badHtml;
	}
}
