/*
 * Forwards a track result to the owner's showTrackInfo along with the stored item.
 */
package com.mivorio.dev571588.app662278;

final class TrackResultCallback implements ResultCallback {

    final Audio187367 owner;
    final AudioItem item;

    TrackResultCallback(Audio187367 activity, AudioItem audioItem) {
        owner = activity;
        item = audioItem;
    }

    @Override
    public final void onTrackResult(TrackResult result) {
        owner.showTrackInfo(item, result);
    }

    @Override
    public final void onResponse(String html, int status) {
        // Only the response text for statuses -3 and -1 is kept in lastBadHtml; other statuses are
        // ignored.
        if ((status == -3) || (status == -1)) {
            owner.lastBadHtml = html;
        }
    }
}
