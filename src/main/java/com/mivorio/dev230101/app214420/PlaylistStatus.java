/*
 * The statuses come in groups, one per job: LOADING, EXPANDING and SAVING, each followed by the
 * outcomes that job can end in.
 */
package com.mivorio.dev230101.app214420;

/**
 * Outcome of the playlist manager's last job, persisted so that screens can read it later.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    /** Loaded, and younger than the maximum age. */
    FRESH,
    /** Found, but older than the maximum age. */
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
