/*
 * Grouped by kind of request, each group a working step followed by its outcomes, with UNKNOWN
 * first.
 */
package com.braratra.iwanfals;

/**
 * The steps and outcomes of the playlist manager's load, expand and save requests, as stored by
 * the service and read back through readStatus.
 */
public enum PlaylistStatus
{
  UNKNOWN,
  LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
  EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
  SAVING, SAVED, ERROR_SAVING
}//PlaylistStatus
