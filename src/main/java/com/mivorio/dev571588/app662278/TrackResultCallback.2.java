/*
 * Passes each track result to the owner together with the item this callback was created for.
 */
package com.mivorio.dev571588.app662278;

final class TrackResultCallback implements LoadListener.ResultCallback {
    final Audio187365 owner;
    final AudioItem item;

    TrackResultCallback(Audio187365 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(TrackResult result) {
        this.owner.handleTrackResult(this.item, result);
    }

    @Override
    public final void onError(String trackDetailHtml, int errorCode) {
        // Only error codes -1 and -3 keep the returned HTML in lastFailedHtml; any other error is
        // dropped.
        if (errorCode == -3 || errorCode == -1) {
            this.owner.lastFailedHtml = trackDetailHtml;
        }
    }
}
