/*
 * Runnable that fills the activity's track-info fields from an AudioItem alone, using its title
 * and description with blank artist, album, year and shoutcast, then removes dialog 3 and shows
 * dialog 2.
 */
package com.mivorio.dev571588.app662278;

final class TrackInfoFallbackTask implements Runnable {
    final Audio187350 activity;
    final AudioItem item;

    TrackInfoFallbackTask(Audio187350 audio187350, AudioItem audioitem)
    {
		super();
        this.activity = audio187350;
        this.item = audioitem;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.clearTrackInfo();
        activity.prepareTrackInfoView();
        // Assigned after clearTrackInfo and prepareTrackInfoView, so updateTrackInfoViews shows
        // these values.
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.updateTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
