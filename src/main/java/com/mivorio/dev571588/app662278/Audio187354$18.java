package com.mivorio.dev571588.app662278;

final class Audio187354$18 implements Runnable {
    final Audio187354 this$0;
    final AudioItem val$item;

    Audio187354$18(Audio187354 audio, AudioItem item) {
        this.this$0 = audio;
        this.val$item = item;
    }

    @Override
    public final void run() {
        // Same as the track-info path but with every metadata field blank. Here
        // startRefreshProgress runs before the fields are set.
        this.this$0.removeDialog(3);
        this.this$0.stopBlinking();
        this.this$0.startRefreshProgress();
        this.this$0.trackTitle = this.val$item.title;
        this.this$0.trackArtist = "";
        this.this$0.trackAlbum = "";
        this.this$0.trackYear = "";
        this.this$0.trackShoutcast = "";
        this.this$0.trackDescription = this.val$item.description;
        this.this$0.refreshTrackInfo();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
