/*
 * Handles a track info lookup. It fills the owner's fields from the TrackInfo when there is one
 * and from the AudioItem's title and description, then shows dialog 2 in place of dialog 3.
 */
package com.mivorio.dev571588.app662278;

final class ShowTrackInfoCallback implements TrackInfoCallback {
    final Audio187355 owner;
    final AudioItem item;

    ShowTrackInfoCallback(Audio187355 audio187355, AudioItem audioitem) {
        owner = audio187355;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        owner.removeDialog(3);
        owner.stopBlink();
        owner.trackInfoTitle = item.title;
        // A null TrackInfo still opens the dialog, with artist, album and year left empty.
        if (trackinfo != null) {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.populateTrackInfo();
        owner.showingTrackInfo = true;
        // updateRefreshItem runs after populateTrackInfo and after showingTrackInfo is set.
        owner.updateRefreshItem();
        owner.showDialog(2);
    }
}
