package com.teltabex.bts.ringtones;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.InputStream;

/**
 * Foreground worker for action SET_DOWNLOADED: records a finished download in a cache file other
 * than the current one, then reports SAVED or ERROR.
 */
public class AudioCacheUpdater extends IntentService {

  private static final String EXTRA = "com.teltabex.bts.ringtones.extra.";

  private static final int NOTIFICATION_ID = 504302;

  public AudioCacheUpdater() {
    super("AudioCacheUpdater");
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Required at once after startForegroundService on API 26+.
    startForeground(NOTIFICATION_ID, AudioCacheSaver.notification(this));
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    String name = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
    String key = intent.getStringExtra(EXTRA + "KEY");
    String result;
    try {
      // A registered map is updated in place; one read here is not registered.
      AudioCacheMap map = AudioCacheService.getCacheMap(name);
      if (map == null) {
        map = new AudioCacheMap(null);
        // A missing file starts from an empty map, so the update still creates the file.
        if (getFileStreamPath(name).exists()) {
          try (InputStream in = openFileInput(name)) {
            map.readFrom(in);
          }
        }
      }
      // Only the file name of PATH is kept; these three calls create the entry when KEY is new.
      map.setPath(key, intent.getStringExtra(EXTRA + "PATH"));
      map.setFinished(key, true);
      // Status is set last, so a status listener on a registered map already sees the path and
      // finished flag.
      map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
      // Saved through the temp-file rename of AudioCacheSaver.writeMap.
      AudioCacheSaver.writeMap(this, name, map);
      result = "SAVED";
    } catch (IOException e) {
      result = "ERROR";
    }

    // The input's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT) are echoed.
    Intent reply = new Intent("com.teltabex.bts.ringtones.AudioCacheUpdater.broadcast." + result);
    reply.addCategory(Intent.CATEGORY_DEFAULT);
    reply.putExtras(intent);
    LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
  }

  @Override
  public void onDestroy() {
    stopForeground(true);
    super.onDestroy();
  }
}
