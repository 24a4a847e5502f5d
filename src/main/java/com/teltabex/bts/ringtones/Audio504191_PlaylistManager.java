/*
 * Runs playlist work on the IntentService worker thread: LOAD reads a playlist file, EXPAND builds
 * a fuller playlist from string-array resources, and SAVE writes the current playlist back to a
 * file. Each step records a status in a volatile field and in private SharedPreferences, and
 * reports its outcome through local broadcasts. The static currentPlaylist links the actions: LOAD
 * or setCurrentPlaylist fills it, and EXPAND and SAVE read it. A CANCEL intent is caught in
 * onStartCommand on the main thread, so it can flag the loader or expander the worker is blocked
 * in.
 */
package com.teltabex.bts.ringtones;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio504191_PlaylistManager extends IntentService {

  private LocalBroadcastManager broadcastManager;

  private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;

  /**
   * Written on the main thread by onStartCommand and read on the worker thread, hence volatile; it
   * is only ever set to true.
   */
  private volatile boolean cancelled;

  /**
   * Static, so the playlist outlives the service instance and is shared with other classes through
   * getCurrentPlaylist and setCurrentPlaylist.
   */
  private static Playlist currentPlaylist;

  /**
   * Replaced by each load or save so that onStartCommand and onDestroy can cancel whichever
   * operation is running.
   */
  private volatile Playlist.PlaylistLoader loader;

  private volatile Playlist.PlaylistExpander expander;

  public Audio504191_PlaylistManager() {
    super("Audio504191_PlaylistManager");
  }

  /**
   * A max age of 0 switches off the staleness check in loadPlaylist, which only applies when
   * maxAgeMillis > 0.
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(
        "com.teltabex.bts.ringtones.Audio504191.PlaylistManager.action.LOAD", null, context,
        Audio504191_PlaylistManager.class);
    intent.putExtra("com.teltabex.bts.ringtones.PlaylistManager.extra.FILENAME", filename);
    intent.putExtra("com.teltabex.bts.ringtones.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  public static String getActionPrefix() {
    return "com.teltabex.bts.ringtones.Audio504191.PlaylistManager.";
  }

  @Override
  public void onCreate() {
    super.onCreate();

    // Created before any intent is handled; every broadcast below goes through it.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if ("com.teltabex.bts.ringtones.Audio504191.PlaylistManager.action.LOAD".equals(action)) {
        setStatus(PlaylistManagerStatus.LOADING);
        final String filename = intent.getStringExtra("com.teltabex.bts.ringtones.PlaylistManager.extra.FILENAME");
        // Defaults to one day
        final long maxAge = intent.getLongExtra(
            "com.teltabex.bts.ringtones.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        // A missing or empty filename is reported as ERROR_LOADING without touching the loader.
        if (filename != null && !"".equals(filename)) {
          Playlist playlist = loadPlaylist(filename, maxAge);
          // Cancellation wins even when a playlist was returned; that playlist is then discarded
          // and currentPlaylist is left unchanged.
          if (cancelled ||
              (loader != null && loader.isCancelled()) ||
              (expander != null && expander.isCancelled())) {
            setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          } else if (playlist == null) {
              Intent broadcast = new Intent();
              broadcast.setAction("com.teltabex.bts.ringtones.Audio504191.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
              broadcast.addCategory(Intent.CATEGORY_DEFAULT);
              broadcast.putExtra("com.teltabex.bts.ringtones.PlaylistManager.extra.STATUS", status.name());
              broadcast.putExtra("com.teltabex.bts.ringtones.PlaylistManager.extra.FILENAME", filename);
              broadcastManager.sendBroadcast(broadcast);
          } else {
            Intent broadcast = new Intent();
            broadcast.setAction("com.teltabex.bts.ringtones.Audio504191.PlaylistManager.broadcast.PLAYLIST_LOADED");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            broadcast.putExtra("com.teltabex.bts.ringtones.PlaylistManager.extra.FILENAME", filename);
            broadcast.putExtra("com.teltabex.bts.ringtones.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            broadcastManager.sendBroadcast(broadcast);
          }

        } else {
          setStatus(PlaylistManagerStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      } else if ("com.teltabex.bts.ringtones.Audio504191.PlaylistManager.action.EXPAND".equals(action)) {
        setStatus(PlaylistManagerStatus.EXPANDING);

        // Reads the static field once so a concurrent setCurrentPlaylist cannot swap it
        // mid-expansion.
        Playlist playlistToExpand = currentPlaylist;

        if (playlistToExpand != null) {
          Playlist playlist = null;
          String playlistId = playlistToExpand.id;
          Resources resources;
          String filename;
          boolean saveAfterExpanding = false;

          // All four ids must be supplied; 0 is not a valid resource id, and getStringArray throws
          // Resources.NotFoundException for it, which nothing here catches.
          int filesArrayId = intent.getIntExtra("com.teltabex.bts.ringtones.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesArrayId = intent.getIntExtra("com.teltabex.bts.ringtones.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsArrayId = intent.getIntExtra("com.teltabex.bts.ringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesArrayId = intent.getIntExtra("com.teltabex.bts.ringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          filename = intent.getStringExtra("com.teltabex.bts.ringtones.PlaylistManager.extra.FILENAME");
          // A null filename passes this test, so a null name with the flag set still leads to
          // savePlaylist, which then reports ERROR_SAVING.
          if (!"".equals(filename) &&
              intent.getBooleanExtra("com.teltabex.bts.ringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
            saveAfterExpanding = true;
          }

          if (cancelled) {
            setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistToExpand.id);
            return;
          } else if (playlistToExpand == null ||
              (resources = getResources()) == null ||
              (expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name)) == null) {
            playlist = null;
          } else {
            String[] files = resources.getStringArray(filesArrayId);
            String[] titles = resources.getStringArray(titlesArrayId);
            String[] descriptions = resources.getStringArray(descriptionsArrayId);
            String[] trackTypesStrings = resources.getStringArray(trackTypesArrayId);
            // Metadata is copied by hand because expand only receives the four arrays.
            expander.description = playlistToExpand.description;
            expander.imageUrl = playlistToExpand.imageUrl;
            expander.author = playlistToExpand.author;
            expander.version = playlistToExpand.version;
            playlist = expander.expand(files, titles, descriptions, trackTypesStrings).build();
          }

          // A cancel that arrived during expand overrides the built playlist.
          if (expander != null && expander.isCancelled()) {
            setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          } else if (playlist != null) {
            setStatus(PlaylistManagerStatus.EXPANDED);
            // AudioService is told before currentPlaylist is replaced and before listeners get
            // PLAYLIST_EXPANDED.
            AudioService.onPlaylistExpanded(playlist);

            if (playlist != null) {
              Intent broadcast = new Intent();
              broadcast.setAction("com.teltabex.bts.ringtones.Audio504191.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              broadcast.addCategory(Intent.CATEGORY_DEFAULT);
              currentPlaylist = playlist;
              broadcast.putExtra("com.teltabex.bts.ringtones.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
              broadcastManager.sendBroadcast(broadcast);
            }

            // Saving moves the status on to SAVING and then SAVED or ERROR_SAVING, replacing
            // EXPANDED.
            if (saveAfterExpanding) savePlaylist(playlist, filename);
          } else {
            setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        } else {
          setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if ("com.teltabex.bts.ringtones.Audio504191.PlaylistManager.action.SAVE".equals(action)) {
        setStatus(PlaylistManagerStatus.SAVING);
        // A null currentPlaylist or filename ends in ERROR_SAVING through savePlaylist.
        savePlaylist(currentPlaylist, intent.getStringExtra("com.teltabex.bts.ringtones.PlaylistManager.extra.FILENAME"));
      } else if ("com.teltabex.bts.ringtones.Audio504191.PlaylistManager.action.CANCEL".equals(action)) {
        // Cancellation is handled in onStartCommand
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      final String action = intent.getAction();
      // Runs on the main thread while the worker may be busy, so the running loader or expander is
      // flagged directly.
      if ("com.teltabex.bts.ringtones.Audio504191.PlaylistManager.action.CANCEL".equals(action)) {
        cancelled = true;
        if (loader != null) {
          loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null) {
          expander.cancel();
        }
        stopSelf();
      }
    }
    // The CANCEL intent is still passed on to IntentService, and onHandleIntent ignores it.
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  public void onDestroy() {
    // A loader used for writing is left alone while the status is SAVING, so a write in progress
    // is not cancelled.
    if (status != PlaylistManagerStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
      loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    if (expander != null && (expander.isPending() || expander.isRunning()))
      expander.cancel();
    super.onDestroy();
  }

  /**
   * Returns null on cancel, failure, staleness or an I/O error, with the reason left in status.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    Playlist playlist;

    loader = new Playlist.PlaylistLoader();
    if (loader == null) {
      playlist = null;
    } else {

      try {
        // Taken before the read, so age is measured from when the load started.
        final long now = System.currentTimeMillis();

        loader.read(this, filename);

        // Status stays LOADING on this path.
        if (loader.isCancelled() || loader.hasFailed()) return null;

        final long age = now - loader.timestampMillis;
        // Example: maxAgeMillis 86400000 and a file stamped 172800000 ms before now gives an age
        // over the limit, so STALE; a timestamp in the future gives a negative age and is also
        // STALE.
        if (maxAgeMillis > 0L && (age < 0 || age > maxAgeMillis)) {
          setStatus(PlaylistManagerStatus.STALE);
          return null;
        }

        playlist = loader.createPlaylist(this);

        setStatus(PlaylistManagerStatus.FRESH);

        // AudioService sees the playlist before onHandleIntent stores it in currentPlaylist.
        AudioService.onPlaylistLoaded(playlist);
      } catch (FileNotFoundException fnfe) {
        setStatus(PlaylistManagerStatus.NOT_FOUND);
        playlist = null;
      } catch (IOException ex) {
        ex.printStackTrace();
        setStatus(PlaylistManagerStatus.ERROR_LOADING);
        playlist = null;
      }
    }

    return playlist;
  }

  /**
   * Invalid arguments and a failed write share the error tail at the end; only success returns
   * early.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if (playlist != null && filename != null && !"".equals(filename)) {
      setStatus(PlaylistManagerStatus.SAVING);

      // Stored in the shared loader field so a CANCEL can reach the write too.
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader == null) return;
      try {
        loader.write(this, filename);
        setStatus(PlaylistManagerStatus.SAVED);

        Intent broadcast = new Intent();
        broadcast.setAction("com.teltabex.bts.ringtones.Audio504191.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.teltabex.bts.ringtones.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcast);
        return;
      } catch (IOException ioe) {
        ioe.printStackTrace();
      }
    }
    setStatus(PlaylistManagerStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  /**
   * The field and the preference are both updated; commit writes synchronously, so readStatus in
   * another component sees the new value once this returns.
   */
  private void setStatus(PlaylistManagerStatus status) {
    this.status = status;
    SharedPreferences preferences = getSharedPreferences("com.teltabex.bts.ringtones.Audio504191.PlaylistManager", MODE_PRIVATE);
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString("STATUS", status.name());
        editor.commit();
      }
    }
  }

  /**
   * The STATUS extra is the current status, so callers set the error status before calling this.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent broadcast = new Intent();
    broadcast.setAction("com.teltabex.bts.ringtones.Audio504191.PlaylistManager.broadcast.ERROR");
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra("com.teltabex.bts.ringtones.PlaylistManager.extra.STATUS", status.name());
    if (filename != null) broadcast.putExtra("com.teltabex.bts.ringtones.PlaylistManager.extra.FILENAME", filename);
    if (playlistId != null) broadcast.putExtra("com.teltabex.bts.ringtones.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    broadcastManager.sendBroadcast(broadcast);
  }

  /**
   * Missing key gives UNKNOWN; a stored name that is no longer an enum constant makes valueOf
   * throw IllegalArgumentException.
   */
  static PlaylistManagerStatus readStatus(ContextWrapper contextWrapper) {
    PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
    SharedPreferences preferences = contextWrapper.getSharedPreferences("com.teltabex.bts.ringtones.Audio504191.PlaylistManager", MODE_PRIVATE);
    if (preferences != null && preferences.contains("STATUS")) {
      status = PlaylistManagerStatus.valueOf(preferences.getString("STATUS", PlaylistManagerStatus.UNKNOWN.name()));
    }
    return status;
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  /**
   * These helpers read the persisted status rather than the field, so they need no service
   * instance; a value left by an earlier run stays until the next setStatus.
   */
  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistManagerStatus status = readStatus(contextWrapper);
    return status == PlaylistManagerStatus.LOADING || status == PlaylistManagerStatus.EXPANDING;
  }

  static boolean isExpanding(ContextWrapper contextWrapper) {
    return readStatus(contextWrapper) == PlaylistManagerStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistManagerStatus status = readStatus(contextWrapper);
    return status == PlaylistManagerStatus.SAVING || status == PlaylistManagerStatus.EXPANDING;
  }
}
