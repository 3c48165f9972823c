/*
 * Callback run when track info arrives. It removes dialog 3 and fills audio's track info fields
 * from the item, with artist, album and year taken from info, or left empty when info is null. It
 * then saves playback state after filling the fields and shows dialog 2.
 */
package com.mivorio.dev571588.app662278;

/**
 * Fills in the track info from the loaded result and shows the track info
 * dialog.
 */
final class TrackInfoLoadedCallback implements TrackInfoCallback {

	private final Audio187346 audio;

	private final AudioItem item;

	TrackInfoLoadedCallback(Audio187346 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		audio.removeDialog(3);
		audio.resetTrackInfoState();
		audio.trackInfoTitle = item.title;
		if (info != null) {
			audio.trackInfoArtist = info.artist;
			audio.trackInfoAlbum = info.album;
			audio.trackInfoYear = info.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.updateTrackInfoDisplay();
		audio.showingTrackInfo = true;
		audio.savePlaybackState();
		audio.showDialog(2);
	}

}
