package com.teltabex.bts.ringtones;

/**
 * One download-cache entry: the cached file's name, its cache/playback status and a stored
 * playback position.
 */
public class CacheItem {

  public enum CacheStatus {
    NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED,
    STOPPED
  }

  /** The file is fully downloaded and confirmed on disk. */
  public boolean finished;

  /** Bare file name inside AudioCacheMap.getDirectory(); "" means no file. */
  public String fileName = "";

  public CacheStatus status = CacheStatus.NONE;

  /** Stored playback position. */
  public int progress;

  /** A fresh entry, for lookups of untracked URIs. */
  public static CacheItem empty() {
    // A new object on every call, so callers may change it freely. It starts as NONE, unfinished,
    // with no file.
    return new CacheItem();
  }
}
