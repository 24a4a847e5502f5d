/*
 * Runs playlist work on IntentService's single background thread: loading a saved playlist from a
 * file, expanding the shared playlist with tracks from string-array resources, and saving it. Each
 * step records a status in private SharedPreferences, so static helpers such as isExpanding can
 * check progress from any ContextWrapper. Each step reports its result through local broadcasts. A
 * loaded or expanded playlist is kept in a static field for later expand and save requests. A
 * cancel request is caught in onStartCommand on the main thread, so it can stop a job that is
 * already running.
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

public class Audio504210_PlaylistManager extends IntentService {

    /**
     * Action names are built from getActionPrefix(), so they share a prefix with the broadcast
     * names below. ACTION_CANCEL is acted on in onStartCommand rather than in onHandleIntent.
     */
    private static final String ACTION_LOAD =
            getActionPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND =
            getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE =
            getActionPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL =
            getActionPrefix() + "action.CANCEL";

    /**
     * Intent extra keys. The four resource-id extras name string arrays that are read in parallel
     * during expansion.
     */
    private static final String EXTRA_FILES_RES_ID =
            "com.teltabex.bts.ringtones.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.teltabex.bts.ringtones.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.teltabex.bts.ringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.teltabex.bts.ringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_FILENAME =
            "com.teltabex.bts.ringtones.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.teltabex.bts.ringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS =
            "com.teltabex.bts.ringtones.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID =
            "com.teltabex.bts.ringtones.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.teltabex.bts.ringtones.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Used when a load intent has no max-age extra; 86400000 ms is 24 × 60 × 60 × 1000.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS =
            86400000L;      /* 24 hours */

    /**
     * Local broadcast actions sent to listeners in this process. The error broadcast carries the
     * current status name, so the status must be set before it is sent.
     */
    private static final String BROADCAST_PLAYLIST_LOADED =
            getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR =
            getActionPrefix() + "broadcast.ERROR";

    /**
     * Preferences file and key that hold the persisted status name.
     */
    private static final String PREFS_NAME =
            "com.teltabex.bts.ringtones.Audio504210.PlaylistManager";
    private static final String PREFKEY_STATUS =
            "STATUS";

    /**
     * Latest loaded or expanded playlist. Expand and save requests read it, and the static getter
     * and setter let other code read or replace it.
     */
    private static Playlist sharedPlaylist;

    /**
     * The volatile fields are written on the worker thread and read or changed from onStartCommand
     * and onDestroy on the main thread.
     */
    private volatile PlaylistManagerStatus status =
            PlaylistManagerStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;


    public Audio504210_PlaylistManager() {
        super("Audio504210_PlaylistManager");
    }


    /**
     * A max age of 0 turns off the freshness check in loadPlaylist, so a file of any age is
     * accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio504210_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }


    /**
     * Returns null unless the file is read without cancel or failure and passes the freshness
     * check. If the loader is cancelled or fails, the status is left as set by the caller.
     */
    private Playlist loadPlaylist(String filename, long freshnessWindowMS) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before the read, so the time spent reading does not count
                // toward the file's age.
                long currentTimeMS = System.currentTimeMillis();
                loader.read(this, filename);
                if (! loader.isCancelled() && ! loader.hasFailed()) {
                    // Example: with a 86400000 ms window and a file stamp 3600000 ms old, ageMS is
                    // 3600000, so the playlist is FRESH. A stamp in the future gives a negative
                    // age and marks it STALE.
                    long ageMS = currentTimeMS - loader.timestampMillis;
                    if (freshnessWindowMS <= 0L ||
                            (ageMS >= 0L && ageMS <= freshnessWindowMS)) {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistManagerStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else
                        setStatus(PlaylistManagerStatus.STALE);
                }
            }
            catch (FileNotFoundException fnfe) {
                // A missing file is recorded separately from other read errors, so listeners can
                // tell the two cases apart by the status.
                setStatus(PlaylistManagerStatus.NOT_FOUND);
            }
            catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistManagerStatus.ERROR_LOADING);
            }
        }

        return (playlist);
    }


    /**
     * Reads the status that setStatus last committed; returns UNKNOWN if none has been stored yet.
     */
    static PlaylistManagerStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistManagerStatus status =
                PlaylistManagerStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(
                PREFS_NAME, Audio504210_PlaylistManager.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFKEY_STATUS))
            status = PlaylistManagerStatus.valueOf(prefs.getString(PREFKEY_STATUS,
                    PlaylistManagerStatus.UNKNOWN.name()));
        return (status);
    }


    /**
     * A method rather than a constant, yet still usable in the static field initializers above.
     */
    public static String getActionPrefix() {
        return ("com.teltabex.bts.ringtones.Audio504210.PlaylistManager.");
    }


    static void setSharedPlaylist(Playlist playlist) {
        sharedPlaylist = playlist;
    }


    /**
     * An empty or null filename, or no playlist, is rejected before any I/O and reported as
     * ERROR_SAVING. The playlist is then written through a loader that wraps it.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistManagerStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else {
            setStatus(PlaylistManagerStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.write(this, filename);
                    setStatus(PlaylistManagerStatus.SAVED);
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcast);
                }
                catch (IOException ioe) {
                    ioe.printStackTrace();
                    setStatus(PlaylistManagerStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }


    /**
     * Updates the in-memory field and the stored copy. commit() writes synchronously, so
     * readStatus in another component sees the new value as soon as this returns.
     */
    private void setStatus(PlaylistManagerStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(
                PREFS_NAME, Audio504210_PlaylistManager.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFKEY_STATUS, status.name());
                editor.commit();
            }
        }
    }


    /**
     * Uses the status field at send time. Filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            broadcast.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcast);
    }


    static Playlist getSharedPlaylist() {
        return (sharedPlaylist);
    }


    /**
     * These checks go through stored preferences, not the instance field, so they work without a
     * reference to the running service.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistManagerStatus.EXPANDING;
    }


    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistManagerStatus status = readStatus(contextWrapper);
        return status == PlaylistManagerStatus.LOADING ||
                status == PlaylistManagerStatus.EXPANDING;
    }


    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistManagerStatus status = readStatus(contextWrapper);
        return status == PlaylistManagerStatus.SAVING ||
                status == PlaylistManagerStatus.EXPANDING;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because every handler and helper that broadcasts relies on this field.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }


    @Override
    public void onDestroy() {
        // The loader is left alone while saving, because during SAVING it is the object writing
        // the file. A pending or running load or expansion is cancelled.
        if (status != PlaylistManagerStatus.SAVING &&
                loader != null && (loader.isPending() || loader.isRunning()))
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Status becomes LOADING before the filename is checked, so it is never left
                // UNKNOWN while the request is under way.
                setStatus(PlaylistManagerStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Intents from createLoadIntent carry 0, which means no age limit. Other load
                // intents fall back to the 24-hour default.
                long freshnessWindowMS = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DEFAULT_MAX_AGE_MILLISECS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistManagerStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else{
                    Playlist playlist = loadPlaylist(filename, freshnessWindowMS);
                    // The loader, the expander and the cancelled flag can each be cancelled from
                    // onStartCommand while loadPlaylist runs. Any of them being cancelled makes
                    // the result count as cancelled. The cancelled flag stays set for the life of
                    // this service instance.
                    if (cancelled || (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The loaded playlist becomes the base for later expand and save
                            // requests.
                            sharedPlaylist = playlist;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, sharedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    }
                    else {
                        // Here the status shows why nothing was loaded: STALE, NOT_FOUND,
                        // ERROR_LOADING, or still LOADING if the loader failed or was cancelled
                        // without raising an exception.
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistManagerStatus.EXPANDING);
                // Expansion works only on a playlist already loaded or set; with none, it ends
                // with ERROR_EXPANDING.
                Playlist baseplaylist = sharedPlaylist;
                if (baseplaylist != null) {
                    String baseplaylistId = baseplaylist.id;
                    Playlist playlist = null;
                    // A missing resource id extra defaults to 0.
                    int fileResourceId = intent.getIntExtra(
                            EXTRA_FILES_RES_ID, 0);
                    int titleResourceId = intent.getIntExtra(
                            EXTRA_TITLES_RES_ID, 0);
                    int desResourceId = intent.getIntExtra(
                            EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int typeResourceId = intent.getIntExtra(
                            EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving is on only when requested and the filename is not empty. A null
                    // filename passes this check and is then rejected by savePlaylist as
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = ! "".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancel received earlier in this service instance stops the work before any
                    // resources are read.
                    if (cancelled) {
                        setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                        broadcastError(null, baseplaylist.id);
                        return;
                    }
                    else {
                        Resources resources;
                        if ((resources = getResources()) != null) {
                            expander = new Playlist.PlaylistExpander(baseplaylist.id,
                                    baseplaylist.name);
                            if (expander != null) {
                                // The four arrays are passed together to the expander. The base
                                // playlist's metadata is copied over, so the expanded playlist
                                // keeps its description, image, author and category.
                                String[] files = resources.getStringArray(fileResourceId);
                                String[] titles = resources.getStringArray(titleResourceId);
                                String[] descriptions = resources.getStringArray(desResourceId);
                                String[] trackTypes = resources.getStringArray(typeResourceId);
                                expander.description = baseplaylist.description;
                                expander.imageUrl = baseplaylist.imageUrl;
                                expander.author = baseplaylist.author;
                                expander.category = baseplaylist.category;
                                playlist = expander.expand(files, titles,
                                        descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A null expander means the resources were unavailable, so playlist is still
                    // null and the result is ERROR_EXPANDING. A cancelled expander is reported as
                    // CANCELLED_EXPANDING instead.
                    if (expander == null || ! expander.isCancelled()) {
                        if (playlist != null) {
                            setStatus(PlaylistManagerStatus.EXPANDED);
                            // The audio service is told about the playlist before listeners get
                            // the broadcast, and the expanded playlist replaces the shared one.
                            AudioService.onPlaylistExpanded(playlist);
                            if (playlist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                sharedPlaylist = playlist;
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, sharedPlaylist.id);
                                broadcastManager.sendBroadcast(broadcast);
                            }
                            // The save runs after the EXPANDED broadcast and moves the status on
                            // to SAVING, then to SAVED or ERROR_SAVING.
                            if (saveAfterExpanding)
                                savePlaylist(playlist, filename);
                        }
                        else {
                            setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                            broadcastError(null, baseplaylistId);
                        }
                    }
                    else {
                        setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                        broadcastError(null, baseplaylistId);
                    }
                }
                else {
                    setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // Saves whatever playlist is currently shared. savePlaylist reports ERROR_SAVING
                // if there is none or the filename is empty.
                setStatus(PlaylistManagerStatus.SAVING);
                savePlaylist(sharedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread while onHandleIntent may be busy, so cancelling here
        // reaches the job in progress. The intent is still passed on to super, and its later pass
        // through onHandleIntent does nothing.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null)
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (expander != null)
                expander.cancel();
            // Stopping the service also triggers onDestroy, which cancels any pending work again.
            stopSelf();
        }
        return (super.onStartCommand(intent, flags, startId));
    }

}
