package com.mivorio.dev571588.app662278;

/**
 * A live stream's Shoutcast status, as its server's /7.html page gives it: listeners now, status
 * (0 offline, else online), peak and maximum listeners, unique listeners, bitrate and song title.
 */
final class TrackResult {
    private static final TrackResult EMPTY = new TrackResult(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    final int status;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    final int bitrate;
    private final String songTitle;

    TrackResult(int currentListeners, int status, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /**
     * The one result that stands for "no status": the screens compare it by reference and then
     * show the track without station details.
     */
    static TrackResult empty() {
        return EMPTY;
    }

    String getSongTitle() {
        return songTitle;
    }
}
