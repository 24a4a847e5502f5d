package com.teltabex.bts.ringtones;

import android.content.Context;

/** Player preferences of the audio screens. */
public class PodcastPreferences {

  /**
   * Only static methods; never instantiated.
   */
  private PodcastPreferences() {
  }

  /** The player kind the screens use; there is no setting for it, so it is always STREAM. */
  public static PlayerType getPlayerType(Context context) {
    return PlayerType.STREAM;
  }
}
