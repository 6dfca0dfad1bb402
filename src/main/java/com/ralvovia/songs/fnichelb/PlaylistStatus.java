/*
 * Lists the states the playlist manager can report: loading, saving and expanding each have
 * in-progress, success and error values, plus the cancellations.
 */
package com.ralvovia.songs.fnichelb;

/**
 * What the playlist manager is doing or last did, stored by name in its SharedPreferences.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    SAVING,
    SAVED,
    ERROR_SAVING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING
}
