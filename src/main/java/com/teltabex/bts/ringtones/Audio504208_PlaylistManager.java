/*
 * Loads, expands and saves a single shared current playlist on the IntentService worker thread,
 * records each stage as a status name in private shared preferences, and reports results through
 * local broadcasts. LOAD reads a file with Playlist.PlaylistLoader, rejects it when older than the
 * requested max age, and makes it current. EXPAND builds a full playlist from the current one plus
 * four string-array resources, so it needs a LOAD or setCurrentPlaylist first, and can then save
 * it. SAVE writes the current playlist to a file. CANCEL is acted on in onStartCommand, outside
 * the queue, by flagging and cancelling the active loader or expander.
 */
package com.teltabex.bts.ringtones;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio504208_PlaylistManager extends IntentService {
	/*
	 * Prefix shared by the action and broadcast names
	 */
	public static String getActionPrefix() {
		return "com.teltabex.bts.ringtones.Audio504208.PlaylistManager.";
	}

    /**
     * Static, so it outlives this service instance and is shared with callers through
     * getCurrentPlaylist and setCurrentPlaylist; only the worker thread writes it here.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy on the main thread cancel these objects while
     * onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set by CANCEL and checked between steps of LOAD and EXPAND.
     */
    private volatile boolean cancelled;
    /**
     * Copy of the last status passed to writeStatus; the broadcasts read it for their STATUS
     * extra.
     */
    private volatile PlaylistManagerStatus status;
    private android.support.v4.content.LocalBroadcastManager broadcaster;
    
	/* Public constructor */
	public Audio504208_PlaylistManager() {
		super("Audio504208_PlaylistManager");
		status = PlaylistManagerStatus.UNKNOWN;
	}	

	/*
	 * Helper methods for constructing and completing the construction of Intents.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(	"com.teltabex.bts.ringtones.Audio504208.PlaylistManager.action.LOAD",
									null,
									context,
									Audio504208_PlaylistManager.class);
		intent.putExtra("com.teltabex.bts.ringtones.PlaylistManager.extra.FILENAME", fileName);
		// A max age of 0 means the playlist is accepted at any age
		intent.putExtra("com.teltabex.bts.ringtones.PlaylistManager.extra.MAX_AGE_MILLISECS", 0l);
		return intent;
	}

	/*
	 * Methods that read the status of the PlaylistManager, as stored in the shared preferences.
	 */
	static PlaylistManagerStatus readStatus(ContextWrapper contextWrapper) {
		SharedPreferences pref;
		PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
		
		// Must use the same preferences name and STATUS key as writeStatus, or readers only ever
		// see UNKNOWN.
		pref = contextWrapper.getSharedPreferences("com.teltabex.bts.ringtones.Audio504208.PlaylistManager", Context.MODE_PRIVATE);
		if (pref != null  &&  pref.contains("STATUS")) {
			String statusString = pref.getString("STATUS",
					PlaylistManagerStatus.UNKNOWN.name());
			// Relies on the stored string being an enum constant name, as writeStatus stores it.
			status = PlaylistManagerStatus.valueOf(statusString);
		}
		return status;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		boolean isExpanding = false;
		PlaylistManagerStatus status = readStatus(contextWrapper);
		if (status == PlaylistManagerStatus.EXPANDING) {
			isExpanding = true;
		}
		return isExpanding;
	}
	
	/**
	 * EXPANDING also counts as loading, because expansion follows a load.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		boolean isLoading = false;
		PlaylistManagerStatus status = readStatus(contextWrapper);
		if (status == PlaylistManagerStatus.LOADING ||
			status == PlaylistManagerStatus.EXPANDING) {
			isLoading = true;
		}
		return isLoading;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		boolean isSavingOrExpanding = false;
		PlaylistManagerStatus status = readStatus(contextWrapper);
		if (status == PlaylistManagerStatus.SAVING ||
				status == PlaylistManagerStatus.EXPANDING) {
				isSavingOrExpanding = true;
		}
		return isSavingOrExpanding;		
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/*
	 * Inherited methods
	 */
	@Override
	public void onCreate() {
		super.onCreate();		
        // Every broadcast method sends through this instance, so it must exist before any intent
        // is handled.
        broadcaster = android.support.v4.content.LocalBroadcastManager
        		.getInstance(this);

	}
	
	/**
	 * This method is invoked on the worker thread with a request to process.
	 * Only one Intent is processed at a time, but the processing happens on a
	 * worker thread that runs independently from other application logic.
	 * So, if this code takes a long time, it will hold up other requests to
	 * the same PlaylistManager, but it will not block the rest of the application.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if ("com.teltabex.bts.ringtones.Audio504208.PlaylistManager.action.LOAD".equals(action)) {
				// Written before the extras are read so pollers see LOADING as soon as work
				// starts.
				writeStatus(PlaylistManagerStatus.LOADING);
				String fileName = intent.getStringExtra("com.teltabex.bts.ringtones.PlaylistManager.extra.FILENAME");
				// The one-day default applies only when the extra is absent; createLoadIntent
				// always sets 0, which turns the age check off.
				long maxAgeMillisecs = intent.getLongExtra("com.teltabex.bts.ringtones.PlaylistManager.extra.MAX_AGE_MILLISECS",
													86400000L);
				Playlist playlist = null;
				// A null or empty file name skips loading and is reported as ERROR_LOADING.
				if (fileName != null && !"".equals(fileName)) {
					playlist = loadPlaylist(fileName, maxAgeMillisecs);
					// loadPlaylist can return early on a cancel, so the flag is checked before its
					// null result is read as a plain failure.
					if (cancelled) {
						writeStatus(PlaylistManagerStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
						return;
					}
					if ((playlistLoader != null && playlistLoader.isCancelled()) ||
						(playlistExpander != null && playlistExpander.isCancelled())){
						writeStatus(PlaylistManagerStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
						return;
					}
					if (playlist != null) {
						if (playlist != null) {
				            Intent resultIntent = new Intent();
				            resultIntent.setAction("com.teltabex.bts.ringtones.Audio504208.PlaylistManager.broadcast.PLAYLIST_LOADED");
				            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
				   	        // The current playlist is replaced before the broadcast so receivers
				   	        // that call getCurrentPlaylist see the new one.
				   	        setCurrentPlaylist(playlist);
				            resultIntent.putExtra("com.teltabex.bts.ringtones.PlaylistManager.extra.FILENAME", fileName);
				   	        resultIntent.putExtra("com.teltabex.bts.ringtones.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
				                broadcaster.sendBroadcast(resultIntent);
						}
					} else { // playlist == null
						// STATUS carries whatever loadPlaylist left, for example STALE for an old
						// file, NOT_FOUND for a missing one, or still LOADING when the loader
						// reported failure without throwing.
						Intent resultIntent = new Intent();
						resultIntent.setAction("com.teltabex.bts.ringtones.Audio504208.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
						resultIntent.putExtra("com.teltabex.bts.ringtones.PlaylistManager.extra.STATUS", status.name());
						resultIntent.putExtra("com.teltabex.bts.ringtones.PlaylistManager.extra.FILENAME", fileName);
						broadcaster.sendBroadcast(resultIntent);
					}
				} else { // ERROR_LOADING
					writeStatus(PlaylistManagerStatus.ERROR_LOADING);
					broadcastError(fileName, null);						
				}
			} else if ("com.teltabex.bts.ringtones.Audio504208.PlaylistManager.action.EXPAND".equals(action)) {
				writeStatus(PlaylistManagerStatus.EXPANDING);
				Playlist playlistSeed = getCurrentPlaylist();
				Playlist fullPlaylist = null;
				String expandedPlaylistId = null;
				int filesResId = 0;
				int titlesResId = 0;
				int descriptionsResId = 0;
				int trackTypesResId = 0;
				String fileName = null;
				boolean doSave = false;
				// Without a current playlist there is nothing to expand, so the request ends as
				// ERROR_EXPANDING.
				if (playlistSeed == null) {
					writeStatus(PlaylistManagerStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				expandedPlaylistId = playlistSeed.id;
				filesResId = intent.getIntExtra("com.teltabex.bts.ringtones.PlaylistManager.extra.FILES_RES_ID", 0);
				titlesResId = intent.getIntExtra("com.teltabex.bts.ringtones.PlaylistManager.extra.TITLES_RES_ID", 0);
				descriptionsResId = intent.getIntExtra("com.teltabex.bts.ringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				trackTypesResId = intent.getIntExtra("com.teltabex.bts.ringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				fileName = intent.getStringExtra("com.teltabex.bts.ringtones.PlaylistManager.extra.FILENAME");
				// A null name passes this test; if saving was requested, savePlaylist then rejects
				// it and reports ERROR_SAVING.
				doSave = (!"".equals(fileName));
				doSave = doSave && intent.getBooleanExtra("com.teltabex.bts.ringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

				if (cancelled) {
					writeStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistSeed.id);
					return;
				} else if (playlistSeed != null) {
					Resources res;

					if ((res = getResources()) != null) {
			            // Kept in the field rather than a local so a CANCEL arriving during expand
			            // can reach it.
			            playlistExpander = new Playlist.PlaylistExpander(
			                    playlistSeed.id, playlistSeed.name);
			            if (playlistExpander != null) {
							String[] fileIds = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);

				            // The expander is built from only the id and name, so the remaining
				            // seed fields are copied over by hand.
				            playlistExpander.description = playlistSeed.description;
				            playlistExpander.imageUrl = playlistSeed.imageUrl;
				            playlistExpander.category = playlistSeed.category;
				            playlistExpander.version = playlistSeed.version;
							fullPlaylist = playlistExpander
									.expand(fileIds, titles, descriptions, trackTypes).build();
			            }
					}
				
				}
				// Checked after expand returns, because a cancel during expansion may still let
				// build return a playlist.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					writeStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
					broadcastError(null, expandedPlaylistId);
					return;
				}

				if (fullPlaylist != null) {
					writeStatus(PlaylistManagerStatus.EXPANDED);
					// Notified with fullPlaylist before it replaces the seed as current.
					AudioService.onPlaylistExpanded(fullPlaylist);
					if (fullPlaylist != null) {
			            Intent resultIntent = new Intent();
			            resultIntent.setAction("com.teltabex.bts.ringtones.Audio504208.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
			   	        setCurrentPlaylist(fullPlaylist);
			            resultIntent.putExtra("com.teltabex.bts.ringtones.PlaylistManager.extra.PLAYLIST_ID", fullPlaylist.id);
			                broadcaster.sendBroadcast(resultIntent);
					}
					// Saving runs after the EXPANDED broadcast, so status then moves on to SAVING
					// and then SAVED or ERROR_SAVING.
					if (doSave) {
						savePlaylist(fullPlaylist, fileName);
					}
							
				} else {
					writeStatus(PlaylistManagerStatus.ERROR_EXPANDING);
					broadcastError(null, expandedPlaylistId);					
				}
			} else if ("com.teltabex.bts.ringtones.Audio504208.PlaylistManager.action.SAVE".equals(action)) {
				writeStatus(PlaylistManagerStatus.SAVING);
				String fileName = intent.getStringExtra("com.teltabex.bts.ringtones.PlaylistManager.extra.FILENAME");
				// A null current playlist makes savePlaylist report ERROR_SAVING.
				Playlist playlist = getCurrentPlaylist();
				savePlaylist(playlist, fileName);
				
			} else if ("com.teltabex.bts.ringtones.Audio504208.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancelling is handled in onStartCommand
			}			
		}
	}
	
	@Override
	public void onDestroy() {
		// While saving, playlistLoader holds the writer for the current playlist, so it is left
		// alone; the expander is cancelled in every case.
		if (status != PlaylistManagerStatus.SAVING) {
			if (playlistLoader != null) {
				if (playlistLoader.isPending() ||
					playlistLoader.isRunning()) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
			
		if (playlistExpander != null) {
			if (playlistExpander.isPending() ||
				playlistExpander.isRunning()) {
		    	playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// Handled here on the main thread because onHandleIntent processes one intent at a
			// time, and a queued CANCEL would only run after the work it targets had finished; the
			// intent still reaches super and is then ignored in onHandleIntent.
			if ("com.teltabex.bts.ringtones.Audio504208.PlaylistManager.action.CANCEL".equals(action)) {
			 	cancelled = true;
				if (playlistLoader != null) {
				 	playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);

	}
	
	/*
	 * Helper methods for saving/loading/broadcasting status and errors
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
		Playlist playlist = null;

		// Stored in the field so a CANCEL or onDestroy can mark it cancelled while read runs.
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// Taken before the read, so the time spent reading does not add to the age.
				// Example: with a max age of 86400000 and a file stamped 25 hours earlier, the age
				// is 90000000, which exceeds the limit and gives STALE.
				long currentTimeMillis = System.currentTimeMillis();

				playlist = null;
				playlistLoader.read(this, fileName);
				if (playlistLoader.isCancelled() ||
					playlistLoader.hasFailed()) {
					// No status is written here, so a cancelled or failed read leaves LOADING in
					// place for the caller to report.
					return null;
				}
				long loadTimeMillis = playlistLoader.timestampMillis;
				if (maxAgeMillisecs > 0) {
					long playlistAge = currentTimeMillis - loadTimeMillis;
					// A negative age, meaning a timestamp later than now, is treated as stale too.
					if (playlistAge < 0  ||
						playlistAge > maxAgeMillisecs) {
						writeStatus(PlaylistManagerStatus.STALE);
						return null;
					}
				}
				playlist = playlistLoader.createPlaylist(this);
				writeStatus(PlaylistManagerStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException fnfe) {
				// Caught ahead of IOException because FileNotFoundException is its subclass and
				// would otherwise never reach this branch.
				writeStatus(PlaylistManagerStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				writeStatus(PlaylistManagerStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String fileName) {
		// Starts as an error so a null playlist or empty file name falls through to ERROR_SAVING
		// without any write.
		boolean saveError = true;
		if (playlist != null) {
			if (fileName != null  &&  !"".equals(fileName)) {
				writeStatus(PlaylistManagerStatus.SAVING);
				// Replaces the field, so onDestroy and CANCEL act on this writer while the save
				// runs.
				playlistLoader = new Playlist.PlaylistLoader(playlist);
				if (playlistLoader == null) {
					return;
				}
				try {
					playlistLoader.write(this, fileName);
					
					writeStatus(PlaylistManagerStatus.SAVED);
					saveError = false;
				} catch (IOException e) {
					e.printStackTrace();
				}
			
				if (!saveError) {
		            Intent resultIntent = new Intent();
		            resultIntent.setAction("com.teltabex.bts.ringtones.Audio504208.PlaylistManager.broadcast.PLAYLIST_SAVED");
		            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		            resultIntent.putExtra("com.teltabex.bts.ringtones.PlaylistManager.extra.FILENAME", fileName);
					broadcaster.sendBroadcast(resultIntent);
				}
			}
						
		}
		// Covers bad arguments and a failed write alike; both send the generic ERROR broadcast
		// with the file name.
		if (saveError) {
			writeStatus(PlaylistManagerStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
		return;
	}
	
	/**
	 * Updates the field and the preferences together, so the broadcast extras and the static
	 * readers agree.
	 */
	private void writeStatus(PlaylistManagerStatus status) {
		SharedPreferences pref;
		SharedPreferences.Editor editor;
		
		this.status = status;
		pref =getSharedPreferences("com.teltabex.bts.ringtones.Audio504208.PlaylistManager", Context.MODE_PRIVATE);
		if (pref != null) {
			editor = pref.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so a reader on another thread sees the new status
				// once this method returns.
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String fileName, String playlistId) {
        Intent resultIntent = new Intent();
        resultIntent.setAction("com.teltabex.bts.ringtones.Audio504208.PlaylistManager.broadcast.ERROR");
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reads the status field, so callers must write the failure status before calling this
        // method.
        resultIntent.putExtra("com.teltabex.bts.ringtones.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null) {
	        resultIntent.putExtra("com.teltabex.bts.ringtones.PlaylistManager.extra.FILENAME", fileName);
		}
		if (playlistId != null) {
	        resultIntent.putExtra("com.teltabex.bts.ringtones.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcaster.sendBroadcast(resultIntent);
	}
}
