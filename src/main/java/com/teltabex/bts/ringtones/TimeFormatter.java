package com.teltabex.bts.ringtones;

import java.util.Locale;

/** Formats a play position for the time labels. */
public class TimeFormatter {

  private TimeFormatter() {
  }

  /** "m:ss", or "h:mm:ss" from one hour; 0 or less gives "0:00". */
  public static String format(int millis) {
    int seconds = Math.max(millis, 0) / 1000;
    int hours = seconds / 3600;
    // 3,725,000 ms is 3725 s, shown as "1:02:05". Under an hour minutes are unpadded: 65,000 gives
    // "1:05".
    int minutes = seconds / 60 % 60;
    if (hours > 0) {
      return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
    }
    return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
  }
}
