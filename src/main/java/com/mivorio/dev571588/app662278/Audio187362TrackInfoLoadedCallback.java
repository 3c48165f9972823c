/*
 * Fills an Audio187362 screen's track fields from a lookup's TrackInfo and shows dialog 2. Artist,
 * album and year are empty when the TrackInfo is null.
 */
package com.mivorio.dev571588.app662278;

final class Audio187362TrackInfoLoadedCallback implements TrackInfoCallback {
	final Audio187362 outer;
	final AudioItem item;

	Audio187362TrackInfoLoadedCallback(Audio187362 paramAudiosplash, AudioItem paramPlayList) {
		this.outer = paramAudiosplash;
		this.item = paramPlayList;
	}

	@Override
	public final void onTrackInfo(TrackInfo paramTrackInfo) {
		outer.removeDialog(3);
		Audio187362.access$5300(outer);

		outer.trackInfoTitle = this.item.title;
		if (paramTrackInfo != null) {
			outer.trackInfoArtist = paramTrackInfo.artist;
			outer.trackInfoAlbum = paramTrackInfo.album;
			outer.trackInfoYear = paramTrackInfo.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = this.item.description;
		Audio187362.access$5100(outer);

		outer.showingTrackInfo = true;
		// Here access$5500 runs after the fields are set and showingTrackInfo is true, whereas the
		// runnable for the same screen calls it before the fields change.
		Audio187362.access$5500(outer);
		outer.showDialog(2);
	}
}
