/*
 * Runs as an Android service that keeps a map of downloaded audio files for one named cache file
 * at a time, and works with separate downloader, saver, loader and updater services through
 * in-process local broadcasts. A download request marks the item QUEUED, counts it in
 * activeDownloads, holds a foreground notification and starts FileDownloader.
 * FileDownloaderReceiver then updates status and the pending set and re-broadcasts under
 * AudioCache actions. When the count returns to zero, the map is saved if anything changed. Maps
 * are shared with the other services through the static cacheMaps table keyed by cache file name,
 * and the single-slot fields currentFile, loadingFile and savingFile decide which incoming results
 * apply.
 */
package com.teltabex.bts.ringtones;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Requests arrive either through the AudioCacheApi methods on a bound instance or as start intents
 * handled in onStartCommand, and both paths end in the same download, save, load and delete
 * routines.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
  /**
   * Number of download() calls not yet balanced by onDownloadFinished. The foreground notification
   * stays up while it is above zero.
   */
  private int activeDownloads;
  LocalBroadcastManager broadcaster;
  AudioCacheMap cacheMap;
  /**
   * Name of the cache file whose map is active. Downloads are tagged with it, and the receivers
   * compare incoming names against it to decide whether a result belongs to the active map.
   */
  private String currentFile = "";
  private AudioCacheSaverReceiver saverReceiver;
  private FileDownloaderReceiver downloaderReceiver;
  private AudioCacheLoaderReceiver loaderReceiver;
  private AudioCacheUpdaterReceiver updaterReceiver;
  private NotificationCompat.Builder notificationBuilder;
  private NotificationManager notificationManager;
  private AudioCacheApi.StatusListener statusListener;
  /**
   * When non-empty, names a file to load as soon as the running save ends, whatever the outcome of
   * that save. It is cleared once that load starts.
   */
  private String nextFile = "";
  /**
   * Only one load and one save are tracked at a time. A request for the same name is not
   * restarted, and broadcasts for other names are ignored.
   */
  private String loadingFile;
  private String savingFile;
  /**
   * Time of the last status change or load. hasChanged compares it with lastSavedTime.
   */
  private long lastActivityTime;
  private long lastSavedTime;
  private long saveStartTime;
  /**
   * URIs handed to the downloader or reported as DOWNLOADING. It is null instead of empty, so
   * isPending checks for null first.
   */
  private Set<String> pendingDownloads;
  /**
   * Static, so maps outlive a destroyed service instance and other components can reach them
   * through getCacheMap. The table is created on the first putCacheMap.
   */
  private static Map<String, AudioCacheMap> cacheMaps;

  /**
   * Turns the map's per-file removal results into a DELETED broadcast, or into an ERROR broadcast
   * that carries a message with the path.
   */
  private AudioCacheMap.FileRemovalListener mapCallback = new AudioCacheMap.FileRemovalListener() {
    @Override
    public final void onRemove(String uri, String path, boolean ok) {
      if (ok) {
        broadcastDeleted(uri, path);
      } else {
        broadcastErrorFor(uri, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
      }
    }
  };

  /**
   * Receives every status change from the active map. Stamping lastActivityTime makes hasChanged
   * true, which is what later lets saveIfChanged write the map.
   */
  private AudioCacheApi.StatusListener statusCallback = new AudioCacheApi.StatusListener() {
    @Override
    public final void onStatusChanged(String uri, CacheItem.CacheStatus status) {
      lastActivityTime = System.currentTimeMillis();

      Intent intent = new Intent();
      intent.setAction("com.teltabex.bts.ringtones.AudioCache.broadcast.STATUS_CHANGE");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.teltabex.bts.ringtones.extra.STATUS", status.name());
      intent.putExtra("com.teltabex.bts.ringtones.extra.FILE", uri);
      broadcaster.sendBroadcast(intent);

      if (statusListener != null) {
        statusListener.onStatusChanged(uri, status);
      }
    }
  };

  /**
   * All three outcomes clear savingFile, so startSaver's same-name guard lets the file be saved
   * again, and then start any queued nextFile load.
   */
  public class AudioCacheSaverReceiver extends android.content.BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();

      if ("com.teltabex.bts.ringtones.AudioCacheSaver.broadcast.SAVED".equals(action)) {
        String filename = intent.getStringExtra("com.teltabex.bts.ringtones.extra.FILENAME");
        // A broadcast for a file other than the one being saved is ignored. Example: a save starts
        // at 1000 ms, a status change comes at 1500 and SAVED arrives at 2000. lastSavedTime
        // becomes 1000, so hasChanged still sees 1500 > 1000 and the next saveIfChanged writes
        // again.
        if (filename != null && filename.equals(savingFile)) {
          // Changes made while the saver ran may be missing from the file, so they still count.
          lastSavedTime = saveStartTime;

          Intent savedIntent = new Intent();
          savedIntent.setAction("com.teltabex.bts.ringtones.AudioCache.broadcast.SAVED");
          savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
          savedIntent.putExtra("com.teltabex.bts.ringtones.extra.FILENAME", filename);
          broadcaster.sendBroadcast(savedIntent);

          savingFile = "";

          if (nextFile != null && nextFile.length() > 0) {
            loadFile(nextFile);
            nextFile = "";
          }
        }
      } else if ("com.teltabex.bts.ringtones.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
        String filename = intent.getStringExtra("com.teltabex.bts.ringtones.extra.FILENAME");
        if (filename != null && filename.equals(savingFile)) {
          broadcastCancelled(filename);

          savingFile = "";

          if (nextFile != null && nextFile.length() > 0) {
            loadFile(nextFile);
            nextFile = "";
          }
        }
      } else if ("com.teltabex.bts.ringtones.AudioCacheSaver.broadcast.ERROR".equals(action)) {
        String filename = intent.getStringExtra("com.teltabex.bts.ringtones.extra.FILENAME");
        if (filename != null && filename.equals(savingFile)) {
          // The ERROR broadcast sent here carries an empty FILE extra rather than the saved
          // filename.
          broadcastError();

          savingFile = "";

          if (nextFile != null && nextFile.length() > 0) {
            loadFile(nextFile);
            nextFile = "";
          }
        }
      }
    }
  }

  /**
   * Handles results from the updater that startUpdater launches for downloads tagged with a cache
   * file other than the current one. Results are keyed by the URI in KEY, not by a file name.
   */
  public class AudioCacheUpdaterReceiver extends android.content.BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();

      if ("com.teltabex.bts.ringtones.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
        String fileUri = intent.getStringExtra("com.teltabex.bts.ringtones.extra.KEY");
        if (fileUri != null && fileUri.length() > 0) {
          String path = intent.getStringExtra("com.teltabex.bts.ringtones.extra.PATH");
          final boolean autoplay = intent.getBooleanExtra("com.teltabex.bts.ringtones.extra.AUTOPLAY", false);
          if (autoplay) {
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.teltabex.bts.ringtones.extra.AUTOPLAY_INTENT");
            if (autoplayIntent != null) {
              try {
                // A PendingIntent that has been cancelled is ignored, and the download is still
                // reported.
                autoplayIntent.send();
              } catch (PendingIntent.CanceledException ex) {
              }
            }
          }

          // Only a URI still in the pending set was counted by this instance, so only then is
          // activeDownloads reduced. DOWNLOADED is broadcast either way, so listeners still learn
          // the path.
          if (isPending(fileUri)) {
            removePending(fileUri);
            broadcastDownloaded(fileUri, path);
            onDownloadFinished();
          } else {
            broadcastDownloaded(fileUri, path);
          }
        }
      } else if ("com.teltabex.bts.ringtones.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
        String fileUri = intent.getStringExtra("com.teltabex.bts.ringtones.extra.KEY");
        if (fileUri != null && fileUri.length() > 0) {
          if (isPending(fileUri)) {
            removePending(fileUri);
            onDownloadFinished();
          }
        }
      } else if ("com.teltabex.bts.ringtones.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
        String fileUri = intent.getStringExtra("com.teltabex.bts.ringtones.extra.KEY");
        if (fileUri != null && fileUri.length() > 0) {
          if (isPending(fileUri)) {
            removePending(fileUri);
            onDownloadFinished();
          }
        }
      }
    }
  }

  /**
   * The MERGE_AND_DELETE extra splits two modes. Merge loads come from mergeAndDelete and fold a
   * file's map into the active one. Plain loads come from loadFile and finish switching to
   * currentFile.
   */
  public class AudioCacheLoaderReceiver extends android.content.BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();

      if ("com.teltabex.bts.ringtones.AudioCacheLoader.broadcast.LOADED".equals(action)) {
        String filename = intent.getStringExtra("com.teltabex.bts.ringtones.extra.FILENAME");
        if (filename != null && filename.length() > 0) {
          final boolean mergeAndDelete = intent.getBooleanExtra("com.teltabex.bts.ringtones.extra.MERGE_AND_DELETE", false);
          if (mergeAndDelete) {
            // mergeCache returns false for the current file or when no map is registered under
            // that name, and then nothing is broadcast.
            if (mergeCache(filename)) {
              lastActivityTime = System.currentTimeMillis();
              broadcastLoaded(filename);
            }
          } else if (filename.equals(currentFile)) {
            // Passing true means that if the map now registered under filename is a different
            // object from cacheMap, the entries collected in cacheMap while loading are merged
            // into it and it becomes active. If it is the same object, nothing is merged.
            setCurrentFile(filename, true);

            if (filename.equals(nextFile)) {
              nextFile = "";
            }

            lastActivityTime = System.currentTimeMillis();
            broadcastLoaded(filename);
            loadingFile = "";
          }
        }
      } else if ("com.teltabex.bts.ringtones.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
        String filename = intent.getStringExtra("com.teltabex.bts.ringtones.extra.FILENAME");
        if (filename != null && filename.equals(loadingFile)) {
          broadcastCancelled(filename);
          loadingFile = "";
        }
      } else if ("com.teltabex.bts.ringtones.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
        String filename = intent.getStringExtra("com.teltabex.bts.ringtones.extra.FILENAME");
        final boolean mergeAndDelete = intent.getBooleanExtra("com.teltabex.bts.ringtones.extra.MERGE_AND_DELETE", false);
        if (mergeAndDelete) {
          markNotFound(AudioCacheService.this, filename);
        } else if (filename != null && filename.equals(loadingFile)) {
          broadcastError();
          loadingFile = "";
        }
      } else if ("com.teltabex.bts.ringtones.AudioCacheLoader.broadcast.ERROR".equals(action)) {
        String filename = intent.getStringExtra("com.teltabex.bts.ringtones.extra.FILENAME");
        final boolean mergeAndDelete = intent.getBooleanExtra("com.teltabex.bts.ringtones.extra.MERGE_AND_DELETE", false);
        // Loader errors in merge mode are silent. Only a failed plain load of the file being
        // loaded is reported.
        if (!mergeAndDelete && filename != null && filename.equals(loadingFile)) {
          broadcastError();
          loadingFile = "";
        }
      }
    }
  }

  /**
   * Gives the instance a map before onCreate runs. onCreate keeps it unless it is null or
   * AudioCacheMap.EMPTY, and attaches the status listener.
   */
  public AudioCacheService() {
    cacheMap = new AudioCacheMap(mapCallback);
  }

  // Remembers that a cache file is missing so later merges skip it.
  private static void markNotFound(Context context, String fileName) {
    if (fileName != null && fileName.length() > 0) {
      SharedPreferences settings = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
      if (settings != null) {
        SharedPreferences.Editor editor = settings.edit();
        if (editor != null) {
          // The flag lives in the "AudioCacheService" preferences under "notfound_" plus the name
          // and is read back by mergeAndDelete. apply() writes to disk asynchronously.
          editor.putBoolean("notfound_" + fileName, true);
          editor.apply();
        }
      }
    }
  }

  /**
   * Takes the text after the last '/', and looks for '\\' only when no '/' exists. Examples:
   * "dir/a.mp3" gives "a.mp3", "c:\\x\\y.mp3" gives "y.mp3", "x/y\\z.mp3" gives "y\\z.mp3", and
   * null gives "".
   */
  private static String fileNameOf(final String path) {
    if (path == null) {
      return "";
    }
    int index = path.lastIndexOf('/');
    if (index < 0) {
      index = path.lastIndexOf('\\');
    }
    if (index >= 0) {
      return path.substring(index + 1);
    }
    return path;
  }

  /**
   * Saves without checking hasChanged. saveIfChanged is the conditional variant.
   */
  private void saveToCache(final String fileName) {
    startSaver(fileName, cacheMap);
  }

  /**
   * A save happens only when activity came after the last confirmed save. lastSavedTime moves only
   * when the saver reports SAVED, and then to the time that save started.
   */
  private void saveIfChanged() {
    if (hasChanged()) {
      startSaver(currentFile, cacheMap);
    }
  }

  /**
   * The map is registered under fileName before the saver starts, so getCacheMap returns that
   * exact map for the name. startForegroundService is used because Android 8 and later restrict
   * plain background service starts.
   */
  private void startSaver(final String fileName, AudioCacheMap cacheMap) {
    if (fileName != null && fileName.length() > 0 && cacheMap != null) {
      // A save already running for this name is not restarted. Starting a save for a different
      // name overwrites savingFile, so only the latest save's result broadcasts are matched.
      if (!fileName.equals(savingFile)) {
        Intent intent = new Intent(this, AudioCacheSaver.class);

        putCacheMap(fileName, cacheMap);

        intent.putExtra("com.teltabex.bts.ringtones.extra.FILENAME", fileName);
        savingFile = fileName;
        // Captured before the start so that SAVED can date the save to when it began, not when it
        // ended.
        saveStartTime = System.currentTimeMillis();
        ContextCompat.startForegroundService(this, intent);
      }
    }
  }

  /**
   * Starts a plain load without MERGE_AND_DELETE, so its result is handled by the loader
   * receiver's currentFile branch.
   */
  final void loadFile(final String fileName) {
    if (fileName != null && fileName.length() > 0) {
      if (!fileName.equals(loadingFile)) {
        Intent intent = new Intent(this, AudioCacheLoader.class);

        intent.putExtra("com.teltabex.bts.ringtones.extra.FILENAME", fileName);
        loadingFile = fileName;

        startService(intent);

        if (fileName.equals(nextFile)) {
          nextFile = "";
        }
      }
    }
  }

  /**
   * Both times start at 0, so this is false until the first status change or load. Equal times
   * count as saved.
   */
  private boolean hasChanged() {
    return lastActivityTime > lastSavedTime;
  }

  /**
   * A null map removes the name's registration, and a null or empty name is ignored.
   * ConcurrentHashMap lets other threads read the table while this one writes.
   */
  public static void putCacheMap(String file, AudioCacheMap map) {
    if (file != null && file.length() > 0) {
      if (cacheMaps == null) {
        cacheMaps = new ConcurrentHashMap<>();
      }
      if (cacheMaps != null) {
        if (map != null) {
          cacheMaps.put(file, map);
        } else {
          cacheMaps.remove(file);
        }
      }
    }
  }

  /**
   * Returns null for a null or empty name, before any map was registered, or when the name has no
   * entry.
   */
  public static AudioCacheMap getCacheMap(String file) {
    AudioCacheMap cacheMap = null;
    if (file != null && file.length() > 0) {
      if (cacheMaps != null) {
        cacheMap = cacheMaps.get(file);
      }
    }
    return cacheMap;
  }

  /**
   * On success it makes the file's registered map the active one with the old active entries
   * merged in, re-registers it under currentFile, deletes the file from storage, flags the name as
   * not found and drops its registration. It returns true only when a map was registered under
   * fileName.
   */
  private boolean mergeCache(final String fileName) {
    if (fileName != null && fileName.length() > 0 && !fileName.equals(currentFile)) {
      final AudioCacheMap cacheMap = getCacheMap(fileName);
      if (cacheMap != null) {
        if (cacheMap != null) {
          cacheMap.removalListener = mapCallback;
          cacheMap.statusListener = statusCallback;

          if (cacheMap != this.cacheMap && this.cacheMap != null) {
            cacheMap.mergeFrom(this.cacheMap);
          }

          this.cacheMap = cacheMap;

          // The merged map replaces whatever was registered under currentFile, so the next save of
          // currentFile writes the merged entries.
          putCacheMap(currentFile, this.cacheMap);
        }

        File file = getFileStreamPath(fileName);
        final String path = file.getAbsolutePath();
        if (file.exists()) {
          // The outcome of the deletion is ignored. The name is flagged below either way, so a
          // failed delete does not lead to a second merge.
          FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback() {
            @Override
            public void onResult(boolean ok) {
            }
          });
          deleter.execute(path);
        }

        markNotFound(AudioCacheService.this, fileName);
        if (fileName != null && fileName.length() > 0 && cacheMaps != null) {
          cacheMaps.remove(fileName);
        }

        return true;
      }
    }

    return false;
  }

  /**
   * When no map is registered yet, a load begins and a map stands for the file until it is loaded:
   * with merge true the current map, whose entries are merged when the loader's LOADED broadcast
   * calls back here with merge true; with merge false a fresh one, and the previous map's entries
   * are left behind.
   */
  private void setCurrentFile(final String fileName, final boolean merge) {
    AudioCacheMap map = getCacheMap(fileName);
    if (map == null) {
      if (!merge) {
        cacheMap = new AudioCacheMap(mapCallback);
      }
      // The listener is attached on both paths, because the reused current map may have had it
      // removed in onDestroy.
      cacheMap.statusListener = statusCallback;

      putCacheMap(fileName, cacheMap);
      loadFile(fileName);
    } else {
      // A registered map may have been built outside this instance, so listeners are attached
      // again each time it becomes active.
      map.removalListener = mapCallback;
      map.statusListener = statusCallback;

      if (merge && cacheMap != null && map != cacheMap) {
        map.mergeFrom(cacheMap);
      }

      cacheMap = map;
    }

    // Set even while the load is still running. The LOADED broadcast is checked against this
    // value, so switching again before it arrives makes that result be ignored.
    currentFile = fileName;
  }

  /**
   * With an active map and the same name, nothing happens. With no current name, the active map is
   * adopted for the new name. Otherwise the old file is registered and saved first. Example: going
   * from "a" to "b" saves "a", then either activates the map registered as "b" or starts a load of
   * "b" with a fresh map.
   */
  public final void changeCache(final String fileName) {
    if (fileName.length() > 0) {
      if (cacheMap == null || !fileName.equals(currentFile)) {
        if (cacheMap != null) {
          if (currentFile == null || currentFile.length() <= 0) {
            setCurrentFile(fileName, true);
          } else {
            putCacheMap(currentFile, cacheMap);
            saveToCache(currentFile);
            setCurrentFile(fileName, false);
          }
        } else {
          setCurrentFile(fileName, false);
        }
      }
    }
  }

  /**
   * The loader runs in merge mode, and its LOADED result reaches mergeCache, which deletes the
   * file afterwards. Names flagged by markNotFound and the current file are skipped.
   */
  public final void mergeAndDelete(final String fileName) {
    if (fileName.length() > 0) {
      boolean skip = false;

      if (fileName.length() > 0) {
        SharedPreferences settings = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
        if (settings != null) {
          skip = settings.getBoolean("notfound_" + fileName, false);
        }
      }

      if (!skip && !fileName.equals(currentFile)) {
        Intent intent = new Intent(this, AudioCacheLoader.class);

        intent.putExtra("com.teltabex.bts.ringtones.extra.FILENAME", fileName);
        intent.putExtra("com.teltabex.bts.ringtones.extra.MERGE_AND_DELETE", true);

        startService(intent);
      }
    }
  }

  /**
   * The broadcasts below go through LocalBroadcastManager, so only receivers registered in this
   * process receive them.
   */
  final void broadcastLoaded(String fileName) {
    Intent intent = new Intent();
    intent.setAction("com.teltabex.bts.ringtones.AudioCache.broadcast.LOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.teltabex.bts.ringtones.extra.FILENAME", fileName);
    broadcaster.sendBroadcast(intent);
  }

  final void broadcastDeleted(String fileUri, String path) {
    Intent intent = new Intent();
    intent.setAction("com.teltabex.bts.ringtones.AudioCache.broadcast.DELETED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.teltabex.bts.ringtones.extra.FROM_URI", fileUri);
    intent.putExtra("com.teltabex.bts.ringtones.extra.TO_PATH", path);
    broadcaster.sendBroadcast(intent);
  }

  final void broadcastDownloaded(String fileUri, String path) {
    Intent intent = new Intent();
    intent.setAction("com.teltabex.bts.ringtones.AudioCache.broadcast.DOWNLOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.teltabex.bts.ringtones.extra.FROM_URI", fileUri);
    intent.putExtra("com.teltabex.bts.ringtones.extra.TO_PATH", path);
    broadcaster.sendBroadcast(intent);
  }

  final void broadcastCancelled(String fileName) {
    Intent intent = new Intent();
    intent.setAction("com.teltabex.bts.ringtones.AudioCache.broadcast.CANCELLED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.teltabex.bts.ringtones.extra.FILENAME", fileName);
    broadcaster.sendBroadcast(intent);
  }

  /**
   * Carries an empty FILE and no ERROR_MESSAGE. broadcastErrorFor carries both.
   */
  final void broadcastError() {
    Intent intent = new Intent();
    intent.setAction("com.teltabex.bts.ringtones.AudioCache.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.teltabex.bts.ringtones.extra.FILE", "");
    broadcaster.sendBroadcast(intent);
  }

  final void broadcastErrorFor(String fileUri, String errorMessage) {
    Intent intent = new Intent();
    intent.setAction("com.teltabex.bts.ringtones.AudioCache.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.teltabex.bts.ringtones.extra.ERROR_MESSAGE", errorMessage);
    intent.putExtra("com.teltabex.bts.ringtones.extra.FILE", fileUri);
    broadcaster.sendBroadcast(intent);
  }

  /**
   * useCache is true when the download was tagged with the current file. Without it, only URIs the
   * active map already tracks are updated here. A DOWNLOADED result tagged for another file is
   * also passed to the updater.
   */
  public class FileDownloaderReceiver extends android.content.BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();

      String filename = intent.getStringExtra("com.teltabex.bts.ringtones.extra.AUDIO_CACHE_FILENAME");
      final boolean useCache = filename != null && filename.equals(currentFile);

      if ("com.teltabex.bts.ringtones.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
        String fileUri = intent.getStringExtra("com.teltabex.bts.ringtones.extra.FROM_URI");
        if (fileUri != null && fileUri.length() > 0 && (useCache || cacheMap.isTracked(fileUri))) {
          String path = intent.getStringExtra("com.teltabex.bts.ringtones.extra.TO_PATH");

          cacheMap.setStatus(fileUri, CacheItem.CacheStatus.DOWNLOADING);

          // Marking the URI pending makes a repeated download() for it return early instead of
          // starting a second transfer.
          addPending(fileUri);

          Intent cacheIntent = new Intent();
          cacheIntent.setAction("com.teltabex.bts.ringtones.AudioCache.broadcast.DOWNLOADING");
          cacheIntent.addCategory(Intent.CATEGORY_DEFAULT);
          cacheIntent.putExtra("com.teltabex.bts.ringtones.extra.FROM_URI", fileUri);
          cacheIntent.putExtra("com.teltabex.bts.ringtones.extra.TO_PATH", path);
          broadcaster.sendBroadcast(cacheIntent);
        }
      }

      if ("com.teltabex.bts.ringtones.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
        String fileUri = intent.getStringExtra("com.teltabex.bts.ringtones.extra.FROM_URI");
        if (fileUri != null && fileUri.length() > 0) {
          if (useCache || cacheMap.isTracked(fileUri)) {
            final String filePath = intent.getStringExtra("com.teltabex.bts.ringtones.extra.TO_PATH");

            cacheMap.setFinished(fileUri, true);
            cacheMap.setStatus(fileUri, CacheItem.CacheStatus.DOWNLOADED);

            final boolean autoplay = intent.getBooleanExtra("com.teltabex.bts.ringtones.extra.AUTOPLAY", false);
            if (autoplay) {
              PendingIntent autoplayIntent = intent.getParcelableExtra("com.teltabex.bts.ringtones.extra.AUTOPLAY_INTENT");
              if (autoplayIntent != null) {
                try {
                  autoplayIntent.send();
                } catch (PendingIntent.CanceledException ex) {
                }
              }
            }

            // This is read before removePending, which drops the entry that isPending checks.
            // Tagged downloads count as active even if this instance did not add them.
            boolean isActive = useCache || isPending(fileUri);

            removePending(fileUri);

            broadcastDownloaded(fileUri, filePath);

            if (isActive) {
              onDownloadFinished();
            }
          }

          // Downloads for another cache file are recorded in that file by the updater.
          if (!useCache) {
            String filePath = intent.getStringExtra("com.teltabex.bts.ringtones.extra.TO_PATH");
            // This can run in addition to the local update above when the URI is also tracked by
            // the active map. A null tag makes startUpdater do nothing.
            startUpdater(filename, fileUri, filePath, intent);
          }
        }
      } else if ("com.teltabex.bts.ringtones.FileDownloader.broadcast.ERROR".equals(action)) {
        String fileUri = intent.getStringExtra("com.teltabex.bts.ringtones.extra.FROM_URI");
        if (fileUri != null && fileUri.length() > 0) {
          if (useCache || cacheMap.isTracked(fileUri)) {
            cacheMap.setStatus(fileUri, CacheItem.CacheStatus.ERROR);

            // When the downloader supplies a message, it is forwarded with the URI. Otherwise a
            // generic error with an empty FILE is sent.
            String errorMessage = intent.getStringExtra("com.teltabex.bts.ringtones.extra.ERROR_MESSAGE");
            if (errorMessage != null && errorMessage.length() > 0) {
              Intent errorIntent = new Intent();
              errorIntent.setAction("com.teltabex.bts.ringtones.AudioCache.broadcast.ERROR");
              errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
              errorIntent.putExtra("com.teltabex.bts.ringtones.extra.ERROR_MESSAGE", errorMessage);
              errorIntent.putExtra("com.teltabex.bts.ringtones.extra.FILE", fileUri);
              broadcaster.sendBroadcast(errorIntent);
            } else {
              broadcastError();
            }

            boolean isActive = useCache || isPending(fileUri);

            removePending(fileUri);

            if (isActive) {
              onDownloadFinished();
            }
          }
        }
      } else if ("com.teltabex.bts.ringtones.FileDownloader.broadcast.CANCELLED".equals(action)) {
        String fileUri = intent.getStringExtra("com.teltabex.bts.ringtones.extra.FROM_URI");
        if (fileUri != null && fileUri.length() > 0) {
          if (useCache || cacheMap.isTracked(fileUri)) {
            // No AudioCache broadcast is sent here. Only the status change and the release of the
            // pending slot happen.
            cacheMap.setStatus(fileUri, CacheItem.CacheStatus.CANCELLED);

            if (useCache || isPending(fileUri)) {
              removePending(fileUri);
              onDownloadFinished();
            }
          }
        }
      } else if ("com.teltabex.bts.ringtones.FileDownloader.broadcast.PROGRESS".equals(action)) {
        String fileUri = intent.getStringExtra("com.teltabex.bts.ringtones.extra.FROM_URI");
        if (fileUri != null && fileUri.length() > 0 && (useCache || cacheMap.isTracked(fileUri))) {
          // The casts to int keep the low 32 bits, so byte counts above Integer.MAX_VALUE do not
          // fit. A missing extra reads as 0.
          long bytes = intent.getLongExtra("com.teltabex.bts.ringtones.extra.PROGRESS_BYTES", 0);
          long totalBytes = intent.getLongExtra("com.teltabex.bts.ringtones.extra.TOTAL_BYTES", 0);
          String filePath = intent.getStringExtra("com.teltabex.bts.ringtones.extra.TO_PATH");
          String fileName = filePath != null ? fileNameOf(filePath) : "";

          NotificationCompat.Builder builder = getNotificationBuilder();

          Notification notification = builder.
              setContentText(fileName).
              setProgress((int) totalBytes, (int) bytes, false).
              build();

          // Uses the same id as the foreground notification posted by download(), so each progress
          // update replaces it in place.
          notificationManager.notify(R.id.audio_download_notification, notification);
        }
      }
    }
  }

  /**
   * These accessors act on whichever map is active at call time. After onDestroy sets cacheMap to
   * null, the getters return false, CacheItem.empty() or "", and the setters do nothing.
   */
  public final boolean isTracked(String fileUri) {
    if (cacheMap != null) {
      return cacheMap.isTracked(fileUri);
    }

    return false;
  }

  public final CacheItem getCacheItem(String uri) {
    if (cacheMap != null) {
      return cacheMap.getItem(uri);
    }

    return CacheItem.empty();
  }

  public final void setStatus(String uri, CacheItem.CacheStatus status) {
    if (cacheMap != null) {
      cacheMap.setStatus(uri, status);
    }
  }

  public final void setProgress(String uri, int progress) {
    if (cacheMap != null) {
      cacheMap.setProgress(uri, progress);
    }
  }

  public final void setFinished(String uri, boolean finished) {
    if (cacheMap != null) {
      cacheMap.setFinished(uri, finished);
    }
  }

  public final boolean hasFile(String fileUri) {
    if (cacheMap != null) {
      return cacheMap.hasFile(fileUri);
    }

    return false;
  }

  public final String getFilePath(String fileUri) {
    if (cacheMap != null) {
      return cacheMap.getFilePath(fileUri);
    }

    return "";
  }

  /**
   * Built once and reused for both the foreground and the progress notifications. Text set on one
   * call carries into the next build, which is why download() resets it to "". The "audio_cache"
   * channel is created in onCreate on Android 8 and later.
   */
  private NotificationCompat.Builder getNotificationBuilder() {
    if (notificationBuilder == null) {
      notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache").
          setContentTitle(getString(R.string.status_downloading)).
          setCategory(Notification.CATEGORY_SERVICE).
          setSmallIcon(android.R.drawable.stat_sys_download).
          setTicker("").
          setOnlyAlertOnce(true).
          setOngoing(true).
          setShowWhen(false);
    }

    return notificationBuilder;
  }

  private void addPending(String fileUri) {
    if (pendingDownloads == null) {
      // Adding a URI that is already present changes nothing, so the DOWNLOADING broadcast
      // re-adding a URI is harmless.
      pendingDownloads = new android.support.v4.util.ArraySet<String>();
    }

    pendingDownloads.add(fileUri);
  }

  private void removePending(String fileUri) {
    if (pendingDownloads != null) {
      pendingDownloads.remove(fileUri);

      if (pendingDownloads.isEmpty()) {
        // Setting the set to null when it empties keeps "null" as the only empty state that
        // isPending needs to check.
        pendingDownloads = null;
      }
    }
  }

  final boolean isPending(String fileUri) {
    return pendingDownloads != null && fileUri != null && pendingDownloads.contains(fileUri);
  }

  /**
   * Example: two downloads raise the count to 2. The first finish leaves 1 and does nothing, and
   * the second reaches 0, saves if changed and removes the notification. Extra calls are clamped
   * at 0.
   */
  private void onDownloadFinished() {
    activeDownloads--;

    if (activeDownloads <= 0) {
      activeDownloads = 0;

      // The save is started before stopForeground, while the service is still in the foreground.
      saveIfChanged();

      stopForeground(true);
    }
  }

  /**
   * The null checks register each receiver only once. savingFile and loadingFile are reset at
   * registration, so stale names cannot match new results.
   */
  @Override
  public void onCreate() {
    super.onCreate();

    broadcaster = LocalBroadcastManager.getInstance(this);

    notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // Low importance, hidden on the lock screen, with no badge, lights or vibration. Progress
      // updates stay silent, as does setOnlyAlertOnce on the builder.
      NotificationChannel channel = new NotificationChannel("audio_cache"
          , getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);

      channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
      channel.setShowBadge(false);
      channel.enableLights(false);
      channel.enableVibration(false);

      notificationManager.createNotificationChannel(channel);
    }

    if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
      cacheMap = new AudioCacheMap(mapCallback);
    }
    cacheMap.statusListener = statusCallback;

    if (downloaderReceiver == null) {
      IntentFilter filter = new IntentFilter("com.teltabex.bts.ringtones.FileDownloader.broadcast.DOWNLOADED");
      filter.addAction("com.teltabex.bts.ringtones.FileDownloader.broadcast.DOWNLOADING");
      filter.addAction("com.teltabex.bts.ringtones.FileDownloader.broadcast.PROGRESS");
      filter.addAction("com.teltabex.bts.ringtones.FileDownloader.broadcast.CANCELLED");
      filter.addAction("com.teltabex.bts.ringtones.FileDownloader.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      downloaderReceiver = new FileDownloaderReceiver();
      if (downloaderReceiver != null) {
        broadcaster.registerReceiver(downloaderReceiver, filter);
      }
    }

    if (saverReceiver == null) {
      IntentFilter filter = new IntentFilter("com.teltabex.bts.ringtones.AudioCacheSaver.broadcast.SAVED");
      filter.addAction("com.teltabex.bts.ringtones.AudioCacheSaver.broadcast.CANCELLED");
      filter.addAction("com.teltabex.bts.ringtones.AudioCacheSaver.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      saverReceiver = new AudioCacheSaverReceiver();
      if (saverReceiver != null) {
        broadcaster.registerReceiver(saverReceiver, filter);
        savingFile = "";
      }
    }

    if (loaderReceiver == null) {
      IntentFilter filter = new IntentFilter("com.teltabex.bts.ringtones.AudioCacheLoader.broadcast.LOADED");
      filter.addAction("com.teltabex.bts.ringtones.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
      filter.addAction("com.teltabex.bts.ringtones.AudioCacheLoader.broadcast.CANCELLED");
      filter.addAction("com.teltabex.bts.ringtones.AudioCacheLoader.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      loaderReceiver = new AudioCacheLoaderReceiver();
      if (loaderReceiver != null) {
        broadcaster.registerReceiver(loaderReceiver, filter);
        loadingFile = "";
      }
    }

    if (updaterReceiver == null) {
      IntentFilter filter = new IntentFilter("com.teltabex.bts.ringtones.AudioCacheUpdater.broadcast.SAVED");
      filter.addAction("com.teltabex.bts.ringtones.AudioCacheUpdater.broadcast.CANCELLED");
      filter.addAction("com.teltabex.bts.ringtones.AudioCacheUpdater.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      updaterReceiver = new AudioCacheUpdaterReceiver();
      if (updaterReceiver != null) {
        broadcaster.registerReceiver(updaterReceiver, filter);
      }
    }
  }

  @Override
  public void onTaskRemoved(Intent rootIntent) {
    super.onTaskRemoved(rootIntent);
  }

  @Override
  public void onLowMemory() {
    super.onLowMemory();
  }

  /**
   * Receivers are removed first, so no result arrives during teardown. Listeners are then detached
   * because the map can stay in the static table after this instance is gone.
   */
  @Override
  public void onDestroy() {
    if (downloaderReceiver != null) {
      broadcaster.unregisterReceiver(downloaderReceiver);
      downloaderReceiver = null;
    }

    if (saverReceiver != null) {
      broadcaster.unregisterReceiver(saverReceiver);
      saverReceiver = null;
      savingFile = "";
    }

    if (loaderReceiver != null) {
      broadcaster.unregisterReceiver(loaderReceiver);
      loaderReceiver = null;
      loadingFile = "";
    }

    if (updaterReceiver != null) {
      broadcaster.unregisterReceiver(updaterReceiver);
      updaterReceiver = null;
    }

    // Saves under currentFile. When no file was ever set, startSaver does nothing.
    saveIfChanged();

    if (cacheMap != null) {
      cacheMap.statusListener = null;
      cacheMap.removalListener = null;
    }
    cacheMap = null;

    super.onDestroy();
  }

  /**
   * Each action is checked separately, and the return value START_NOT_STICKY means the system does
   * not restart the service after killing it. A missing FILENAME falls back to currentFile.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    int mode = START_NOT_STICKY;

    final String action = intent.getAction();

    if (action.equals("com.teltabex.bts.ringtones.AudioCache.action.SAVE_CACHE")) {
      String fileName = intent.getStringExtra("com.teltabex.bts.ringtones.extra.FILENAME");

      if ((fileName == null || fileName.length() == 0) && currentFile != null && currentFile.length() > 0) {
        fileName = currentFile;
      }

      // With ONLY_IF_CHANGED the save is skipped unless there was activity after the last
      // confirmed save.
      final boolean onlyIfChanged = intent.getBooleanExtra("com.teltabex.bts.ringtones.extra.ONLY_IF_CHANGED", false);
      if (!onlyIfChanged || hasChanged()) {
        saveToCache(fileName);
      }
    }

    if (action.equals("com.teltabex.bts.ringtones.AudioCache.action.LOAD_CACHE")) {
      String fileName = intent.getStringExtra("com.teltabex.bts.ringtones.extra.FILENAME");

      if ((fileName == null || fileName.length() == 0) && currentFile != null && currentFile.length() > 0) {
        fileName = currentFile;
      }

      loadFile(fileName);
    }

    if (action.equals("com.teltabex.bts.ringtones.AudioCache.action.DOWNLOAD")) {
      String fileUri = intent.getStringExtra("com.teltabex.bts.ringtones.extra.FROM_URI");
      final boolean overwrite = intent.getBooleanExtra("com.teltabex.bts.ringtones.extra.OVERWRITE", false);
      final boolean autoplay = intent.getBooleanExtra("com.teltabex.bts.ringtones.extra.AUTOPLAY", false);
      final PendingIntent autoplayIntent = intent.getParcelableExtra("com.teltabex.bts.ringtones.extra.AUTOPLAY_INTENT");

      // The boolean result is ignored. Failures show up only through status and broadcasts.
      download(fileUri, overwrite, autoplay, autoplayIntent);
    }

    if (action.equals("com.teltabex.bts.ringtones.AudioCache.action.DELETE")) {
      String fileUri = intent.getStringExtra("com.teltabex.bts.ringtones.extra.FROM_URI");

      deleteCache(fileUri);
    }

    return mode;
  }

  /**
   * The file name, URI and path must all be non-empty. Otherwise no updater starts, and nothing
   * balances a pending entry for that URI.
   */
  private void startUpdater(String fileName, String fileUri, String filePath, Intent sourceIntent) {
    if (fileName != null && !fileName.isEmpty()) {
      if (fileUri != null && !fileUri.isEmpty()) {
        if (filePath != null && !filePath.isEmpty()) {
          Intent updaterIntent = new Intent("com.teltabex.bts.ringtones.AudioCacheUpdater.action.SET_DOWNLOADED", null,
              this.getApplicationContext(), AudioCacheUpdater.class);

          if (sourceIntent != null) {
            // Copying every downloader extra carries AUTOPLAY and AUTOPLAY_INTENT along. The three
            // extras written afterwards override any copied values with the same keys.
            updaterIntent.putExtras(sourceIntent.getExtras());
          }
          updaterIntent.putExtra("com.teltabex.bts.ringtones.extra.AUDIO_CACHE_FILENAME", fileName);
          updaterIntent.putExtra("com.teltabex.bts.ringtones.extra.KEY", fileUri);
          updaterIntent.putExtra("com.teltabex.bts.ringtones.extra.PATH", filePath);
          ContextCompat.startForegroundService(this, updaterIntent);
        }
      }
    }
  }

  @Override
  public boolean onUnbind(Intent intent) {
    // Returning true asks the system to call onRebind when clients bind again after all have
    // unbound.
    return true;
  }

  @Override
  public IBinder onBind(Intent intent) {
    return new ServiceBinder<AudioCacheService>(this);
  }

  @Override
  public final boolean downloadFile(String fileUri) {
    // Shortcut for a download with no overwrite and no autoplay.
    return download(fileUri, false, false, null);
  }

  @Override
  public final boolean download(String fileUri, final boolean overwrite, final boolean autoplay, final PendingIntent autoplayIntent) {
    // A pending URI returns true before the count is raised, so repeated requests do not inflate
    // activeDownloads.
    if (isPending(fileUri)) {
      return true;
    }

    Notification notification = getNotificationBuilder().
        setContentText("").
        build();

    // Counted and made foreground before any check. The early cache-hit and failure returns below
    // call onDownloadFinished first, so the count and notification drop again.
    activeDownloads++;
    startForeground(R.id.audio_download_notification, notification);

    if (cacheMap != null) {
      if (fileUri != null && fileUri.length() > 0) {
        String path = "";

        // A cache hit needs both a record in the map and the file on storage. If the file is
        // missing, the request falls through to a fresh download.
        if (!overwrite && cacheMap.hasFile(fileUri)) {
          path = cacheMap.getFilePath(fileUri);
          File file = new File(path);

          if (file.exists()) {
            // Found in cache
            cacheMap.setStatus(fileUri, CacheItem.CacheStatus.READY);

            Intent intent = new Intent();
            intent.setAction("com.teltabex.bts.ringtones.AudioCache.broadcast.ALREADY_IN_CACHE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.teltabex.bts.ringtones.extra.FROM_URI", fileUri);
            intent.putExtra("com.teltabex.bts.ringtones.extra.TO_PATH", path);
            broadcaster.sendBroadcast(intent);

            onDownloadFinished();
            return true;
          }
        }

        // When ConnectivityPrefs.isAllowed() is false, or when there is no map or URI, the request
        // ends in the failure path at the bottom.
        if (ConnectivityPrefs.isAllowed()) {
          cacheMap.setStatus(fileUri, CacheItem.CacheStatus.QUEUED);

          File directory = new File(cacheMap.getDirectory());
          directory.mkdirs();

          path = cacheMap.makePath(fileUri);
          cacheMap.setPath(fileUri, path);

          Intent intent = new Intent(this, FileDownloader.class);
          intent.putExtra("com.teltabex.bts.ringtones.extra.FROM_URI", fileUri);
          intent.putExtra("com.teltabex.bts.ringtones.extra.TO_PATH", cacheMap.getFilePath(fileUri));
          intent.putExtra("com.teltabex.bts.ringtones.extra.ACCEPT_HEADER", "audio/*");
          intent.putExtra("com.teltabex.bts.ringtones.extra.AUTOPLAY", autoplay);
          // The tag records the file that was current when the request was made. If the user
          // switches cache files before the result arrives, the receiver routes it through the
          // updater to that file.
          intent.putExtra("com.teltabex.bts.ringtones.extra.AUDIO_CACHE_FILENAME", currentFile);
          intent.putExtra("com.teltabex.bts.ringtones.extra.TIMESTAMP", System.currentTimeMillis());

          if (autoplayIntent != null) {
            intent.putExtra("com.teltabex.bts.ringtones.extra.AUTOPLAY_INTENT", autoplayIntent);
          }

          // The overwrite argument only bypasses the cache-hit check above. The downloader is
          // always sent OVERWRITE false.
          intent.putExtra("com.teltabex.bts.ringtones.extra.OVERWRITE", false);

          final ArrayList<String> badMimeTypes = new ArrayList<String>();
          badMimeTypes.add("text/html");
          intent.putStringArrayListExtra("com.teltabex.bts.ringtones.extra.UNACCEPTABLE_MIME_TYPES", badMimeTypes);

          startService(intent);

          addPending(fileUri);

          return true;
        }
      }
    }

    // Balances the increment made above, so a failed request leaves the count and the foreground
    // state unchanged.
    onDownloadFinished();
    return false;
  }

  @Override
  public final void cancelDownload(String fileUri) {
    // Only QUEUED or DOWNLOADING items are cancelled. When a CANCELLED broadcast for the URI
    // arrives, FileDownloaderReceiver updates the status and releases the pending slot.
    if (cacheMap != null && fileUri != null && fileUri.length() > 0) {
      CacheItem.CacheStatus status = cacheMap.getStatus(fileUri);
      if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING) {
        long timeStamp = System.currentTimeMillis();

        Intent intent = new Intent("com.teltabex.bts.ringtones.FileDownloader.action.CANCEL", null,
            getApplicationContext(), FileDownloader.class);

        intent.putExtra("com.teltabex.bts.ringtones.extra.FROM_URI", fileUri);
        intent.putExtra("com.teltabex.bts.ringtones.extra.TIMESTAMP", timeStamp);
        intent.putExtra("com.teltabex.bts.ringtones.extra.AUDIO_CACHE_FILENAME", currentFile);
        startService(intent);
      }
    }
  }

  /**
   * Returns true when the active map has a record for the URI, even when its path is empty. For an
   * existing file, true only means that deletion has started, and the outcome arrives later
   * through the callback.
   */
  @Override
  public final boolean deleteCache(final String fileUri) {
    if (this.cacheMap != null) {
      if (fileUri != null && fileUri.length() > 0) {
        if (ConnectivityPrefs.isAllowed()) {
          if (this.cacheMap.hasFile(fileUri)) {
            final String path = this.cacheMap.getFilePath(fileUri);
            if (path != null && path.length() > 0) {
              final File file = new File(path);

              if (file.exists()) {
                FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback() {
                  @Override
                  public void onResult(boolean ok) {
                    if (ok) {
                      // After a successful delete the item is marked unfinished and READY, so a
                      // later download() finds no cache hit and fetches the file again.
                      cacheMap.setFinished(fileUri, false);
                      cacheMap.setStatus(fileUri, CacheItem.CacheStatus.READY);

                      broadcastDeleted(fileUri, path);
                    } else {
                      broadcastErrorFor(fileUri, getString(R.string.unable_to_delete_file, path));
                    }
                  }
                });
                deleter.execute(path);
                return true;
              } else {
                // A record whose file is already gone is reset in the same way immediately, and no
                // DELETED broadcast is sent.
                this.cacheMap.setFinished(fileUri, false);
                this.cacheMap.setStatus(fileUri, CacheItem.CacheStatus.READY);
              }
            }

            return true;
          }
        }
      }
    }

    return false;
  }
}
