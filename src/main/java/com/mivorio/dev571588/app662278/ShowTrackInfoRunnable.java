/*
 * Fills the owner's track info from the item's title and description only and blanks artist,
 * album, year and Shoutcast. It then refreshes the views and replaces dialog 3 with dialog 2.
 */
package com.mivorio.dev571588.app662278;

final class ShowTrackInfoRunnable implements Runnable {

    final Audio187367 owner;
    final AudioItem item;

    ShowTrackInfoRunnable(Audio187367 activity, AudioItem audioItem) {
        owner = activity;
        item = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.clearTrackInfo();
        owner.resetTrackInfoPanel();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
