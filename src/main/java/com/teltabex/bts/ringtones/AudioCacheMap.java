package com.teltabex.bts.ringtones;

import android.net.Uri;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Thread-safe map from audio URI to CacheItem, with the cache directory layout and the
 * tab-separated map file format (uri, fileName, STATUS, finished, progress; one entry per line).
 * Listeners are called outside the lock.
 */
public class AudioCacheMap {

  /** Sentinel for "no map"; never written or registered. */
  static final AudioCacheMap EMPTY = new AudioCacheMap(null);

  interface FileRemovalListener {
    void onRemove(String uri, String path, boolean ok);
  }

  FileRemovalListener removalListener;
  AudioCacheApi.StatusListener statusListener;

  private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();

  AudioCacheMap(FileRemovalListener listener) {
    removalListener = listener;
  }

  /**
   * Copies other's entries into this map; other wins. A replaced, different file name has its old
   * file deleted and reported to removalListener. No status notifications are sent.
   */
  void mergeFrom(AudioCacheMap other) {
    // Null is nothing to merge; merging a map into itself would only copy entries onto themselves.
    if (other == null || other == this) {
      return;
    }
    // Copied under other's lock before this lock is taken, so the two locks are never held
    // together and opposite merges cannot deadlock.
    Map<String, CacheItem> source = other.copyItems();
    final List<String[]> removed = new ArrayList<String[]>();
    synchronized (this) {
      for (Map.Entry<String, CacheItem> entry : source.entrySet()) {
        CacheItem from = entry.getValue();
        CacheItem item = items.get(entry.getKey());
        if (item == null) {
          // New keys take the copied item, so later changes to other do not reach this map.
          items.put(entry.getKey(), from);
          continue;
        }
        // NONE in the source keeps the existing status.
        if (from.status != CacheItem.CacheStatus.NONE) {
          item.status = from.status;
        }
        // Progress is always taken from other, even when its file name is empty.
        item.progress = from.progress;
        // An empty source file name keeps the existing file and its finished flag.
        if (from.fileName.length() > 0) {
          if (item.fileName.length() > 0 && !item.fileName.equals(from.fileName)) {
            // The old file is only queued here, so deletion and the listener run outside the lock.
            removed.add(new String[] {entry.getKey(), new File(getDirectory(), item.fileName).getPath()});
          }
          item.fileName = from.fileName;
          item.finished = from.finished;
        }
      }
    }
    for (final String[] old : removed) {
      // Deletion runs through FileDeleter; removalListener is read when the result arrives, so it
      // may have changed or been cleared since the merge.
      new FileDeleter(new FileDeleter.DeleteCallback() {
        @Override
        public void onResult(boolean ok) {
          FileRemovalListener listener = removalListener;
          if (listener != null) {
            listener.onRemove(old[0], old[1], ok);
          }
        }
      }).execute(old[1]);
    }
  }

  synchronized boolean isTracked(String uri) {
    return uri != null && items.containsKey(uri);
  }

  /** A copy of the entry, or a fresh empty item when uri is untracked. */
  synchronized CacheItem getItem(String uri) {
    CacheItem item = items.get(uri);
    // The returned item is detached: changing it never writes back to the map.
    return item != null ? copy(item) : CacheItem.empty();
  }

  void setStatus(String uri, CacheItem.CacheStatus status) {
    boolean changed;
    synchronized (this) {
      // Setting a status creates the entry for an untracked uri.
      CacheItem item = entry(uri);
      changed = item.status != status;
      item.status = status;
    }
    AudioCacheApi.StatusListener listener = statusListener;
    // Only real changes are reported, and after the lock is released, so the listener may call
    // back into this map.
    if (changed && listener != null) {
      listener.onStatusChanged(uri, status);
    }
  }

  synchronized CacheItem.CacheStatus getStatus(String uri) {
    CacheItem item = items.get(uri);
    // An untracked uri reports NONE without creating an entry.
    return item != null ? item.status : CacheItem.CacheStatus.NONE;
  }

  synchronized void setProgress(String uri, int progress) {
    entry(uri).progress = progress;
  }

  synchronized void setFinished(String uri, boolean finished) {
    entry(uri).finished = finished;
  }

  synchronized boolean hasFile(String uri) {
    CacheItem item = items.get(uri);
    return item != null && item.fileName.length() > 0;
  }

