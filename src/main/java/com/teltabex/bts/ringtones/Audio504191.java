/*
 * Shows a track list with play, pause, previous, next, shuffle and repeat controls, drives
 * playback through a bound AudioService, and uses a bound AudioCacheService to keep records of
 * downloaded track copies. onStart binds both services and registers three local broadcast
 * receivers. The connection callbacks hand the activity's playlist to the player and sync the seek
 * bar, title and buttons, and the receivers then keep that UI current as state, position and
 * playlist broadcasts arrive. The playlist is either built straight from resource arrays in
 * onCreate or, when it is expandable, loaded or expanded by the Audio504191_PlaylistManager
 * service, whose broadcasts replace it here. Shuffle and repeat modes are stored in shared
 * preferences and copied onto both the local and the service playlist, and a per-track context
 * menu sets ringtones after permission checks, shares tracks, shows track info dialogs or manages
 * the cache, while onStop undoes what onStart set up.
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

import java.io.File;
import java.io.IOException;

/**
 * The adapter calls back through the two PlaylistAdapter interfaces: a row tap reaches
 * onTrackSelected and a long press reaches onCreateTrackContextMenu. The activity's own click
 * handler serves the transport and mode buttons.
 */
public class Audio504191 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackSelectionListener, PlaylistAdapter.TrackContextMenuListener
{
    private static boolean enabled = true;
    /**
     * Shared by every instance of this activity; isParentReachable asks it whether the parent
     * named "material" can be reached from here.
     */
    private static AndromoActivity.ParentLookup activityHelper = new AndromoActivity.ParentLookup();
    /**
     * Set from the toolbar swatch in onToolbarSwatchReady and painted as the background of the
     * music controls layout.
     */
    private int toolbarColor;

    // For blink timing
    private boolean blinkVisible = false;

    /**
     * Obtained in onCreate and used by onStart and onStop to register and unregister the
     * receivers, so it must be set before onStart runs.
     */
    private LocalBroadcastManager localBroadcastManager;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    // Used to report ringtone status.
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Started each time the cache service connects and cancelled in onStop, so a sync does not
     * outlive the cache binding.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Set when the player service connects and cleared only in onDestroy; onServiceDisconnected
     * resets serviceBound but leaves this reference, so most callers also check
     * isPlayingCurrentPlaylist before acting on it.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Non-null only after onCreateOptionsMenu kept the refresh item; while it is null,
     * expandRefreshAction records the request in refreshPending instead.
     */
    private MenuItem refreshMenuItem;

    /**
     * The list the activity shows. It is replaced by playlist manager broadcasts and, on connect,
     * by the service's instance when both describe the same list, so the two share one current
     * index and playback state.
     */
    private Playlist playlist;
    /**
     * Re-found by refreshPlaybackUi on each call and cleared in onStop, because the view may be
     * recreated between starts.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * True when the resource arrays need expansion by the playlist manager; it decides between
     * loading or expanding and building directly, and is kept across recreation in instance state.
     */
    private boolean playlistExpandable;
    /**
     * Controls whether the refresh item stays in the options menu; onCreateOptionsMenu removes the
     * item when this is false.
     */
    private boolean refreshNeeded;
    /**
     * Records a refresh spinner request made before the menu existed; onCreateOptionsMenu replays
     * it and collapseRefreshAction clears it.
     */
    private boolean refreshPending;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;
    /**
     * Holds the address whose stream info lookup last failed with code -1 or -3; the info dialog
     * skips the network lookup for that same address, and the value is kept in instance state.
     */
    volatile String lastBadHtml;
    /**
     * The last text given to setTrackTitle, kept even when the title view is missing; several
     * paths compare it with the no-track string to decide whether a title may be overwritten.
     */
    private String statusText;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 meaning none. Whichever of
     * the player connection callback or refreshPlaylistAdapter finds both a playlist and a service
     * first plays it and resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * The track whose info is being fetched for the progress dialog (id 3). It is stored as a
     * parcelable in instance state, so a recreated activity resumes the lookup, and is cleared
     * when the result is shown or the dialog is cancelled.
     */
    AudioItem pendingItem;
    /**
     * The running metadata lookup; the progress dialog's cancel listener and onDestroy cancel it.
     */
    MetadataLoadTask pendingTask;
    private boolean autoPlayPending; // if true, play first track on callback
    /**
     * Read from PodcastPreferences each time the activity starts.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Resolved once in onCreate; the share fallback text uses it to get the app label.
     */
    int appLabelId = -1;
    /**
     * Icon and tint colors start at a fixed default until applyToolbarColors replaces them.
     * iconColor paints the transport buttons and time and title text, and tintColor paints the
     * shuffle and repeat indicators and their off state.
     */
    private int iconColor = -536870913;
    private int tintColor = -536870913;
    /**
     * Display rotation recorded in onCreate, -1 if no display was returned.
     */
    private int rotation = -1;
    /**
     * Scroll offset of the track info dialog. It is captured in onSaveInstanceState and re-applied
     * by a posted scrollTo in onPrepareDialog, and reset to 0 whenever new info is shown.
     */
    int trackInfoScrollY;

    /**
     * With serviceBinding it keeps onStart from binding the player twice: binding marks
     * serviceBinding, a connection marks serviceBound, and onStop clears both.
     */
    private boolean serviceBound = false;
    /**
     * Holds the return value of bindService, so onStop unbinds only a binding that was accepted.
     */
    private boolean cacheBound;
    private AudioCacheApi cacheBinding;
    private boolean serviceBinding = false;
    /**
     * These flags gate which context menu entries are added and acted on; shareVisible decides
     * whether the share item stays in the options menu.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareVisible = true;
    /**
     * Carry the chosen action (1 ringtone, 2 notification sound, 3 alarm) and track index across
     * the permission dialogs, the system settings screen and the permission results. -1 in either
     * means no request is outstanding.
     */
    private int permissionRequestCode = -1;
    private int permissionRequestValue = -1;
    /**
     * True while the track info dialog (id 2) is up; it is saved in instance state, and either of
     * the dialog's OK button or its cancel resets it.
     */
    boolean showingTrackInfo;

    /**
     * Inflated once in onCreateDialog(2) and refilled by onPrepareDialog each time the dialog is
     * shown.
     */
    private View trackInfoView;
    /**
     * Text shown in the info dialog's sections; an empty or null value hides the matching heading,
     * divider and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * A single toast is reused so a new message replaces the text of the one on screen instead of
     * queuing another.
     */
    private Toast toast = null;

    /**
     * Created with the activity, so it posts to the activity's main thread; metadata callbacks use
     * it to touch dialogs and fields.
     */
    private final Handler handler = new Handler();

