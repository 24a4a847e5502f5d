package com.teltabex.bts.ringtones;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Locale;

/**
 * Copies a track into the public Ringtones, Notifications or Alarms folder, registers it with
 * MediaStore and makes it the default sound of that type; reports RINGTONE_SET or ERROR through a
 * local broadcast.
 */
public class SetRingtoneService extends IntentService {
  private static final String PREFIX = "com.teltabex.bts.ringtones.SetRingtoneService.";

  public SetRingtoneService() {
    super("SetRingtoneService");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
    String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
    // -1 matches no RingtoneManager type, so a missing extra ends in ERROR.
    int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", -1);
    boolean done = false;
    // Any other type reports ERROR without touching storage.
    if (item != null && (type == RingtoneManager.TYPE_RINGTONE
        || type == RingtoneManager.TYPE_NOTIFICATION || type == RingtoneManager.TYPE_ALARM)) {
      try {
        Uri uri = save(item, folder, type);
        // A null uri means MediaStore gave no row. Nothing becomes the default, and ERROR is sent.
        if (uri != null) {
          RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
          done = true;
        }
      } catch (Exception e) {
        // Any failure (I/O, HTTP, MediaStore, settings permission) is reported as ERROR.
      }
    }
    // Exactly one broadcast per intent: PREFIX plus RINGTONE_SET or ERROR.
    Intent result = new Intent(PREFIX + (done ? "RINGTONE_SET" : "ERROR"));
    result.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(this).sendBroadcast(result);
  }

  /** Writes the track into the public folder of its type; returns its MediaStore uri or null. */
  private Uri save(AudioItem item, String folder, int type) throws IOException {
    // The url's last path segment names the copy and sets its mime type. It is also the title when
    // the item has none.
    String name = Uri.parse(item.url).getLastPathSegment();
    String directory = type == RingtoneManager.TYPE_RINGTONE ? Environment.DIRECTORY_RINGTONES
        : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
        : Environment.DIRECTORY_ALARMS;
    ContentValues values = new ContentValues();
    values.put(MediaStore.MediaColumns.TITLE, TextUtils.isEmpty(item.title) ? name : item.title);
    values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType(name));
    // Exactly one IS_ flag matches the type. The row is also marked as not music.
    values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
    values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
        type == RingtoneManager.TYPE_NOTIFICATION);
    values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
    values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
    ContentResolver resolver = getContentResolver();

    // The source is opened before any row or file is created, so a source that cannot be read
    // leaves nothing behind.
    try (InputStream in = open(item, folder)) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        // Scoped storage: MediaStore creates the file under RELATIVE_PATH and we write through it.
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
        Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        if (uri != null) {
          try (OutputStream out = resolver.openOutputStream(uri)) {
            copy(in, out);
          }
        }
        return uri;
      }

      File dir = Environment.getExternalStoragePublicDirectory(directory);
      dir.mkdirs();
      // A file of the same name in this folder is overwritten.
      File file = new File(dir, name);
      try (OutputStream out = new FileOutputStream(file)) {
        copy(in, out);
      }
      String path = file.getAbsolutePath();
      Uri table = MediaStore.Audio.Media.getContentUriForPath(path);
      // An earlier copy of the same file would leave a duplicate row.
      resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] {path});
      values.put(MediaStore.MediaColumns.DATA, path);
      values.put(MediaStore.MediaColumns.SIZE, file.length());
      // The row points at the copied file by absolute path and records its size after the copy.
      return resolver.insert(table, values);
    }
  }

  /** Assets are read relative to the playlist folder; anything else is downloaded from its url. */
  private InputStream open(AudioItem item, String folder) throws IOException {
    if (item.isAsset()) {
      // With an empty folder the url is the asset path itself; folder "tones" and url "ring.mp3"
      // give "tones/ring.mp3".
      return getAssets().open(TextUtils.isEmpty(folder) ? item.url : folder + "/" + item.url);
    }
    return new URL(item.url).openConnection().getInputStream();
  }

  private static String mimeType(String name) {
    // With no dot, lastIndexOf gives -1 and the whole name is taken; "bell.MP3" gives "mp3".
    // Unknown extensions map to audio/mpeg.
    String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US);
    String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
    return type != null ? type : "audio/mpeg";
  }

  private static void copy(InputStream in, OutputStream out) throws IOException {
    byte[] buffer = new byte[8192];
    int count;
    while ((count = in.read(buffer)) != -1) {
      out.write(buffer, 0, count);
    }
  }
}
