/*
 * Opens the track dialog for an item without looked-up tags: dialog 3 goes, blinking stops, title
 * and description come from the item, and refreshTrackInfo runs before showingTrackInfo is set and
 * dialog 2 opens.
 */
package com.mivorio.dev571588.app662278;

final class Audio187354ShowTrackInfoRunnable implements Runnable {
    final Audio187354 activity;
    final AudioItem item;

    Audio187354ShowTrackInfoRunnable(Audio187354 audio, AudioItem item) {
        this.activity = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Same as the track-info path but with every metadata field blank.
        this.activity.removeDialog(3);
        this.activity.stopBlinking();
        this.activity.trackTitle = this.item.title;
        this.activity.trackArtist = "";
        this.activity.trackAlbum = "";
        this.activity.trackYear = "";
        this.activity.trackShoutcast = "";
        this.activity.trackDescription = this.item.description;
        // Called only after all six track fields are set.
        this.activity.refreshTrackInfo();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
