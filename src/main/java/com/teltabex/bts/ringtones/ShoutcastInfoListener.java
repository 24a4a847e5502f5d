package com.teltabex.bts.ringtones;

/**
 * Receives the result of a ShoutcastMetadataTask on the UI thread.
 */
interface ShoutcastInfoListener {

  /** Called once per task that is not cancelled; ShoutcastInfo.empty() after a failure. */
  void onShoutcastInfoLoaded(ShoutcastInfo info);

  /**
   * Called before onShoutcastInfoLoaded when the lookup failed. url is the string given to
   * execute(); code is -1 (no usable 7.html), -2 (network error or timeout) or -3 (a number
   * field did not parse).
   */
  void onError(String url, int code);
}
