/*
 * Passes a track lookup's outcome for one item back to its Audio187352 screen.
 */
package com.mivorio.dev571588.app662278;

final class Audio187352TrackResultCallback implements LoadListener.ResultCallback {
	final Audio187352 audio;
	final AudioItem item;

	Audio187352TrackResultCallback(Audio187352 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult(TrackResult trackinfo) {
		audio.showTrackInfo(item, trackinfo);
	}

	@Override
	public final void onError(String s, int exception) {
		// Codes -3 and -1 keep the string in lastBadHtml, and every other code leaves the switch
		// with no effect.
		switch (exception) {
		case -3:
		case -1:
			audio.lastBadHtml = s;
			break;
		}
	}
}
