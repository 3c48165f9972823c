package com.mivorio.dev571588.app662278;

import android.app.PendingIntent;

/**
 * What a bound screen may ask of AudioCacheService: the state of each track's offline copy, and
 * downloads and deletions of those copies.
 */
public interface CacheClient {
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheState status);
    }

    void setStatus(String key, CacheItem.CacheState status);

    void setDownloaded(String key, boolean downloaded);

    /** Stores the playback position kept for the track. */
    void setProgress(String key, int progress);

    /** Folds an older cache file into the current one, once, and deletes it. */
    void mergeFile(String fileName);

    void changeCurrentFile(String fileName);

    boolean downloadAudio(String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean queueDownload(String url);

    void cancelDownload(String url);

    boolean deleteCachedFile(String url);

    /** Never null: an untracked key gives an empty item. */
    CacheItem getCacheItem(String key);

    boolean isTracked(String key);

    boolean isCached(String key);

    String getFilePath(String key);
}
