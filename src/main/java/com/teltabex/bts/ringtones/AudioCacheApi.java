package com.teltabex.bts.ringtones;

import android.app.PendingIntent;

/**
 * Download-cache operations offered by AudioCacheService to its clients.
 */
public interface AudioCacheApi {

  /** Told about every status change of a cache entry. */
  interface StatusListener {
    void onStatusChanged(String uri, CacheItem.CacheStatus status);
  }

  boolean downloadFile(String fileUri);

  boolean download(String fileUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

  void cancelDownload(String fileUri);

  boolean deleteCache(String fileUri);
}
