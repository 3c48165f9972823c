package com.mivorio.dev571588.app662278;

final class Audio187354$17 implements TrackInfoCallback {
    final Audio187354 this$0;
    final AudioItem val$item;

    Audio187354$17(Audio187354 audio, AudioItem item) {
        this.this$0 = audio;
        this.val$item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Dialog 3 is removed before dialog 2 is shown. Title and description always come from the
        // item.
        this.this$0.removeDialog(3);
        this.this$0.stopBlinking();
        this.this$0.trackTitle = this.val$item.title;
        // A null info blanks artist, album and year, so these fields never get null from this
        // path.
        if(info == null) {
            this.this$0.trackArtist = "";
            this.this$0.trackAlbum = "";
            this.this$0.trackYear = "";
        }
        else {
            this.this$0.trackArtist = info.artist;
            this.this$0.trackAlbum = info.album;
            this.this$0.trackYear = info.year;
        }

        this.this$0.trackShoutcast = "";
        this.this$0.trackDescription = this.val$item.description;
        this.this$0.refreshTrackInfo();
        this.this$0.showingTrackInfo = true;
        this.this$0.startRefreshProgress();
        this.this$0.showDialog(2);
    }
}
