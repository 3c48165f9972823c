/*
 * Runnable that shows the track info dialog from the item alone: its title and description, with
 * artist, album, year and shoutcast left blank.
 */
package com.mivorio.dev571588.app662278;

final class TrackInfoFallbackTask implements Runnable {
    final Audio187365 owner;
    final AudioItem item;

    TrackInfoFallbackTask(Audio187365 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.removeTrackInfoFallback();
        this.owner.removeTrackInfoDialog();

        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        // Fields are set and the dialog updated before showDialog(2), so the dialog opens with
        // these values.
        this.owner.updateTrackInfoDialog();
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
