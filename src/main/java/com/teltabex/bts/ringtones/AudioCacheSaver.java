package com.teltabex.bts.ringtones;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Foreground worker that writes the cache map registered under a file name (see
 * AudioCacheService.getCacheMap) to that file in the app's files dir, then reports SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {

  private static final String EXTRA = "com.teltabex.bts.ringtones.extra.";

  private static final int NOTIFICATION_ID = 504301;

  public AudioCacheSaver() {
    super("AudioCacheSaver");
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Required at once after startForegroundService on API 26+.
    startForeground(NOTIFICATION_ID, notification(this));
    // IntentService then queues the intent; onHandleIntent runs on its worker thread.
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    String name = intent.getStringExtra(EXTRA + "FILENAME");
    // Only a map registered under this name can be saved; with none, ERROR is reported and the
    // file is untouched.
    AudioCacheMap map = AudioCacheService.getCacheMap(name);
    String result = "ERROR";
    if (map != null) {
      try {
        writeMap(this, name, map);
        result = "SAVED";
      } catch (IOException e) {
        result = "ERROR";
      }
    }

    Intent reply = new Intent("com.teltabex.bts.ringtones.AudioCacheSaver.broadcast." + result);
    reply.addCategory(Intent.CATEGORY_DEFAULT);
    reply.putExtra(EXTRA + "FILENAME", name);
    LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
  }

  @Override
  public void onDestroy() {
    // Runs once the queue is empty; true also removes the notification.
    stopForeground(true);
    super.onDestroy();
  }

  /** Writes map to name + ".tmp" in the files dir, then renames it over name. */
  static void writeMap(Context context, String name, AudioCacheMap map) throws IOException {
    // Writing to a temp file first keeps the previous map file intact when the write fails part
    // way.
    try (OutputStream out = context.openFileOutput(name + ".tmp", Context.MODE_PRIVATE)) {
      map.writeTo(out);
    }
    File tmp = context.getFileStreamPath(name + ".tmp");
    // Rename within the files dir replaces the existing file; on failure the .tmp file is left and
    // IOException is thrown.
    if (!tmp.renameTo(context.getFileStreamPath(name))) {
      throw new IOException("Unable to rename " + tmp);
    }
  }

  /** The foreground notification on the "audio_cache" channel, created here on API 26+. */
  static Notification notification(Context context) {
    String title = context.getString(R.string.audio_manager_notification_channel);
    // Channels exist only from API 26; creating an existing channel again only updates its name.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
      manager.createNotificationChannel(
          new NotificationChannel("audio_cache", title, NotificationManager.IMPORTANCE_LOW));
    }
    // Below API 26 NotificationCompat ignores the channel id.
    return new NotificationCompat.Builder(context, "audio_cache").
        setSmallIcon(android.R.drawable.stat_sys_download).
        setContentTitle(title).
        build();
  }
}
