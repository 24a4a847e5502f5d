package com.teltabex.bts.ringtones;

/**
 * State of a playlist manager's last request; persisted by name in the manager's preferences and
 * sent as the STATUS extra of its broadcasts.
 */
public enum PlaylistManagerStatus {
  /**
   * Constants are stored by name, so renaming one changes how saved values read back.
   */
  UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
  EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
  SAVING, SAVED, ERROR_SAVING
}
