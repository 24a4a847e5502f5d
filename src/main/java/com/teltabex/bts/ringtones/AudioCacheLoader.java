/*
 * Worker that handles one intent at a time: it turns the FILENAME extra into a parsed map held by
 * the cache service, then answers with a local broadcast whose action ends in the outcome and
 * which echoes the file name and the MERGE_AND_DELETE flag to the listener.
 */
package com.teltabex.bts.ringtones;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a cache map file from the app's files dir and registers the map with
 * AudioCacheService.putCacheMap before reporting LOADED, FILE_NOT_FOUND or ERROR.
 */
public class AudioCacheLoader extends IntentService {

  private static final String EXTRA = "com.teltabex.bts.ringtones.extra.";

  public AudioCacheLoader() {
    super("AudioCacheLoader");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    String name = intent.getStringExtra(EXTRA + "FILENAME");
    String result;
    // A null or empty name never touches the disk and is reported as ERROR.
    if (name == null || name.length() == 0) {
      result = "ERROR";
    } else if (!getFileStreamPath(name).exists()) {
      result = "FILE_NOT_FOUND";
    } else {
      AudioCacheMap map = new AudioCacheMap(null);
      try (InputStream in = openFileInput(name)) {
        map.readFrom(in);
        // An IOException during the read skips this call, so a partly read map is never
        // registered.
        AudioCacheService.putCacheMap(name, map);
        result = "LOADED";
      } catch (IOException e) {
        result = "ERROR";
      }
    }

    Intent reply = new Intent("com.teltabex.bts.ringtones.AudioCacheLoader.broadcast." + result);
    reply.addCategory(Intent.CATEGORY_DEFAULT);
    reply.putExtra(EXTRA + "FILENAME", name);
    // The flag is false when the request lacks it.
    reply.putExtra(EXTRA + "MERGE_AND_DELETE", intent.getBooleanExtra(EXTRA + "MERGE_AND_DELETE", false));
    LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
  }
}
