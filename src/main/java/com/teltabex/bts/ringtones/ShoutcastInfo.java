package com.teltabex.bts.ringtones;

/**
 * Status of a Shoutcast server as read from its 7.html page. The shared empty() instance stands
 * for "no data" and is compared by identity.
 */
final class ShoutcastInfo {
  /**
   * All zeros and an empty title. A real page can give the same values, so only identity marks "no
   * data".
   */
  private static final ShoutcastInfo EMPTY = new ShoutcastInfo(0, 0, 0, 0, 0, 0, "");

  final int currentListeners;
  /** 1 while the source is connected, 0 otherwise. */
  final int status;
  final int peakListeners;
  final int maxListeners;
  final int uniqueListeners;
  final int bitrate;
  private final String streamTitle;

  /** Takes the seven values in 7.html order. */
  ShoutcastInfo(int currentListeners, int status, int peakListeners, int maxListeners,
      int uniqueListeners, int bitrate, String streamTitle) {
    this.currentListeners = currentListeners;
    this.status = status;
    this.peakListeners = peakListeners;
    this.maxListeners = maxListeners;
    this.uniqueListeners = uniqueListeners;
    this.bitrate = bitrate;
    this.streamTitle = streamTitle;
  }

  /**
   * Always the same instance; test for it with ==.
   */
  static ShoutcastInfo empty() {
    return EMPTY;
  }

  /** The current song title; never null, "" when unknown. */
  String getStreamTitle() {
    return streamTitle;
  }
}
