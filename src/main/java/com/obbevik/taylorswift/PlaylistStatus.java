/*
 * Lists the states of a playlist's load, expand and save steps: each step has an in-progress state
 * and outcome states, and a successful load splits into FRESH or STALE by file age.
 */
package com.obbevik.taylorswift;

/**
 * What a playlist manager is doing or last did; stored by name in its preferences and sent in
 * its broadcasts.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    /** Loaded from a file within its maximum age. */
    FRESH,
    /** The file is older than the maximum age, or dated in the future. */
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
