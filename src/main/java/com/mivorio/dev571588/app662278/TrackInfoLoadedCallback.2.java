/*
 * Callback that, once track info arrives, removes dialog 3, resets the activity's track fields,
 * fills them from the TrackInfo and the AudioItem, refreshes the views and opens dialog 2.
 */
package com.mivorio.dev571588.app662278;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
	final Audio187350 activity;
	final AudioItem item;
	
    TrackInfoLoadedCallback(Audio187350 audio187350, AudioItem audioitem)
    {
		super();
        this.activity = audio187350;
        this.item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        activity.removeDialog(3);
        activity.clearTrackInfo();
        activity.trackTitle = item.title;
        // A null TrackInfo still opens the dialog, with artist, album and year left blank and only
        // the item's title and description filled in.
        if(trackinfo != null)
        {
            activity.trackArtist = trackinfo.artist;
            activity.trackAlbum = trackinfo.album;
            activity.trackYear = trackinfo.year;
        } else
        {
            activity.trackArtist = "";
            activity.trackAlbum = "";
            activity.trackYear = "";
        }
        activity.trackShoutcast = "";
        activity.trackDescription = item.description;
        activity.updateTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.prepareTrackInfoView();
        activity.showDialog(2);
    }
}
