/*
 * Fills an Audio187368 screen's track fields after a lookup and shows dialog 2. Title and
 * description always come from the item, and shoutcast is always empty.
 */
package com.mivorio.dev571588.app662278;

final class Audio187368TrackInfoLoadedCallback
    implements TrackInfoCallback
{
    
    final Audio187368 activity;
    final AudioItem item;
    
    Audio187368TrackInfoLoadedCallback(Audio187368 audio187368, AudioItem audioitem)
    {
        activity = audio187368;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        activity.removeDialog(3);
        activity.stopTimeBlink();
        activity.trackInfoTitle = item.title;
        // Artist, album and year come from the TrackInfo when it is non-null. A null one blanks
        // them so no previous values remain.
        if (trackinfo != null)
        {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // refreshTrackInfo runs only once every field is set, before showingTrackInfo and the
        // dialog.
        activity.refreshTrackInfo();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
