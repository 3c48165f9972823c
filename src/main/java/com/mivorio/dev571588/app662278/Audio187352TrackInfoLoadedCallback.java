/*
 * Applies a loaded TrackInfo for one item: removes dialog 3, resets the views, sets the fields,
 * fills the views, updates the display and opens dialog 2.
 */
package com.mivorio.dev571588.app662278;

final class Audio187352TrackInfoLoadedCallback implements TrackInfoCallback {
	final Audio187352 audio;
	final AudioItem item;

	Audio187352TrackInfoLoadedCallback(Audio187352 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		audio.removeDialog(3);
		// Resetting comes before the fields are assigned; fillTrackInfoViews runs only after all
		// of them are set.
		audio.resetTrackInfoViews();
		audio.trackInfoTitle = item.title;
		// With no track info, artist, album and year are blanked. Title and description always
		// come from the item.
		if (trackinfo != null) {
			audio.trackInfoArtist = trackinfo.artist;
			audio.trackInfoAlbum = trackinfo.album;
			audio.trackInfoYear = trackinfo.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.fillTrackInfoViews();
		audio.showingTrackInfo = true;
		// Runs after showingTrackInfo is set to true, just before dialog 2 opens.
		audio.updateTrackInfoDisplay();
		audio.showDialog(2);
	}
}
