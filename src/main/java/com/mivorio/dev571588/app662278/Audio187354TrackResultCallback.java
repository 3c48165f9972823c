/*
 * Passes a track lookup's outcome for one item back to its Audio187354 screen, and a result goes
 * straight to showTrackInfo.
 */
package com.mivorio.dev571588.app662278;

final class Audio187354TrackResultCallback implements LoadListener.ResultCallback {
    final Audio187354 activity;
    final AudioItem item;

    Audio187354TrackResultCallback(Audio187354 audio, AudioItem item) {
        this.activity = audio;
        this.item = item;
    }

    @Override
    public final void onResult(TrackResult result) {
        this.activity.showTrackInfo(this.item, result);
    }

    @Override
    public final void onError(String html, int errorType) {
        // Codes -3 and -1 keep the HTML in lastBadHtml, and other codes are ignored.
        if(errorType == -3 || errorType == -1) {
            this.activity.lastBadHtml = html;
            return;
        }

    }
}
