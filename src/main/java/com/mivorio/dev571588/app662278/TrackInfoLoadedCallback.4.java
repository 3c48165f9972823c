/*
 * Callback that fills the owner's track info fields from a TrackInfo lookup and from the item,
 * then opens dialog 2 after removing dialog 3 and the fallback.
 */
package com.mivorio.dev571588.app662278;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
    final Audio187365 owner;
    final AudioItem item;

    TrackInfoLoadedCallback(Audio187365 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        this.owner.removeTrackInfoFallback();

        this.owner.trackInfoTitle = this.item.title;
        // A null result still opens the dialog, with artist, album and year blank and only the
        // item's title and description filled in.
        if (trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.updateTrackInfoDialog();
        this.owner.showingTrackInfo = true;
        this.owner.removeTrackInfoDialog();
        this.owner.showDialog(2);
    }
}
