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
        Audio187355.resetTrackInfo(owner);
        // Refresh runs here right after reset, before the fields are filled.
        Audio187355.refreshTrackInfo(owner);
        owner.trackInfoTitle = item.title;
        // Only the title and description are known, so the other fields are blanked.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio187355.populateTrackInfo(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
