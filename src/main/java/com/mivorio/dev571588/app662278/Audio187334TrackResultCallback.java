/*
 * Ties one AudioItem to a track lookup. A result goes to showTrackInfo with that item, and some
 * errors keep their text in lastBadHtml.
 */
package com.mivorio.dev571588.app662278;

final class Audio187334TrackResultCallback implements LoadListener.ResultCallback {
    final Audio187334 outer;
    final AudioItem item;
    Audio187334TrackResultCallback(Audio187334 outer, AudioItem i) {
        this.outer = outer;
        this.item = i;
    }
    @Override
    public final void onResult(TrackResult t) {
        outer.showTrackInfo(item, t);
    }
    @Override
    public final void onError(String errorHtml, int statusCode) {
        // Only codes -1 and -3 keep the stream's URL; all other codes are ignored.
        switch (statusCode) {
            case -1:
            case -3:
                // A later -1 or -3 error overwrites the text kept from an earlier one.
                outer.lastBadHtml = errorHtml;
                break;
        }
    }
}