    /**
     * Builds the share line for one track as "title (album, artist, year)" with empty parts left
     * out, then appends the public URL. For example title "Song", no album, artist "Band", year
     * "1999" gives "Song (Band, 1999)", and with a public URL "Song (Band, 1999) " plus the URL.
     * The result is always passed through the listening_to format, even when the text stayed
     * empty.
     */
    private String describeItem(AudioItem item)
    {
        String s = "";
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parenthesised part is added only when at least one of album, artist or year
                // is non-empty, so a bare title never ends with "()".
                if (hasArtist || hasAlbum || hasYear)
                {
                    s = title;
                    s += " (";
                    if (hasAlbum)
                    {
                        s += album;
                        if (hasArtist)
                        {
                            s += ", " + artist;
                        }
                        if (hasYear)
                        {
                            s += ", " + year;
                        }
                    }
                    else if (hasArtist)
                    {
                        s += artist;
                        if (hasYear)
                        {
                            s += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        s += year;
                    }
                    s += ")";
                }
                else
                {
                    s = title;
                }

                // The URL is added only on the titled path; an untitled track already uses its URL
                // as the whole text.
                if (item.hasPublicUrl())
                {
                    if (s.length() > 0)
                    {
                        s += " ";
                    }
                    s += item.url;
                }
            }
            else
            {
                String url = item.url;
                if (url != null && url.length() > 0)
                {
                    s = item.url;
                }
            }
        }
        return getString(R.string.listening_to, s);
    }

    /**
     * Hands a freshly loaded or expanded playlist to the service while keeping the service's
     * position in it. When the service holds a list that matches neither the activity's old list
     * nor the new one, it returns early and leaves the service's playlist alone.
     */
    private void syncPlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.prepareComparison();

                // If the service holds a matching playlist, carry its current track over to the new one.
                if (!servicePlaylist.matches(playlist))
                {
                    // Reached when the service list differs from the activity's old list;
                    // continuing needs the service list to be the same as the new one, and
                    // otherwise the method returns before touching the service.
                    if (!servicePlaylist.isSameAs(newPlaylist))
                    {
                        return;
                    }
                    // The service's stored index is trusted only while it still points at the item
                    // being played. Otherwise the item is searched in the new list, first as an
                    // item and then by URL; for example, a track that moved from index 4 to 7 is
                    // found at 7.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null)
                        {
                            index = newPlaylist.indexOf(item);
                            if (index == -1)
                            {
                                index = newPlaylist.indexOf(item.url);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    // isValidIndex rejects -1 and out-of-range indices, so a failed lookup leaves the
                    // new playlist's index untouched.
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // Copies the service's state so the new list reports the same playing or paused
                // state the service is in.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            // Also reached when the service has no playlist yet; startPosition is reset to 0 each
            // time a list is handed over.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Overridden with an empty body, so the superclass implementation does not run.
     */
    @Override
    protected void onUserLeaveHint()
    {
    }

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // The binder wraps a reference to the service itself; the service is fetched directly
            // instead of through an interface.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            // Switches the service to the shared cache store and folds this activity's own store
            // into it before the sync task starts, so the task reads the merged records.
            audioCacheService.changeCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio504191_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio504191.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the flags are reset; audioCacheService keeps its last reference.
            cacheBound = false;
            cacheBinding = null;
        }
    };

    private ServiceConnection playerConnection = new ServiceConnection()
    {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // Fetches the service from the binder and marks the binding complete; the steps below
            // depend on audioService being set.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Sync the UI to the service.
            refreshPlaybackUi();

            // A paused current playlist starts the time blinker, so the elapsed time blinks.
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                if (blinker != null)
                {
                    blinker.start();
                }
            }

            // An empty or missing service playlist takes the activity's list. A service list that
            // is the same as the activity's replaces the local one, so both share the current
            // index and state; in either case autostart is turned off so the service does not
            // start on its own.
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                }
                else if (playlist.isSameAs(servicePlaylist))
                {
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // A track from the launching intent takes priority over a pending "play first
                // track" request, and both are cleared so refreshPlaylistAdapter does not replay
                // them.
                if (autoPlayTrack >= 0)
                {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            // The mode icons come from preferences rather than from the service's list.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the bound flag is reset; the service reference stays, and onStop still unbinds
            // because serviceBinding remains true.
            serviceBound = false;
        }

    };

    /**
     * Plays the track at index through the service. The item is fetched from the adapter, so
     * nothing plays until an adapter exists; the playlist, reset start position and disabled
     * autostart are pushed before the play intent so the service starts that track.
     */
    private void playTrackAt(int index)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null)
        {
            item = adapter.getItem(index);
        }
        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            // If we change anything that's going to restart playback, we need to cancel the autoStart
            audioService.setAutoStart(false);

            // Sent through startService so playback is a started command carrying TRACK_INDEX, not
            // only a bound call.
            Intent playIntent = new Intent(audioService.getPlayAction(), null, Audio504191.this, audioService.getClass());
            playIntent.putExtra("com.teltabex.bts.ringtones.extra.TRACK_INDEX", index);
            startService(playIntent);
            // Clearing the cached view makes setTrackTitle look it up again and makes
            // refreshPlaybackUi treat the title as unset, so the new track's title is written.
            trackTitleView = null;

            // If the service is not bound yet, the play intent is also used to bind, and
            // onServiceConnected refreshes the UI once the connection arrives.
            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * True only when the service's list is the same as the one shown here; most UI updates and
     * controls check this first.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    // Blinker

    private DelayedBlinker blinker = new DelayedBlinker(new Runnable()
    {
        // Each tick flips the elapsed time between visible and hidden; blinkVisible starts false,
        // so the first tick hides the text.
        public void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Blinking stops and the view is made visible, so it never stays hidden.
     */
    private void stopBlinking()
    {
        if (blinker != null && currentTimeView != null)
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Exactly one of play and pause is shown; pause appears only when playing is true and the
     * service is playing this activity's list.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean showPause = playing && isPlayingCurrentPlaylist();
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    // Seek Bar Management

    private void setTotalTimeText(String value)
    {
        // The time and title setters look up their view on first use and do nothing while the
        // controls are not inflated.
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(value);
        }
    }

    private void setCurrentTimeText(String value)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(value);
        }
    }

    /**
     * The text is recorded in statusText even when the view is missing, so it is saved in instance
     * state and used in later comparisons.
     */
    private void setTrackTitle(String value)
    {
        statusText = value;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(value);
        }
    }

    /**
     * Moves the seek bar and elapsed time once, then reposts itself every 1000 ms while the
     * service reports playing, so it stops on its own once playback stops.
     */
    private Runnable progressUpdater = new Runnable()
    {
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has none; the text then shows "0:00".
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000); //Update 1x / sec
                    }
                }
            }
        }
    };

    // PlaylistAdapter.TrackSelectionListener implementation

    @Override
    public void onTrackSelected(int position)
    {
        // Negative positions are ignored, so no playback starts for them.
        if (position < 0)
        {
            return;
        }

        playTrackAt(position);

        // Analytics event name and title; nothing is sent from here.
        getEventName(); getActivityTitleForAnalytics();
    }

    // Shared preferences

    private static String getEventName()
    {
        // Lower-cases "Audio", giving "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    private SharedPreferences getPrefs()
    {
        // Shuffle and repeat modes live in this named file, separate from the per-activity
        // preferences that hold the list position.
        return getSharedPreferences("com.teltabex.bts.ringtones.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Returns the shuffle mode stored in preferences, SEQUENTIAL when nothing is stored. valueOf
     * throws on a stored name that is not a ShuffleMode, and because it never returns null, the
     * playlist and service fallbacks below run only when getPrefs returns null.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode pm = null;
        if (prefs != null)
        {
            pm = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (pm == null)
        {
            if (playlist != null)
            {
                pm = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                pm = audioService.getShuffleMode();
            }
            else
            {
                pm = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return pm;
    }

    /**
     * Applies the mode to the activity's list and the service's list, updates the indicator,
     * stores the mode and shows message when it is non-empty. Switching to SHUFFLE reshuffles the
     * lists at once.
     */
    private void setShuffleMode(Playlist.ShuffleMode sm, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = sm;
            if (sm == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = sm;
            // The service list is shuffled only when it does not share tracks with the activity's
            // list, which was already shuffled above.
            if (sm == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.sharesTracksWith(playlist)))
            {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(sm);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", sm.name());
                // commit writes synchronously, so the next getShuffleMode reads the new value.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Same lookup as getShuffleMode for the repeat mode, defaulting to OFF; the fallbacks run only
     * when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode pm = null;
        if (prefs != null)
        {
            pm = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (pm == null)
        {
            if (playlist != null)
            {
                pm = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                pm = audioService.getRepeatMode();
            }
            else
            {
                pm = Playlist.RepeatMode.OFF;
            }
        }
        return pm;
    }

    /**
     * Sets the repeat mode on the service through its setter and on the local list directly, then
     * updates the icon, stores the mode and shows message when non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode rm, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(rm);
        }
        if (playlist != null)
        {
            playlist.repeatMode = rm;
        }

        updateRepeatIcon(rm);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", rm.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        // The same listener handles both the OK and the Cancel button.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Saves the action and track, then asks the user to open the system write settings screen for
     * this package with request code 50. onActivityResult continues the flow from there; declining
     * or cancelling resets both saved values to -1.
     */
    private void requestWriteSettingsPermission(int type, int index)
    {
        permissionRequestCode = type;
        permissionRequestValue = index;
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.teltabex.bts.ringtones"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        permissionRequestCode = -1;
                        permissionRequestValue = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                permissionRequestCode = -1;
                permissionRequestValue = -1;
            }
        });
    }

    /**
     * Runs the chosen action once external storage write permission is granted. Without it, the
     * user is either shown a rationale dialog or asked directly; the request code is the action
     * type (1, 2 or 3), which onRequestPermissionsResult maps back to a ringtone type while
     * permissionRequestValue keeps the track.
     */
    private void checkPermissionAndSetRingtone(int type, int index)
    {
        permissionRequestCode = type;
        permissionRequestValue = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {

                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio504191.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                permissionRequestValue = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        permissionRequestCode = -1;
                        permissionRequestValue = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    type);
            return;
        }
        // Maps the action to a RingtoneManager type; any other value sets nothing but still clears
        // the saved request.
        switch (type)
        {
            case 1:
                setRingtoneOrNotification(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtoneOrNotification(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtoneOrNotification(index, RingtoneManager.TYPE_ALARM);
                break;
        }
        permissionRequestCode = -1;
        permissionRequestValue = -1;
    }

    /**
     * Asks the playlist manager to load the saved playlist file; maxAgeMillis is passed on as the
     * maximum age the manager should accept.
     */
    private void startPlaylistLoad(long maxAgeMillis)
    {
        Intent intent = new Intent("com.teltabex.bts.ringtones.Audio504191.PlaylistManager.action.LOAD", null, Audio504191.this, Audio504191_PlaylistManager.class);
        intent.putExtra("com.teltabex.bts.ringtones.PlaylistManager.extra.FILENAME", "Audio504191_playlist.json");
        intent.putExtra("com.teltabex.bts.ringtones.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Runs off the main thread to reconcile cache records with files on disk and with what the
     * service is playing. It returns true when any record changed, and onPostExecute then redraws
     * the list. The loops check isCancelled, so onStop's cancel ends them early.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean>
    {
        Audio504191 activity;

        @Override
        protected final Boolean doInBackground(Object[] params)
        {
            boolean changed = false;

            // Without a playlist or a cache service there is nothing to check, and changed stays
            // false.
            if (activity.playlist != null && activity.audioCacheService != null)
            {
                boolean cachingAllowed = ConnectivityPrefs.isCachingAllowed();
                boolean autoCacheAllowed = ConnectivityPrefs.isAutoCacheAllowed();

                // For each track, check whether the associated audio file is still
                // cached. If not, set the cache status accordingly.
                if (activity.audioService != null)
                {
                    // Only the service's own current item can be in a playing state; when another
                    // list is playing, the empty item matches none of these tracks.
                    boolean currentPlaylistIsPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());

                    AudioItem currentItem = currentPlaylistIsPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                        {
                            continue;
                        }
                        String url = item.url;
                        boolean isCurrent = item.isSameAs(currentItem);
                        if (activity.audioCacheService.isTracked(url))
                        {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                            // A finished record whose file is gone, whose file name is empty or
                            // for which caching is now disallowed is marked unfinished again.
                            if (cacheItem.finished)
                            {
                                boolean available = cachingAllowed && activity.audioCacheService != null
                                    && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                    && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                if (!available)
                                {
                                    activity.audioCacheService.setFinished(url, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED)
                            {
                                boolean available = cachingAllowed && activity.audioCacheService != null
                                    && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                    && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                if (available)
                                {
                                    activity.audioCacheService.setFinished(url, true);
                                }
                                else
                                {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheStatus.NONE);
                                }
                                changed = true;
                            }

                            CacheItem.CacheStatus status = cacheItem.status;
                            // Queued downloads start only when auto caching is allowed and the
                            // track is downloadable and not a live stream.
                            if (autoCacheAllowed && status == CacheItem.CacheStatus.QUEUED)
                            {
                                // Start caching
                                if (item.isDownloadable() && !item.playerType.isLiveStream())
                                {
                                    activity.audioCacheService.downloadFile(item.url);
                                }
                            }
                            else if (status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING)
                            {
                                if (!currentPlaylistIsPlaying || !isCurrent)
                                {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheStatus.STOPPED);
                                    changed = true;
                                }
                            }

                        }

                        // The current track's status follows the service: STREAMING or PLAYING
                        // while playing and PAUSED while paused. This runs whether or not the URL
                        // is tracked.
                        if (currentPlaylistIsPlaying && isCurrent)
                        {
                            if (activity.audioService.isPlaying())
                            {
                                activity.audioCacheService.setStatus(url, activity.audioService.isStreaming()
                                                ? CacheItem.CacheStatus.STREAMING
                                                : CacheItem.CacheStatus.PLAYING);
                                changed = true;
                            }
                            else if (activity.audioService.isPaused())
                            {
                                activity.audioCacheService.setStatus(url, CacheItem.CacheStatus.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                        {
                            continue;
                        }
                        String url = item.url;
                        if (activity.audioCacheService.isTracked(url))
                        {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                            if (cacheItem.finished)
                            {
                                boolean available = cachingAllowed && activity.audioCacheService != null
                                    && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                    && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                if (!available)
                                {
                                    activity.audioCacheService.setFinished(url, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED)
                            {
                                boolean available = cachingAllowed && activity.audioCacheService != null
                                    && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                    && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                if (available)
                                {
                                    activity.audioCacheService.setFinished(url, true);
                                }
                                else
                                {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheStatus.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService cache = activity.audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Boolean result)
        {
            if (!isCancelled() && result.booleanValue())
            {
                // Update the UI.
                if (activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Reacts to playlist manager broadcasts. A load or expansion result replaces the activity's
     * playlist, takes on the stored modes and is synced to the service; a failed load falls back
     * to expanding from the resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.teltabex.bts.ringtones.Audio504191.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before playlist is replaced, because it compares the service's list
                // with the old one; a service without a list counts as a match.
                boolean isSameAsServicePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // The stored modes override whatever modes the loaded file carried.
                Playlist.RepeatMode rm = getRepeatMode();
                Playlist.ShuffleMode sm = getShuffleMode();
                Playlist currentPlaylist = Audio504191_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null)
                {
                    playlist = currentPlaylist;
                    playlist.repeatMode = rm;
                    playlist.shuffleMode = sm;
                    syncPlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The freshly loaded list is written back through the manager.
                    savePlaylist();

                    // The service takes the new instance when it held the old list or none, so its
                    // current index and the rows shown stay on the same object.
                    if (isSameAsServicePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlaybackUi();

                    // A paused current list starts the blinker, as on connect.
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinker != null)
                        {
                            blinker.start();
                        }
                    }
                }
            }
            else if ("com.teltabex.bts.ringtones.Audio504191.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // A list that could not be loaded is rebuilt from the resource arrays.
                startPlaylistExpand();
            }
            else if ("com.teltabex.bts.ringtones.Audio504191.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same handling as a load, except the list is not saved here and the refresh
                // spinner is stopped afterwards.
                boolean isSameAsServicePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode rm = getRepeatMode();
                Playlist.ShuffleMode sm = getShuffleMode();
                Playlist currentPlaylist = Audio504191_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null)
                {
                    playlist = currentPlaylist;
                    playlist.repeatMode = rm;
                    playlist.shuffleMode = sm;
                    syncPlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (isSameAsServicePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // Stop the "Searching" icon.
                collapseRefreshAction();
            }
            else if ("com.teltabex.bts.ringtones.Audio504191.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.teltabex.bts.ringtones.Audio504191.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The STATUS extra must name a PlaylistManagerStatus constant, since valueOf
                // throws otherwise; only an expansion error stops the spinner.
                String statusValue = intent.getStringExtra("com.teltabex.bts.ringtones.PlaylistManager.extra.STATUS");
                if (statusValue != null)
                {
                    PlaylistManagerStatus status = PlaylistManagerStatus.valueOf(statusValue);
                    switch (status)
                    {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            // Stop the "Searching" icon.
                            collapseRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Updates the transport controls from player broadcasts, but only while the service plays this
     * activity's list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist())
            {
                // Nothing to display if we're not playing the current playlist.
                return;
            }
            if ("com.teltabex.bts.ringtones.broadcast.STATE_CHANGED".equals(action))
            {
                // The STATE extra must name a PlaybackState constant; valueOf throws on any other
                // value, including null.
                String stateValue = intent.getStringExtra("com.teltabex.bts.ringtones.extra.STATE");
                intent.getIntExtra("com.teltabex.bts.ringtones.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(stateValue))
                {
                    // Preparing shows the pause button and resets the progress, so the old track's
                    // time is not shown while the new one loads.
                    case Preparing:
                    {
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getCurrentTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    // Stopped resets the progress and clears the title, unless it already shows
                    // the no-track text.
                    case Stopped:
                    {
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                    }
                    // Playing goes through refreshPlaybackUi, which sets the duration and restarts
                    // the once-a-second updater.
                    case Playing:
                    {
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }
                    // Paused leaves the time visible and starts it blinking.
                    case Paused:
                    {
                        updatePlayPauseButtons(false);

                        if (blinker != null)
                        {
                            blinker.start();
                        }
                        break;
                    }
                    default:
                        break;
                }

                // After any state change the whole list is redrawn, so row indicators follow the
                // new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.teltabex.bts.ringtones.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.teltabex.bts.ringtones.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.teltabex.bts.ringtones.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // An empty text shows the no-track string. While the service is stopped, any other
                // text is blanked unless the title already reads no-track; for example, "Song"
                // arriving after a stop with title "Song" gives "".
                String text = intent.getStringExtra("com.teltabex.bts.ringtones.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0)
                {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null)
                {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                    {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);
            }
            else if ("com.teltabex.bts.ringtones.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.teltabex.bts.ringtones.broadcast.ERROR".equals(action))
            {
                // An error message replaces the title; a missing message changes nothing.
                String errorMessage = intent.getStringExtra("com.teltabex.bts.ringtones.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Maps a RingtoneManager type to its label resource and throws IllegalArgumentException for
     * any other type.
     */
    private int getResLabelForType(int type)
    {
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                return(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return R.string.notification_sound;
            case RingtoneManager.TYPE_ALARM:
                return R.string.alarm_sound;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }
    private String getTypeLabel(int type)
    {
        return getString(getResLabelForType(type));
    }

    /**
     * Hands the track at trackIndex to SetRingtoneService with the playlist folder and type. It
     * first requires mounted external storage, a valid track, a non-live track and, for ringtones,
     * a device with telephony; each failed check shows its own toast instead.
     */
    private void setRingtoneOrNotification(int trackIndex, int type)
    {
        boolean sdCardWritable = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        if (sdCardWritable)
        {
            AudioItem item = null;
            if (playlist != null)
            {
                // isValidIndex guards the index, so an out-of-range track gives the
                // could-not-get-item toast.
                if (playlist.isValidIndex(trackIndex))
                {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null)
                {
                    if (item.playerType.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // The item itself is put in the intent, so the service works with this
                        // track's data rather than looking up the index.
                        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra("com.teltabex.bts.ringtones.SetRingtoneService.AUDIO_ITEM", item);
                        setRingtoneIntent.putExtra("com.teltabex.bts.ringtones.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setRingtoneIntent.putExtra("com.teltabex.bts.ringtones.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(setRingtoneIntent);
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Creates the shared toast once, then changes its text and shows it again; empty messages are
     * ignored.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Installs a playlist built without the resource arrays as the manager's current list and
     * sends the manager the resource ids to expand, asking it to save afterwards. The manager
     * answers with an EXPANDED or ERROR broadcast, and the spinner started here is collapsed in
     * either case.
     */
    private void startPlaylistExpand()
    {
        Intent intent = new Intent("com.teltabex.bts.ringtones.Audio504191.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio504191_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio504191/playlist_944213_671848_504191";
        builder.loadSource = Playlist.LoadSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        // The class name serves as the playlist id, the same id onCreate gives a directly built
        // list.
        builder.id = getClass().getName();
        Audio504191_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.teltabex.bts.ringtones.PlaylistManager.extra.FILES_RES_ID", R.array.Audio504191_track_files);
        intent.putExtra("com.teltabex.bts.ringtones.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio504191_track_titles);
        intent.putExtra("com.teltabex.bts.ringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio504191_track_descriptions);
        intent.putExtra("com.teltabex.bts.ringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio504191_track_types);
        intent.putExtra("com.teltabex.bts.ringtones.PlaylistManager.extra.FILENAME", "Audio504191_playlist.json");
        intent.putExtra("com.teltabex.bts.ringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        expandRefreshAction();
    }

    /**
     * Stores the first fully visible row (0 when none is), the playback state name and the current
     * index in the activity's private preferences; refreshPlaylistAdapter scrolls back to the
     * stored row.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == -1) pos = 0;

            // Store where we were
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null)
                {
                    ed.putInt("listIndex", pos);
                    if (playlist != null)
                    {
                        ed.putString("playerState", playlist.playbackState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    /**
     * Only API 23 and later require the write settings grant; earlier versions report true.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(Audio504191.this);
        }
        return true;
    }

    /**
     * A missing telephony manager counts as having telephony; only PHONE_TYPE_NONE reports none.
     */
    private boolean hasTelephony()
    {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Spins the refresh action if the menu item exists, otherwise marks the request as pending for
     * onCreateOptionsMenu.
     */
    private void expandRefreshAction()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshPending = false;
        }
        else
        {
            refreshPending = true;
        }
    }

    /**
     * Clears the pending flag even when there is no item to collapse, so a later menu creation
     * does not restart the spinner.
     */
    private void collapseRefreshAction()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshPending = false;
    }


    /**
     * Brings seek bar, times, title and buttons in line with the service. When the service is not
     * playing this list, everything resets to zero and the no-track title; otherwise the duration,
     * position and title come from the service and the updater restarts while playing.
     */
    private void refreshPlaybackUi()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar == null) return;
        if (audioService == null || !isPlayingCurrentPlaylist())
        {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.notifyDataSetChanged();
            }

            return;
        }

        seekBar.setEnabled(true);
        if (audioService.hasTrack())
        {
            seekBar.setMax(audioService.getDuration());
            // Don't mess up the text if we have detailed track info.
            if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
            {
                setTrackTitle(audioService.getCurrentTrackTitle());
            }
            int position = audioService.getPosition();
            String positionText = "0:00";
            if (position != -1)
            {
                positionText = TimeFormatter.format(position);
                seekBar.setProgress(position);
            }
            else
            {
                seekBar.setProgress(0);
            }
            setCurrentTimeText(positionText);
            String totalText = "0:00";
            int duration = audioService.getDuration();
            if (duration != -1)
            {
                totalText = TimeFormatter.format(duration);
            }
            setTotalTimeText(totalText);
            if (audioService.isPlaying())
            {
                // Each call while playing posts another run of progressUpdater 1000 ms later.
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
        else
        {
            seekBar.setProgress(0);
        }
        // A new listener is attached on each refresh; user drags seek only while the service still
        // plays this list, and the time text follows the drag either way.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch)
            {
                if (fromTouch && audioService != null)
                {
                    // We're only seeking if we are currently playing this playlist.
                    if (isPlayingCurrentPlaylist())
                    {
                        audioService.seekTo(progress);
                    }
                    setCurrentTimeText(TimeFormatter.format(progress));
                }
            }

            public void onStartTrackingTouch(SeekBar seekBar)
            {
            }

            public void onStopTrackingTouch(SeekBar seekBar)
            {
            }
        });

        // Button visibility follows the service's playing flag; isPlayingCurrentPlaylist is
        // rechecked inside.
        updatePlayPauseButtons(audioService.isPlaying());
    }


    /**
     * Builds the per-track menu. Each entry's group id encodes the action (1 ringtone, 2
     * notification, 3 alarm, 4 share, 6 info) and its item id carries the track index, which
     * onContextItemSelected reads back. Invalid indices and a missing playlist add nothing.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int trackIndex)
    {
        if (playlist == null || !playlist.isValidIndex(trackIndex))
        {
            return;
        }
        AudioItem item = playlist.getItem(trackIndex);
        if (item != null)
        {
            menu.setHeaderTitle(item.title);
            menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry also needs telephony, matching the check in
        // setRingtoneOrNotification.
        if (ringtoneEnabled && hasTelephony())
        {
            menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled)
        {
            menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled)
        {
            menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled)
        {
            menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * The item id is the track index and the group id picks the action; an id of -1 and unknown
     * groups go to the superclass. Recognised groups return true even when their feature flag is
     * off.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int position = item.getItemId();
        if (position != -1)
        {
            AudioItem contextItem = null;
            switch (item.getGroupId())
            {
                // Ringtone, notification and alarm first need the write settings grant; once that
                // holds, the storage permission check runs, and the result of that step sets the
                // sound.
                case 1: // ringtone
                    if (ringtoneEnabled)
                    {
                        if (!canWriteSettings())
                        {
                            requestWriteSettingsPermission(1, position);
                        }
                        else
                        {
                            checkPermissionAndSetRingtone(1, position);
                        }
                    }
                    break;
                case 2: // notification sound
                    if (notificationEnabled)
                    {
                        if (!canWriteSettings())
                        {
                            requestWriteSettingsPermission(2, position);
                        }
                        else
                        {
                            checkPermissionAndSetRingtone(2, position);
                        }
                    }
                    break;
                case 3: // alarm sound
                    if (alarmEnabled)
                    {
                        if (!canWriteSettings())
                        {
                            requestWriteSettingsPermission(3, position);
                        }
                        else
                        {
                            checkPermissionAndSetRingtone(3, position);
                        }
                    }
                    break;
                // The share text comes from describeItem, with the app label as fallback, and is
                // sent as plain text to a chooser of the platform's choosing.
                case 4: // share
                    if (shareEnabled)
                    {
                        Intent shareIntent = null;
                        AudioItem shareItem = null;

                        if (playlist != null)
                        {
                            shareItem = playlist.getItem(position);

                            if (shareItem != null)
                            {
                                String desc = describeItem(shareItem);
                                // Fallback share text uses the app label when the description is
                                // empty.
                                if (desc.length() == 0)
                                {
                                    desc = getString(R.string.listening_to, AppInfo.getLabel(this, appLabelId));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, desc);

                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null)
                        {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                // Stores the track and shows the progress dialog; onPrepareDialog for id 3 starts
                // the metadata lookup.
                case 6: // track info
                    if (playlist != null)
                    {
                        contextItem = playlist.getItem(position);
                        if (contextItem != null)
                        {
                            contextItem.playerType.isLiveStream();
                            pendingItem = contextItem;
                            showDialog(3);
                        }
                    }
                    break;
                // Builds a play command for the service, with the track index, playlist id,
                // manager prefix, title and a pending reload of the saved playlist, and hands it
                // to the cache as a PendingIntent. The cache then fires it when its download
                // allows playback, and the activity does not wait on the service.
                case 11: // add to cache and play
                    if (playlist != null)
                    {
                        contextItem = playlist.getItem(position);
                        if (contextItem != null && contextItem.isDownloadable() && !contextItem.playerType.isLiveStream())
                        {
                            // Instead of blocking on a connection, create an intent that
                            // will get sent if the connection succeeds.
                            int requestCode = UniqueIdGenerator.next();
                            String url = contextItem.url;
                            Playlist owningList = playlist;
                            String title = contextItem.title;
                            Intent autoPlayIntent = new Intent("com.teltabex.bts.ringtones.audio.action.PLAY", null,
                                Audio504191.this, AudioService.class);
                            autoPlayIntent.putExtra("com.teltabex.bts.ringtones.extra.TRACK_INDEX", position);
                            autoPlayIntent.putExtra("com.teltabex.bts.ringtones.extra.PLAYER_TYPE", 0);
                            if (owningList != null)
                            {
                            	autoPlayIntent.putExtra("com.teltabex.bts.ringtones.extra.PLAYLIST_ID", owningList.id);
                            }
                            autoPlayIntent.putExtra("com.teltabex.bts.ringtones.extra.PLAYLIST_MANAGER_PREFIX", Audio504191_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty())
                            {
                            	autoPlayIntent.putExtra("com.teltabex.bts.ringtones.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio504191_PlaylistManager.createLoadIntent(this, "Audio504191_playlist.json");
                        	// Each PendingIntent gets a fresh request code, so the platform does
                        	// not match it to an earlier one and reuse that one's extras.
                        	PendingIntent pendingLoadIntent = PendingIntent.getService(this, UniqueIdGenerator.next(), loadIntent, 0);
                            autoPlayIntent.putExtra("com.teltabex.bts.ringtones.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);
                            PendingIntent pi = PendingIntent.getService(this, requestCode, autoPlayIntent, 0);
                            if (pi != null)
                            {
                                // And pass it to the cacher.
                                if (audioCacheService != null)
                                {
                                    // When the cache service is bound it is called directly;
                                    // otherwise a DOWNLOAD intent with the same URL and autoplay
                                    // command is sent to it.
                                    audioCacheService.download(url, false, true, pi);
                                }
                                else
                                {
                                    // Try to cache directly.
                                    Intent cacheIntent = new Intent("com.teltabex.bts.ringtones.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.teltabex.bts.ringtones.extra.FROM_URI", url);
                                    cacheIntent.putExtra("com.teltabex.bts.ringtones.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.teltabex.bts.ringtones.extra.AUTOPLAY_INTENT", pi);
                                    startService(cacheIntent);
                                }
                                getEventName(); getActivityTitleForAnalytics();
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Starts a plain download of a downloadable, non-live track, through the bound
                // service or a DOWNLOAD intent.
                case 12: // add to cache
                    if (playlist != null)
                    {
                        contextItem = playlist.getItem(position);
                        if (contextItem != null && contextItem.isDownloadable() && !contextItem.playerType.isLiveStream())
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.downloadFile(contextItem.url);
                            }
                            else
                            {
                                // Try to cache directly.
                                Intent cacheIntent = new Intent("com.teltabex.bts.ringtones.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.teltabex.bts.ringtones.extra.FROM_URI", contextItem.url);
                                cacheIntent.putExtra("com.teltabex.bts.ringtones.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; without it nothing happens.
                case 13: // cancel download
                    if (playlist != null && audioCacheService != null)
                    {
                        contextItem = playlist.getItem(position);
                        if (contextItem != null)
                        {
                            audioCacheService.cancelDownload(contextItem.url);
                        }
                    }
                    break;
                // Deletes the cached copy through the bound service or, when unbound, through a
                // DELETE intent.
                case 19: // remove from cache
                    if (playlist != null)
                    {
                        contextItem = playlist.getItem(position);
                        if (contextItem != null)
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.deleteCache(contextItem.url);
                            }
                            else
                            {
                                Intent cacheIntent = new Intent("com.teltabex.bts.ringtones.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.teltabex.bts.ringtones.extra.FROM_URI", contextItem.url);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                case 14: // play
                case 15:
                    playTrackAt(position);
                    getEventName(); getActivityTitleForAnalytics();
                    break;
                // Pause and stop are sent only when the service plays this list and the row is the
                // current track; other rows are ignored.
                case 16: // pause
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                    {
                        audioService.startPosition = 0;
                        // If we change anything that's going to restart playback, we need to cancel the autoStart
                        audioService.setAutoStart(false);
                        Intent i = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                        startService(i);
                    }
                    break;
                case 17: // stop
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                    {
                        audioService.startPosition = 0;
                        // If we change anything that's going to restart playback, we need to cancel the autoStart
                        audioService.setAutoStart(false);
                        Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(i);
                    }
                    break;
                // Resets a track's saved position. The current track is also sought to 0 in the
                // player; other tracks have only their cache progress reset, which needs the cache
                // service. The list is redrawn only when something was reset.
                case 18: // reset position
                    boolean resetDisplay = false;
                    if (audioService != null && playlist != null)
                    {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                        {
                            audioService.startPosition = 0;
                            // If we change anything that's going to restart playback, we need to cancel the autoStart
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null)
                            {
                                audioCacheService.setProgress(playlist.getUrlAt(position), 0);
                            }
                            resetDisplay = true;
                        }
                        else if (audioCacheService != null)
                        {
                            audioCacheService.setProgress(playlist.getUrlAt(position), 0);
                            resetDisplay = true;
                        }
                        if (resetDisplay)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isParentReachable()
    {
        // The parent is looked up under the name "material".
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }


    /**
     * Handles the transport and mode buttons. Pause and stop only need a service; previous and
     * next either command the service or, when another list is playing, just move the local
     * selection and redraw the rows.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            switch (view.getId())
            {
                case R.id.play:
					// Play hands this list to the service and starts its current index, or 0 when
					// there is no playlist.
					if (audioService != null)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
						Intent i = new Intent(audioService.getPlayAction(), null, Audio504191.this, audioService.getClass());
						i.putExtra("com.teltabex.bts.ringtones.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
						i.putExtra("com.teltabex.bts.ringtones.extra.PLAYER_TYPE", 0);
						startService(i);

						getEventName(); getActivityTitleForAnalytics();
					}
					break;
                case R.id.pause:
					if (audioService != null)
					{
						Intent i = new Intent(audioService.getPauseAction(), null, Audio504191.this, audioService.getClass());
						startService(i);
					}
					break;
                case R.id.stop:
					if (audioService != null)
					{
						Intent i = new Intent(audioService.getStopAction(), null, Audio504191.this, audioService.getClass());
						startService(i);
					}
					break;
                case R.id.prev:
					// When the service plays a different list, the selection moves locally without
					// touching playback.
					if (isPlayingCurrentPlaylist())
					{
						Intent i = new Intent(audioService.getPrevAction(), null, Audio504191.this, audioService.getClass());
						startService(i);
					}
					else if (playlist != null)
					{
						playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
					break;
                case R.id.next:
					if (isPlayingCurrentPlaylist())
					{
						Intent i = new Intent(audioService.getNextAction(), null, Audio504191.this, audioService.getClass());
						startService(i);
					}
					else if (playlist != null)
					{
						playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
					break;
				// Toggles between SEQUENTIAL and SHUFFLE based on the stored mode.
				case R.id.indicator_shuffle:
					if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
					{
						setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					}
					else
					{
						setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
					}
					break;
				case R.id.indicator_repeat:
					// Cycles the repeat mode OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, with a
					// toast for each.
					Playlist.RepeatMode mode = getRepeatMode();
					switch (mode)
					{
						case OFF:
							setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
							break;
						case ONE_TRACK:
							setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
							break;
						case ALL_TRACKS:
							setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
							break;
						default:
							break;
					}
					break;
            }
        }
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio504191_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    /**
     * Inflates the controls, wires the buttons, restores dialog and refresh state from a saved
     * bundle, then gets a playlist. Unless the manager is already busy, an expandable list is
     * loaded through the manager and a plain one is built straight from the resource arrays.
     * Binding and receivers wait until onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio504191_activity_title);

        // Inflate the music controls.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null)
        {
            // The stub is replaced by the music controls layout; NO_ID keeps the inflated root's
            // own id.
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(ViewStub.NO_ID);
            View view = viewStub.inflate();
            if (view == null)
            {
                viewStub.setVisibility(View.GONE);
            }
        }

            if (playButton == null)
            {
                playButton = (ImageButton) findViewById(R.id.play);
            }
            if (playButton != null)
            {
                playButton.setOnClickListener(this);
            }
            if (pauseButton == null)
            {
                pauseButton = (ImageButton) findViewById(R.id.pause);
            }
            if (pauseButton != null)
            {
                pauseButton.setOnClickListener(this);
            }
            ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
            if (prevButton != null)
            {
                prevButton.setOnClickListener(this);
            }
            ImageButton nextButton = (ImageButton) findViewById(R.id.next);
            if (nextButton != null)
            {
                nextButton.setOnClickListener(this);
            }


		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
		{
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
		{
			repeatButton.setOnClickListener(this);
		}


        // Common setup for list of tracks
        if (appLabelId == -1)
        {
            // Resolved only once per instance, while the field is still -1.
            appLabelId = AppInfo.getLabelId(this);
        }

        boolean trackInfoPending = false;
        // Restores the track info dialog, its pending lookup and the refresh flags; a restored
        // pendingItem means the info lookup must resume.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
            {
                trackInfoPending = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);


        Intent intent = getIntent();
        if (intent != null)
        {
            // A track to start playing may be passed in by the caller.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // When the manager is already loading or expanding, for example after a rotation, no new
        // request is made; its broadcast will deliver the list.
        if (!Audio504191_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this,  R.array.Audio504191_track_types, R.array.Audio504191_track_files);
            if (playlistExpandable)
            {
                refreshNeeded = true;

                // Passes 0 while the track info dialog is showing or pending, and 86400000 ms,
                // that is 24 hours, otherwise.
                long maxAge = (showingTrackInfo || trackInfoPending) ? 0L : 86400000L;
                startPlaylistLoad(maxAge);
            }
            else
            {
                // A non-expandable list is built from the four resource arrays with the stored
                // modes and this class's name as id, then shown at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio504191/playlist_944213_671848_504191";
                builder = builder.withResources(this, R.array.Audio504191_track_files, R.array.Audio504191_track_titles, R.array.Audio504191_track_descriptions, R.array.Audio504191_track_types);
                builder.loadSource = Playlist.LoadSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.id = getClass().getName();
                playlist = builder.build();
                refreshPlaylistAdapter();
            }
        }
        else
        {
            // Without saved state the flags are recomputed; with it they were restored above.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this,  R.array.Audio504191_track_types, R.array.Audio504191_track_files);
                refreshNeeded = playlistExpandable;
            }

            // If playlist expansion was in progress, restore the refresh icon
            if (Audio504191_PlaylistManager.isExpanding(this))
            {
                expandRefreshAction();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager windowService = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowService.getDefaultDisplay();
        if (display != null)
        {
            rotation = display.getRotation();
        }
        // Applies themed colors before any toolbar swatch arrives; -1 means take the toolbar
        // theme's color.
        applyToolbarColors(-1);

    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Only expandable lists depend on manager results that may have arrived while the activity
        // was stopped: an expanded list is expanded again, and a saved one is reloaded.
        if (playlistExpandable)
        {
            AdManager.resetAdTimer();

            PlaylistManagerStatus playlistStatus = Audio504191_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistManagerStatus.EXPANDED)
            {
                // We expanded the playlist while the Activity wasn't running.
                startPlaylistExpand();
            }
            else if (playlistStatus == PlaylistManagerStatus.SAVED)
            {
                startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Records the scroll position and playback state each time the activity pauses.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is being kept across a configuration change; onPause clears the
        // mark again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        // variables already restored in onCreate.
    }

    /**
     * Saves the info dialog state, its pending lookup, the refresh flags and the status text for
     * onCreate to restore.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (pendingItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read only while the info dialog is showing; otherwise the last
        // stored value is saved.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);


    }

    /**
     * Binds the player and cache services and registers the receivers, each only if not already
     * done, then refreshes the UI. Until the player connects, the refresh shows the no-track
     * state.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service unless already bound or binding.
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            // Binding uses the START action; onServiceConnected does the sync once the service
            // answers.
            Intent i = new Intent("com.teltabex.bts.ringtones.audio.action.START", null, this, AudioService.class);
            i.putExtra("com.teltabex.bts.ringtones.extra.PLAYER_TYPE", 0);
            bindService(i, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Keeping bindService's result means a refused bind is not unbound in onStop.
        if (!cacheBound)
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // The receivers are registered through the local broadcast manager, so they get only this
        // app's in-process broadcasts; onStop unregisters them and nulls the fields so the next
        // start registers again.
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.teltabex.bts.ringtones.broadcast.STATE_CHANGED");
            filter.addAction("com.teltabex.bts.ringtones.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.teltabex.bts.ringtones.broadcast.POSITION_CHANGED");
            filter.addAction("com.teltabex.bts.ringtones.broadcast.TRACK_CHANGED");
            filter.addAction("com.teltabex.bts.ringtones.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }

        }

        if (setRingtoneReceiver == null)
        {
            // Handle notifications from SetRingtoneService.
            IntentFilter filter = new IntentFilter("com.teltabex.bts.ringtones.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.teltabex.bts.ringtones.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
              localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
          }
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.teltabex.bts.ringtones.Audio504191.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.teltabex.bts.ringtones.Audio504191.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.teltabex.bts.ringtones.Audio504191.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.teltabex.bts.ringtones.Audio504191.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.teltabex.bts.ringtones.Audio504191.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
              localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        refreshPlaybackUi();
    }

    /**
     * Saves an expandable list unless the manager is busy, cancels the cache sync, unbinds both
     * services, unregisters all three receivers and drops cached views that may be recreated.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable && !Audio504191_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A bind still waiting for its connection, or one whose service disconnected, is unbound too.
        if (serviceBound || serviceBinding)
        {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Wipe our bindings.
        trackTitleView = null;
        seekBar = null;

        collapseRefreshAction();
    }

    /**
     * The manager saves whatever list is its current one, so this list is installed there before
     * the SAVE command.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.teltabex.bts.ringtones.Audio504191.PlaylistManager.action.SAVE", null, this, Audio504191_PlaylistManager.class);
        intent.putExtra("com.teltabex.bts.ringtones.PlaylistManager.extra.FILENAME", "Audio504191_playlist.json");
        Audio504191_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Creates the adapter on first call and otherwise swaps its list, then scrolls to the stored
     * row. It also consumes any pending auto play once both a playlist and a service exist.
     */
    private void refreshPlaylistAdapter()
    {
        if (recyclerView == null)
        {
            return;
        }
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                R.layout.audio_list_row_audio504191));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Start playback after expanding the list
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean playlistMatches = playlist.isSameAs(audioService.getPlaylist());
                // Auto play starts only when the service is stopped or paused on another list, so
                // a list that is playing or paused here is not restarted. For example, a paused
                // service on this list leaves autoPlayTrack unused but still reset to -1.
                if (audioService.isStopped() || (audioService.isPaused() && !playlistMatches))
                {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else
            {
                // Without a pending request it returns before the flag is cleared, leaving the
                // flag as it is.
                if (!autoPlayPending)
                {
                    return;
                }
                boolean playlistMatches = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistMatches))
                {
                    playTrackAt(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * A primaryColor of -1 leaves the controls background unchanged; the dark color is passed on,
     * and -1 there means fall back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int primaryDarkColor)
    {
        if (primaryColor != -1)
        {
            toolbarColor = primaryColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null)
            {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(primaryDarkColor);
    }

    /**
     * Resolves iconColor from the given color or, when it is -1, from the toolbar theme, then
     * derives tintColor and paints every control. With -1 and no toolbar theme, iconColor keeps
     * its previous value.
     */
    private void applyToolbarColors(int primaryDarkColor)
    {
        if (primaryDarkColor == -1)
        {
            // No color given: take the icon color from the toolbar theme, if there is one.
            int toolbarThemeId = ThemeAttributes.resolveThemeId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0)
            {
                primaryDarkColor = ThemeAttributes.resolveColorFromTheme(ThemeAttributes.resolveTheme(this, toolbarThemeId));
                iconColor = primaryDarkColor;
            }
        }
        else
        {
            iconColor = primaryDarkColor;
        }

        // Tint matches iconColor by default, unless the toolbar theme makes it different.
        tintColor = iconColor;
        int toolbarThemeId = ThemeAttributes.resolveThemeId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0)
        {
            tintColor = ThemeAttributes.resolveTintColor(ThemeAttributes.resolveTheme(this, toolbarThemeId), iconColor);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null)
        {
            playButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            pauseButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView statusText = (TextView) findViewById(R.id.track_title);
        if (statusText != null)
        {
            statusText.setTextColor(iconColor);
        }
        TextView timeText = (TextView) findViewById(R.id.time_current);
        if (timeText != null)
        {
            timeText.setTextColor(iconColor);
        }

        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        // The mode indicators use the tint color.
        ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            repeatButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        timeText = (TextView) findViewById(R.id.time_total);
        if (timeText != null)
        {
            timeText.setTextColor(iconColor);
        }
    }

    /**
     * Cancelling the progress dialog cancels the lookup and removes the dialog so the next
     * showDialog(3) creates it fresh; nothing happens once the task has finished.
     */
    private DialogInterface.OnCancelListener longTaskCancelListener = new DialogInterface.OnCancelListener()
    {
        @Override
        public void onCancel(DialogInterface dialog)
        {
            if (pendingTask != null)
            {
                pendingTask.cancel(true);
                pendingTask = null;
                pendingItem = null;
                removeDialog(3);
            }
        }
    };

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.teltabex.bts.ringtones.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.teltabex.bts.ringtones.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * A null address counts as not different, so no lookup is started for it.
     */
    private boolean isDifferentFromLastBadHtml(String url)
    {
        return (url != null && !url.equals(lastBadHtml));
    }

    /**
     * Shows the info dialog for a live stream. The dialog work is posted to the main thread
     * because callers may run elsewhere, and the pending fields are cleared first so a later
     * cancel finds nothing to stop.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
    {
        pendingTask = null;
        pendingItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                public void run()
                {
                    removeDialog(3);

                    String shoutCastText = "";
                    // ShoutcastInfo.empty() is compared by reference, so only that exact empty
                    // instance is treated as no data.
                    if (info != null && info != ShoutcastInfo.empty())
                    {
                        String sep = System.getProperty("line.separator");
                        if (info.getStreamTitle().length() > 0)
                        {
                            trackInfoTitle = item.title + sep + sep + info.getStreamTitle();
                        }
                        else
                        {
                            trackInfoTitle = item.title;
                        }
                        // Builds one line each for server status, current and unique listeners,
                        // peak, maximum and bitrate, joined by the platform line separator.
                        shoutCastText = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                            + sep + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                            + sep + getString(R.string.metadata_peak_listeners, info.peakListeners)
                            + sep + getString(R.string.metadata_max_listeners, info.maxListeners)
                            + sep + getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutCastText;
                    // Stream info has no artist, album or year, so those sections are blanked and
                    // hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    isDifferentFromLastBadHtml(item.url);
                }
            });
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        SubMenu subMenu;
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null)
        {
            subMenu = menuItem.getSubMenu();
            if (subMenu != null)
            {
                Playlist.ShuffleMode pm = getShuffleMode();
                MenuItem item;
                if (pm == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    item = subMenu.findItem(R.id.shuffle_mode_off);
                }
                else
                {
                    item = subMenu.findItem(R.id.shuffle_mode_on);
                }
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null)
        {
            subMenu = menuItem.getSubMenu();
            if (subMenu != null)
            {
                Playlist.RepeatMode rm = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (rm)
                {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem item = subMenu.findItem(id);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * For id 2 it fills the info dialog, showing each section only when its text is non-empty. For
     * id 3 it starts the lookup that later opens id 2: stream info for live streams, and track
     * metadata from a bundled asset or from the URL for other tracks.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == 2) // track info
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView targetText;
                View heading;
                View line;
                TextView textView;

                targetText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (targetText != null)
                {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                    {
                        targetText.setText(trackInfoTitle);
                    }
                    else
                    {
                        targetText.setText(getString(R.string.track_has_no_title));
                    }
                }

                heading = trackInfoView.findViewById(R.id.artist_heading);
                line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // The saved scroll offset is applied after layout by posting to the scroll
                        // view, since scrolling before layout would have no content to move.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // Restore the saved scroll position once the view is laid out.
                            scrollView.post(new Runnable()
                            {
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3) // getting track info
        {
            if (pendingItem != null)
            {
                final AudioItem contextItem = pendingItem; // may be local or remote

                if (contextItem.playerType.isLiveStream())
                {
                    // Skipping the lookup for the address that last failed shows the dialog at
                    // once with empty stream info.
                    if (isDifferentFromLastBadHtml(contextItem.url))
                    {
                        pendingItem = contextItem;
                        ShoutcastMetadataTask task = new ShoutcastMetadataTask(new ShoutcastInfoListener()
                        {
                            @Override
                            public void onShoutcastInfoLoaded(ShoutcastInfo info)
                            {
                                showTrackInfo(contextItem, info);
                            }

                            @Override
                            public void onError(String url, int code)
                            {
                                // Only codes -1 and -3 record the address, so other errors allow a
                                // retry next time.
                                if (code == -1 || code == -3)
                                {
                                    // Remember the address so the lookup is skipped next time.
                                    lastBadHtml = url;
                                }
                            }
                        });
                        pendingTask = task;
                        task.execute(contextItem.url);
                    }
                    else
                    {
                        showTrackInfo(contextItem, ShoutcastInfo.empty());
                    }
                }
                else
                {
                    final AudioItem audioItem = contextItem;

                    pendingItem = audioItem;
                    // The listener posts to the main thread, removes the progress dialog and, when
                    // metadata came back, fills every field and shows dialog 2.
                    // TrackMetadata.none() or null closes the progress dialog without showing
                    // info.
                    TrackMetadataListener listener = new TrackMetadataListener()
                    {
                        public void onTrackMetadataLoaded(final TrackMetadata info)
                        {
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        removeDialog(3);
                                        if (info == null || info == TrackMetadata.none())
                                        {
                                            return;
                                        }
                                        String title = info.getTitle();
                                        // An empty metadata title falls back to the track's own
                                        // title.
                                        trackInfoTitle = title != null && title.length() > 0 ? title : audioItem.title;
                                        trackInfoAlbum = info.getAlbum();
                                        trackInfoArtist = info.getArtist();
                                        trackInfoYear = info.getYear();
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = audioItem.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    };

                    // Assets are read from the playlist's folder when it has one, for example
                    // "tones/a.mp3" for folder "tones" and URL "a.mp3".
                    if (audioItem.isAsset())
                    {
                        AssetMetadataTask task = new AssetMetadataTask(listener);
                        pendingTask = task;
                        try
                        {
                            String url = audioItem.url;
                            String folder = playlist.folder;
                            if (folder != null && !"".equals(folder))
                            {
                                url = folder + "/" + url;
                            }
                            task.execute(getAssets().openFd(url));
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        showTrackInfo(audioItem, ShoutcastInfo.empty());
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        StreamMetadataTask task = new StreamMetadataTask(listener);
                        pendingTask = task;
                        task.execute(audioItem.url);
                    }
                }
            }
            else
            {
                // Without a pending item the progress dialog is removed and a toast reports that
                // no info could be fetched.
                if (handler != null)
                {
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            removeDialog(3);
                            Toast.makeText(Audio504191.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        Playlist.RepeatMode repeatMode;
        Playlist.ShuffleMode shuffleMode;

        switch (item.getItemId())
        {
            // The share text prefers the service's live title, then the playlist's current item
            // through describeItem, then the app label.
            case R.id.share:
            {
                String desc = "";
                // Sharing prefers the service's live title, skipping the no-track placeholder, and
                // then the playlist's current item. The app label is the last fallback.
                if (audioService != null && audioService.hasTrack())
                {
                    String title = audioService.getCurrentTrackTitle();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                    {
                        desc = getString(R.string.listening_to, title);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasPublicUrl())
                    {
                        if (desc.length() > 0)
                        {
                            desc += " ";
                        }
                        desc += audioItem.url;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    AudioItem audioItem = playlist.getCurrentItem();
                    desc = describeItem(audioItem);
                }
                if (desc.length() == 0)
                {
                    desc = getString(R.string.listening_to, AppInfo.getLabel(this, appLabelId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, desc);
                startActivity(shareIntent);
                handled = true;
            }
            break;

            case R.id.goto_current_track:
                // Scrolls to the current track only when the service plays this list and has a
                // track; otherwise a toast says there is none.
                if (isPlayingCurrentPlaylist() && audioService.hasTrack())
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                else
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Saves the scroll position first, then re-expands the list from the resources with
            // the spinner running.
            case R.id.refresh:
                savePlaybackState();
                startPlaylistExpand();
                getEventName(); getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null)
                {
                    Intent i = new Intent(audioService.getStopAction(), null, Audio504191.this, audioService.getClass());
                    startService(i);
                }
                handled = true;
                break;
            // The shuffle items leave handled false, so the superclass also receives them after
            // the mode is set.
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat items act only when a playlist exists; without one they fall through to
                // the superclass.
                if (playlist != null)
                {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
        }
        if (!handled)
        {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * SEQUENTIAL shows the plain shuffle icon in tintColor; SHUFFLE keeps the current drawable and
     * colors it with iconColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            int color;
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = tintColor;
                    break;
                case SHUFFLE:
                    color = iconColor;
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF uses the repeat icon in tintColor, ONE_TRACK the repeat-one icon in iconColor, and
     * ALL_TRACKS the repeat icon; the last setColorFilter call decides the final color in every
     * case.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            int color;
            switch (repeatMode)
            {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = tintColor;
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = iconColor;
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeAttributes.resolveColor(this, R.attr.colorPrimary));
                    color = iconColor;
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Keeps share as a toolbar action when shareVisible, and keeps refresh only when
     * refreshNeeded, replaying a spinner request made before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareVisible)
        {
            // Always show the share action in the toolbar.
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshPending)
            {
                expandRefreshAction();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Ends with the base class's three-argument overload instead of the platform method.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Dialog 2 is the track info dialog, built once around trackInfoView; dialog 3 is the
     * indeterminate progress shown during a lookup. Content for both is set in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case 2: // track info
            {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                Dialog infoDialog = new android.support.v7.app.AlertDialog.Builder(this).
                    setTitle(R.string.track_info_dialog_title).
                    setView(trackInfoView).
                    setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int whichButton)
                        {
                            showingTrackInfo = false;
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    }).create();

                return infoDialog;
            }
            case 3: // getting track info
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(longTaskCancelListener);
                return progressDialog;
            }

            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Cancels any running lookup and drops the service reference before the superclass tears the
     * activity down.
     */
    @Override
    protected void onDestroy()
    {
        if (pendingTask != null)
        {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * The request code is the action type set in checkPermissionAndSetRingtone, and the track
     * comes from permissionRequestValue. A denial sets nothing, and the saved request is cleared
     * in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            // ringtone
            case 1:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneOrNotification(permissionRequestValue, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            // notification sound
            case 2:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneOrNotification(permissionRequestValue, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            // alarm sound
            case 3:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneOrNotification(permissionRequestValue, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        permissionRequestValue = -1;
    }


    /**
     * Code 50 is the return from the write settings screen. If the grant is now held, a complete
     * saved request resumes at the storage permission step; otherwise the request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case 50: // returned from the write settings screen
                if (canWriteSettings())
                {
                    if (permissionRequestCode != -1 && permissionRequestValue != -1)
                    {
                        checkPermissionAndSetRingtone(permissionRequestCode, permissionRequestValue);
                    }
                }
                else
                {
                    permissionRequestCode = -1;
                    permissionRequestValue = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        // Loads the banner again after the base class's delayed-load handling.
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }
}
