package com.teltabex.bts.ringtones;

/**
 * Connectivity rules for the download cache. There is no settings screen, so caching and
 * automatic downloads are always allowed.
 */
final class ConnectivityPrefs {

  /** Whether cache downloads and deletions may run now. */
  static boolean isAllowed() {
    // Depends on the caching rule only; isAutoCacheAllowed does not gate downloads or deletions
    // here.
    return isCachingAllowed();
  }

  static boolean isCachingAllowed() {
    return true;
  }

  static boolean isAutoCacheAllowed() {
    return true;
  }
}
