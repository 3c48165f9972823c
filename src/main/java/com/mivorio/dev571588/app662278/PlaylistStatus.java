package com.mivorio.dev571588.app662278;

/**
 * What a playlist manager last did with its playlist. The managers store name() in their
 * preferences and read it back with valueOf, so the constant names are stored data.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
