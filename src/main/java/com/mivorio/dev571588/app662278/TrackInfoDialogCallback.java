/*
 * Track info callback that replaces dialog 3 with dialog 2, filled with the item's title and
 * description plus artist, album and year from the result.
 */
package com.mivorio.dev571588.app662278;

final class TrackInfoDialogCallback implements TrackInfoCallback {

    final Audio187367 owner;
    final AudioItem item;

    TrackInfoDialogCallback(Audio187367 activity, AudioItem audioItem) {
        owner = activity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        owner.removeDialog(3);
        owner.clearTrackInfo();
        owner.trackInfoTitle = item.title;
        // A null info still shows the dialog, with artist, album and year left empty.
        if (info != null) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.resetTrackInfoPanel();
        owner.showDialog(2);
    }
}
