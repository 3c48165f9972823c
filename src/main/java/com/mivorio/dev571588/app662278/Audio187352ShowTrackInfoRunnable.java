/*
 * Shows track info for one item on an Audio187352 screen without lookup data, using only the
 * item's title and description with the other fields empty.
 */
package com.mivorio.dev571588.app662278;

final class Audio187352ShowTrackInfoRunnable implements Runnable {
	final Audio187352 audio;
	final AudioItem item;

	Audio187352ShowTrackInfoRunnable(Audio187352 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		// The views are reset and the display updated before the new fields are set, so
		// fillTrackInfoViews later sees this item's values.
		audio.resetTrackInfoViews();
		audio.updateTrackInfoDisplay();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.fillTrackInfoViews();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
