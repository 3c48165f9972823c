/*
 * Fills an Audio187334 screen's track info fields once a lookup returns, then shows dialog 2.
 * Title and description always come from the item, and artist, album and year come from the
 * TrackInfo when it is non-null.
 */
package com.mivorio.dev571588.app662278;

final class Audio187334TrackInfoLoadedCallback implements TrackInfoCallback {
    final Audio187334 outer;
    final AudioItem item;
    Audio187334TrackInfoLoadedCallback(Audio187334 outer, AudioItem i) {
        this.outer = outer;
        this.item = i;
    }
    @Override
    public final void onTrackInfo(TrackInfo t) {
        outer.removeDialog(3);
        // show the track info
        outer.trackInfoTitle = item.title;
        if (t != null) {
            outer.trackInfoArtist = t.artist;
            outer.trackInfoAlbum = t.album;
            outer.trackInfoYear = t.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.sendAnalytics();
        outer.showingTrackInfo = true;
        outer.saveListPosition();
        outer.showDialog(2);
    }
}
