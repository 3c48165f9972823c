/*
 * Binds one AudioItem to a track lookup and passes its result, or its error text, back to
 * Audio187362.
 */
package com.mivorio.dev571588.app662278;

final class Audio187362TrackResultCallback implements TrackResultFetcher.ResultCallback {
	final Audio187362 outer;
	final AudioItem item;

	Audio187362TrackResultCallback(Audio187362 paramAudiosplash, AudioItem paramPlayList) {
		this.outer = paramAudiosplash;
		this.item = paramPlayList;
	}

	@Override
	public final void onResult(TrackResult paramShoutCastTrackResult) {
		// The item captured at construction goes along with the result.
		Audio187362.access$3300(outer, item, paramShoutCastTrackResult);
	}

	@Override
	public final void onError(String paramString, int paramInt) {
		// Only codes -3 and -1 keep the message as lastBadHtml. Other codes are ignored.
		switch (paramInt) {
		case -3:
		case -1:
			// Last case, so no break is needed; any other code leaves the switch with no change.
			outer.lastBadHtml = paramString;
		}
	}
}
