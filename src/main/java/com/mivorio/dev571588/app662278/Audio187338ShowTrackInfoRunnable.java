/*
 * Shows track info for one item on an Audio187338 screen without lookup data. The fields are
 * cleared, then set from the item alone, with artist, album, year and shoutcast empty.
 */
package com.mivorio.dev571588.app662278;

final class Audio187338ShowTrackInfoRunnable implements Runnable {

    final Audio187338 activity;
    final AudioItem item;

    Audio187338ShowTrackInfoRunnable(Audio187338 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        // Fall back to the item's own title and description
        activity.removeDialog(3);
        activity.clearTrackInfo();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // The views are updated only after every field holds this item's values, and
        // showingTrackInfo is set before dialog 2 is shown.
        activity.updateTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.notifyTrackInfoChanged();
        activity.showDialog(2);
    }
}
