/*
 * Passes a TrackLookup outcome for one item back to its Audio187338 screen, and a result goes to
 * showTrackInfo with the stored item.
 */
package com.mivorio.dev571588.app662278;

final class Audio187338TrackResultCallback implements TrackLookup.ResultCallback {

    final Audio187338 activity;
    final AudioItem item;

    Audio187338TrackResultCallback(Audio187338 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(final TrackResult result) {
        activity.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String html, int errorType) {
        // Only codes -3 and -1 keep the HTML, and other errors are ignored.
        if (errorType == -3 || errorType == -1) {
            activity.lastBadHtml = html;
        }
    }

}
