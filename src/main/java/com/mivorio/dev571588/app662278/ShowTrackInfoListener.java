package com.mivorio.dev571588.app662278;

/**
 * Fills the activity's track info fields and shows dialog 2 in place of dialog 3.
 */
final class ShowTrackInfoListener implements TrackInfoCallback
{
	final Audio187371 activity;
	final AudioItem item;
			
	ShowTrackInfoListener(Audio187371 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		activity.removeDialog(3);
		activity.stopBlinking();
		activity.trackInfoTitle = item.title;
		// With no info, artist, album and year become empty strings, so nothing from an earlier
		// track stays.
		if (info != null) {
			activity.trackInfoArtist = info.artist;
			activity.trackInfoAlbum = info.album;
			activity.trackInfoYear = info.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;			
		activity.populateTrackInfoDialog();			
		activity.showingTrackInfo = true;
		activity.showRefreshSpinner();
		activity.showDialog(2);
		
	}

}
