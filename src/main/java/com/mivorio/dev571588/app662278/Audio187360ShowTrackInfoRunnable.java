/*
 * Shows track info for one item on an Audio187360 screen without lookup data. Dialog 3 goes,
 * blinking stops, and the fields take the item's title and description with the rest empty before
 * refreshTrackInfo runs.
 */
package com.mivorio.dev571588.app662278;

final class Audio187360ShowTrackInfoRunnable implements Runnable
{
	final /* synthetic */ Audio187360 activity;
	final /* synthetic */ AudioItem item;
	
	Audio187360ShowTrackInfoRunnable(final Audio187360 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.stopBlinking();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.refreshTrackInfo();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
