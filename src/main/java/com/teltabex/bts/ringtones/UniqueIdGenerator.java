package com.teltabex.bts.ringtones;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out distinct positive request codes, so that each PendingIntent made with flags 0 is a
 * new one and not an earlier one with stale extras.
 */
public class UniqueIdGenerator {

  /**
   * The seed comes from the clock, so a restarted process seldom reuses earlier codes. The 30-bit
   * mask keeps codes positive with room to count up.
   */
  private static final AtomicInteger next =
      new AtomicInteger((int) (System.currentTimeMillis() / 1000) & 0x3fffffff);

  private UniqueIdGenerator() {
  }

  public static int next() {
    return next.incrementAndGet();
  }
}
