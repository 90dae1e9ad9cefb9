/*
 * Lists the stages a playlist goes through while loading, expanding and saving, each with its
 * in-progress, finished, failed and, for load and expand, cancelled states, plus UNKNOWN.
 */
package com.mivorio.lagu.souqylengkap.fullalbum.yamaha;

/**
 * Status of a playlist manager's last LOAD, EXPAND or SAVE. Stored by name in shared preferences
 * and sent by name in broadcasts, so the constant names are part of the stored format.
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
