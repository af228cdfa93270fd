/*
 * Names the stages of loading, expanding and saving a playlist, with result states for each stage.
 */
package com.mivorio.dev137436.app246764;

/**
 * Where the playlist manager's last job stands. It is mirrored into the manager's preferences by
 * name.
 */
public enum PlaylistStatus
{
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
