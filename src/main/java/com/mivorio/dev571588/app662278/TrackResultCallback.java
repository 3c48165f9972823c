package com.mivorio.dev571588.app662278;

/**
 * Receives the result of a track lookup; on error codes -3 and -1 the
 * stream's URL is kept.
 */
final class TrackResultCallback implements LoadListener.ResultCallback {

	private final Audio187346 audio;

	private final AudioItem item;

	TrackResultCallback(Audio187346 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult(TrackResult result) {
		audio.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String html, int errorCode) {
		// Other codes leave lastBadHtml unchanged, so it keeps the URL from the last -3 or -1
		// error.
		if (errorCode == -3 || errorCode == -1) {
			audio.lastBadHtml = html;
		}
	}

}
