/*
 * Fills an Audio187360 screen's track fields after a lookup and shows dialog 2. Title and
 * description come from the item, and artist, album and year come from the TrackInfo or are empty
 * when it is null.
 */
package com.mivorio.dev571588.app662278;

final class Audio187360TrackInfoLoadedCallback implements TrackInfoCallback
{
	final /* synthetic */ Audio187360 activity;
	final /* synthetic */ AudioItem item;
	
	Audio187360TrackInfoLoadedCallback(final Audio187360 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		// Dialog 3 is dismissed and the time stops blinking before the fields are filled.
		activity.removeDialog(3);
		activity.stopBlinking();
		activity.trackInfoTitle = item.title;
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		}
		else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		// refreshTrackInfo runs after every field is set, and showingTrackInfo is true before
		// dialog 2 is shown.
		activity.refreshTrackInfo();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
