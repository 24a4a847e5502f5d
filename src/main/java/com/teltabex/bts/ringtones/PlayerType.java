package com.teltabex.bts.ringtones;

/**
 * How a track is played: a bundled asset, a remote audio file, or a live stream.
 */
public enum PlayerType {
  ASSET, FILE, STREAM;

  public boolean isLiveStream() {
    // Only STREAM is live; a remote FILE is not.
    return this == STREAM;
  }
}
