/*
 * Shows track info that holds only the item's title and description: artist, album, year and
 * shoutcast are blanked. It then fills the owner's track info view, sets showingTrackInfo and
 * replaces dialog 3 with dialog 2.
 */
package com.mivorio.dev571588.app662278;

final class ShowBasicTrackInfoTask implements Runnable {
    final Audio187355 owner;
    final AudioItem item;

    ShowBasicTrackInfoTask(Audio187355 audio187355, AudioItem audioitem) {
        owner = audio187355;
        item = audioitem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.stopBlink();
        // updateRefreshItem runs here right after stopBlink, before the fields are filled.
        owner.updateRefreshItem();
        owner.trackInfoTitle = item.title;
        // These fields are cleared so that values from an earlier track do not show up.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.populateTrackInfo();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
