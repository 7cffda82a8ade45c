/*
 * Values are grouped by job, and each of loading, expanding and saving has an in-progress value
 * followed by its outcomes.
 */
package com.syvitix.music.inna;

/**
 * Status of the playlist manager's current or last job: loading, expanding or saving a Playlist.
 * It is persisted by name, so constants must not be renamed.
 */
public enum ExpandStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
