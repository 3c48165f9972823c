package com.mivorio.dev571588.app662278;

/**
 * The offline cache's settings. The app has no screen that changes them, so each holds.
 */
public final class CacheSettings {
    private CacheSettings() {
    }

    /** Whether cached copies may be trusted for playback. */
    public static boolean isCacheEnabled() {
        return true;
    }

    /** Whether tracks left QUEUED may be queued again. */
    public static boolean isAutoDownloadEnabled() {
        return true;
    }

    /** Whether copies may be downloaded or deleted. */
    public static boolean isDownloadAllowed() {
        return true;
    }
}
