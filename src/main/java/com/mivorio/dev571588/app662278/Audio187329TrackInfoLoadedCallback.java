/*
 * Fills the activity's track info fields from a lookup result and its item, removing dialog 3
 * first and opening dialog 2 last.
 */
package com.mivorio.dev571588.app662278;

final class Audio187329TrackInfoLoadedCallback implements TrackInfoCallback
{
	final Audio187329 activity;
	final AudioItem item;
	
	Audio187329TrackInfoLoadedCallback(Audio187329 audio, AudioItem item) {
		this.activity = audio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		this.activity.removeDialog(3);
		this.activity.stopBlinking();
		// Title and description always come from the item, never from the TrackInfo.
		this.activity.trackInfoTitle = this.item.title;
		if (trackInfo != null) {
			this.activity.trackInfoArtist = trackInfo.artist;
			this.activity.trackInfoAlbum = trackInfo.album;
			this.activity.trackInfoYear = trackInfo.year;
		}
		else {
			// A null result blanks these fields so values from an earlier track do not remain.
			this.activity.trackInfoArtist = "";
			this.activity.trackInfoAlbum = "";
			this.activity.trackInfoYear = "";
		}
		
		// The shoutcast field is cleared on every path.
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		// Called only after all six fields hold their new values.
		this.activity.refreshTrackInfo();
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(2);
	}
}
