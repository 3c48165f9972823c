package com.mivorio.dev571588.app662278;

/**
 * Shows the track info dialog with only the item's title and description.
 */
final class ShowTrackInfoTask implements Runnable {

	private final Audio187346 audio;

	private final AudioItem item;

	ShowTrackInfoTask(Audio187346 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.resetTrackInfoState();
		// Here the list position is saved before the fields are filled, unlike in
		// TrackInfoLoadedCallback.
		audio.savePlaybackState();
		audio.trackInfoTitle = item.title;
		// There is no lookup result, so only title and description carry values.
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.updateTrackInfoDisplay();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}

}
