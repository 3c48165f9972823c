package com.mivorio.dev571588.app662278;

final class Audio187354$16 implements TrackInfoFetcher.Listener {
    final Audio187354 this$0;
    final AudioItem val$item;

    Audio187354$16(Audio187354 audio, AudioItem item) {
        this.this$0 = audio;
        this.val$item = item;
    }

    @Override
    public final void onTrackResult(TrackResult result) {
        // Forwards the result together with the item captured at construction.
        Audio187354.access$3300(this.this$0, this.val$item, result);
    }

    @Override
    public final void onFetchError(String html, int errorType) {
        // Only error types -3 and -1 store the HTML in lastBadHtml. All other error types are
        // ignored.
        if(errorType == -3 || errorType == -1) {
            this.this$0.lastBadHtml = html;
            return;
        }

    }
}
