/*
 * Shows a list of audio tracks with a player bar, and drives playback through a bound AudioService
 * while a bound AudioCacheService keeps records of downloaded copies. The playlist is either built
 * directly from resource arrays in onCreate or requested from the Audio504210_PlaylistManager
 * service. That service's LOADED and EXPANDED broadcasts replace the playlist field, hand the list
 * to the player service and redraw the list view. onStart binds both services and registers three
 * local broadcast receivers, and onStop unbinds and unregisters them. Player commands go out as
 * intents to the service, and its state broadcasts update the seek bar, time labels, play and
 * pause buttons and title. A per-track context menu sets system sounds after permission checks,
 * shares, manages cached downloads and opens a track info dialog filled by background metadata
 * tasks, while shuffle and repeat modes persist in a named preferences file.
 */
package com.teltabex.bts.ringtones;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.teltabex.bts.ringtones.CacheItem.CacheStatus;
import com.teltabex.bts.ringtones.Playlist.AdvanceReason;
import com.teltabex.bts.ringtones.Playlist.RepeatMode;
import com.teltabex.bts.ringtones.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is the click listener for the player bar buttons. It is also the track selection
 * and context menu listener that refreshRecyclerView passes to PlaylistAdapter.
 */
public class Audio504210 extends AndromoActivity
                          implements View.OnClickListener, PlaylistAdapter.TrackSelectionListener, PlaylistAdapter.TrackContextMenuListener {

    private static boolean initialized = true;

    /**
     * Shared by all instances of this activity; isParentReachable asks it whether the parent named
     * "material" can be reached from here.
     */
    private static AndromoActivity.ParentLookup parentLookup = new AndromoActivity.ParentLookup();

    /**
     * Background color received in onToolbarSwatchReady and painted onto the music controls
     * layout; it is only replaced when the swatch color is not -1.
     */
    private int toolbarColor;

    private Toast toast = null;

    /**
     * Both colors start at the same constant until applyThemeColors replaces them. The active
     * color tints the play, pause, previous and next buttons and the title and time labels, and
     * marks a shuffle or repeat mode that is on; the inactive color marks a mode that is off.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    /**
     * Set just before dialog 2 is shown and cleared by its OK button or a cancel. It is saved
     * across recreation, and while it is set onCreate asks the playlist manager for a load with
     * max age 0.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll offset of the track info dialog. onSaveInstanceState captures it from the
     * live dialog and onPrepareDialog applies it through a posted scrollTo; it is reset to 0 each
     * time new info is shown.
     */
    int trackInfoScrollY;
    View trackInfoView;
    /**
     * Text fields of the track info dialog, filled by fillShoutcastTrackInfo or the metadata
     * listener and read by onPrepareDialog. A null or empty field hides its heading, line and text
     * views. All are saved in onSaveInstanceState so a recreated dialog shows the same values.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose metadata is fetched while progress dialog 3 is up; onPrepareDialog for dialog 3
     * reads it to start the fetch. It is cleared when results arrive, when the progress dialog is
     * cancelled and in onDestroy. A non-null saved value makes onCreate treat track info as
     * pending.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * Running metadata task, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it.
     */
    MetadataLoadTask trackInfoTask;
    /**
     * URL whose status fetch last failed with error code -1 or -3. isNewHtml returns false for it,
     * so opening track info for that live stream again shows the empty status at once instead of
     * fetching. It is saved across recreation.
     */
    volatile String lastBadHtml;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Stays -1 until onCreate resolves the application label id through AppInfo; the share actions
     * fall back to that label when no track text is available.
     */
    int appLabelId = -1;

    /**
     * True when the resource track list needs the playlist manager to expand it. It makes onCreate
     * load instead of building, makes onRestart reload and makes onStop save the playlist.
     */
    private boolean playlistExpandable;
    /**
     * Keeps the refresh item in the options menu; onCreateOptionsMenu removes the item when this
     * is false.
     */
    private boolean needRefreshAction;
    /**
     * Set when startRefreshSpinner runs before the options menu exists, so onCreateOptionsMenu
     * starts the spinner once refreshItem is found. Saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * When true, the first of onServiceConnected or refreshRecyclerView that has both the playlist
     * and the service handles it: track 0 is played (in refreshRecyclerView only when the service
     * is stopped or paused on another list) and the flag is cleared. autoPlayTrack takes
     * precedence.
     */
    private boolean pendingAutoPlay;
    /**
     * Refresh action whose action view is expanded to show a spinner; null while the menu is not
     * created or has no refresh action.
     */
    private MenuItem refreshItem;

    /**
     * Last text passed to setTrackTitle. Comparisons with the no_track string decide whether
     * refreshPlayerUi replaces the title and whether a stop blanks it. Saved and restored across
     * recreation.
     */
    private String statusText;

    /**
     * serviceBound is set by onServiceConnected; serviceBindRequested is set as soon as
     * bindService is called, so onStart and playTrack do not bind twice while a connection is
     * pending. onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Holds the return value of bindService, so it is already true while the connection is
     * pending; onStop unbinds whenever it is set.
     */
    private boolean cacheBound;

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;

    /**
     * Service instances taken from the binders. audioService is null before the connection and
     * after onDestroy, so nearly every use checks it first.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    private AudioCacheApi cacheHelper;
    /**
     * These views are looked up lazily and cached. trackTitleView and seekBar are cleared in
     * onStop, and trackTitleView also in playTrack, which forces a fresh lookup on next use.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    private TextView trackTitleView;
    private SeekBar seekBar;
    /**
     * Each receiver is non-null exactly while it is registered with the local broadcast manager,
     * between onStart and onStop.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * The activity's playlist. onServiceConnected may replace it with the service's own instance,
     * and PlaylistManagerReceiver with the manager's shared playlist; most methods tolerate null.
     */
    private Playlist playlist;

    /**
     * Cache reconciliation started on each cache service connection and cancelled in onStop.
     */
    private CacheSyncTask syncTask;

    private LocalBroadcastManager broadcastManager;

    private TextView currentTimeView;
    private TextView totalTimeView;

    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Feature switches: the first four gate the matching context menu entries and their handling
     * in onContextItemSelected, and shareMenuEnabled keeps the share item in the options menu.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Visibility the blinker applies on its next run; each run flips it.
     */
    private boolean timeBlinkVisible = false;

    /**
     * Created when the activity is constructed, so posted runnables run on the main thread;
     * metadata callbacks post through it before touching dialogs and fields.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation recorded in onCreate, or -1 if no display was returned.
     */
    int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none. Whichever of
     * onServiceConnected or refreshRecyclerView first has both playlist and service consumes it
     * and resets it to -1; refreshRecyclerView plays it only when the service is stopped or paused
     * on another list.
     */
    private int autoPlayTrack = -1;

    private int pendingRequestCode = -1;
    private int pendingPosition = -1;

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // Runs before the playlist handover so the seek bar, times and title reflect the
            // service as soon as it connects.
            refreshPlayerUi();
            // A service already paused on this playlist gets the blinking time label, as after a
            // pause broadcast.
            if (audioService != null && isServicePlayingPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startTimeBlink();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // A service holding a different non-empty playlist is left untouched, so that
                    // list keeps playing; only the auto-play below can replace it through
                    // playTrack.
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                }
                // autoPlayTrack is checked before pendingAutoPlay, and both are cleared, so the
                // request runs once even if refreshRecyclerView later also sees the service.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
            updateModeIndicators();
        }

        // Only serviceBound is cleared; serviceBindRequested stays set, so onStart does not bind
        // again while onStop still unbinds.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Switches the service to the shared "audio_cache.dat" file, then merges in and
            // deletes this activity's own cache file, and only then starts CacheSyncTask, which
            // reads the cache records. A new sync task is started on every connection.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            cacheService.changeCache("audio_cache.dat");
            cacheService.mergeAndDelete("Audio504210_cache.dat");
            syncTask = new CacheSyncTask();
            syncTask.activity = Audio504210.this;
            syncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing cacheBound means the next onStop skips unbinding and the next onStart binds
            // again.
            cacheBound = false;
            cacheHelper = null;
        }
    };

    /**
     * Each run shows or hides the current time label according to timeBlinkVisible and then flips
     * the flag. startTimeBlink and stopTimeBlink drive it, and stopTimeBlink leaves the label
     * visible.
     */
    private DelayedBlinker timeBlinker = new DelayedBlinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (timeBlinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    /**
     * Moves the seek bar and current time label to the service position and reposts itself every
     * 1000 ms while the service is playing, so updates stop after a pause or stop until
     * refreshPlayerUi posts it again. A position of -1 is shown as "0:00".
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            String timeText;
            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    timeText = formatTime(position);
                } else {
                    seekBar.setProgress(position);
                    timeText = "0:00";
                }
                setCurrentTimeText(timeText);
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000L);
                }
            }
        }
    };

    /**
     * Builds the share text: the title, then artist, album and year in parentheses joined by
     * commas, then the item URL when it is public. For title "Intro", artist "Band" and album
     * "Live" it gives "Intro (Band, Live)"; with no artist it gives "Intro (Live)". An item
     * without a title uses just its URL, a null item an empty string, and the result always passes
     * through the listening_to format string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String s = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                s = title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    s += " (";
                    if (hasArtist) {
                        s += artist;
                        if (hasAlbum) {
                            s += ", " + album;
                        }
                        if (hasYear) {
                            s += ", " + year;
                        }
                    } else if (hasAlbum) {
                        s += album;
                        if (hasYear) {
                            s += ", " + year;
                        }
                    } else if (hasYear) {
                        s += year;
                    }
                    s += ")";
                }
                if (item.hasPublicUrl()) {
                    if (s.length() > 0) {
                        s += " ";
                    }
                    s += item.url;
                }
            } else {
                String url = item.url;
                if (url != null && url.length() > 0) {
                    s = item.url;
                }
            }
        }
        return getString(R.string.listening_to, s);
    }

    /**
     * Yields "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Formats a millisecond value through TimeFormatter for the time labels.
     */
    private static String formatTime(int millis) {
        return TimeFormatter.format(millis);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio504210_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Maps a RingtoneManager type to its user-facing label for error toasts; any other value
     * throws, and the callers here pass only these three types.
     */
    private String getSoundTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentLookup.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * pendingRequestCode holds the menu media type (1 ringtone, 2 notification, 3 alarm) and
     * pendingPosition holds the list position. Both are read back in onRequestPermissionsResult
     * and onActivityResult, and -1 means no request is pending.
     */
    private void saveWithStoragePermission(int mediaType, int position) {
        // Stored before any dialog because the permission result arrives later in
        // onRequestPermissionsResult, which reads the position from here.
        pendingRequestCode = mediaType;
        pendingPosition = position;
        // Without storage permission the request is made, directly or after a confirmation, with
        // the media type as request code, and onRequestPermissionsResult maps codes 1 to 3 back to
        // sound types. In that case this method returns without setting the sound.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system asks for a rationale the user confirms first; declining or
            // cancelling the dialog clears the pending values.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String title = getString(R.string.file_save_permission_request);
                showConfirmDialog(title, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio504210.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this,
                    new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    mediaType);
            return;
        }
        // With permission held the sound is set at once; a media type other than 1 to 3 sets
        // nothing, and the pending values are cleared either way.
        switch (mediaType) {
            case 1:
                setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsSound(position, RingtoneManager.TYPE_ALARM);
                break;
        }
        pendingRequestCode = -1;
        pendingPosition = -1;
    }

    /**
     * Sends a LOAD request to the playlist manager service with the playlist file name and the
     * given max age; its PLAYLIST_LOADED and PLAYLIST_NOT_LOADED broadcasts are handled by
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent("com.teltabex.bts.ringtones.Audio504210.PlaylistManager.action.LOAD",
                null,
                this,
                Audio504210_PlaylistManager.class);
        intent.putExtra("com.teltabex.bts.ringtones.PlaylistManager.extra.FILENAME",
                "Audio504210_playlist.json");
        intent.putExtra("com.teltabex.bts.ringtones.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillisecs);
        startService(intent);
    }

    // Fills the track info fields from the item and its Shoutcast status, if any
    private void fillShoutcastTrackInfo(AudioItem item, ShoutcastInfo info) {
        String shoutcastText;
        // Status is shown only when info is non-null and is not the very value
        // ShoutcastInfo.empty() returns, as this is a reference comparison. The title is then the
        // item title plus, after a blank line, the stream title if there is one; the status text
        // lists online state, current and unique listeners, peak, maximum and bitrate on separate
        // lines. Artist, album and year are emptied so the dialog hides those rows.
        if (info != null && info != ShoutcastInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = info.getStreamTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + info.getStreamTitle() : item.title;
            shoutcastText = new StringBuilder()
                    .append(getString(info.status != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                    Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(info.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                    Integer.valueOf(info.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                    Integer.valueOf(info.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Called from the status listener and from onPrepareDialog. The task and item are cleared
     * before posting, so a state save in between does not restart the fetch; the posted runnable
     * then swaps progress dialog 3 for info dialog 2 on the main thread.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        gettingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    fillShoutcastTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.url);
                }
            });
        }
    }

    /**
     * Sequential mode restores the shuffle icon in the inactive color; shuffle mode tints the
     * current icon with the active color.
     */
    private void updateShuffleIndicator(ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to the activity's playlist and to the service's, shuffling when the
     * mode is SHUFFLE. The service copy is shuffled only when there is no activity playlist or it
     * shares no tracks with it. The mode is then committed under PLAYLIST_MODE and a non-empty
     * message is toasted; the options menu passes null to skip the toast.
     */
    private void setPlaylistMode(ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.sharesTracksWith(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF shows the plain repeat icon in the inactive color; ONE_TRACK shows the repeat-one icon
     * and ALL_TRACKS the plain icon, both ending in the active color.
     */
    private void updateRepeatIndicator(RepeatMode repeatMode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeAttributes.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pushes the repeat mode to the service, the activity's playlist and the indicator, commits it
     * under REPEAT_MODE and toasts a non-empty message. The service is updated even while it holds
     * another playlist.
     */
    private void setRepeatMode(RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * From API 23 changing system sounds needs the separate write-settings grant, which is checked
     * here; earlier versions report true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the write-settings screen opened by requestWriteSettingsPermission. The
        // result code is ignored and the grant is checked again; when granted, the stored media
        // type and position continue to the storage permission step, otherwise the request is
        // dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingPosition != -1) {
                    saveWithStoragePermission(pendingRequestCode, pendingPosition);
                }
            }  else {
                pendingRequestCode = -1;
                pendingPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The OK and Cancel buttons share one listener, which tells them apart by the button constant;
     * a dismissal with back or an outside touch goes to cancelListener.
     */
    private void showConfirmDialog(String msg, DialogInterface.OnClickListener positive, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(msg).setPositiveButton(android.R.string.ok, positive)
                .setNegativeButton(android.R.string.cancel, positive).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Checks, in this order, that external storage is mounted, a playlist exists, the position is
     * valid, the track is not a live stream and, for ringtones, that the device has telephony;
     * each failure shows a toast. When all pass, SetRingtoneService gets the item, the playlist
     * folder and the type, and SetRingtoneReceiver listens for its RINGTONE_SET and ERROR
     * broadcasts.
     */
    private void setAsSound(int position, int soundType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem item = null;
            if (playlist == null) {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
            if (playlist.isValidIndex(position)) {
                item = playlist.getItem(position);
            }
            if (item == null) {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            if (item.playerType.isLiveStream()) {
                String soundTypeName = this.getSoundTypeName(soundType);
                Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[]{soundTypeName}), Toast.LENGTH_LONG).show();
                return;
            }
            // Notification and alarm sounds skip the telephony check; only the ringtone type needs
            // it.
            if (this.hasTelephony() || soundType != RingtoneManager.TYPE_RINGTONE) {
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.teltabex.bts.ringtones.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.teltabex.bts.ringtones.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.teltabex.bts.ringtones.SetRingtoneService.RINGTONE_TYPE", soundType);
                this.startService(intent);
                return;
            }
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        String soundTypeName = this.getSoundTypeName(soundType);
        Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[]{soundTypeName}), Toast.LENGTH_LONG).show();
    }

    /**
     * Reuses one Toast, so a new message replaces the text on screen instead of queueing behind
     * it; null or empty messages are ignored.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * False for null and for the URL remembered in lastBadHtml, so a URL whose status fetch failed
     * is not fetched again while it stays there.
     */
    private boolean isNewHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * False when the cache service is not bound or the name is null or empty; otherwise the
     * service maps the name to a path and the file system is checked.
     */
    private boolean cacheFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * A color of -1 takes the active color from the toolbar theme when that theme attribute
     * resolves; any other value is used as is. The inactive color starts equal to it and becomes
     * the theme's tint of it when a toolbar theme exists. Called from onCreate with -1 and again
     * whenever the toolbar swatch is ready.
     */
    private void applyThemeColors(int color) {
        if (color != -1) {
            this.activeColor = color;
        } else {
            int activeThemeId = ThemeAttributes.resolveThemeId(this, R.attr.toolbar_theme);
            if (activeThemeId != 0) {
                this.activeColor = ThemeAttributes.resolveColorFromTheme(ThemeAttributes.resolveTheme(this, activeThemeId));
            }
        }
        inactiveColor = this.activeColor;
        int toolbarThemeId = ThemeAttributes.resolveThemeId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            inactiveColor = ThemeAttributes.resolveTintColor(ThemeAttributes.resolveTheme(this, toolbarThemeId), this.activeColor);
        }

        // Play/pause buttons and title text views in active color
        ImageView imageView = (ImageView) this.findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) this.findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) this.findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = (TextView) this.findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        // Prev/next icons in active color
        imageView = (ImageView) this.findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) this.findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Indicator icons in inactive color
        imageView = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) this.findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Looks up the total time label once and caches it; a layout without the label just ignores
     * the text.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Exactly one of play and pause is shown. Pause appears only when playing and the service
     * holds this activity's playlist, so while another list plays this screen shows the play
     * button.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isServicePlaying = isPlaying && isServicePlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isServicePlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isServicePlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // Brings the service's playlist in line with a newly loaded one and hands it to the service
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens unless the service is bound and a new playlist is given; a service with
        // no playlist just receives the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepareComparison();
                // When the service's list no longer matches the current one, it must still be the
                // same as the new list for the handover to go on, and its current index is carried
                // over.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only when its item is the service's current
                    // item; otherwise the current item is searched in the new list, first as an
                    // item and then by URL. For example, with a service index of -1 and the
                    // current item's URL at position 5 of the new list, the new list's current
                    // index becomes 5; a miss gives -1 and leaves the index as it was.
                    if (currentIndex == -1
                            || !AudioItem.isSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOf(currentItem.url);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The service's playback state is copied onto the new list before the service
                // takes it over with startPosition 0.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Returns the seek bar and current time label to zero, looking the seek bar up again if onStop
     * cleared it.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void startTimeBlink() {
        if (timeBlinker != null) {
            timeBlinker.start();
        }
    }

    /**
     * Uses the persisted modes rather than the playlist's, so the indicators agree with what the
     * next toggle reads.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getSavedPlaylistMode());
        updateRepeatIndicator(getSavedRepeatMode());
    }

    /**
     * Marks the position current in the activity's playlist. When the adapter has an item there
     * and the service is known, the playlist is handed to the service and a PLAY intent with that
     * index is sent. If the service is not bound yet the same intent binds it and
     * onServiceConnected refreshes the UI; otherwise refreshPlayerUi runs now. Clearing
     * trackTitleView makes refreshPlayerUi take the new track title. recyclerView must already
     * exist.
     */
    protected void playTrack(int position) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(position);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.teltabex.bts.ringtones.extra.TRACK_INDEX", position);
            startService(intent);
            trackTitleView = null;
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlayerUi();
        }
    }

    @Override
    public final void onTrackSelected(int position) {
        // Negative positions are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // Each entry's group id names its action (6 track info, 1 ringtone, 2 notification, 3
        // alarm, 4 share) and its item id carries the list position, which onContextItemSelected
        // reads back. The ringtone entry also needs telephony, and an item that cannot be fetched
        // gets a generic header and no track info entry.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * A missing TelephonyManager counts as telephony; only PHONE_TYPE_NONE counts as none.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Sends an EXPAND request to the playlist manager. A skeleton playlist with the name, saved
     * modes and this class name as id goes through the manager's shared slot, while the intent
     * carries the resource array ids, the file name and a request to save afterwards. The refresh
     * spinner runs until PLAYLIST_EXPANDED, an ERROR_EXPANDING broadcast or onStop stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.teltabex.bts.ringtones.Audio504210.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio504210_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio504210/playlist_944213_671848_504210";
        builder.loadSource = Playlist.LoadSource.AUTOMATIC;
        builder.shuffleMode = getSavedPlaylistMode();
        builder.repeatMode = getSavedRepeatMode();
        builder.id = this.getClass().getName();
        Audio504210_PlaylistManager.setSharedPlaylist(builder.build());
        intent.putExtra("com.teltabex.bts.ringtones.PlaylistManager.extra.FILES_RES_ID", R.array.Audio504210_track_files);
        intent.putExtra("com.teltabex.bts.ringtones.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio504210_track_titles);
        intent.putExtra("com.teltabex.bts.ringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio504210_track_descriptions);
        intent.putExtra("com.teltabex.bts.ringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio504210_track_types);
        intent.putExtra("com.teltabex.bts.ringtones.PlaylistManager.extra.FILENAME", "Audio504210_playlist.json");
        intent.putExtra("com.teltabex.bts.ringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();
    }

    /**
     * Creates the adapter on first use and later swaps the playlist into it, then scrolls to the
     * listIndex that savePlaybackState stored in this activity's preferences, 0 when absent. Last,
     * a pending auto-play request is handled.
     */
    private void refreshRecyclerView() {
        if (recyclerView == null) {
            return;
        }
        boolean triggerAutoPlay;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio504210));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        int listIndex;
        if (prefs != null) {
            listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Auto-play needs both the playlist and the service, so without the service the request
        // waits for onServiceConnected. With the service present the request is cleared even when
        // no playback starts.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Auto-play starts when the service is stopped, or paused on a different playlist;
                // a pause on this same playlist is left alone.
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    triggerAutoPlay = true;
                } else {
                    triggerAutoPlay = false;
                }
                if (triggerAutoPlay) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                pendingAutoPlay = false;
            } else if (pendingAutoPlay) {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    triggerAutoPlay = true;
                } else {
                    triggerAutoPlay = false;
                }
                if (triggerAutoPlay) {
                    playTrack(0);
                }
                pendingAutoPlay = false;
            }
        }
    }

    /**
     * Named preferences file holding PLAYLIST_MODE and REPEAT_MODE; unlike getPreferences,
     * anything using this name reads the same modes.
     */
    private SharedPreferences getPlayerPrefs() {
        return getSharedPreferences("com.teltabex.bts.ringtones.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads REPEAT_MODE with OFF as default; RepeatMode.valueOf throws if the stored name is not a
     * constant. The fallbacks to the playlist, the service and OFF are reached only if no
     * preferences object is returned.
     */
    private RepeatMode getSavedRepeatMode() {
        RepeatMode savedMode = null;
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            String savedModeName = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
            savedMode = RepeatMode.valueOf(savedModeName);
        }
        if (savedMode == null) {
            if (playlist != null) {
                savedMode = playlist.repeatMode;
            } else if (audioService != null) {
                savedMode = audioService.getRepeatMode();
            } else {
                savedMode = RepeatMode.OFF;
            }
        }
        return savedMode;
    }

    /**
     * Same scheme as getSavedRepeatMode, reading PLAYLIST_MODE with SEQUENTIAL as default.
     */
    private ShuffleMode getSavedPlaylistMode() {
        ShuffleMode savedMode = null;
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            String savedModeName = prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
            savedMode = ShuffleMode.valueOf(savedModeName);
        }
        if (savedMode == null) {
            if (playlist != null) {
                savedMode = playlist.shuffleMode;
            } else if (audioService != null) {
                savedMode = audioService.getShuffleMode();
            } else {
                savedMode = ShuffleMode.SEQUENTIAL;
            }
        }
        return savedMode;
    }

    /**
     * Saves the first fully visible row, or 0 when no row is fully visible, for
     * refreshRecyclerView to scroll back to, together with the playlist's playback state and
     * current index. Nothing is saved before the layout manager exists.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int positionIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (positionIndex == -1) {
                positionIndex = 0;
            }
            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", positionIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The playlist goes to the manager through its shared slot, which is set before the SAVE
     * intent is sent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.teltabex.bts.ringtones.Audio504210.PlaylistManager.action.SAVE", null, this, Audio504210_PlaylistManager.class);
        intent.putExtra("com.teltabex.bts.ringtones.PlaylistManager.extra.FILENAME", "Audio504210_playlist.json");
        Audio504210_PlaylistManager.setSharedPlaylist(playlist);
        startService(intent);
    }

    /**
     * True when the service is bound and its playlist isSameAs the activity's, whatever the
     * playback state; false when the service or the activity playlist is missing.
     */
    private boolean isServicePlayingPlaylist() {
        boolean servicePlaylistIsSamePlaylist;
        if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist())) {
            servicePlaylistIsSamePlaylist = true;
        } else {
            servicePlaylistIsSamePlaylist = false;
        }
        return servicePlaylistIsSamePlaylist;
    }

    /**
     * Expanding the refresh item's action view shows the spinner; before the menu exists the
     * request is kept in startProgressWhenReady.
     */
    private void startRefreshSpinner() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the spinner and drops any request stored for later.
     */
    private void stopRefreshSpinner() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * When the service holds this playlist, the seek bar is enabled with the track duration as
     * maximum, times and title are filled, progress updates are posted while playing and a
     * listener seeks on user drags; without a track only the progress is zeroed. Otherwise the
     * seek bar is disabled, times and title are reset to "0:00" and no_track, the blink stops and
     * the list is redrawn.
     */
    private void refreshPlayerUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            int totalTime;
            if (audioService != null && isServicePlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when no title view is cached, no status is set or
                    // the status reads no_track, so text set by a broadcast, such as an error
                    // message, stays.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getCurrentTrackTitle());
                    }
                    int currentTime = audioService.getPosition();
                    String formattedCurrentTime;
                    if (currentTime != -1) {
                        seekBar.setProgress(currentTime);
                        formattedCurrentTime = TimeFormatter.format(currentTime);
                    } else {
                        seekBar.setProgress(0);
                        formattedCurrentTime = "0:00";
                    }
                    setCurrentTimeText(formattedCurrentTime);
                    totalTime = audioService.getDuration();
                    setTotalTimeText(totalTime != -1 ? TimeFormatter.format(totalTime) : "0:00");
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only drags by the user seek; calls to setProgress report fromUser false and fall
                // through.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser){
                        if (fromUser && audioService != null) {
                            if (isServicePlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(formatTime(progress));
                        }
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTimeBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Records the text in statusText even when the title view cannot be found, so later
     * comparisons still see it.
     */
    private void setTrackTitle(String status) {
        this.statusText = status;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(status);
        }
    }

    private void stopTimeBlink() {
        if (timeBlinker != null && currentTimeView != null) {
            timeBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The controls are inflated from their stub before any button lookup, since the buttons live
     * in that layout. Saved state is restored, the auto-play index read, and the playlist either
     * requested from the manager or built from resources. Theme colors are applied last, once
     * every tinted view exists.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio504210_activity_title);

        ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
        // A stub that inflates nothing is hidden.
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated layout's own id, so lookups such as R.id.play inside the
            // controls still work.
            controlsStub.setInflatedId(View.NO_ID);
            View inflatedView = controlsStub.inflate();
            if (inflatedView == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // Control button click listeners
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appLabelId == -1) {
            appLabelId = AppInfo.getLabelId(this);
        }
        boolean trackInfoPending;
        // Restores the track info dialog state and flags saved in onSaveInstanceState; a saved
        // fetch item alone also marks track info as pending.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = trackInfoPending;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.gettingTrackInfoItem != null) {
                trackInfoPending = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        Intent intent = this.getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingAutoPlay = false;

        // While the manager is loading or expanding, no new request is started and its broadcast
        // delivers the playlist.
        boolean isLoadingOrExpanding = Audio504210_PlaylistManager.isLoadingOrExpanding(this);
        if (isLoadingOrExpanding == false) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio504210_track_types, R.array.Audio504210_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                long maxAge;
                // Max age is 86400000 ms, 24 hours, normally and 0 while track info is shown or
                // pending.
                if (!this.showingTrackInfo && !trackInfoPending) {
                    maxAge = 86400000L;
                } else {
                    maxAge = 0L;
                }
                this.loadPlaylist(maxAge);
            } else {
                // A list that needs no expanding is built here from the resource arrays with the
                // saved modes and this class name as id, and the list view is filled at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio504210/playlist_944213_671848_504210";
                Playlist.PlaylistBuilder resourceBuilder = builder.withResources(this, R.array.Audio504210_track_files,
                        R.array.Audio504210_track_titles, R.array.Audio504210_track_descriptions,
                        R.array.Audio504210_track_types);
                resourceBuilder.loadSource = Playlist.LoadSource.AUTOMATIC;
                resourceBuilder.shuffleMode = this.getSavedPlaylistMode();
                resourceBuilder.repeatMode = this.getSavedRepeatMode();
                resourceBuilder.id = this.getClass().getName();
                this.playlist = resourceBuilder.build();
                this.refreshRecyclerView();
            }
        } else {
            // On a fresh start the flags are computed here, since a restored state already carries
            // them; the spinner resumes only for an expansion.
            if (savedInstanceState == null) {
                this.playlistExpandable = this.needRefreshAction = Playlist.isExpandable(this, R.array.Audio504210_track_types, R.array.Audio504210_track_files);
            }
            if (Audio504210_PlaylistManager.isExpanding(this)) {
                this.startRefreshSpinner();
            }
        }
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }

        applyThemeColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Play hands the playlist to the service and sends PLAY with the playlist's current index, or
     * 0 without a playlist. Pause and stop only send the matching intent to a known service.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intentPlay = new Intent(audioService.getPlayAction(), null, Audio504210.this, audioService.getClass());
                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    intentPlay.putExtra("com.teltabex.bts.ringtones.extra.TRACK_INDEX", trackIndex);
                    intentPlay.putExtra("com.teltabex.bts.ringtones.extra.PLAYER_TYPE", 0);
                    startService(intentPlay);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else {
                // Previous and next ask the service to step when it holds this playlist; otherwise
                // only the activity playlist's cursor moves and the list is redrawn, and with no
                // playlist a toast appears.
                if (id == R.id.prev) {
                    if (this.isServicePlayingPlaylist()) {
                        Intent prevIntent = new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass());
                        this.startService(prevIntent);
                        return;
                    } if (this.playlist != null) {
                        this.playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        return;
                    }
                }
                if (id == R.id.next) {
                    if (this.isServicePlayingPlaylist()) {
                        Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(nextIntent);
                        return;
                    } else if (playlist != null) {
                        playlist.advance(AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        return;
                    }
                }
                if (id == R.id.indicator_shuffle) {
                    // Shuffle toggles between sequential and shuffle based on the saved mode;
                    // repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with a toast.
                    if (getSavedPlaylistMode() == ShuffleMode.SEQUENTIAL) {
                        setPlaylistMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setPlaylistMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                } else if (id == R.id.indicator_repeat) {
                    RepeatMode mode = getSavedRepeatMode();
                    switch (mode) {
                        case OFF:
                            setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                    }
                }
            }
        }
    }

    /**
     * Dialog 2 is the track info dialog; its view is kept in trackInfoView for onPrepareDialog and
     * onSaveInstanceState, and its OK button and a cancel clear showingTrackInfo. Dialog 3 is an
     * indeterminate progress dialog shown while metadata loads.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                return dialog;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the task, drops the item and removes the dialog, so the next
                // showDialog(3) creates it again.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            Audio504210.this.trackInfoTask.cancel(true);
                            Audio504210.this.trackInfoTask = null;
                            Audio504210.this.gettingTrackInfoItem = null;
                            Audio504210.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }


    /**
     * Cancels a running metadata task and drops the service reference; unbinding is left to
     * onStop.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * When sharing is enabled the share item is always shown as an action, otherwise it is
     * removed. The refresh item is kept only with needRefreshAction, and a spinner requested
     * earlier starts here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        boolean handled = false;
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.startRefreshSpinner();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, handled);
    }

    /**
     * For dialog 2, each of artist, album, year, status and description hides its heading, line
     * and text when empty, and a missing title shows track_has_no_title instead.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        String titleText = this.trackInfoTitle;
                        if (titleText == null || titleText.length() <= 0) {
                            titleText = this.getString(R.string.track_has_no_title);
                        }
                        titleTextView.setText(titleText);
                    }
                    View artistHeadingLayout = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLineLayout = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                        if (artistHeadingLayout != null) {
                            artistHeadingLayout.setVisibility(View.GONE);
                        }
                        if (artistLineLayout != null) {
                            artistLineLayout.setVisibility(View.GONE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    } else {
                        if (artistHeadingLayout != null) {
                            artistHeadingLayout.setVisibility(View.VISIBLE);
                        }
                        if (artistLineLayout != null) {
                            artistLineLayout.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setText(this.trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    View albumHeadingLayout = trackInfoView.findViewById(R.id.album_heading);
                    View albumLineLayout = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                        if (albumHeadingLayout != null) {
                            albumHeadingLayout.setVisibility(View.GONE);
                        }
                        if (albumLineLayout != null) {
                            albumLineLayout.setVisibility(View.GONE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    } else {
                        if (albumHeadingLayout != null) {
                            albumHeadingLayout.setVisibility(View.VISIBLE);
                        }
                        if (albumLineLayout != null) {
                            albumLineLayout.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setText(this.trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    View yearHeadingLayout = trackInfoView.findViewById(R.id.year_heading);
                    View yearLineLayout = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                        if (yearHeadingLayout != null) {
                            yearHeadingLayout.setVisibility(View.GONE);
                        }
                        if (yearLineLayout != null) {
                            yearLineLayout.setVisibility(View.GONE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    } else {
                        if (yearHeadingLayout != null) {
                            yearHeadingLayout.setVisibility(View.VISIBLE);
                        }
                        if (yearLineLayout != null) {
                            yearLineLayout.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setText(this.trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    View shoutcastHeadingLayout = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLineLayout = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                        if (shoutcastHeadingLayout != null) {
                            shoutcastHeadingLayout.setVisibility(View.GONE);
                        }
                        if (shoutcastLineLayout != null) {
                            shoutcastLineLayout.setVisibility(View.GONE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    } else {
                        if (shoutcastHeadingLayout != null) {
                            shoutcastHeadingLayout.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLineLayout != null) {
                            shoutcastLineLayout.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    View descriptionHeadingLayout = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLineLayout = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                        if (descriptionHeadingLayout != null) {
                            descriptionHeadingLayout.setVisibility(View.GONE);
                        }
                        if (descriptionLineLayout != null) {
                            descriptionLineLayout.setVisibility(View.GONE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    } else {
                        if (descriptionHeadingLayout != null) {
                            descriptionHeadingLayout.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLineLayout != null) {
                            descriptionLineLayout.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(this.trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);
                            // The scroll offset is restored by posting after layout, and only when
                            // a description is shown.
                            final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, Audio504210.this.trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                }
            }
        } else if (id == 3) {
            // Dialog 3 starts the fetch for gettingTrackInfoItem; results replace it with dialog 2
            // through the handler, and with no item set a toast appears instead.
            final AudioItem item = this.gettingTrackInfoItem;
            if (item != null) {
                // Live streams get a status fetch unless their URL failed before, in which case
                // the empty status is shown at once.
                if (item.playerType.isLiveStream()) {
                    if (this.isNewHtml(item.url)) {
                        this.gettingTrackInfoItem = item;
                        ShoutcastInfoListener shoutcastListener = new ShoutcastInfoListener() {
                            @Override
                            public void onShoutcastInfoLoaded(ShoutcastInfo info) {
                                showTrackInfo(item, info);
                            }

                            @Override
                            public void onError(String url, int code) {
                                // Error codes -1 and -3 record the URL, so the next request for it
                                // skips the fetch.
                                if (code == -1 || code == -3) {
                                    lastBadHtml = url;
                                }
                            }
                        };
                        ShoutcastMetadataTask shoutcastTask = new ShoutcastMetadataTask(shoutcastListener);
                        this.trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{item.url});
                        return;
                    }
                    this.showTrackInfo(item, ShoutcastInfo.empty());
                    return;
                }
                this.gettingTrackInfoItem = item;
                // Results are copied into the dialog fields on the main thread; a missing title
                // falls back to the item title and the item's own description is always used.
                TrackMetadataListener metadataListener = new TrackMetadataListener() {
                    @Override
                    public void onTrackMetadataLoaded(TrackMetadata metadata) {
                        final String title = metadata.getTitle(), artist = metadata.getArtist(), album = metadata.getAlbum(), year = metadata.getYear();
                        trackInfoTask = null;
                        gettingTrackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                    trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                                    trackInfoArtist = artist;
                                    trackInfoAlbum = album;
                                    trackInfoYear = year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                    }
                };
                // Assets are read through an AssetFileDescriptor; the path is folder plus "/" plus
                // url, for example "tones/a.mp3", or just the url when the folder is null or
                // empty.
                if (item.isAsset()) {
                    AssetMetadataTask assetTask = new AssetMetadataTask(metadataListener);
                    this.trackInfoTask = assetTask;
                    try {
                        String url = item.url;
                        String folder = this.playlist.folder;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.gettingTrackInfoItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                    fillShoutcastTrackInfo(item, null);
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                        return;
                    }
                }
                // Every other item is read from its URL by a stream metadata task.
                StreamMetadataTask streamTask = new StreamMetadataTask(metadataListener);
                this.trackInfoTask = streamTask;
                streamTask.execute(new String[]{item.url});
                return;
            }
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                        Toast.makeText(Audio504210.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    /**
     * Checks the submenu entries that match the saved shuffle and repeat modes before the menu is
     * shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
       MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu subMenu = shuffleMenuItem.getSubMenu();
            if (subMenu != null) {

                int shuffleResId = R.id.shuffle_mode_on;
                if (getSavedPlaylistMode() == ShuffleMode.SEQUENTIAL) {
                    shuffleResId = R.id.shuffle_mode_off;
                }
                shuffleMenuItem = subMenu.findItem(shuffleResId);
                if (shuffleMenuItem != null) {
                    shuffleMenuItem.setChecked(true);
                }
            }
        }
        MenuItem repeatMenuItem  = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu subMenu = repeatMenuItem.getSubMenu();
            if (subMenu != null) {
                int repeatResId = R.id.repeat_mode_off;
                RepeatMode repeatMode = getSavedRepeatMode();
                switch (repeatMode) {
                    case OFF:
                    default:
                        break;
                    case ALL_TRACKS:
                        repeatResId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        repeatResId = R.id.repeat_mode_single;
                        break;
                }
                repeatMenuItem = subMenu.findItem(repeatResId);
                if (repeatMenuItem != null) {
                    repeatMenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Anything this method does not mark handled is offered to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        String title = "";
        boolean handled = false;
        ShuffleMode shuffleMode;
        RepeatMode repeatMode;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                // A true result from isServicePlayingPlaylist also guarantees that audioService
                // and playlist are non-null here.
                if (isServicePlayingPlaylist() && audioService.hasTrack()) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            }
            // Playback state and list position are saved before the expansion replaces the
            // playlist.
            case R.id.refresh: {
                this.savePlaybackState();
                this.expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            // Repeat menu choices need a playlist and show no toast.
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    repeatMode = RepeatMode.ALL_TRACKS;
                    this.setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    repeatMode = RepeatMode.OFF;
                    this.setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    repeatMode = RepeatMode.ONE_TRACK;
                    this.setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            }
            case R.id.share: {
                String message = "";
                // A track in the service gives its title, unless that is no_track, plus its public
                // URL; otherwise the activity's current item is formatted by buildNowPlayingText.
                if (this.audioService != null && this.audioService.hasTrack()) {
                    title = this.audioService.getCurrentTrackTitle();
                    if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
                        message = this.getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasPublicUrl()) {
                        if (message.length() > 0) {
                            message = message + " ";
                        }
                        message = message + currentItem.url;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = this.playlist.getCurrentItem();
                    message = this.buildNowPlayingText(currentItem);
                }
                title = message;
                // A share always has some text, falling back to the app name when no track is
                // known.
                if (message.length() == 0) {
                    title = this.getString(R.string.listening_to, AppInfo.getLabel(this, appLabelId));
                }
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", title);
                this.startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                shuffleMode = ShuffleMode.SEQUENTIAL;
                this.setPlaylistMode(shuffleMode, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                shuffleMode = ShuffleMode.SHUFFLE;
                this.setPlaylistMode(shuffleMode, null);
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(stopIntent);
                }
                handled = true;
                break;
            }
        }
        if (!handled && super.onOptionsItemSelected(item)) {
            handled = true;
        }
        return handled;
    }

    /**
     * Scroll position and playback state are saved on every pause.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.savePlaybackState();
        this.retainingInstance = false;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the list position; -1 goes straight to the superclass.
        int position = item.getItemId();
        if (position != -1) {
            int groupId = item.getGroupId();
            // Group 6 is the track info entry. Groups 1 to 4 come from onCreateTrackContextMenu, and 11
            // to 19 are handled by the nested switch. The item id carries the list position.
            if (groupId != 6) {
                Intent intent = null;
                boolean listChanged = false;
                menuGroups:
                switch (groupId) {
                    // Sound entries first make sure the write-settings grant is held; without it
                    // they ask for it, and onActivityResult resumes with the stored type and
                    // position.
                    case 1:
                        if (this.ringtoneEnabled) {
                            if (this.canWriteSettings()) {
                                this.saveWithStoragePermission(1, position);
                                return true;
                            }
                            this.requestWriteSettingsPermission(1, position);
                            return true;
                        }
                        break;
                    case 2:
                        if (this.notificationEnabled) {
                            if (this.canWriteSettings()) {
                                this.saveWithStoragePermission(2, position);
                                return true;
                            }
                            this.requestWriteSettingsPermission(2, position);
                            return true;
                        }
                        break;
                    case 3:
                        if (this.alarmEnabled) {
                            if (this.canWriteSettings()) {
                                this.saveWithStoragePermission(3, position);
                                return true;
                            }
                            this.requestWriteSettingsPermission(3, position);
                            return true;
                        }
                        break;
                    // Share builds its text from the selected item, falling back to the app label,
                    // and reports missing items or playlist with a toast.
                    case 4:
                        if (this.shareEnabled) {
                            if (this.playlist != null) {
                                AudioItem contextItem = this.playlist.getItem(position);
                                if (contextItem != null) {
                                    String message = this.buildNowPlayingText(contextItem);
                                    if (message.length() == 0) {
                                        message = this.getString(R.string.listening_to, AppInfo.getLabel(this, appLabelId));
                                    }
                                    intent = new Intent("android.intent.action.SEND");
                                    intent.setType("text/plain");
                                    intent.putExtra("android.intent.extra.TEXT", message);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (intent != null) {
                                this.startActivity(intent);
                                return true;
                            }
                        }
                        break;
                    default:
                        switch (groupId) {
                            // Group 11 downloads the track and plays it afterwards. The PLAY
                            // intent carries the index, player type, playlist id, manager prefix,
                            // title and a pending intent that reloads the playlist, and is wrapped
                            // in a PendingIntent under a fresh request code from UniqueIdGenerator
                            // so separate requests stay distinct. A bound cache service gets it
                            // directly; otherwise a DOWNLOAD intent with the autoplay flag starts
                            // the cache service.
                            case 11: {
                                if (this.playlist != null) {
                                    AudioItem contextItem = this.playlist.getItem(position);
                                    if (contextItem != null && contextItem.isDownloadable() && !contextItem.playerType.isLiveStream()) {
                                        int requestCode = UniqueIdGenerator.next();
                                        Playlist currentPlaylist = this.playlist;
                                        String title = contextItem.title;
                                        Intent playIntent = new Intent("com.teltabex.bts.ringtones.audio.action.PLAY",
                                                null, this, AudioService.class);
                                        playIntent.putExtra("com.teltabex.bts.ringtones.extra.TRACK_INDEX", position);
                                        playIntent.putExtra("com.teltabex.bts.ringtones.extra.PLAYER_TYPE", 0);
                                        if (currentPlaylist != null) {
                                            playIntent.putExtra("com.teltabex.bts.ringtones.extra.PLAYLIST_ID",
                                                    currentPlaylist.id);
                                        }
                                        playIntent.putExtra("com.teltabex.bts.ringtones.extra.PLAYLIST_MANAGER_PREFIX",
                                                Audio504210_PlaylistManager.getActionPrefix());
                                        if (title != null && !title.isEmpty()) {
                                            playIntent.putExtra("com.teltabex.bts.ringtones.extra.TITLE", title);
                                        }
                                        Intent loadIntent = Audio504210_PlaylistManager.createLoadIntent(this,
                                                "Audio504210_playlist.json");
                                        playIntent.putExtra("com.teltabex.bts.ringtones.extra.PLAYLIST_LOAD_INTENT",
                                                PendingIntent.getService(this, UniqueIdGenerator.next(), loadIntent, 0));
                                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                                        if (autoplayIntent != null) {
                                            if (cacheService != null) {
                                                cacheService.download(contextItem.url, false, true, autoplayIntent);
                                                // Leaves only the inner switch and reaches the
                                                // shared return true below.
                                                break;
                                            }
                                            Intent downloadIntent = new Intent("com.teltabex.bts.ringtones.AudioCache.action.DOWNLOAD",
                                                    null, getApplicationContext(), AudioCacheService.class);
                                            downloadIntent.putExtra("com.teltabex.bts.ringtones.extra.FROM_URI", contextItem.url);
                                            downloadIntent.putExtra("com.teltabex.bts.ringtones.extra.AUTOPLAY", true);
                                            downloadIntent.putExtra("com.teltabex.bts.ringtones.extra.AUTOPLAY_INTENT",
                                                    autoplayIntent);
                                            startService(downloadIntent);
                                            break;
                                        }
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                                Toast.LENGTH_LONG).show();
                                        return true;
                                    }
                                }
                                break menuGroups;
                            }
                            // Group 12 downloads without playing; live streams and items that are
                            // not downloadable are skipped.
                            case 12: {
                                if (this.playlist != null) {
                                    AudioItem contextItem = this.playlist.getItem(position);
                                    if (contextItem != null && contextItem.isDownloadable() && !contextItem.playerType.isLiveStream()) {
                                        if (this.cacheService != null) {
                                            this.cacheService.downloadFile(contextItem.url);
                                            return true;
                                        }
                                        Intent downloadIntent = new Intent("com.teltabex.bts.ringtones.AudioCache.action.DOWNLOAD",
                                                null, this.getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.teltabex.bts.ringtones.extra.FROM_URI", contextItem.url);
                                        downloadIntent.putExtra("com.teltabex.bts.ringtones.extra.AUTOPLAY", false);
                                        this.startService(downloadIntent);
                                        return true;
                                    }
                                }
                                break menuGroups;
                            }
                            // Group 13 cancels a download, and only through a bound cache service.
                            case 13: {
                                if (this.playlist != null && this.cacheService != null) {
                                    AudioItem contextItem = this.playlist.getItem(position);
                                    if (contextItem != null) {
                                        this.cacheService.cancelDownload(contextItem.url);
                                        return true;
                                    }
                                }
                                break menuGroups;
                            }
                            // Groups 14 and 15 both play the track.
                            case 14:
                            case 15:
                                this.playTrack(position);
                                break;
                            // Groups 16 and 17 pause or stop only when the service holds this
                            // playlist and the position is its current track.
                            case 16: {
                                if (this.audioService != null && this.playlist != null
                                        && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                                    this.audioService.startPosition = 0;
                                    this.audioService.setAutoStart(false);
                                    Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                                    this.startService(pauseIntent);
                                    return true;
                                }
                                break menuGroups;
                            }
                            case 17: {
                                if (this.audioService != null && this.playlist != null
                                        && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                                    this.audioService.startPosition = 0;
                                    this.audioService.setAutoStart(false);
                                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                                    this.startService(stopIntent);
                                    return true;
                                }
                                break menuGroups;
                            }
                            // Group 18 restarts a track from zero: the current track of this
                            // playlist is seeked to 0, and the cached progress for the position's
                            // URL is reset when the cache service is bound. The list redraws only
                            // if something changed.
                            case 18: {
                                if (this.audioService != null && this.playlist != null) {
                                    if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                                        this.audioService.startPosition = 0;
                                        this.audioService.setAutoStart(false);
                                        this.audioService.seekTo(0);
                                        if (this.cacheService != null) {
                                            this.cacheService.setProgress(this.playlist.getUrlAt(position), 0);
                                        }
                                        listChanged = true;
                                    } else if (this.cacheService != null) {
                                        this.cacheService.setProgress(this.playlist.getUrlAt(position), 0);
                                        listChanged = true;
                                    }
                                    if (listChanged) {
                                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                            return true;
                                        }
                                    }
                                }
                                break menuGroups;
                            }
                            // Group 19 deletes the cached copy, directly through a bound service
                            // or else through a DELETE intent.
                            case 19: {
                                if (this.playlist != null) {
                                    AudioItem contextItem = this.playlist.getItem(position);
                                    if (contextItem != null) {
                                        if (cacheService != null) {
                                            cacheService.deleteCache(contextItem.url);
                                            return true;
                                        }
                                        Intent deleteIntent = new Intent("com.teltabex.bts.ringtones.AudioCache.action.DELETE",
                                                null, this.getApplicationContext(), AudioCacheService.class);
                                        deleteIntent.putExtra("com.teltabex.bts.ringtones.extra.FROM_URI", contextItem.url);
                                        this.startService(deleteIntent);
                                        return true;
                                    }
                                }
                                break menuGroups;
                            }
                            default:
                                return super.onContextItemSelected(item);
                        }
                        this.getAnalyticsEventName();
                        this.getActivityTitleForAnalytics();
                        return true;
                }
            } else if (this.playlist != null) {
                AudioItem contextItem = this.playlist.getItem(position);
                if (contextItem != null) {
                    contextItem.playerType.isLiveStream();
                    this.gettingTrackInfoItem = contextItem;
                    this.showDialog(3);
                }
            }
            // Disabled entries and failed lookups also end here and report the item as consumed.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Stores the pending request and, after confirmation, opens the system write-settings screen
     * for this package with request code 50, which onActivityResult handles.
     */
    private void requestWriteSettingsPermission(final int mediaType, int position) {
        pendingRequestCode = mediaType;
        pendingPosition = position;
        String title = getString(R.string.write_settings_permission_request);
        this.showConfirmDialog(title, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        final String ACTION_MANAGE_WRITE_SETTINGS = "android.settings.action.MANAGE_WRITE_SETTINGS";

                        Intent intent = new Intent(ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.teltabex.bts.ringtones"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingPosition = -1;
            }
        });
    }

    /**
     * Request codes 1 to 3 are the media types that saveWithStoragePermission used as request
     * codes. A grant sets the sound at the stored position, a denial does nothing, and the pending
     * values are cleared in both cases.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        this.pendingPosition = -1;
    }

    /**
     * Only expandable playlists are refreshed on restart: a stored manager status of EXPANDED
     * triggers a new expansion and SAVED a load with a 24 hour max age, while other states do
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.resetAdTimer();
            PlaylistManagerStatus status = Audio504210_PlaylistManager.readStatus(this);
            if (status == PlaylistManagerStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }
            if (status == PlaylistManagerStatus.SAVED) {
                long maxAgeMillisecs = 86400000L;
                this.loadPlaylist(maxAgeMillisecs);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Captures the live scroll position of the track info dialog and saves the fields that
     * onCreate reads back under the same keys.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.gettingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.gettingTrackInfoItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds the player service with a START intent unless it is bound or a bind is pending, binds
     * the cache service, and registers the three receivers on the local broadcast manager with
     * their actions and the DEFAULT category. refreshPlayerUi then runs; if the service is not
     * connected yet it shows the reset state until onServiceConnected refreshes it.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceBindRequested) {
            this.serviceBindRequested = true;
            Intent intent = new Intent("com.teltabex.bts.ringtones.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.teltabex.bts.ringtones.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.teltabex.bts.ringtones.broadcast.STATE_CHANGED");
            filter.addAction("com.teltabex.bts.ringtones.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.teltabex.bts.ringtones.broadcast.POSITION_CHANGED");
            filter.addAction("com.teltabex.bts.ringtones.broadcast.TRACK_CHANGED");
            filter.addAction("com.teltabex.bts.ringtones.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioReceiver, filter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.teltabex.bts.ringtones.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.teltabex.bts.ringtones.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, ringtoneFilter);
            }
        }

        if (this.playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.teltabex.bts.ringtones.Audio504210.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.teltabex.bts.ringtones.Audio504210.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.teltabex.bts.ringtones.Audio504210.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.teltabex.bts.ringtones.Audio504210.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.teltabex.bts.ringtones.Audio504210.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, playlistFilter);
            }
        }
        this.refreshPlayerUi();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The background color tints the controls bar, and the foreground color becomes the active
     * color through applyThemeColors.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(foregroundColor);
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding it, cancels
     * cache sync, unbinds and unregisters everything onStart set up, and drops cached views so the
     * next start looks them up again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio504210_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (this.syncTask != null) {
            this.syncTask.cancel(true);
            this.syncTask = null;
        }
        // The bind flags are reset together so that onStart binds again on the next start. A bind
        // still waiting for its connection, or one whose service disconnected, is unbound too.
        if (this.serviceBound || this.serviceBindRequested) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (this.audioReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }

        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshSpinner();
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.teltabex.bts.ringtones.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.teltabex.bts.ringtones.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * LOADED and EXPANDED both take the manager's shared playlist, apply the saved modes, sync the
     * service and refresh the list; NOT_LOADED falls back to an expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean syncServicePlaylist = true;
            if ("com.teltabex.bts.ringtones.Audio504210.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist field is replaced: false without a service or when
                // the service holds a non-null list that is not the same as the old playlist, and
                // true when it holds none. When true the service receives the new list directly.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    syncServicePlaylist = false;
                }
                RepeatMode repeatMode = getSavedRepeatMode();
                ShuffleMode shuffleMode = getSavedPlaylistMode();
                Playlist loadedPlaylist = Audio504210_PlaylistManager.getSharedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshRecyclerView();
                    updateModeIndicators();
                    // A loaded playlist is saved right back through the manager, and the player
                    // bar is refreshed.
                    savePlaylist();
                    if (syncServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlayerUi();
                    if (audioService != null
                            && isServicePlayingPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startTimeBlink();
                    }
                }
                return;
            }
            // A playlist that could not be loaded is built by expanding the resources instead.
            if ("com.teltabex.bts.ringtones.Audio504210.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            if ("com.teltabex.bts.ringtones.Audio504210.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    syncServicePlaylist = false;
                }
                RepeatMode repeatMode = getSavedRepeatMode();
                ShuffleMode shuffleMode = getSavedPlaylistMode();
                Playlist expandedPlaylist = Audio504210_PlaylistManager.getSharedPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshRecyclerView();
                    updateModeIndicators();
                    if (syncServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshSpinner();
                return;
            }
            // Only an ERROR broadcast whose status is ERROR_EXPANDING changes anything, by
            // stopping the spinner.
            if (!"com.teltabex.bts.ringtones.Audio504210.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.teltabex.bts.ringtones.Audio504210.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.teltabex.bts.ringtones.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistManagerStatus managerStatus = PlaylistManagerStatus.valueOf(status);
                    switch (managerStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Ignores every broadcast unless the service holds this activity's playlist. State changes
     * update title, buttons, blink and progress and then redraw the list; valueOf throws when the
     * state extra is missing or unknown.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isServicePlayingPlaylist()) {
                return;
            }
            if ("com.teltabex.bts.ringtones.broadcast.STATE_CHANGED".equals(action)) {
                String stateExtra = intent.getStringExtra("com.teltabex.bts.ringtones.extra.STATE");
                intent.getIntExtra("com.teltabex.bts.ringtones.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(stateExtra)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getCurrentTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Stopped blanks the title unless it already reads no_track.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    // Paused shows the play button and starts the blinking time label.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // Position broadcasts move the seek bar and time label, but only while the seek bar is
            // cached.
            if ("com.teltabex.bts.ringtones.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.teltabex.bts.ringtones.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(formatTime(seekPosition));
                }
                return;
            }
            // Empty text shows no_track; while the service is stopped, new text blanks a title
            // that does not read no_track.
            if ("com.teltabex.bts.ringtones.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.teltabex.bts.ringtones.extra.NOW_PLAYING_TEXT");
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
                return;
            }
            // Error broadcasts show their message as the title.
            if (!"com.teltabex.bts.ringtones.broadcast.TRACK_CHANGED".equals(action)
                    && "com.teltabex.bts.ringtones.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.teltabex.bts.ringtones.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Reconciles cache records for every playlist item on a background thread and returns whether
     * any record changed, which onPostExecute uses to redraw the list. The loop checks isCancelled
     * on each item, so onStop can end it early. A sync needs both a playlist and a bound cache
     * service; otherwise it reports no change.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio504210 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.cacheService != null) {
                // The caching preference decides whether downloaded files are kept; the auto
                // caching preference lets queued items start downloading.
                boolean keepCachedFiles = ConnectivityPrefs.isCachingAllowed();
                boolean autoDownload = ConnectivityPrefs.isAutoCacheAllowed();
                if (activity.audioService != null) {
                    boolean isSamePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // With another playlist in the service, AudioItem.empty() stands in as the
                    // current item, and the PLAYING and STREAMING marks below are cleared
                    // regardless of it.
                    AudioItem currentItem = isSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String itemUrl = item.url;
                            boolean isCurrentTrack = item.isSameAs(currentItem);
                            if (activity.cacheService.isTracked(itemUrl)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(itemUrl);
                                // A finished record is reopened when caching is off or its file is
                                // gone; a downloaded but unfinished one is finished if caching is
                                // allowed and the file exists, else reset to NONE. For example, a
                                // finished record with caching allowed and the file deleted gets
                                // setFinished false and sets changed.
                                if (cacheItem.finished) {
                                    if (!(keepCachedFiles && activity.cacheFileExists(cacheItem.fileName))) {
                                        activity.cacheService.setFinished(itemUrl, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheStatus.DOWNLOADED) {
                                    if (keepCachedFiles && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setFinished(itemUrl, true);
                                    } else {
                                        activity.cacheService.setStatus(itemUrl, CacheStatus.NONE);
                                    }
                                    changed = true;
                                }
                                // status comes from the record read before the updates above.
                                CacheStatus status = cacheItem.status;
                                // Queued items start downloading under auto caching; PLAYING or
                                // STREAMING marks on any track other than the current one of this
                                // playlist become STOPPED.
                                if (autoDownload && status == CacheStatus.QUEUED) {
                                    if (item.isDownloadable() && !item.playerType.isLiveStream()) {
                                        activity.cacheService.downloadFile(item.url);
                                    }
                                } else if ((status == CacheStatus.PLAYING || status == CacheStatus.STREAMING)
                                        && (!isSamePlaylist || !isCurrentTrack)) {
                                    activity.cacheService.setStatus(itemUrl, CacheStatus.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track is marked STREAMING or PLAYING while the service
                            // plays and PAUSED while it is paused; a stopped service leaves its
                            // record alone.
                            if (isSamePlaylist && isCurrentTrack) {
                                CacheStatus playingStatus;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        playingStatus = CacheStatus.STREAMING;
                                    } else {
                                        playingStatus = CacheStatus.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    playingStatus = CacheStatus.PAUSED;
                                }
                                activity.cacheService.setStatus(itemUrl, playingStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the player service only the file checks run, and records with any
                    // status other than DOWNLOADED or finished are skipped.
                    int itemCount = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String itemUrl = item.url;
                            if (activity.cacheService.isTracked(itemUrl)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(itemUrl);
                                if (cacheItem.finished) {
                                    if (keepCachedFiles && activity.cacheFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setFinished(itemUrl, false);
                                } else {
                                    if (cacheItem.status != CacheStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    if (keepCachedFiles && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setFinished(itemUrl, true);
                                    } else {
                                        activity.cacheService.setStatus(itemUrl, CacheStatus.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            // The result tells onPostExecute whether to redraw the list.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * A cancelled task skips the redraw, as does a missing list view.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
