package com.teltabex.bts.ringtones;

import android.widget.Toast;

final class Audio504208$19
implements Runnable {
  
  Audio504208$19(Audio504208 logging) {
    this.audio = logging;
  }

  public final void run() {
    // Closes dialog 3 and shows a long toast (duration 1) instead of the info dialog.
    this.audio.removeDialog(3);
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
  }

  final Audio504208 audio;
}
