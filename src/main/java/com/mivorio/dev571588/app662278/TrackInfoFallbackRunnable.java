/*
 * Shows track info built from the AudioItem alone: it closes dialog 3 and removes the activity's
 * handler callbacks, fills the title and description from the item with every other field empty,
 * reposts the callbacks and opens dialog 2.
 */
package com.mivorio.dev571588.app662278;

final class TrackInfoFallbackRunnable implements Runnable
{
    final Audio187351 outer;
    final AudioItem item;

    TrackInfoFallbackRunnable(Audio187351 activity, AudioItem item)
    {
        this.outer = activity;
        this.item = item;
    }

    public final void run()
    {
        // Show the track info from the item alone, without fetched details
        outer.removeDialog(3);
        outer.removeHandlerCallbacks();
        outer.prepareTrackInfoDialog();

        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;

        outer.postHandlerCallbacks();

        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
