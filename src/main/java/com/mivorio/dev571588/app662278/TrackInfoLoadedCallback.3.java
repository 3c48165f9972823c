/*
 * Fills the activity's track info fields when fetched TrackInfo arrives, then shows dialog 2.
 * onTrackInfo only forwards to onTrackInfoLoaded, which closes dialog 3, removes the handler
 * callbacks, takes the title and description from the AudioItem and the artist, album and year
 * from trackInfo, then reposts the callbacks before the dialog opens.
 */
package com.mivorio.dev571588.app662278;

final class TrackInfoLoadedCallback implements TrackInfoCallback
{
    final Audio187351 outer;
    final AudioItem item;

    TrackInfoLoadedCallback(Audio187351 activity, AudioItem item)
    {
        this.outer = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        onTrackInfoLoaded(trackInfo);
    }

    public final void onTrackInfoLoaded(TrackInfo trackInfo)
    {
        outer.removeDialog(3);
        outer.removeHandlerCallbacks();

        outer.trackInfoTitle = item.title;
        // A null trackInfo falls back to empty strings, giving the same fields as
        // TrackInfoFallbackRunnable.
        if (trackInfo != null)
        {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        }
        else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;

        outer.postHandlerCallbacks();

        outer.showingTrackInfo = true;
        outer.prepareTrackInfoDialog();
        outer.showDialog(2);
    }
}
