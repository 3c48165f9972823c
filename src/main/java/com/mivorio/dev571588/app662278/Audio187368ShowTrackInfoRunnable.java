/*
 * Shows track info for one item on an Audio187368 screen without lookup data. Dialog 3 is removed,
 * the time blink stops, and the fields take the item's title and description with artist, album,
 * year and shoutcast empty.
 */
package com.mivorio.dev571588.app662278;

final class Audio187368ShowTrackInfoRunnable
    implements Runnable
{
    
    final Audio187368 activity;
    final AudioItem item;
    
    Audio187368ShowTrackInfoRunnable(Audio187368 audio187368, AudioItem audioitem)
    {
        activity = audio187368;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.stopTimeBlink();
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
