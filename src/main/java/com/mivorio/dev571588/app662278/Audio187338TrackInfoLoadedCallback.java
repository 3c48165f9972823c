/*
 * Fills an Audio187338 screen's track info from a lookup and shows dialog 2. The fields are
 * cleared first, and title and description always come from the item.
 */
package com.mivorio.dev571588.app662278;

final class Audio187338TrackInfoLoadedCallback implements TrackInfoCallback {

    final Audio187338 activity;
    final AudioItem item;

    Audio187338TrackInfoLoadedCallback(Audio187338 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        activity.removeDialog(3);
        activity.clearTrackInfo();
        activity.trackInfoTitle = item.title;
        // Artist, album and year come from the TrackInfo, or are empty when it is null so no
        // earlier values remain.
        if (info != null) {
            activity.trackInfoArtist = info.artist;
            activity.trackInfoAlbum = info.album;
            activity.trackInfoYear = info.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // The views are updated only after every field is set, and showingTrackInfo is true before
        // notifyTrackInfoChanged and showDialog run.
        activity.updateTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.notifyTrackInfoChanged();
        activity.showDialog(2);
    }
}
