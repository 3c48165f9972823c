package com.mivorio.dev571588.app662278;

/**
 * Receives a track's tags from AssetInfoTask or StreamInfoTask, on the main thread.
 */
interface TrackInfoCallback {
    /** The tags, or null when the file could not be read. */
    void onTrackInfo(TrackInfo info);
}
