/*
 * Opens the track info dialog for an item with no looked-up tags: dialog 3 is removed, blinking
 * stops, title and description come from the item with the other fields blank, then dialog 2 is
 * shown.
 */
package com.mivorio.dev571588.app662278;

final class Audio187329ShowTrackInfoRunnable implements Runnable
{
	final Audio187329 activity;
	final AudioItem item;
	
	Audio187329ShowTrackInfoRunnable(Audio187329 audio, AudioItem item) {
		this.activity = audio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		this.activity.removeDialog(3);
		this.activity.stopBlinking();
		this.activity.trackInfoTitle = this.item.title;
		this.activity.trackInfoArtist = "";
		this.activity.trackInfoAlbum = "";
		this.activity.trackInfoYear = "";
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		this.activity.refreshTrackInfo();
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(2);
	}
}
