/*
 * Passes a successful track result to the owner's showTrackInfo, and on error keeps the returned
 * HTML only for the two codes listed.
 */
package com.mivorio.dev571588.app662278;

final class TrackInfoResultCallback implements LoadListener.ResultCallback {
    final Audio187355 owner;
    final AudioItem item;

    TrackInfoResultCallback(Audio187355 audio187355, AudioItem audioitem) {
        owner = audio187355;
        item = audioitem;
    }

    @Override
    public final void onResult(TrackResult result) {
        owner.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String html, int code) {
        // Only codes -3 and -1 store the HTML in lastBadHtml; any other code returns without
        // changing it.
        switch (code) {
            case -3:
            case -1:
                break;
            default:
                return;
        }
        owner.lastBadHtml = html;
    }
}
