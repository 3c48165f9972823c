package com.mivorio.dev571588.app662278;

/**
 * Shows the track dialog with only the item's title and description; every other field is blank.
 */
final class ShowTrackInfoRunnable implements Runnable 
{
	final Audio187371 activity;
	final AudioItem item;
	
	ShowTrackInfoRunnable(Audio187371 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		activity.removeDialog(3);
		activity.stopBlinking();
		activity.showRefreshSpinner();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.populateTrackInfoDialog();			
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}

}