  /**
   * The full path for a tracked URI or for a bare stored file name; "" when there is no file name
   * or the key is an untracked path or URI.
   */
  synchronized String getFilePath(String uriOrName) {
    CacheItem item = items.get(uriOrName);
    String name = item != null ? item.fileName : uriOrName;
    if (name.length() == 0 || (item == null && name.indexOf('/') >= 0)) {
      return "";
    }
    return new File(getDirectory(), name).getPath();
  }

  /** The app's own external files folder for cached audio. */
  String getDirectory() {
    // Lies on shared external storage; the directory is not created here.
    return new File(Environment.getExternalStorageDirectory(),
        "Android/data/com.teltabex.bts.ringtones/files/audio_cache").getPath();
  }

  /** Cache path for uri: the MD5 of the URI plus the extension of its last path segment. */
  String makePath(String uri) {
    String segment = Uri.parse(uri).getLastPathSegment();
    int dot = segment != null ? segment.lastIndexOf('.') : -1;
    String ext = dot >= 0 ? segment.substring(dot + 1) : "";
    // An extension that is not 1 to 5 letters or digits is dropped, e.g. 'm3u8-part' or an empty
    // one after a trailing dot; the MD5 alone still gives one name per URI.
    String name = md5Hex(uri) + (ext.matches("[A-Za-z0-9]{1,5}") ? "." + ext : "");
    return new File(getDirectory(), name).getPath();
  }

  synchronized void setPath(String uri, String path) {
    // Only the file name is stored; the directory comes from getDirectory when the path is
    // rebuilt.
    entry(uri).fileName = new File(path).getName();
  }

  /**
   * Adds to the existing entries rather than replacing them; entries absent from the stream stay.
   */
  synchronized void readFrom(InputStream in) throws IOException {
    BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
    String line;
    while ((line = reader.readLine()) != null) {
      // Limit -1 keeps trailing empty fields, so a line ending in an empty progress still has five
      // fields.
      String[] fields = line.split("\t", -1);
      // Short lines and lines with an empty uri are skipped; fields after the fifth are ignored.
      if (fields.length < 5 || fields[0].length() == 0) {
        continue;
      }
      CacheItem item = new CacheItem();
      item.fileName = fields[1];
      try {
        // An unknown status name becomes NONE rather than failing the whole file.
        item.status = CacheItem.CacheStatus.valueOf(fields[2]);
      } catch (IllegalArgumentException e) {
        item.status = CacheItem.CacheStatus.NONE;
      }
      // Anything but "true", ignoring case, reads as false.
      item.finished = Boolean.parseBoolean(fields[3]);
      try {
        item.progress = Integer.parseInt(fields[4]);
      } catch (NumberFormatException e) {
        item.progress = 0;
      }
      // A repeated uri takes the last line's values but keeps its first position in iteration
      // order.
      items.put(fields[0], item);
    }
  }

  synchronized void writeTo(OutputStream out) throws IOException {
    Writer writer = new OutputStreamWriter(out, StandardCharsets.UTF_8);
    for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
      CacheItem item = entry.getValue();
      // The uri and file name must contain no tab or newline, or the line cannot be read back as
      // five fields.
      writer.write(entry.getKey() + "\t" + item.fileName + "\t" + item.status.name() + "\t"
          + item.finished + "\t" + item.progress + "\n");
    }
    // Flushed but not closed: the caller owns and closes the stream.
    writer.flush();
  }

  private synchronized Map<String, CacheItem> copyItems() {
    Map<String, CacheItem> result = new LinkedHashMap<String, CacheItem>();
    for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
      result.put(entry.getKey(), copy(entry.getValue()));
    }
    return result;
  }

  /** The entry for uri, created when missing. Callers hold the lock. */
  private CacheItem entry(String uri) {
    CacheItem item = items.get(uri);
    if (item == null) {
      item = new CacheItem();
      items.put(uri, item);
    }
    return item;
  }

  private static CacheItem copy(CacheItem item) {
    CacheItem result = new CacheItem();
    result.finished = item.finished;
    result.fileName = item.fileName;
    result.status = item.status;
    result.progress = item.progress;
    return result;
  }

  private static String md5Hex(String text) {
    try {
      byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
      // %032x pads with leading zeros, so a digest starting with zero bytes still gives 32 hex
      // digits.
      return String.format("%032x", new BigInteger(1, digest));
    } catch (NoSuchAlgorithmException e) {
      // MD5 is required of every Java platform, so this is not expected.
      throw new IllegalStateException(e);
    }
  }
}
