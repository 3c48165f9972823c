package com.mivorio.dev571588.app662278;

final class Audio187360$17 implements TrackInfoListener
{
	final /* synthetic */ Audio187360 activity;
	final /* synthetic */ AudioItem item;
	
	Audio187360$17(final Audio187360 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		// Dialog 3 is dismissed and the request cancelled before the fields are filled.
		activity.removeDialog(3);
		Audio187360.cancelTrackInfoRequest(activity);
		activity.trackInfoTitle = item.title;
		// A null result blanks artist, album and year so values from an earlier track are not
		// shown.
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
		Audio187360.refreshTrackInfo(activity);
		activity.showingTrackInfo = true;
		Audio187360.resetTrackInfoDialog(activity);
		// Shown only after the fields are refreshed.
		activity.showDialog(2);
	}
}
