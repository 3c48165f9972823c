/*
 * Fills an Audio187354 screen's track fields after a lookup and shows dialog 2. Dialog 3 goes and
 * blinking stops first, and title and description always come from the item.
 */
package com.mivorio.dev571588.app662278;

final class Audio187354TrackInfoLoadedCallback implements TrackInfoCallback {
    final Audio187354 activity;
    final AudioItem item;

    Audio187354TrackInfoLoadedCallback(Audio187354 audio, AudioItem item) {
        this.activity = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.activity.removeDialog(3);
        this.activity.stopBlinking();
        this.activity.trackTitle = this.item.title;
        // A null TrackInfo gives empty artist, album and year, so none of the previous values
        // remain. Otherwise all three come from the TrackInfo.
        if(info == null) {
            this.activity.trackArtist = "";
            this.activity.trackAlbum = "";
            this.activity.trackYear = "";
        }
        else {
            this.activity.trackArtist = info.artist;
            this.activity.trackAlbum = info.album;
            this.activity.trackYear = info.year;
        }

        this.activity.trackShoutcast = "";
        this.activity.trackDescription = this.item.description;
        // refreshTrackInfo runs only after every field is set.
        this.activity.refreshTrackInfo();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
