package com.mivorio.dev571588.app662278;

/**
 * One track's entry in the offline cache: where its copy is, whether the copy is complete, its
 * state and the playback position kept for it.
 */
public class CacheItem {
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
    }

    /** The path of the offline copy; empty while none was planned. */
    public String fileName = "";
    public CacheState state = CacheState.NONE;
    public boolean downloaded;
    public int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
