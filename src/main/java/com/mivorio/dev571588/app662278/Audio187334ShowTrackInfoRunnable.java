/*
 * Shows track info for one item when no lookup data is at hand. Artist, album, year and shoutcast
 * are blanked, and only the item's title and description are used.
 */
package com.mivorio.dev571588.app662278;

final class Audio187334ShowTrackInfoRunnable implements Runnable {
    final Audio187334 outer;
    final AudioItem item;
    Audio187334ShowTrackInfoRunnable(Audio187334 outer, AudioItem i) {
        this.outer = outer;
        this.item = i;
    }
    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.saveListPosition();
        // show the track info
        outer.trackInfoTitle = item.title;
        // Blanked so no earlier track's artist, album or year carry over.
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.sendAnalytics();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
