package com.mivorio.dev571588.app662278;

final class Audio187354$16 implements LoadListener.ResultCallback {
    final Audio187354 this$0;
    final AudioItem val$item;

    Audio187354$16(Audio187354 audio, AudioItem item) {
        this.this$0 = audio;
        this.val$item = item;
    }

    @Override
    public final void onResult(TrackResult result) {
        // Forwards the result together with the item captured at construction.
        this.this$0.showTrackInfo(this.val$item, result);
    }

    @Override
    public final void onError(String html, int errorType) {
        // Only error types -3 and -1 store the HTML in lastBadHtml. All other error types are
        // ignored.
        if(errorType == -3 || errorType == -1) {
            this.this$0.lastBadHtml = html;
            return;
        }

    }
}
