package com.teltabex.bts.ringtones;

import android.os.Handler;
import android.os.Looper;

/** Runs a tick on the main thread every half second, the first one half a second after start. */
public class DelayedBlinker {

  private static final long INTERVAL_MS = 500;

  /**
   * Bound to the main looper, so ticks run on the UI thread whichever thread calls start.
   */
  private final Handler handler = new Handler(Looper.getMainLooper());

  private final Runnable tick;

  private final Runnable loop = new Runnable() {
    @Override
    public void run() {
      tick.run();
      // Posting again after each tick keeps the loop going until stop removes the pending post.
      handler.postDelayed(this, INTERVAL_MS);
    }
  };

  public DelayedBlinker(Runnable tick) {
    this.tick = tick;
  }

  /** Starts blinking; calling it again restarts the timing rather than adding a second loop. */
  public void start() {
    handler.removeCallbacks(loop);
    handler.postDelayed(loop, INTERVAL_MS);
  }

  /** Stops the ticks; the caller makes its view visible again. */
  public void stop() {
    handler.removeCallbacks(loop);
  }
}
