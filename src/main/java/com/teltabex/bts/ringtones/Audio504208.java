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

import java.io.File;
import java.io.IOException;

/**
 * Shows a list of audio tracks with player controls. Tracks can be played, shared,
 * or set as ringtone, notification sound or alarm sound.
 */
public class Audio504208 extends AndromoActivity 
  implements View.OnClickListener, PlaylistAdapter.TrackSelectionListener, PlaylistAdapter.TrackContextMenuListener
{
  /**
   * Resolves to "audio_event"; getEventName is the only code that returns it.
   */
  private static final String EVENT_NAME = "Audio".toLowerCase() + "_event";
  /**
   * Every load, save and expand request to Audio504208_PlaylistManager, and the reload intent
   * attached to download-and-play, names this file, so all of them work on one stored playlist.
   */
  private static final String PLAYLIST_FILENAME = "Audio504208_playlist.json";
  /**
   * Name given to the playlists built in onCreate and expandPlaylist, together with the class name
   * as their id.
   */
  private static final String PLAYLIST_NAME = "Audio504208/playlist_944213_671848_504208";
  /**
   * One day in milliseconds. onCreate and onRestart pass it as the maximum age to loadPlaylist,
   * while onCreate passes 0 instead when a track-info dialog or its fetch is being restored.
   */
  private static final long MS_PER_DAY = 86400000L;
  /**
   * Dialog ids for the managed-dialog calls: showDialog, removeDialog, onCreateDialog and
   * onPrepareDialog all switch on these two values.
   */
  private static final int DIALOG_SHOW_TRACK_INFO = 2;
  private static final int DIALOG_PROGRESS = 3;
  /**
   * Request code for the system write-settings screen; onActivityResult acts only on results that
   * carry it.
   */
  private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
  private static boolean skipPreviewAds = true;
  /**
   * Shared by all instances; isParentReachable asks it whether the parent activity can be reached.
   */
  private static AndromoActivity.ParentLookup parentLookup = new AndromoActivity.ParentLookup();
  // Intent extras
  public static final String AUTO_PLAY_TRACK = "AutoPlayTrack";
  // State Bundle tags
  static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
  /**
   * Saved-state keys: onSaveInstanceState writes each of these and onCreate reads each back, so a
   * rotation keeps the track-info dialog text, its scroll offset, a fetch still in progress, the
   * status line and the playlist flags.
   */
  static final String LAST_BAD_HTML_KEY = "LastBad7Html";
  static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
  static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
  static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
  static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
  static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
  static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
  static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
  static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
  /**
   * Lets a refresh animation that was requested before the options menu existed still start after
   * recreation, through onCreateOptionsMenu.
   */
  static final String START_PROGRESS_WHEN_READY_KEY = "StartProgressWhenActionReady";
  static final String REFRESH_ACTION_NEEDED_KEY = "NeedRefreshAction";
  static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";
  static final String STATUS_TEXT_KEY = "StatusText";
  // Request codes for user prompts for permission
  private static final int REQUEST_CODE_RINGTONE = 1;
  /**
   * These three codes serve twice: as permission request codes passed to requestPermissions, and
   * as the selector that requestStoragePermissionForSet and onRequestPermissionsResult map to the
   * ringtone, notification or alarm sound type.
   */
  private static final int REQUEST_CODE_NOTIFICATION = 2;
  private static final int REQUEST_CODE_ALARM = 3;
  /**
   * Set only in onToolbarSwatchReady, where it becomes the background of the music controls.
   */
  private int toolbarColor;
  /**
   * Text most recently passed to setTrackTitle, kept even when the title view is missing. It goes
   * into the saved state and is compared with the no_track string to decide whether service
   * updates may overwrite the title.
   */
  private String statusText;
  /**
   * Obtained from the binder in playerConnection; null before the first connection and after
   * onDestroy, so nearly every use checks it first.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  /**
   * Assigned from the bindService return value in onStart and again in onServiceConnected; onStop
   * unbinds the cache service only when it is true.
   */
  private boolean cacheServiceBound;
  private AudioCacheService audioCacheService;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private LocalBroadcastManager localBroadcastManager;
  /**
   * A fresh task is started on each cache-service connection and cancelled in onStop.
   */
  private CacheSyncTask cacheSyncTask;
  /**
   * Inflated once in onCreateDialog, filled each time in onPrepareDialog, and read in
   * onSaveInstanceState to capture the scroll position.
   */
  private View trackInfoView;
  /**
   * Scroll offset of the track-info dialog's scroll view; reset to 0 for each newly fetched track
   * and re-applied when the dialog is prepared after recreation.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Track whose info is being fetched. Set before the progress dialog is shown, cleared when a
   * result or a failure arrives, and saved as a Parcelable so a recreated activity knows a fetch
   * was running.
   */
  AudioItem pendingTrackInfoItem;
  /**
   * The running metadata task; the progress dialog's cancel listener and onDestroy cancel it, and
   * each completion path sets it back to null.
   */
  MetadataLoadTask trackInfoTask;
  /**
   * URL of the last stream whose Shoutcast lookup reported one of the two error codes handled in
   * onPrepareDialog; isNewBadHtml returns false for it, so a repeat request shows empty info
   * without a network fetch. Declared volatile since it is written from a task callback and read
   * elsewhere.
   */
  volatile String lastBadHtml;
  /**
   * True when the resource arrays describe a playlist that has to be expanded through
   * Audio504208_PlaylistManager; it chooses the load path in onCreate, the save in onStop and the
   * reload in onRestart.
   */
  private boolean playlistExpandable;
  /**
   * When true, the next onServiceConnected or refreshList that runs with a service and a playlist
   * plays track 0 and clears it; an explicit autoPlayTrackIndex takes precedence.
   */
  private boolean autoPlayPending;
  private boolean retainingInstance;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * Null until onCreateOptionsMenu keeps the refresh item; startRefreshAnimation and
   * stopRefreshAnimation expand and collapse its action view.
   */
  private MenuItem refreshMenuItem;
  /**
   * Remembers a refresh-animation request made while refreshMenuItem was still null, so
   * onCreateOptionsMenu can start the animation once the item exists.
   */
  private boolean startProgressWhenReady;
  /**
   * Decides in onCreateOptionsMenu whether the refresh item stays in the menu; set only for
   * expandable playlists.
   */
  private boolean needRefreshAction;
  /**
   * True while the track-info dialog is meant to be up; cleared by its OK and cancel handlers, and
   * consulted by onPrepareDialog and onSaveInstanceState.
   */
  boolean showingTrackInfo;
  private Playlist playlist;
  private AudioCacheApi cacheApi;
  private SeekBar progressBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * -1 until onCreate resolves it; used for the fallback share text built from the app label.
   */
  int appLabelId = -1;
  /**
   * Together with pendingTrackIndex, carries a set-sound request through the permission rationale,
   * the settings screen and the permission callback; -1 in both means nothing is pending.
   */
  private int pendingRequestCode = -1;
  private int pendingTrackIndex = -1;
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * One Toast is reused, so a new message replaces the text of the previous one.
   */
  private Toast toast = null;
  /**
   * Initial value only; applyThemeColor overwrites activeColor and derives inactiveColor from it.
   */
  private int activeColor = -536870913;
  private int inactiveColor = -536870913;
  private boolean serviceBound = false;
  private boolean serviceBindRequested = false;
  /**
   * These four flags gate both the context-menu entries offered in onCreateTrackContextMenu and
   * their handlers in onContextItemSelected.
   */
  private boolean ringtoneAllowed = true;
  private boolean notificationAllowed = true;
  private boolean alarmAllowed = true;
  private boolean shareAllowed = true;
  /**
   * When false, onCreateOptionsMenu removes the share action instead of showing it as an icon.
   */
  private boolean shareActionEnabled = true;
  /**
   * Flipped on each blinker run, so the current-time view alternates between visible and
   * invisible.
   */
  private boolean timeBlinkOn = false;
  /**
   * Created with the activity and used to post dialog changes from metadata-task callbacks back
   * onto the thread that created it.
   */
  private final Handler uiHandler = new Handler();
  private int displayRotation = -1;
  /**
   * Track index from the AUTO_PLAY_TRACK intent extra, -1 when absent; whichever of
   * onServiceConnected or refreshList runs with both a service and a playlist consumes it and
   * resets it to -1.
   */
  private int autoPlayTrackIndex = -1;

  /**
   * Connects the activity to AudioService. On connection it either adopts the service's playlist
   * object when it is the same list, or hands the local list to a service holding no tracks, then
   * performs any auto-play requested by the launching intent.
   */
  private ServiceConnection playerConnection = new ServiceConnection()
    {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder service)
      {
      // cast the IBinder and get AudioService instance
      ServiceBinder binder = (ServiceBinder) service;
      // audioService can still come out null here, which is why the steps below check it.
      audioService = (AudioService)binder.serviceRef.get();
      serviceBound = true;
      updatePlayerUi();
      // A service already paused on this playlist is shown with a blinking current time.
      if (audioService != null && isPlayingThisPlaylist()
        && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
        startTimeBlinker();
      if (playlist != null && audioService != null)
        {
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null && servicePlaylist.size() != 0)
          {
          // Adopting the service's own instance keeps the activity, the adapter and the service
          // working on one object, so index and playback-state changes are seen by all three.
          if (playlist.isSameAs(servicePlaylist))
            { // service playlist is already our list
            playlist = servicePlaylist;
            // Start position 0 and auto-start off mean that adopting or handing over the list does
            // not by itself start a track.
            audioService.startPosition = 0;
            audioService.setAutoStart(false);
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
              adapter.setPlaylist(servicePlaylist);
            }
          }
        else
          { // service playlist is empty - use local playlist instead
          // Reached when the service has no tracks. A service holding a different non-empty list
          // keeps it; the local list reaches it later through playTrackAt or the play button.
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          audioService.setAutoStart(false);
          }
        // The explicit index wins over autoPlayPending; both are cleared so the auto-play happens
        // only once per launch.
        if (autoPlayTrackIndex >= 0)
          {
          playTrackAt(autoPlayTrackIndex);
          autoPlayTrackIndex = -1;
          autoPlayPending = false;
          }
        else if (autoPlayPending)
          {
          playTrackAt(0);
          autoPlayPending = false;
          }
        }
      // Redraws the shuffle and repeat icons after connecting, since getShuffleMode and
      // getRepeatMode can fall back to the service's modes.
      updateModeIndicators();
      }

    @Override
    public final void onServiceDisconnected(ComponentName name)
      {
      // Only the flag is cleared; audioService keeps its last reference and serviceBindRequested
      // stays set, so onStart does not bind again until onStop has unbound.
      serviceBound = false;
      }
    };
  /**
   * Connects to AudioCacheService; each connection consolidates the cache files and launches a
   * CacheSyncTask that reconciles cache states with the current playlist.
   */
  private ServiceConnection cacheConnection = new ServiceConnection()
    {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder service)
      {
      // cast the IBinder and get AudioCacheService instance
      ServiceBinder binder = (ServiceBinder) service;
      audioCacheService = (AudioCacheService)binder.serviceRef.get();
      cacheServiceBound = true;
      // The cache is switched to the shared file before the activity-specific file is passed to
      // mergeAndDelete.
      audioCacheService.changeCache("audio_cache.dat");
      audioCacheService.mergeAndDelete("Audio504208_cache.dat");
      // The activity reference has to be set before execute, because doInBackground reads every
      // field through it.
      cacheSyncTask = new CacheSyncTask();
      cacheSyncTask.activity = Audio504208.this;
      cacheSyncTask.execute();
      }

    @Override
    public final void onServiceDisconnected(ComponentName name)
      {
      // Once this flag is false, the next onStart binds the cache service again.
      cacheServiceBound = false;
      // The cache API reference is dropped together with the cache service.
      cacheApi = null;
      }
    };
  /**
   * Runs each time DelayedBlinker fires while playback is paused; startTimeBlinker and
   * stopTimeBlink drive it, and stopTimeBlink forces the view visible again afterwards.
   */
  private DelayedBlinker timeBlinker = new DelayedBlinker(new Runnable()
    {
    @Override
    public final void run()
      { // blinks the current time while playback is paused
      if (currentTimeView != null)
        {
        if (timeBlinkOn)
          currentTimeView.setVisibility(View.VISIBLE);
        else
          currentTimeView.setVisibility(View.INVISIBLE);
        timeBlinkOn = !timeBlinkOn;
        }
      }
    });
  /**
   * Polls the service position once a second while it plays. It reposts itself only while
   * isPlaying is true, so pausing or stopping ends the loop, and updatePlayerUi starts it again.
   */
  private Runnable progressUpdater = new Runnable()
    {
    @Override
    public final void run()
      {
      if (audioService != null && progressBar != null)
        {
        int playerProgress = audioService.getPosition();
        // A position of -1 means the service has none; the time text then reads 0:00.
        if (playerProgress != -1)
          {
          progressBar.setProgress(playerProgress);
          setCurrentTimeText(formatTime(playerProgress));
          }
        else
          {
          progressBar.setProgress(playerProgress);
          setCurrentTimeText("0:00");
          }
        if (audioService.isPlaying())
          progressBar.postDelayed(progressUpdater, 1000L);
        }
      }
    };

  /**
   * Builds the share text for one track. Example: title "Song", album "Disc", no artist and year
   * "1999" give "Song (Disc, 1999)", followed by a space and the URL when hasPublicUrl is true.
   * Without a title the URL alone is used and not appended a second time; a null item yields the
   * format string around an empty message.
   */
  private String describeItem(AudioItem playableItem)
    {
    String message = "";
    boolean appendUrl = false;
    if (playableItem != null)
      {
      String title = playableItem.title;
      if (title != null && title.length() > 0)
        {
        String album = playableItem.album;
        String artist = playableItem.artist;
        String year = playableItem.year;
        boolean gotAlbum = (album != null && album.length() > 0);
        boolean gotArtist = (artist != null && artist.length() > 0);
        boolean gotYear = (year != null && year.length() > 0);
        // Only fields that are non-null and non-empty go inside the parentheses, separated by ",
        // "; with none of them the title stays bare.
        if (gotAlbum || gotArtist || gotYear)
          {
          title += " (";
          if (gotAlbum)
            {
            title += album;
            if (gotArtist)
              title += ", " + artist;
            if (gotYear)
              title += ", " + year;
            }
          else if (gotArtist)
            {
            title += artist;
            if (gotYear)
              title += ", " + year;
            }
          else if (gotYear)
            title += year;
          title += ")";
          }
        message = title;
        // The URL is appended only for a titled item whose URL is public.
        appendUrl = playableItem.hasPublicUrl();
        }
      else
        {
        String uri = playableItem.url;
        if (uri != null && uri.length() > 0)
          message = playableItem.url;
        }
      if (appendUrl)
        {
        if (message.length() > 0)
          message += " ";
        message += playableItem.url;
        }
      }
    // The result is always wrapped in the listening_to format string.
    return getString(R.string.listening_to, message);
    }

  /**
   * Records the request in the pending fields first, because the rationale dialog and
   * onRequestPermissionsResult read them later. If WRITE_EXTERNAL_STORAGE is already granted the
   * sound is set at once and the pending fields cleared; otherwise the user gets a rationale
   * dialog or directly the system prompt, whose answer arrives in onRequestPermissionsResult.
   */
  private void requestStoragePermissionForSet(int requestCode, int id)
    {
    pendingRequestCode = requestCode;
    pendingTrackIndex = id;
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
      != PackageManager.PERMISSION_GRANTED)
      {
      // Permission is not granted
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
        Manifest.permission.WRITE_EXTERNAL_STORAGE))
        {
        // Show an explanation to the user; after the user sees it,
        // the permission is requested again.
        showConfirmDialog(getString(R.string.file_save_permission_request),
          new DialogInterface.OnClickListener()
            {
            @Override
            public final void onClick(DialogInterface dialog, int which)
              {
              // showConfirmDialog routes both OK and Cancel to this listener, so the button code
              // decides whether to ask again or drop the request.
              switch(which)
                {
                case DialogInterface.BUTTON_POSITIVE:
                  // The pending code is reused so onRequestPermissionsResult can map the answer
                  // back to the sound type and the track saved above.
                  ActivityCompat.requestPermissions(
                    Audio504208.this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    pendingRequestCode);
                  break;
                default:
                  pendingRequestCode = -1;
                  pendingTrackIndex = -1;
                  break;
                }
              }
            },
            new DialogInterface.OnCancelListener()
            {
            @Override
            public final void onCancel(DialogInterface dialog)
              {
              pendingRequestCode = -1;
              pendingTrackIndex = -1;
              }
            });
        }
      else
        {
        // No explanation needed, we can request the permission.
        ActivityCompat.requestPermissions(this,
          new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
          requestCode);
        }
      }
    else
      { // have permission now, so go ahead and set the requested sound type
      // Any other code sets nothing but still clears the pending request below.
      switch(requestCode)
        {
      case REQUEST_CODE_RINGTONE:
        setAsSound(id, RingtoneManager.TYPE_RINGTONE);
        break;
      case REQUEST_CODE_NOTIFICATION:
        setAsSound(id, RingtoneManager.TYPE_NOTIFICATION);
        break;
      case REQUEST_CODE_ALARM:
        setAsSound(id, RingtoneManager.TYPE_ALARM);
        break;
      default:
        break;
        }
      pendingRequestCode = -1;
      pendingTrackIndex = -1;
      }
    }

  /**
   * Asks Audio504208_PlaylistManager to load the stored playlist file with maxAgeMillis as maximum
   * age. The reply comes as a local broadcast: PLAYLIST_LOADED installs the list,
   * PLAYLIST_NOT_LOADED triggers expandPlaylist.
   */
  private void loadPlaylist(long maxAgeMillis)
    {
    Intent loadIntent = 
      new Intent("com.teltabex.bts.ringtones.Audio504208.PlaylistManager.action.LOAD", null,
        this, Audio504208_PlaylistManager.class);
    loadIntent.putExtra("com.teltabex.bts.ringtones.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    loadIntent.putExtra("com.teltabex.bts.ringtones.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(loadIntent);
    }

  /**
   * Fills the track-info fields for a live stream. With info, stream title "Now" under item title
   * "Radio" gives "Radio", two line separators, then "Now", and the info text lists status,
   * current and unique listeners, peak, maximum and bitrate on separate lines. Artist, album and
   * year are always cleared.
   */
  private void setTrackInfoFromShoutcast(AudioItem item, ShoutcastInfo info)
    {
    String text;
    // Compared by identity, not equals, with the value returned by ShoutcastInfo.empty().
    if (info != null && info != ShoutcastInfo.empty())
      {
      String sep = System.getProperty("line.separator");
      trackInfoTitle = info.getStreamTitle().length() > 0
        ? item.title + sep + sep + info.getStreamTitle() : item.title;
      text = 
        getString(info.status != 0 
          ? R.string.metadata_status_online : R.string.metadata_status_offline)
          + sep + 
          getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
          + sep +
          getString(R.string.metadata_peak_listeners, info.peakListeners)
          + sep +
          getString(R.string.metadata_max_listeners, info.maxListeners)
          + sep +
          getString(R.string.metadata_bitrate, info.bitrate);
      }
    else
      {
      trackInfoTitle = item.title;
      text = "";
      }
    trackInfoShoutcast = text;
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
    }

  /**
   * Clears the task and pending item first, so a state save from here on no longer records a
   * running fetch, then posts the dialog switch to uiHandler because the listener may call from
   * another thread.
   */
  private void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
    {
    trackInfoTask = null;
    pendingTrackInfoItem = null;
    if (uiHandler != null)
      {
      uiHandler.post(new Runnable()
        {
        @Override
        public final void run()
          { // need to remove dialog on UI thread
          removeDialog(DIALOG_PROGRESS);
          setTrackInfoFromShoutcast(item, info);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(DIALOG_SHOW_TRACK_INFO);
          isNewBadHtml(item.url);
          }
        });
      }
    }

  /**
   * SHUFFLE keeps the current drawable and tints it active; SEQUENTIAL resets the drawable and
   * tints it inactive; any other value does the same as SEQUENTIAL but returns early.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
    ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null)
      {
      int colorFilter;
      switch (mode)
        {
      case SEQUENTIAL:
        shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        colorFilter = inactiveColor;
        break;
      case SHUFFLE:
        colorFilter = activeColor;
        break;
      default:
        shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        return;
        }
      shuffleButton.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
      }
    }

  /**
   * Applies the mode to the local playlist and to the service's playlist, saves it and optionally
   * shows a toast. The service copy is shuffled only when there is no local playlist or it shares
   * no tracks with the local one. The saved PLAYLIST_MODE value is what getShuffleMode reads back.
   */
  private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
    if (playlist != null)
      {
      playlist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE)
        playlist.shuffle();
      }
    Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
    if (servicePlaylist != null)
      {
      servicePlaylist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE 
        && (playlist == null || !servicePlaylist.sharesTracksWith(playlist)))
        servicePlaylist.shuffle();
      }
    // update UI
    updateShuffleIndicator(mode);
    // save to shared prefs
    SharedPreferences prefs = getPreferences();
    if (prefs != null)
      {
      SharedPreferences.Editor prefsEditor = prefs.edit();
      if (prefsEditor != null)
        {
        prefsEditor.putString("PLAYLIST_MODE", mode.name());
        // commit writes the preference file before returning.
        prefsEditor.commit();
        }
      }
    // give feedback
    if (message != null && message.length() > 0)
      showToast(message);
    }

  private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
    ImageView repeatImage = (ImageView)findViewById(R.id.indicator_repeat);
    if (repeatImage != null)
      {
      int colorFilter;
      switch(mode)
        {
      case OFF:
        repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        colorFilter = inactiveColor;
        break;
      case ONE_TRACK:
        repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
        colorFilter = activeColor;
        break;
      case ALL_TRACKS:
        repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        repeatImage.setColorFilter(ThemeAttributes.resolveColor(this, R.attr.colorPrimary));
        colorFilter = activeColor;
        break;
      default:
        repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        repeatImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        return;
        }
      repeatImage.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
      }
    }

  /**
   * Sends the mode to the service first, then to the local playlist, the indicator, the
   * REPEAT_MODE preference read by getRepeatMode, and an optional toast; options-menu callers pass
   * null and so show no toast.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
    // pass to player
    if (audioService != null)
      audioService.setRepeatMode(mode);
    if (playlist != null)
      playlist.repeatMode = mode;
    // update UI
    updateRepeatIndicator(mode);
    // save to shared prefs
    SharedPreferences prefs = getPreferences();
    if (prefs != null)
      {
      SharedPreferences.Editor prefsEditor = prefs.edit();
      if (prefsEditor != null)
        {
        prefsEditor.putString("REPEAT_MODE", mode.name());
        prefsEditor.commit();
        }
      }
    // give feedback
    if (message != null && message.length() > 0)
      showToast(message);
    }

  /**
   * Both buttons share one click listener; dismissing with back or an outside touch goes to the
   * cancel listener instead.
   */
  private void showConfirmDialog(String message,
    DialogInterface.OnClickListener l,  DialogInterface.OnCancelListener c)
    {
    new AlertDialog.Builder(this)
      .setMessage(message)
      .setPositiveButton(android.R.string.ok, l)
      .setNegativeButton(android.R.string.cancel, l)
      .setOnCancelListener(c)
      .create()
      .show();
    }

  /**
   * Pause is shown only while this activity's playlist is playing; otherwise play is shown, so
   * exactly one of the two is visible. The views are looked up lazily and cached in their fields.
   */
  private void updatePlayPauseButtons(boolean isPlaying)
    {
    boolean isPlayingThis = isPlaying && isPlayingThisPlaylist();
    if (playButton == null)
      playButton = (ImageButton)findViewById(R.id.play);
    if (playButton != null)
      {
      if (isPlayingThis)
        playButton.setVisibility(View.GONE);
      else
        playButton.setVisibility(View.VISIBLE);
      }
    if (pauseButton == null)
      pauseButton = (ImageButton)findViewById(R.id.pause);
    if (pauseButton != null)
      {
      if (isPlayingThis)
        pauseButton.setVisibility(View.VISIBLE);
      else
        pauseButton.setVisibility(View.GONE);
      }
    }

  /**
   * False without a bound cache service or with a null or empty name; otherwise checks the file at
   * the path the cache service gives for it.
   */
  private boolean cacheFileExists(String fileName)
    {
    return audioCacheService != null && fileName != null && fileName.length() > 0
      && new File(audioCacheService.getFilePath(fileName)).exists();
    }

  /**
   * True for any non-null URL other than the last one that failed; a null URL gives false.
   */
  private boolean isNewBadHtml(String url)
    {
    return url != null && !url.equals(lastBadHtml);
    }

  private static String formatTime(int millis)
    {
    return TimeFormatter.format(millis);
    }

  /**
   * Explains the need and, on OK, opens the system screen where the user can let this package
   * modify system settings. The answer comes back through onActivityResult, which continues with
   * the storage permission using the pending fields; Cancel or dismissal drops the request.
   */
  private void requestWriteSettingsForSet(int requestCode, int id)
    {
    pendingRequestCode = requestCode;
    pendingTrackIndex = id;
    showConfirmDialog(getString(R.string.write_settings_permission_request),
      new DialogInterface.OnClickListener()
      {
      @Override
      public final void onClick(DialogInterface dialog, int which)
        {
        switch(which)
          {
        case DialogInterface.BUTTON_POSITIVE:
          //
          // Launch settings screen for user to turn on system write
          // settings permission for this app
          //
          Intent permissionIntent =
            new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
          permissionIntent.setData(Uri.parse("package:com.teltabex.bts.ringtones"));
          startActivityForResult(permissionIntent, REQUEST_CODE_WRITE_SETTINGS);
          break;
        default:
          pendingRequestCode = -1;
          pendingTrackIndex = -1;
          break;
          }
        }
      },
      new DialogInterface.OnCancelListener()
        {
      @Override
      public final void onCancel(DialogInterface dialog)
        {
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
        }
      });
    }

  /**
   * Matches a newly loaded playlist against the one the service is playing and
   * hands it to the service.
   */
  private void syncWithServicePlaylist(Playlist loaded)
    {
    // Nothing happens without a service or a loaded list.
    if (audioService == null || loaded == null)
      return;
    Playlist servicePlaylist = audioService.getPlaylist();
    if (servicePlaylist != null)
      {
      Playlist.prepareComparison();
      // A service playing an unrelated list keeps it: the method returns before setPlaylist when
      // the service list neither matches the activity's nor isSameAs the loaded one.
      if (!servicePlaylist.matches(playlist))
        {
        if (!servicePlaylist.isSameAs(loaded))
          return;
        // Example: the service plays URL u but index 4 of its list holds another item; if
        // loaded.indexOf(item) is -1 and loaded.indexOf(u) is 2, the loaded list's current index
        // becomes 2. An index of -1 leaves the loaded list's index unchanged.
        int currentTrackIndex = servicePlaylist.getCurrentIndex();
        if (currentTrackIndex == -1 || !AudioItem.isSame(servicePlaylist.getItem(currentTrackIndex), 
          audioService.getCurrentItem()))
          {
          AudioItem currentItem = audioService.getCurrentItem();
          if (currentItem != null)
            {
            currentTrackIndex = loaded.indexOf(currentItem);
            if (currentTrackIndex == -1)
              currentTrackIndex = loaded.indexOf(currentItem.url);
            }
          else
            currentTrackIndex = -1;
          }
        if (loaded.isValidIndex(currentTrackIndex))
          loaded.setCurrentIndex(currentTrackIndex);
        }
      // Runs whenever the service had a playlist, matched or not.
      loaded.playbackState = audioService.getPlaybackState();
      }
    // Also reached when the service had no playlist at all.
    audioService.setPlaylist(loaded);
    audioService.startPosition = 0;
    }

  /**
   * Show toast message
   * @param msg message to show
   */
  private void showToast(String msg)
    {
    // Null or empty messages are ignored.
    if (msg == null || msg.length() == 0)
      return;
    if (toast == null)
      toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
    if (toast != null)
      {
      toast.setText(msg);
      toast.show();
      }
    }

  /**
   * wantColor -1 asks for the toolbar theme's color; if no toolbar theme resolves, activeColor
   * keeps its previous value. inactiveColor becomes the theme's tint of activeColor, or
   * activeColor itself. Transport buttons, title and times get the active color, while shuffle and
   * repeat start inactive until their indicators are updated.
   */
  private void applyThemeColor(int wantColor)
    {
    if (wantColor == -1)
      {
      int toolbarTheme = ThemeAttributes.resolveThemeId(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0)
        {
        wantColor = ThemeAttributes.resolveColorFromTheme(ThemeAttributes.resolveTheme(this, toolbarTheme));
        activeColor = wantColor;
        }
      }
    else
      activeColor = wantColor;
    inactiveColor = activeColor;
    int toolbarTheme = ThemeAttributes.resolveThemeId(this, R.attr.toolbar_theme);
    if (toolbarTheme != 0)
      inactiveColor = 
        ThemeAttributes.resolveTintColor(ThemeAttributes.resolveTheme(this, toolbarTheme), 
          activeColor);
    ImageView playImage = (ImageView)findViewById(R.id.play);
    if (playImage != null)
      {
      playImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
      }
    ImageView pauseImage = (ImageView)findViewById(R.id.pause);
    if (pauseImage != null)
      {
      pauseImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
      }
    TextView titleView = (TextView)findViewById(R.id.track_title);
    if (titleView != null)
      {
      titleView.setTextColor(activeColor);
      }
    TextView currentView = (TextView)findViewById(R.id.time_current);
    if (currentView != null)
      {
      currentView.setTextColor(activeColor);
      }
    ImageView prevImage = (ImageView)findViewById(R.id.prev);
    if (prevImage != null)
      {
      prevImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
      }
    ImageView nextImage = (ImageView)findViewById(R.id.next);
    if (nextImage != null)
      {
      nextImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
      }
    ImageView shuffleImage = (ImageView)findViewById(R.id.indicator_shuffle);
    if (shuffleImage != null)
      shuffleImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    ImageView repeatImage = (ImageView)findViewById(R.id.indicator_repeat);
    if (repeatImage != null)
      repeatImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);   
    TextView totalView = (TextView)findViewById(R.id.time_total);
    if (totalView != null)
      {
      totalView.setTextColor(activeColor);
      }
    }

  /**
   * Checks in this order, each failure showing a toast and returning: external storage mounted, a
   * playlist, a valid index, not a live stream, and telephony when a ringtone is wanted.
   * SetRingtoneService then gets the item, the playlist folder and the type, and reports back by
   * local broadcast to SetRingtoneReceiver.
   */
  private void setAsSound(int id, int type)
    {
    String state = Environment.getExternalStorageState();
    if (!Environment.MEDIA_MOUNTED.equals(state))
      {
      Toast.makeText(this,
        getString(R.string.unable_to_set_no_external_storage, 
          getSoundTypeLabel(type)),
        Toast.LENGTH_LONG).show();
      return;
      }
    if (playlist == null)
      {
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
      }
    AudioItem audioItem = playlist.isValidIndex(id) ? playlist.getItem(id) : null;
    if (audioItem == null)
      {
      Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
      return;
      }
    if (audioItem.playerType.isLiveStream())
      {
      Toast.makeText(this, 
        getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(type)),
        Toast.LENGTH_LONG).show();
      return;
      }
    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
      {
      Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
        Toast.LENGTH_LONG).show();
      return;
      }
    Intent intent = new Intent(this, SetRingtoneService.class);
    intent.putExtra("com.teltabex.bts.ringtones.SetRingtoneService.AUDIO_ITEM", audioItem);
    intent.putExtra("com.teltabex.bts.ringtones.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
    intent.putExtra("com.teltabex.bts.ringtones.SetRingtoneService.RINGTONE_TYPE", type);
    startService(intent);
    }

  /**
   * Looks the view up once and caches it; onStop does not clear this cache.
   */
  private void setTotalTimeText(String timeString)
    {
    if (totalTimeView == null)
      totalTimeView = (TextView)findViewById(R.id.time_total);
    if (totalTimeView != null)
      totalTimeView.setText(timeString);
    }

  /**
   * Marks the index current, then reads the item from the adapter, so without an adapter or a
   * service nothing plays. The service receives the whole playlist and a play intent with the
   * index; when not yet bound it is bound and the UI refreshes on connection, otherwise at once.
   */
  private void playTrackAt(int trackIndex)
    {
    if (playlist != null)
      playlist.setCurrentIndex(trackIndex);
    
    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
    if (item != null && audioService != null)
      {
      audioService.setPlaylist(playlist);
      audioService.startPosition = 0;
      audioService.setAutoStart(false);
      Intent playIntent = new Intent(audioService.getPlayAction(), null, 
        this, audioService.getClass());
      playIntent.putExtra("com.teltabex.bts.ringtones.extra.TRACK_INDEX", trackIndex);
      startService(playIntent);
      // Forgetting the title view makes updatePlayerUi take the title from the service for the new
      // track.
      trackTitleView = null;
      if (!serviceBound)
        {
        serviceBindRequested = true;
        bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
      else
        updatePlayerUi();
      } 
    }

  private void setCurrentTimeText(String timeString)
    {
    if (currentTimeView == null)
      currentTimeView = (TextView)findViewById(R.id.time_current);
    if (currentTimeView != null)
      currentTimeView.setText(timeString);
    }

  private static String getEventName()
    {
    return EVENT_NAME;
    }

  /**
   * Only the three RingtoneManager types have labels; any other throws IllegalArgumentException,
   * and setAsSound's callers pass only those three.
   */
  private String getSoundTypeLabel(int type)
    {
    int labelId;
    switch(type)
      {
    case RingtoneManager.TYPE_RINGTONE:
      labelId = R.string.ringtone;
      break;
    case RingtoneManager.TYPE_NOTIFICATION:
      labelId = R.string.notification_sound;
      break;
    case RingtoneManager.TYPE_ALARM:
      labelId = R.string.alarm_sound;
      break;
    default:
      throw new IllegalArgumentException("Invalid type: " + type);
      }
    return getString(labelId);
    }

  /**
   * statusText is updated even when the view is missing, so the text still reaches the saved
   * state.
   */
  private void setTrackTitle(String title)
    {
    statusText = title;
    if (trackTitleView == null)
      trackTitleView = (TextView)findViewById(R.id.track_title);
    if (trackTitleView != null)
      trackTitleView.setText(title);
    }

  /**
   * Installs a playlist built from only the name, saved modes and id as the manager's current
   * playlist before sending EXPAND with the track resource arrays and the file to save to. The
   * manager's PLAYLIST_EXPANDED broadcast installs the result and stops the refresh animation
   * started here.
   */
  private void expandPlaylist()
    {
    Intent expandIntent = 
      new Intent("com.teltabex.bts.ringtones.Audio504208.PlaylistManager.action.EXPAND", null, 
        getApplicationContext(), Audio504208_PlaylistManager.class);
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    builder.name = PLAYLIST_NAME;
    builder.loadSource = Playlist.LoadSource.AUTOMATIC;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = getRepeatMode();
    builder.id = getClass().getName();
    Audio504208_PlaylistManager.setCurrentPlaylist(builder.build());
    expandIntent.putExtra("com.teltabex.bts.ringtones.PlaylistManager.extra.FILES_RES_ID", 
      R.array.Audio504208_track_files);
    expandIntent.putExtra("com.teltabex.bts.ringtones.PlaylistManager.extra.TITLES_RES_ID", 
      R.array.Audio504208_track_titles);
    expandIntent.putExtra("com.teltabex.bts.ringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 
      R.array.Audio504208_track_descriptions);
    expandIntent.putExtra("com.teltabex.bts.ringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID", 
      R.array.Audio504208_track_types);
    expandIntent.putExtra("com.teltabex.bts.ringtones.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    expandIntent.putExtra("com.teltabex.bts.ringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(expandIntent);
    startRefreshAnimation();
    }

  /**
   * Creates the adapter on first use and afterwards swaps its playlist, then scrolls to the row
   * stored by savePlaybackState, or row 0 when none is stored. Auto-play runs only when the
   * service is stopped, or paused on a different list: && binds tighter than ||, so a playing
   * service is never interrupted.
   */
  private void refreshList()
    {
    if (recyclerView == null)
      return;
    if (recyclerView.getAdapter() == null)
      {
      PlaylistAdapter adapter =
          new PlaylistAdapter(this, this,
            this, playlist, R.layout.audio_list_row_audio504208);
      recyclerView.setAdapter(adapter);
      }
    else
      {
      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      if (adapter != null)
        adapter.setPlaylist(playlist);
      }
    SharedPreferences state = getPreferences(MODE_PRIVATE);
    if (state != null)
      {
      int listIndex = state.getInt("listIndex", 0);
      if (layoutManager != null)
        layoutManager.scrollToPosition(listIndex);
      }
    if (playlist != null && audioService != null)
      {
      boolean sameAsService = false;
      // Example: launched with AUTO_PLAY_TRACK 3 while the service is paused on another list,
      // track 3 plays. The index is cleared even when nothing played.
      if (autoPlayTrackIndex >= 0)
        {
        sameAsService = playlist.isSameAs(audioService.getPlaylist());
        if (audioService.isStopped() 
          || audioService.isPaused() 
            && !sameAsService)
          playTrackAt(autoPlayTrackIndex);
        autoPlayTrackIndex = -1;
        }
      else if (autoPlayPending)
        {
        sameAsService = playlist.isSameAs(audioService.getPlaylist());
        if (audioService.isStopped()
          || audioService.isPaused() 
            && !sameAsService)
          playTrackAt(0);
        }
      // Cleared only when both a playlist and a service exist; otherwise the request waits for
      // onServiceConnected.
      autoPlayPending = false;
      }
    }

  /**
   * @return shared preferences holding the shuffle and repeat modes
   */
  private SharedPreferences getPreferences()
    {
    // This named file holds the shuffle and repeat modes; the list position and playback state go
    // to the activity's own getPreferences(MODE_PRIVATE) file instead.
    return getSharedPreferences("com.teltabex.bts.ringtones.AudioActivity",
      MODE_PRIVATE);
    }

  /**
   * Reads REPEAT_MODE, defaulting to OFF when absent; an unknown stored name makes valueOf throw.
   * The playlist, service and OFF fallbacks are reached only when no preferences object is
   * returned.
   */
  private Playlist.RepeatMode getRepeatMode()
    {
    SharedPreferences prefs = getPreferences();
    Playlist.RepeatMode mode = 
      prefs != null ? (Playlist.RepeatMode.valueOf(
        prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))) : null;
    if (mode == null)
      {
      if (playlist != null)
        mode = playlist.repeatMode;
      else if (audioService != null)
        mode = audioService.getRepeatMode();
      else
        mode = Playlist.RepeatMode.OFF;
      }
    return mode;
    }

  /**
   * Same as getRepeatMode, for PLAYLIST_MODE with SEQUENTIAL as default.
   */
  private Playlist.ShuffleMode getShuffleMode()
    {
    SharedPreferences prefs = getPreferences();
    Playlist.ShuffleMode mode =
      prefs != null ? (Playlist.ShuffleMode.valueOf(
        prefs.getString("PLAYLIST_MODE", 
          Playlist.ShuffleMode.SEQUENTIAL.name()))) : null;
    if (mode == null)
      {
      if (playlist != null)
        mode = playlist.shuffleMode;
      else if (audioService != null)
        mode = audioService.getShuffleMode();
      else
        mode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    return mode;
    }

  /**
   * Stores the first fully visible row, or 0 when none is, for refreshList, plus the playlist's
   * playback-state name and current index.
   */
  private void savePlaybackState()
    {
    if (layoutManager == null)
      return;
    int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
    if (listIndex == RecyclerView.NO_POSITION)
      listIndex = 0;
    SharedPreferences state = getPreferences(MODE_PRIVATE);
    if (state == null)
      return;
    SharedPreferences.Editor editor = state.edit();
    if (editor == null)
      return;
    editor.putInt("listIndex", listIndex);
    if (playlist != null)
      {
      editor.putString("playerState", playlist.playbackState.name());
      editor.putInt("currentTrack", playlist.getCurrentIndex());
      }
    editor.commit();
    }

  /**
   * "This playlist" means the local playlist isSameAs the service's; false before the service
   * connects or without a playlist.
   */
  private boolean isPlayingThisPlaylist()
    {
    return audioService != null 
      && playlist != null
      && playlist.isSameAs(audioService.getPlaylist());
    }

  /**
   * Below Android M apps can write settings without this grant, so the check is true there.
   */
  private boolean canWriteSettings()
    {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
      return Settings.System.canWrite(this);
    return true;
    }

  /**
   * A missing TelephonyManager counts as telephony; only PHONE_TYPE_NONE hides the ringtone option
   * and blocks setting one.
   */
  private boolean hasTelephony()
    {
    TelephonyManager telephonyManager =
      (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    return telephonyManager == null 
      || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

  /**
   * Without the menu item yet, the request is kept in startProgressWhenReady and replayed by
   * onCreateOptionsMenu.
   */
  private void startRefreshAnimation()
    {
    if (refreshMenuItem != null)
      {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      startProgressWhenReady = false;
      }
    else
      startProgressWhenReady = true;
    }

  /**
   * Zeroes the bar and the time text; the Stopped broadcast uses it.
   */
  private void resetProgress()
    {
    if (progressBar == null)
      progressBar = (SeekBar)findViewById(R.id.seekbar);
    if (progressBar != null)
      progressBar.setProgress(0);
    setCurrentTimeText("0:00");
    }

  /**
   * Also drops a request that was still waiting for the menu.
   */
  private void stopRefreshAnimation()
    {
    if (refreshMenuItem != null)
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    startProgressWhenReady = false;
    }

  /**
   * Updates player UI after player is bound to page. Sets up
   * progress slider and play/pause buttons.
   */
  private void updatePlayerUi()
    {
    // With the service playing this playlist, sets the seek range to the duration, the times and
    // the title, starts polling while playing and installs a seek listener. Otherwise disables the
    // bar, resets both times, sets the no_track title, stops blinking and redraws the list. Called
    // on connection, state changes, loads and in onStart.
    progressBar = (SeekBar) findViewById(R.id.seekbar);
    if (progressBar == null)
      return;
    if (audioService != null && isPlayingThisPlaylist())
      {
      progressBar.setEnabled(true);
      if (audioService.hasTrack())
        {
        progressBar.setMax(audioService.getDuration());
        // The title is taken from the service only when the view was forgotten, nothing has been
        // shown yet, or the no_track text is showing; other text set through setTrackTitle is
        // kept.
        if (trackTitleView == null || statusText == null 
          || statusText.equals(getString(R.string.no_track)))
          setTrackTitle(audioService.getCurrentTrackTitle());
        int playerProgress = audioService.getPosition();
        String timeString;
        if (playerProgress != -1)
          {
          progressBar.setProgress(playerProgress);
          timeString = TimeFormatter.format(playerProgress);
          }
        else
          {
          progressBar.setProgress(0);
          timeString = "0:00";
          }
        setCurrentTimeText(timeString);
        int duration = audioService.getDuration();
        setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
        if (audioService.isPlaying())
          progressBar.postDelayed(progressUpdater, 1000L);
        }
      else
        progressBar.setProgress(0);
      // A listener is installed on every call, replacing the previous one.
      progressBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener()
        {
        @Override
        public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
          {
          // Only user drags seek, and only on this playlist; the time text follows the thumb
          // either way.
          if (fromUser && audioService != null)
            {
            if (isPlayingThisPlaylist())
              audioService.seekTo(progress);
            setCurrentTimeText(formatTime(progress));
            }
          }
        @Override
        public final void onStartTrackingTouch(SeekBar seekBar)
          {
          }
        @Override
        public final void onStopTrackingTouch(SeekBar seekBar)
          {
          }
        } );
      updatePlayPauseButtons(audioService.isPlaying());
      }
    else
      {
      progressBar.setEnabled(false);
      progressBar.setProgress(0);
      updatePlayPauseButtons(false);
      setCurrentTimeText("0:00");
      setTotalTimeText("0:00");
      setTrackTitle(getString(R.string.no_track));
      stopTimeBlink();
      RecyclerView.Adapter<?> adapterData = recyclerView.getAdapter();
      if (adapterData != null)
        adapterData.notifyDataSetChanged();
      }
    }

  /**
   * Hands the local playlist to the manager and asks it to write PLAYLIST_FILENAME; the
   * PLAYLIST_SAVED reply is not acted on.
   */
  private void savePlaylist()
    {
    Intent saveIntent =
      new Intent("com.teltabex.bts.ringtones.Audio504208.PlaylistManager.action.SAVE", null,
        this, Audio504208_PlaylistManager.class);
    saveIntent.putExtra("com.teltabex.bts.ringtones.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    Audio504208_PlaylistManager.setCurrentPlaylist(playlist);
    startService(saveIntent);
    }

  private void startTimeBlinker()
    {
    if (timeBlinker != null)
      timeBlinker.start();
    }

  /**
   * Does nothing until currentTimeView has been looked up; otherwise stops the blinker and makes
   * the time visible, since a blink may have left it hidden.
   */
  private void stopTimeBlink()
    {
    if (timeBlinker != null && currentTimeView != null)
      {    
      timeBlinker.stop();
      currentTimeView.setVisibility(View.VISIBLE);
      }
    }

  /**
   * Uses the saved modes from preferences, not the playlist's own fields.
   */
  private void updateModeIndicators()
    {
    updateShuffleIndicator(getShuffleMode());
    updateRepeatIndicator(getRepeatMode());
    }

  /**
   * Called when a track is selected
   */
  @Override
  public final void onTrackSelected(int trackIndex)
    {
    // Negative indexes from the adapter are ignored.
    if (trackIndex < 0)
      return;
    playTrackAt(trackIndex);
    getEventName();
    getActivityTitleForAnalytics();
    }

  /**
   * Group ids chosen here are what onContextItemSelected switches on: 6 track info, 1 ringtone, 2
   * notification, 3 alarm, 4 share; the item id carries the track index. Track info is offered
   * only for an existing item, and ringtone only on devices with telephony.
   */
  @Override
  public final void onCreateTrackContextMenu(ContextMenu contextMenu, int itemIndex)
    { 
    if (playlist == null || !playlist.isValidIndex(itemIndex))
      return;
    AudioItem playableItem = playlist.getItem(itemIndex);
    if (playableItem != null)
      {
      contextMenu.setHeaderTitle(playableItem.title);
      contextMenu.add(6, itemIndex, 0,
        R.string.audio_context_menu_track_info);
      }
    else
      contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
    if (ringtoneAllowed && hasTelephony())
      contextMenu.add(1, itemIndex, 0,
        R.string.audio_context_menu_ringtone);      
    if (notificationAllowed)
      contextMenu.add(2, itemIndex, 0,
        R.string.audio_context_menu_notification_sound);
    if (alarmAllowed)
      contextMenu.add(3, itemIndex, 0,
        R.string.audio_context_menu_alarm_sound);
    if (shareAllowed)
      contextMenu.add(4, itemIndex, 0,
        R.string.audio_context_menu_share);
    }

  /**
   * Title and type reported to the base class's analytics hooks.
   */
  @Override
  protected String getActivityTitleForAnalytics()
    {
    return getString(R.string.Audio504208_activity_title);
    }

  @Override
  protected String getActivityTypeForAnalytics()
    {
    return "Audio";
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

  @Override
  protected boolean isDetailActivity()
    {
    return false;
    }

  /**
   * Asks the shared lookup with the "material" key.
   */
  @Override
  protected boolean isParentReachable()
    {
    return parentLookup.isReachable(this, "material");
    }

  @Override
  protected boolean isToolbarEnabled()
    {
    return true;
    }

  /**
   * Back from the write-settings screen: when permission is now granted the pending request
   * continues to the storage permission step; otherwise it is dropped. Every result is also passed
   * to the superclass.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    if (requestCode == REQUEST_CODE_WRITE_SETTINGS)
      {
      if (canWriteSettings())
        {
        if (pendingRequestCode != -1 && pendingTrackIndex != -1)
          requestStoragePermissionForSet(pendingRequestCode, pendingTrackIndex);
        }
      else
        {
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
        }
      }
    super.onActivityResult(requestCode, resultCode, data);
    }

  @Override
  public void onBackPressed()
    {
    super.onBackPressed();
    }

  /**
   * Dispatches the player controls by view id. Play hands the playlist to the service and plays
   * its current index, or 0 without a playlist; unlike playTrackAt it does not bind, so nothing
   * happens before the service connects.
   */
  @Override
  public void onClick(View view)
    {
    if (view == null)
      return;
    int key = view.getId();
    if (key == R.id.play)
      {
      if (audioService != null)
        {
        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        Intent playIntent = new Intent(audioService.getPlayAction(), null, this, 
          audioService.getClass());
        playIntent.putExtra("com.teltabex.bts.ringtones.extra.TRACK_INDEX", 
          playlist != null ? playlist.getCurrentIndex() : 0);
        playIntent.putExtra("com.teltabex.bts.ringtones.extra.PLAYER_TYPE", 0);
        startService(playIntent);
        getEventName();
        getActivityTitleForAnalytics();
        }
      }
    else if (key == R.id.pause)
      {
      if (audioService != null)
        {
        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, 
          audioService.getClass());
        startService(pauseIntent);
        }
      }
    else if (key == R.id.stop)
      {
      if (audioService != null)
        {
        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, 
          audioService.getClass());
        startService(stopIntent);
        }
      }
    else if (key == R.id.prev)
      {
      // When the service plays this list it moves itself; otherwise only the local current index
      // moves and the rows are redrawn, without starting playback.
      if (isPlayingThisPlaylist())
        {
        Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, 
          audioService.getClass());
        startService(prevIntent);
        }
      else if (playlist != null)
        {
        playlist.previous();
        RecyclerView.Adapter<?> adapterData = recyclerView.getAdapter();
        if (adapterData != null)
          adapterData.notifyDataSetChanged();
        }
      else
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    else if (key == R.id.next)
      {
      if (isPlayingThisPlaylist())
        {
        Intent nextIntent = new Intent(audioService.getNextAction(), null, this, 
          audioService.getClass());
        startService(nextIntent);
        }
      else if (playlist != null)
        {
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        RecyclerView.Adapter<?> adapterData = recyclerView.getAdapter();
        if (adapterData != null)
          adapterData.notifyDataSetChanged();
        }
      else
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    else if (key == R.id.indicator_shuffle)
      {
      // Toggles between the two modes based on the saved preference and confirms with a toast.
      if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
      else
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      }
    else if (key == R.id.indicator_repeat)
      {
      // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming the new mode.
      int clickStringId = 0;
      Playlist.RepeatMode mode = getRepeatMode();
      switch (mode)
        {
      case OFF:
        clickStringId = R.string.repeating_current_song;
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(clickStringId));
        break;
      case ONE_TRACK:
        clickStringId = R.string.repeating_all_songs;
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(clickStringId));
        break;
      case ALL_TRACKS:
        clickStringId = R.string.repeat_is_off;
        setRepeatMode(Playlist.RepeatMode.OFF, getString(clickStringId));
        break;
      default:
        break;
        }
      }
    }

  /**
   * The item id is the track index and the group id the action. Every break in the switch falls
   * through to the final return true, so the event counts as handled even when nothing was done;
   * only id -1 and unknown groups go to the superclass.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item)
    {
    final int itemId = item.getItemId();
    if (itemId == -1)
      return super.onContextItemSelected(item);
    int groupId = item.getGroupId();
    // The fetch itself starts in onPrepareDialog, which reads pendingTrackInfoItem when the
    // progress dialog is prepared.
    if (groupId == 6)
      { // track info
      if (playlist != null)
        {
        AudioItem playableItem = playlist.getItem(itemId);
        if (playableItem != null)
          {
          playableItem.playerType.isLiveStream();
          pendingTrackInfoItem = playableItem;
          showDialog(DIALOG_PROGRESS);
          }
        }
      return true;
      }
    switch(groupId)
      {
    case 1: // ringtone
      {
      if (!ringtoneAllowed)
        break;
      // The write-settings permission is obtained first, then the storage permission; the pending
      // fields carry the request across both steps.
      if (canWriteSettings())
        requestStoragePermissionForSet(REQUEST_CODE_RINGTONE, itemId);
      else
        requestWriteSettingsForSet(REQUEST_CODE_RINGTONE, itemId);
      return true;
      }
    case 2: // notification sound
      {
      if (!notificationAllowed)
        break;
      if (canWriteSettings())
        requestStoragePermissionForSet(REQUEST_CODE_NOTIFICATION, itemId);
      else
        requestWriteSettingsForSet(REQUEST_CODE_NOTIFICATION, itemId);
      return true;
      }
    case 3: // alarm sound
      {
      if (!alarmAllowed)
        break;
      if (canWriteSettings())
        requestStoragePermissionForSet(REQUEST_CODE_ALARM, itemId);
      else
        requestWriteSettingsForSet(REQUEST_CODE_ALARM, itemId);
      return true;
      }
    case 4: // share
      {
      if (!shareAllowed)
        break;
      Intent sendIntent = null;
      if (playlist != null)
        {
        AudioItem playableItem = playlist.getItem(itemId);
        if (playableItem != null)
          {
          // Falls back to the app label when the description is empty.
          String message = describeItem(playableItem);
          if (message.length() == 0)
            message = getString(R.string.listening_to, AppInfo.getLabel(this, appLabelId));
          sendIntent = new Intent(Intent.ACTION_SEND);
          sendIntent.setType("text/plain");
          sendIntent.putExtra(Intent.EXTRA_TEXT, message);
          }
        else
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      else
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      if (sendIntent != null)
        {
        startActivity(sendIntent);
        return true;
        }
      break;
      }
    // Builds a play intent for the track, including a PendingIntent that reloads the stored
    // playlist, and passes it with the download request as the autoplay intent. Live streams and
    // non-downloadable items fall through to break.
    case 11: // download and play
      {
      if (playlist != null)
        {
        AudioItem playableItem = playlist.getItem(itemId);
        if (playableItem != null && playableItem.isDownloadable() && !playableItem.playerType.isLiveStream())
          {
          // Each PendingIntent gets its own request code: with flags 0, getService returns an
          // existing PendingIntent whose intent differs only in extras, so two downloads sharing a
          // code would share the first one's extras.
          int requestId = UniqueIdGenerator.next();
          Playlist currentPlaylist = playlist;
          String title = playableItem.title;
          Intent playIntent = new Intent("com.teltabex.bts.ringtones.audio.action.PLAY", null, this, 
            AudioService.class);
          playIntent.putExtra("com.teltabex.bts.ringtones.extra.TRACK_INDEX", itemId);
          playIntent.putExtra("com.teltabex.bts.ringtones.extra.PLAYER_TYPE", 0);
          if (currentPlaylist != null)
            playIntent.putExtra("com.teltabex.bts.ringtones.extra.PLAYLIST_ID", currentPlaylist.id);
          playIntent.putExtra("com.teltabex.bts.ringtones.extra.PLAYLIST_MANAGER_PREFIX",
            Audio504208_PlaylistManager.getActionPrefix());
          if (title != null && !title.isEmpty())
            playIntent.putExtra("com.teltabex.bts.ringtones.extra.TITLE", title);
          Intent loadIntent =
            Audio504208_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
          playIntent.putExtra("com.teltabex.bts.ringtones.extra.PLAYLIST_LOAD_INTENT", 
            PendingIntent.getService(this, UniqueIdGenerator.next(), loadIntent, 0));
          PendingIntent autoPlayIntent = 
            PendingIntent.getService(this, requestId, playIntent, 0);
          if (autoPlayIntent == null)
            {
            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();                
            return true;
            }              
          // A bound cache service downloads directly; otherwise a DOWNLOAD intent starts the
          // service with the same URL and autoplay intent.
          if (audioCacheService != null)
            audioCacheService.download(playableItem.url, false, true, autoPlayIntent);
          else
            {
            Intent downloadIntent = new Intent("com.teltabex.bts.ringtones.AudioCache.action.DOWNLOAD", null, 
                getApplicationContext(), AudioCacheService.class);
            downloadIntent.putExtra("com.teltabex.bts.ringtones.extra.FROM_URI", playableItem.url);
            downloadIntent.putExtra("com.teltabex.bts.ringtones.extra.AUTOPLAY", true);
            downloadIntent.putExtra("com.teltabex.bts.ringtones.extra.AUTOPLAY_INTENT", autoPlayIntent);                  
            startService(downloadIntent);
            }
          getEventName();
          getActivityTitleForAnalytics();
          return true;
          }
        }
      break;
      }
    // Same bound-or-intent choice as download-and-play, without autoplay.
    case 12: // download for offline use
      {
      if (playlist != null)
        {
        AudioItem playableItem = playlist.getItem(itemId);
        if (playableItem != null && playableItem.isDownloadable() && !playableItem.playerType.isLiveStream())
          {
          if (audioCacheService != null)
            {
            audioCacheService.downloadFile(playableItem.url);
            return true;
            }
          Intent downloadIntent = new Intent("com.teltabex.bts.ringtones.AudioCache.action.DOWNLOAD", null, 
              getApplicationContext(), AudioCacheService.class);
          downloadIntent.putExtra("com.teltabex.bts.ringtones.extra.FROM_URI", playableItem.url);
          downloadIntent.putExtra("com.teltabex.bts.ringtones.extra.AUTOPLAY", false);
          startService(downloadIntent);
          return true;
          }
        }
      break;
      }
    // Cancelling needs the bound cache service; otherwise the break leads to return true with
    // nothing done.
    case 13:
      {
      if (playlist != null && audioCacheService != null)
        {
        AudioItem playableItem = playlist.getItem(itemId);
        if (playableItem != null)
          {
          audioCacheService.cancelDownload(playableItem.url);
          return true;
          }
        }
      break;
      }
    case 14:
    case 15: // play
      {
      playTrackAt(itemId);
      getEventName();
      getActivityTitleForAnalytics();
      return true;
      }
    // Pause and stop act only on the row that is current in the service's copy of this list.
    case 16: // pause
      if (audioService != null && playlist != null
        && playlist.isSameAs(audioService.getPlaylist()) 
        && playlist.isCurrentIndex(itemId))
        {
        audioService.startPosition = 0;
        audioService.setAutoStart(false);
        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, 
          audioService.getClass());
        startService(pauseIntent);
        return true;
        }
      break;
    case 17: // stop
      if (audioService != null && playlist != null
        && playlist.isSameAs(audioService.getPlaylist()) 
        && playlist.isCurrentIndex(itemId))
        {
        audioService.startPosition = 0;
        audioService.setAutoStart(false);
        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, 
          audioService.getClass());
        startService(stopIntent);
        return true;
        }
      break;
    // For the current track of this list the player seeks to 0; any other track only has its
    // stored cache progress reset, which needs the cache service. Example: restarting a track that
    // is not playing while no cache service is bound changes nothing.
    case 18: // restart from the beginning
      if (audioService != null && playlist != null)
        {
        boolean changed = false;
        if (playlist.isSameAs(audioService.getPlaylist()) 
          && playlist.isCurrentIndex(itemId))
          {
          audioService.startPosition = 0;
          audioService.setAutoStart(false);
          audioService.seekTo(0);
          if (audioCacheService != null)
            audioCacheService.setProgress(playlist.getUrlAt(itemId), 0);
          changed = true;
          }
        else if (audioCacheService != null)
          {
          audioCacheService.setProgress(playlist.getUrlAt(itemId), 0);
          changed = true;
          }
        if (changed)
          {
          RecyclerView.Adapter<?> adapterData = recyclerView.getAdapter();
          if (adapterData != null)
            {
            adapterData.notifyDataSetChanged();
            return true;
            }
          }
        }
      break;
    // Deletes through the bound cache service or, when unbound, a DELETE intent.
    case 19: // delete cached file
      if (playlist != null)
        {
        AudioItem playableItem = playlist.getItem(itemId);
        if (playableItem != null)
          {
          if (audioCacheService != null)
            {
            audioCacheService.deleteCache(playableItem.url);
            return true;
            }
          Intent deleteIntent = new Intent("com.teltabex.bts.ringtones.AudioCache.action.DELETE", null, 
              getApplicationContext(), AudioCacheService.class);
          deleteIntent.putExtra("com.teltabex.bts.ringtones.extra.FROM_URI", playableItem.url);
          startService(deleteIntent);
          return true;
          }
        }
      break;
    default:
      return super.onContextItemSelected(item);
      }
    return true;
    }

  /**
   * Wires the player controls, sets up the list, restores saved state and the launching intent's
   * auto-play index, then obtains the playlist: from Audio504208_PlaylistManager when it must be
   * expanded, or directly from the resource arrays otherwise.
   */
  @Override
  public void onCreate(Bundle savedInstanceState)
    {
    super.onCreate(savedInstanceState);
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Audio504208_activity_title);
    ViewStub musicStub = (ViewStub)findViewById(R.id.music_controls);
    if (musicStub != null)
      {
      musicStub.setLayoutResource(R.layout.music_controls);
      // With NO_ID the inflated view keeps the id from its own layout.
      musicStub.setInflatedId(View.NO_ID);
      if (musicStub.inflate() == null)
        musicStub.setVisibility(View.GONE);
      }
    if (playButton == null)
      playButton = (ImageButton)findViewById(R.id.play);
    if (playButton != null)
      playButton.setOnClickListener(this);
    if (pauseButton == null)
      pauseButton = (ImageButton)findViewById(R.id.pause);
    if (pauseButton != null)
      pauseButton.setOnClickListener(this);    
    ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
    if (prevButton != null)
      prevButton.setOnClickListener(this);
    ImageButton nextButton = (ImageButton)findViewById(R.id.next);
    if (nextButton != null)
      nextButton.setOnClickListener(this);
    ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null)
      shuffleButton.setOnClickListener(this);
    ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
    if (repeatButton != null)
      repeatButton.setOnClickListener(this);
    
    // recyclerView must exist in audio_main; it is used here without a null check.
    recyclerView = (RecyclerView)findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    if (appLabelId == -1)
      appLabelId = AppInfo.getLabelId(this);
    // True when a track-info dialog or fetch is being restored, which makes the playlist load
    // below pass 0 instead of a day as the maximum age.
    boolean showProgressWhenReady = false;
    if (savedInstanceState != null)
      {
      showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
      showProgressWhenReady = showingTrackInfo;
      lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML_KEY);
      pendingTrackInfoItem = 
        (AudioItem)savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
      if (pendingTrackInfoItem != null)
        showProgressWhenReady = true;
      trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
      trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
      trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
      trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
      trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
      trackInfoDescription = 
        savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
      trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);      
      statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
      if (statusText != null)
        setTrackTitle(statusText);
      startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY_KEY);
      needRefreshAction = savedInstanceState.getBoolean(REFRESH_ACTION_NEEDED_KEY);
      playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
      }
    // handle intent extras
    Intent intent = getIntent();
    if (intent != null)
      {
      autoPlayTrackIndex = intent.getIntExtra(AUTO_PLAY_TRACK, -1);
      intent.getBooleanExtra("fromNotification", false);
      }
    autoPlayPending = false;
    // When the manager is already loading, its broadcast will deliver the playlist; the flags are
    // recomputed only on a fresh start, since a restored start has them from the Bundle, and the
    // refresh animation resumes if it is expanding.
    if (!Audio504208_PlaylistManager.isLoading(this))
      {
      playlistExpandable = 
        Playlist.isExpandable(this, R.array.Audio504208_track_types,
          R.array.Audio504208_track_files);
      // loadPlaylist's reply arrives later as a broadcast, while a non-expandable list is built
      // right away and shown.
      if (playlistExpandable)
        {
        needRefreshAction = true;
        loadPlaylist(!showingTrackInfo && !showProgressWhenReady ? MS_PER_DAY : 0L);
        }
      else
        {
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.name = PLAYLIST_NAME;
        Playlist.PlaylistBuilder trackBuilder = playlistBuilder.withResources(this, R.array.Audio504208_track_files, 
          R.array.Audio504208_track_titles, R.array.Audio504208_track_descriptions, 
          R.array.Audio504208_track_types);
        trackBuilder.loadSource = Playlist.LoadSource.AUTOMATIC;
        trackBuilder.shuffleMode = getShuffleMode();
        trackBuilder.repeatMode = getRepeatMode();
        trackBuilder.id = getClass().getName();
        playlist = trackBuilder.build();
        refreshList();
        }
      }
    else
      {
      if (savedInstanceState == null)
        needRefreshAction = playlistExpandable = 
          Playlist.isExpandable(this, R.array.Audio504208_track_types,
            R.array.Audio504208_track_files);
      if (Audio504208_PlaylistManager.isExpanding(this))
        startRefreshAnimation();
      }
      
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null)
      displayRotation = display.getRotation();

    // Runs last so the inflated controls exist; -1 asks for the toolbar theme's color.
    applyThemeColor(-1);
    }

  /**
   * The info dialog's view is inflated once here and filled by onPrepareDialog each time it is
   * shown; OK and cancel clear showingTrackInfo so a later state save does not mark it open.
   * Cancelling the progress dialog cancels a running fetch and removes the dialog, but only when a
   * task exists.
   */
  @Override
  protected Dialog onCreateDialog(int id)
    {
    switch(id)
      {
    case DIALOG_SHOW_TRACK_INFO:
      {
      trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
      return new AlertDialog.Builder(this)
        .setTitle(R.string.track_info_dialog_title)
        .setView(trackInfoView)
        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
          {
          @Override
          public final void onClick(DialogInterface dialog, int whichButton)
            {
            showingTrackInfo = false;
            }
          })
        .setOnCancelListener(new DialogInterface.OnCancelListener()
          {
          @Override
          public final void onCancel(DialogInterface dialog)
            {
            showingTrackInfo = false;
            }
          })
        .create();
      }
    case DIALOG_PROGRESS:
      {
      ProgressDialog progressDialog = new ProgressDialog(this);
      progressDialog.setMessage(getString(R.string.getting_track_info));
      progressDialog.setIndeterminate(true);
      progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
        @Override
        public final void onCancel(DialogInterface dialog)
          {
          if (trackInfoTask != null)
            {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
            pendingTrackInfoItem = null;
            removeDialog(DIALOG_PROGRESS);
            }
          }
        });
      return progressDialog;
      }
    default:
      return super.onCreateDialog(id);
      }
    }
    
  /**
   * The share action becomes an always-shown icon, or is removed when disabled. The refresh item
   * is kept only for expandable playlists, and a refresh animation requested earlier starts now
   * that the item exists.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
    {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    if (shareActionEnabled)
      {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null)
        {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null)
          {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
          }
        }
      }
    else
      menu.removeItem(R.id.share);
      
    if (needRefreshAction)
      {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (startProgressWhenReady)
        startRefreshAnimation();
      }
    else
      {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
      }
    return super.onCreateOptionsMenu(inflater, menu, false);
    }
  
  /**
   * Loads the content banner again on a delayed ad load.
   */
  @Override
  public void onDelayedAdLoad()
    {
    super.onDelayedAdLoad();
    AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }
  
  /**
   * Cancels any fetch and drops the service reference, so the progress poller and other late
   * callbacks find no service to act on.
   */
  @Override
  protected void onDestroy()
    {      
    if (trackInfoTask != null)
      {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
      }
    pendingTrackInfoItem = null;
    audioService = null;
    super.onDestroy();
    }

  /**
   * Items that set consumeEvent return true; the rest, including both shuffle choices, go on to
   * the superclass.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
    {
    boolean consumeEvent = false;
    switch(item.getItemId())
      {
    case R.id.goto_current_track:
      // Scrolls to the current row only when the service plays this list and has a track.
      if (isPlayingThisPlaylist() && audioService.hasTrack())
        layoutManager.scrollToPosition(playlist.getCurrentIndex());
      else
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      consumeEvent = true;
      break;
    case R.id.refresh:
      // The scroll position is saved before the expansion, so refreshList can return to it when
      // the expanded list arrives.
      savePlaybackState();
      expandPlaylist();
      getEventName();
      getActivityTitleForAnalytics();
      consumeEvent = true;
      break;
    case R.id.repeat_mode_all:
      if (playlist != null)
        {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        consumeEvent = true;
        }
      break;
    case R.id.repeat_mode_off:
      if (playlist != null)
        {
        setRepeatMode(Playlist.RepeatMode.OFF, null);
        consumeEvent = true;
        }
      break;
    case R.id.repeat_mode_single:
      if (playlist != null)
        {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        consumeEvent = true;
        }
      break;
    case R.id.share:
      {
      // The share text comes from the service's current track title plus its public URL; without a
      // service track, from the playlist's current item through describeItem; and when still
      // empty, from the app label.
      String message = "";
      if (audioService != null && audioService.hasTrack())
        {
        String currentTrackTitle = audioService.getCurrentTrackTitle();
        if (currentTrackTitle != null 
          && currentTrackTitle.length() > 0 
          && !currentTrackTitle.equals(getString(R.string.no_track)))
          message = getString(R.string.listening_to, currentTrackTitle);
        AudioItem currentItem = audioService.getCurrentItem();
        if (currentItem != null && currentItem.hasPublicUrl())
          {
          if (message.length() > 0)
            message += " ";
          message += currentItem.url;
          }
        }
      else if (playlist != null && playlist.getCurrentIndex() != -1)
        {
        message = describeItem(playlist.getCurrentItem());
        }
      if (message.length() == 0)
        message = getString(R.string.listening_to, AppInfo.getLabel(this, appLabelId));
      Intent sendIntent = new Intent(Intent.ACTION_SEND);
      sendIntent.setType("text/plain");
      sendIntent.putExtra(Intent.EXTRA_TEXT, message);
      startActivity(sendIntent);
      consumeEvent = true;
      break;
      }
    case R.id.shuffle_mode_off:
      setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
      break;
    case R.id.shuffle_mode_on:
      setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
      break;
    case R.id.stop:
      {
      if (audioService != null)
        {
        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, 
          audioService.getClass());
        startService(stopIntent);
        }
      consumeEvent = true;
      break;
      }
    default:
      break;
      }
    if (consumeEvent)
      return true;
    else if (super.onOptionsItemSelected(item))
      return true;
    else
      return false;
    }
  
  /**
   * Saves the list position and playback state whenever the activity leaves the foreground.
   */
  @Override
  protected void onPause()
    {
    super.onPause();    
    savePlaybackState();
    retainingInstance = false;
    }
  
  /**
   * For the info dialog, each of the five sections is shown only when its text is non-empty. For
   * the progress dialog, starts the fetch for pendingTrackInfoItem: a live stream uses the
   * Shoutcast task unless its URL failed before, an asset file is read from the assets folder, and
   * any other URL uses the stream task. Without an item the dialog is removed with a toast.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
    {
    super.onPrepareDialog(id, dialog);
    if (id == DIALOG_SHOW_TRACK_INFO)
      {
      // Nothing is filled when the dialog is no longer meant to show or its view was never
      // inflated.
      if (!showingTrackInfo || trackInfoView == null)
        return;
      TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
      if (titleText != null)
        titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
          ? trackInfoTitle : getString(R.string.track_has_no_title));
      View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
      View artistLine = trackInfoView.findViewById(R.id.artist_line);
      TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
      if (trackInfoArtist != null && trackInfoArtist.length() > 0)
        {
        if (artistHeading != null)
          artistHeading.setVisibility(View.VISIBLE);
        if (artistLine != null)
          artistLine.setVisibility(View.VISIBLE);
        if (artistText != null)
          {
          artistText.setText(trackInfoArtist);
          artistText.setVisibility(View.VISIBLE);
          }
        }
      else
        {
        if (artistHeading != null)
          artistHeading.setVisibility(View.GONE);
        if (artistLine != null)
          artistLine.setVisibility(View.GONE);
        if (artistText != null)
          artistText.setVisibility(View.GONE);
        }
      View albumHeading = trackInfoView.findViewById(R.id.album_heading);
      View albumLine = trackInfoView.findViewById(R.id.album_line);
      TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
      if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
        {
        if (albumHeading != null)
          albumHeading.setVisibility(View.VISIBLE);
        if (albumLine != null)         
          albumLine.setVisibility(View.VISIBLE);
        if (albumText != null)
          {
          albumText.setText(trackInfoAlbum);
          albumText.setVisibility(View.VISIBLE);
          }
        }
      else
        {
        if (albumHeading != null)
          albumHeading.setVisibility(View.GONE);
        if (albumLine != null)
          albumLine.setVisibility(View.GONE);
        if (albumText != null)
          albumText.setVisibility(View.GONE);
        }
      View yearHeading = trackInfoView.findViewById(R.id.year_heading);
      View yearLine = trackInfoView.findViewById(R.id.year_line);
      TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
      if (trackInfoYear != null && trackInfoYear.length() > 0)
        {
        if (yearHeading != null)
          yearHeading.setVisibility(View.VISIBLE);
        if (yearLine != null)
          yearLine.setVisibility(View.VISIBLE);
        if (yearText != null)
          {
          yearText.setText(trackInfoYear);
          yearText.setVisibility(View.VISIBLE);
          }
        }
      else
        {
        if (yearHeading != null)
          yearHeading.setVisibility(View.GONE);
        if (yearLine != null)
          yearLine.setVisibility(View.GONE);
        if (yearText != null)
          yearText.setVisibility(View.GONE);
        }
      View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
      View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
      TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
      if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
        {
        if (shoutcastHeading != null)
          shoutcastHeading.setVisibility(View.VISIBLE);
        if (shoutcastLine != null)
          shoutcastLine.setVisibility(View.VISIBLE);
        if (shoutcastText != null)
          {
          shoutcastText.setText(trackInfoShoutcast);
          shoutcastText.setVisibility(View.VISIBLE);
          }
        }
      else
        {
        if (shoutcastHeading != null)
          shoutcastHeading.setVisibility(View.GONE);
        if (shoutcastLine != null)
          shoutcastLine.setVisibility(View.GONE);
        if (shoutcastText != null)
          shoutcastText.setVisibility(View.GONE);
        }
      View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
      View descriptionLine = trackInfoView.findViewById(R.id.description_line);
      TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
      if (trackInfoDescription != null && trackInfoDescription.length() > 0)
        {
        if (descriptionHeading != null)
          descriptionHeading.setVisibility(View.VISIBLE);
        if (descriptionLine != null)
          descriptionLine.setVisibility(View.VISIBLE);
        if (descriptionText != null)
          {
          descriptionText.setText(trackInfoDescription);
          descriptionText.setVisibility(View.VISIBLE);
          final ScrollView scroll = 
            (ScrollView)trackInfoView.findViewById(R.id.scrollview);
          // The scroll is posted so it runs after layout, when the description has its full
          // height.
          if (scroll != null)
            scroll.post(new Runnable()
              {
              @Override
              public final void run()
                {
                scroll.scrollTo(0, trackInfoScrollY);
                }
              });
          }
        }
      else
        {
        if (descriptionHeading != null)
          descriptionHeading.setVisibility(View.GONE);
        if (descriptionLine != null)
          descriptionLine.setVisibility(View.GONE);
        if (descriptionText != null)
          descriptionText.setVisibility(View.GONE);
        }
      }
    else if (id == DIALOG_PROGRESS)
      {
      final AudioItem item = pendingTrackInfoItem;
      if (item != null)
        {
        if (item.playerType.isLiveStream())
          {
          // A URL that failed before gets empty info at once, without a network request.
          if (isNewBadHtml(item.url))
            {
            pendingTrackInfoItem = item;
            ShoutcastInfoListener shoutcastListener = new ShoutcastInfoListener()
              {
              @Override
              public void onShoutcastInfoLoaded(ShoutcastInfo shoutcastInfo)
                {
                showTrackInfo(item, shoutcastInfo);
                }
              @Override
              public void onError(String url, int code)
                {
                // Only these two error codes record the URL as bad; with other codes a later
                // request tries again.
                if (code == -1 || code == -3)
                  lastBadHtml = url;
                }
              };  
            ShoutcastMetadataTask task = new ShoutcastMetadataTask(shoutcastListener);
            trackInfoTask = task;
            task.execute(new String[]{item.url});
            }
          else
            showTrackInfo(item, ShoutcastInfo.empty());
          }
        else
          {
          pendingTrackInfoItem = item;
          TrackMetadataListener trackInfoListener = new TrackMetadataListener()
            {
            @Override
            public void onTrackMetadataLoaded(final TrackMetadata metadata)
              {
              trackInfoTask = null;
              pendingTrackInfoItem = null;
              if (uiHandler != null)
                {
                uiHandler.post(new Runnable()
                  {
                  @Override
                  public void run()
                    { // need to remove dialog on UI thread
                    removeDialog(DIALOG_PROGRESS);
                    // A missing or empty metadata title falls back to the track's own title; null
                    // metadata leaves artist, album and year empty.
                    trackInfoTitle = metadata != null && metadata.getTitle() != null
                      && metadata.getTitle().length() > 0 ? metadata.getTitle() : item.title;
                    trackInfoArtist = metadata != null ? metadata.getArtist() : "";
                    trackInfoAlbum = metadata != null ? metadata.getAlbum() : "";
                    trackInfoYear = metadata != null ? metadata.getYear() : "";
                    trackInfoShoutcast = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_SHOW_TRACK_INFO);
                    }
                  });
                }
              }
            };  
          if (item.isAsset())
            {
            AssetMetadataTask assetTask = new AssetMetadataTask(trackInfoListener);
            trackInfoTask = assetTask;
            try
              {
              String fileName = item.url;
              String audioFolder = playlist.folder;
              // Example: folder "sounds" and file "a.mp3" give "sounds/a.mp3"; a null or empty
              // folder leaves the bare file name.
              String path = audioFolder != null && !"".equals(audioFolder)
                ? audioFolder + "/" + fileName : fileName;
              assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
              }
            catch (IOException e)
              {
              // If the asset cannot be opened the fetch ends quietly: task and item are cleared
              // and the progress dialog removed without a toast.
              e.printStackTrace();
              trackInfoTask = null;
              pendingTrackInfoItem = null;
              if (uiHandler != null)
                {
                uiHandler.post(new Runnable()
                  {
                  @Override
                  public void run()
                    { // need to remove dialog on UI thread
                    removeDialog(DIALOG_PROGRESS);
                    }
                  });
                }
              }
            }
          else
            {
            StreamMetadataTask streamTask = new StreamMetadataTask(trackInfoListener);
            trackInfoTask = streamTask;
            streamTask.execute(new String[]{item.url});
            }
          }
        }
      else if (uiHandler != null)
        {
        uiHandler.post(new Runnable()
          {
          @Override
          public void run()
            { // need to remove dialog on UI thread
            removeDialog(DIALOG_PROGRESS);
            Toast.makeText(Audio504208.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
            }
          });      
        }
      }
    }

  /**
   * Checks the submenu entries matching the saved shuffle and repeat modes; a repeat mode other
   * than ONE_TRACK or ALL_TRACKS checks the off entry.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
    {
    MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleItem != null)
      {
      SubMenu shuffleMenu = shuffleItem.getSubMenu();
      if (shuffleMenu != null)
        {
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        MenuItem menuItem = shuffleMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
          ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (menuItem != null)
          menuItem.setChecked(true);
        }
      }
    MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
    if (repeatItem != null)
      {
      SubMenu repeatMenu = repeatItem.getSubMenu();
      if (repeatMenu != null)
        {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        int repeatId = R.id.repeat_mode_off;
        switch(repeatMode)
          {
        case ONE_TRACK:
          repeatId = R.id.repeat_mode_single;
          break;
        case ALL_TRACKS:
          repeatId = R.id.repeat_mode_all;
          break;
        default:
          break;
          }
        MenuItem menuItem = repeatMenu.findItem(repeatId);
        if (menuItem != null)
          menuItem.setChecked(true);
        }
      }
    return super.onPrepareOptionsMenu(menu);
    }
  
  /**
   * On grant, the sound type follows from the request code and the track from pendingTrackIndex; a
   * cancelled request arrives with empty results and sets nothing. The pending fields are cleared
   * for every code.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                         int[] grantResults) {
    switch (requestCode) {
    case REQUEST_CODE_RINGTONE:
      // If request is cancelled, the result arrays are empty.
      if (grantResults.length > 0
              && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
      }
      break;
    case REQUEST_CODE_NOTIFICATION:
      if (grantResults.length > 0
              && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
      }
      break;
    case REQUEST_CODE_ALARM:
      if (grantResults.length > 0
              && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
      }
      break;
    default:
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      break;
    }
    pendingRequestCode = -1;
    pendingTrackIndex = -1;
  }

  /**
   * For expandable lists only: a manager status of EXPANDED expands again, SAVED reloads the file
   * with a one-day maximum age, and any other status does nothing.
   */
  @Override
  protected void onRestart()
    {
    super.onRestart();
    if (playlistExpandable)
      {
      AdManager.resetAdTimer();
      PlaylistManagerStatus status = Audio504208_PlaylistManager.readStatus(this);
      if (status == PlaylistManagerStatus.EXPANDED)
        expandPlaylist();
      else if (status == PlaylistManagerStatus.SAVED)
        loadPlaylist(MS_PER_DAY);
      }
    }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
    super.onRestoreInstanceState(savedInstanceState);
    }
  
  @Override
  protected void onResume()
    {
    super.onResume();
    }
  
  @Override
  public Object onRetainCustomNonConfigurationInstance()
    {
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
    }

  /**
   * The pending fetch item is saved only when set and the scroll offset only while the dialog
   * shows; onCreate reads all of these keys back.
   */
  @Override
  public void onSaveInstanceState(Bundle outState)
    {
    super.onSaveInstanceState(outState);
    if (pendingTrackInfoItem != null)
      outState.putParcelable(GETTING_TRACK_INFO_KEY, pendingTrackInfoItem);
    outState.putString(LAST_BAD_HTML_KEY, lastBadHtml);
    outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null)
      {
      View scroll = trackInfoView.findViewById(R.id.scrollview);
      if (scroll != null)
        {
        trackInfoScrollY = scroll.getScrollY();
        outState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
        } 
      }
    outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
    outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
    outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
    outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
    outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
    outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
    outState.putBoolean(START_PROGRESS_WHEN_READY_KEY, startProgressWhenReady);
    outState.putBoolean(REFRESH_ACTION_NEEDED_KEY, needRefreshAction);
    outState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);
    outState.putString(STATUS_TEXT_KEY, statusText);
    }
  
  /**
   * Binds the player once per start cycle, since serviceBindRequested blocks a second bind while
   * one is outstanding; the cache bind result is stored directly. Each receiver is registered only
   * when its field is null, and onStop unregisters and clears all three, so repeated starts never
   * register twice.
   */
  @Override
  protected void onStart()
    {
    super.onStart();
    playerType = PodcastPreferences.getPlayerType(this);
    if (!serviceBound && !serviceBindRequested)
      {
      serviceBindRequested = true;
      Intent serviceIntent = new Intent("com.teltabex.bts.ringtones.audio.action.START", null,
        this, AudioService.class);
      serviceIntent.putExtra("com.teltabex.bts.ringtones.extra.PLAYER_TYPE", 0);
      bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
      }
    if (!cacheServiceBound)
      cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    if (audioServiceReceiver == null)
      { // register for state changes while in foreground
      IntentFilter filter = 
        new IntentFilter("com.teltabex.bts.ringtones.broadcast.STATE_CHANGED");
      filter.addAction("com.teltabex.bts.ringtones.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.teltabex.bts.ringtones.broadcast.POSITION_CHANGED");
      filter.addAction("com.teltabex.bts.ringtones.broadcast.TRACK_CHANGED");
      filter.addAction("com.teltabex.bts.ringtones.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null)
        localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
      }
    if (setRingtoneReceiver == null)
      {
      IntentFilter filter = new IntentFilter("com.teltabex.bts.ringtones.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.teltabex.bts.ringtones.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null)
        localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
      }
    if (playlistManagerReceiver == null)
      {
      IntentFilter filter = 
        new IntentFilter("com.teltabex.bts.ringtones.Audio504208.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.teltabex.bts.ringtones.Audio504208.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.teltabex.bts.ringtones.Audio504208.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.teltabex.bts.ringtones.Audio504208.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.teltabex.bts.ringtones.Audio504208.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null)
        localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
      }
    updatePlayerUi();
    }

  /**
   * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
   * cache sync, unbinds both services, unregisters the receivers, forgets cached views and stops
   * the refresh animation; onStart reverses each of these steps.
   */
  @Override
  protected void onStop()
    {
    super.onStop();
    if (playlistExpandable && !Audio504208_PlaylistManager.isSavingOrExpanding(this))
      savePlaylist();
    if (cacheSyncTask != null)
      {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
      }
    // Unbinding resets both flags, so onStart binds again next time. A bind still waiting for its
    // connection, or one whose service disconnected, is unbound too.
    if (serviceBound || serviceBindRequested)
      {
      unbindService(playerConnection);
      serviceBound = false;
      serviceBindRequested = false;
      }
    if (cacheServiceBound)
      {
      unbindService(cacheConnection);
      cacheServiceBound = false;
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
    // Forgetting these views makes the next lookups fetch them again.
    trackTitleView = null;
    progressBar = null;
    stopRefreshAnimation();
    }

  /**
   * A swatch of -1 leaves the music-controls background alone; the control colors are reapplied
   * either way.
   */
  @Override
  protected void onToolbarSwatchReady(int swatchColor, int wantColor)
    {
    if (swatchColor != -1)
      {
      toolbarColor = swatchColor;
      LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
      if (musicControls != null)
        musicControls.setBackgroundColor(toolbarColor);
      }
    applyThemeColor(wantColor);
    }

  @Override
  protected void onUserLeaveHint()
    { 
    }

  @Override
  protected void setContentView()
    {
    setContentView(R.layout.audio_main);
    }

  /**
   * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver
    {
    @Override
    public void onReceive(Context context, Intent intent)
      {
      final String action = intent.getAction();
      if (!"com.teltabex.bts.ringtones.SetRingtoneService.RINGTONE_SET".equals(action))
        "com.teltabex.bts.ringtones.SetRingtoneService.ERROR".equals(action);
      }
    }

  /**
   * Handles the playlist manager's replies. LOADED and EXPANDED adopt the manager's current
   * playlist, re-apply the saved modes, sync it with the service and redraw the list; LOADED also
   * saves it and refreshes the player UI. NOT_LOADED starts an expansion, and ERROR with status
   * ERROR_EXPANDING stops the refresh animation.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver
    {
    @Override
    public void onReceive(Context context, Intent intent)
      {
      final String action = intent.getAction();
      if ("com.teltabex.bts.ringtones.Audio504208.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
        {
        // Computed from the old playlist, before it is replaced: true when a service exists and
        // holds either no list or this one. Example: a service playing another list gives false,
        // so the new list is not forced onto it.
        boolean wasPlaying = true;
        if (audioService == null
          || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
          wasPlaying = false;
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist playlistLoadedOrExpanded = Audio504208_PlaylistManager.getCurrentPlaylist();
        if (playlistLoadedOrExpanded != null)
          {
          playlist = playlistLoadedOrExpanded;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncWithServicePlaylist(playlist);
          refreshList();
          updateModeIndicators();
          savePlaylist();
          if (wasPlaying)
            {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            }
          updatePlayerUi();
          // A service paused on this list again gets the blinking time.
          if (audioService != null && isPlayingThisPlaylist()
            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            startTimeBlinker();
          }
        }
      else if ("com.teltabex.bts.ringtones.Audio504208.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
        .equals(action))
        {
        expandPlaylist();
        }
      else if ("com.teltabex.bts.ringtones.Audio504208.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
        .equals(action))
        {
        boolean wasPlaying = true;
        if (audioService == null
          || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
          wasPlaying = false;
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist playlistLoadedOrExpanded = Audio504208_PlaylistManager.getCurrentPlaylist();
        if (playlistLoadedOrExpanded != null)
          {
          playlist = playlistLoadedOrExpanded;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncWithServicePlaylist(playlist);
          refreshList();
          updateModeIndicators();
          if (wasPlaying)
            {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            }
          }
        // The animation stops even when no playlist came back.
        stopRefreshAnimation();
        }
      else if (!"com.teltabex.bts.ringtones.Audio504208.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
        && "com.teltabex.bts.ringtones.Audio504208.PlaylistManager.broadcast.ERROR".equals(action))
        {
        // Only the ERROR broadcast reaches this branch; valueOf throws on a status name outside
        // PlaylistManagerStatus.
        String status = 
          intent.getStringExtra("com.teltabex.bts.ringtones.PlaylistManager.extra.STATUS");
        if (status != null)
          {
          PlaylistManagerStatus pmStatus = PlaylistManagerStatus.valueOf(status);
          switch (pmStatus)
            {
          case ERROR_SAVING:
          case ERROR_LOADING:
            break;
          case ERROR_EXPANDING:
            stopRefreshAnimation();
            break;
          default:
            break;
            }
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
   * Ignores every broadcast unless the service plays this activity's list. State changes update
   * buttons, blinking and rows; position changes move the bar; now-playing text and error messages
   * go to the title line.
   */
  public class AudioServiceReceiver extends BroadcastReceiver
    {
    @Override
    public void onReceive(Context context, Intent intent)
      {
      final String action = intent.getAction();
      if (!isPlayingThisPlaylist())
        return;
      if ("com.teltabex.bts.ringtones.broadcast.STATE_CHANGED".equals(action))
        {
        String playerState = intent.getStringExtra("com.teltabex.bts.ringtones.extra.STATE");
        intent.getIntExtra("com.teltabex.bts.ringtones.extra.PLAYER_TYPE", 0);
        switch(AudioService.PlaybackState.valueOf(playerState))
          {
        // Preparing shows the pause button before sound starts and zeroes the position.
        case Preparing:
          if (audioService != null)
            setTrackTitle(audioService.getCurrentTrackTitle());
          updatePlayPauseButtons(true);
          stopTimeBlink();
          if (progressBar != null)
            progressBar.setProgress(0);
          setCurrentTimeText("0:00");
          break;
        case Stopped:
          resetProgress();
          updatePlayPauseButtons(false);
          stopTimeBlink();
          // The title is blanked unless the no_track text already shows.
          if (statusText != null && !statusText.equals(getString(R.string.no_track)))
            setTrackTitle("");
          break;
        case Playing:
          updatePlayerUi();
          updatePlayPauseButtons(true);
          stopTimeBlink();
          break;
        case Paused:
          updatePlayPauseButtons(false);
          startTimeBlinker();
          break;
        default:
          break;
          }
        // Every state change redraws the rows.
        RecyclerView.Adapter<?> adapterData = recyclerView.getAdapter();
        if (adapterData != null)
          adapterData.notifyDataSetChanged();
        }
      else if ("com.teltabex.bts.ringtones.broadcast.POSITION_CHANGED".equals(action))
        {
        if (progressBar != null)
          {
          int progress = intent.getIntExtra("com.teltabex.bts.ringtones.extra.SEEK_POSITION", 0);
          progressBar.setProgress(progress);
          setCurrentTimeText(formatTime(progress));
          }
        }
      else if ("com.teltabex.bts.ringtones.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
        {
        String text = intent.getStringExtra("com.teltabex.bts.ringtones.extra.NOW_PLAYING_TEXT");
        // Empty text becomes the no_track string; non-empty text arriving while the service is
        // stopped and the title shows something other than no_track is blanked instead.
        if (text == null || text.length() == 0)
          text = getString(R.string.no_track);
        else if (audioService != null 
          && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
          && statusText != null
          && !statusText.equals(getString(R.string.no_track)))
          {
          text = "";
          }
        setTrackTitle(text);
        }
      else if (!"com.teltabex.bts.ringtones.broadcast.TRACK_CHANGED".equals(action)
        && "com.teltabex.bts.ringtones.broadcast.ERROR".equals(action))
        {
        String message = intent.getStringExtra("com.teltabex.bts.ringtones.extra.ERROR_MESSAGE");
        if (message != null)
          setTrackTitle(message);
        }
      }
    }

  /**
   * Runs off the UI thread over the activity's playlist, reconciling the cache entry of each
   * tracked URL with the files on disk and with the player. A finished entry stays finished only
   * while caching is allowed and its file exists; a DOWNLOADED entry becomes finished under the
   * same test, or NONE otherwise. The returned flag tells onPostExecute whether to redraw the
   * list.
   */
  final class CacheSyncTask extends AsyncTask<String, String, Boolean>
    {
    Audio504208 activity;

    @Override
    protected final Boolean doInBackground(String... ignore)
      {
      Playlist currentPlaylist = activity.playlist;
      boolean changedStatus = false;
      if (currentPlaylist != null && activity.audioCacheService != null)
        {
        // wifi holds isCachingAllowed and mobile holds isAutoCacheAllowed; both are read once per
        // run.
        boolean wifi = ConnectivityPrefs.isCachingAllowed();
        boolean mobile = ConnectivityPrefs.isAutoCacheAllowed();
        if (activity.audioService != null)
          {
          // currentItem comes from AudioItem.empty() when the service plays another list;
          // currentItemIsThis is acted on only together with playingThisPlaylist.
          boolean playingThisPlaylist = 
            activity.playlist.isSameAs(activity.audioService.getPlaylist());
          AudioItem currentItem = 
            playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int playlistSize = activity.playlist.size();
          for (int i = 0; i < playlistSize && !isCancelled(); i++)
            {
            AudioItem current = activity.playlist.getItem(i);
            if (current == null)
              continue;
            String fromUri = current.url;
            boolean currentItemIsThis = current.isSameAs(currentItem);
            if (activity.audioCacheService.isTracked(fromUri))
              {
              CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);
              if (cacheItem.finished)
                {
                // Example: a finished entry whose file was deleted is marked unfinished and the
                // change is flagged.
                if (!(wifi && activity.cacheFileExists(cacheItem.fileName)))
                  {
                  activity.audioCacheService.setFinished(fromUri, false);
                  changedStatus = true;
                  }
                }
              else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED)
                {
                if (wifi && activity.cacheFileExists(cacheItem.fileName))
                  activity.audioCacheService.setFinished(fromUri, true);
                else
                  activity.audioCacheService.setStatus(fromUri, CacheItem.CacheStatus.NONE);
                changedStatus = true;
                }
              CacheItem.CacheStatus cacheStatus = cacheItem.status;
              // With auto-caching allowed, a queued downloadable non-live item starts downloading;
              // a playing or streaming entry that is not the service's current track of this list
              // is marked STOPPED.
              if (mobile && cacheStatus == CacheItem.CacheStatus.QUEUED)
                {
                if (current.isDownloadable() && !current.playerType.isLiveStream())
                  activity.audioCacheService.downloadFile(current.url);
                }
              else if ((cacheStatus == CacheItem.CacheStatus.PLAYING
                || cacheStatus == CacheItem.CacheStatus.STREAMING)
                && (!playingThisPlaylist || !currentItemIsThis))
                {
                activity.audioCacheService.setStatus(fromUri, CacheItem.CacheStatus.STOPPED);
                changedStatus = true;
                }
              }
            // Applies even to URLs the cache does not track, giving the current track STREAMING,
            // PLAYING or PAUSED from the service state.
            if (playingThisPlaylist && currentItemIsThis)
              {
              if (activity.audioService.isPlaying())
                {
                if (activity.audioService.isStreaming())
                  activity.audioCacheService.setStatus(fromUri, CacheItem.CacheStatus.STREAMING);
                else
                  activity.audioCacheService.setStatus(fromUri, CacheItem.CacheStatus.PLAYING);
                changedStatus = true;
                }
              else if (activity.audioService.isPaused())
                {
                activity.audioCacheService.setStatus(fromUri, CacheItem.CacheStatus.PAUSED);
                changedStatus = true;
                }
              }
            }
          }
        else
          {
          // Without a service only the finished and downloaded checks run; continue skips entries
          // that need no change, so changedStatus is set only for real updates.
          int playlistSize = activity.playlist.size();
          for (int i = 0; i < playlistSize && !isCancelled(); i++)
            {
            AudioItem current = activity.playlist.getItem(i);
            if (current == null)
              continue;
            String fromUri = current.url;
            if (activity.audioCacheService.isTracked(fromUri))
              {
              CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);
              if (cacheItem.finished)
                {
                if (wifi && activity.cacheFileExists(cacheItem.fileName))
                  continue;
                activity.audioCacheService.setFinished(fromUri, false);
                }
              else
                {
                if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED)
                  continue;
                if (wifi && activity.cacheFileExists(cacheItem.fileName))
                  activity.audioCacheService.setFinished(fromUri, true);
                else
                  activity.audioCacheService.setStatus(fromUri, CacheItem.CacheStatus.NONE);
                }
              changedStatus = true;
              }
            }
          }
        }
      else if (activity.playlist != null)
        {
        AudioCacheService cacheService = activity.audioCacheService;
        }
      return new Boolean(changedStatus);
      }
    
    @Override
    protected final void onCancelled()
      {
      }

    /**
     * Runs on the UI thread; the rows are redrawn only when the task was not cancelled and some
     * status changed.
     */
    @Override
    protected final void onPostExecute(Boolean changedStatus)
      {
      if (!isCancelled() && changedStatus && activity.recyclerView != null)
        {
        RecyclerView.Adapter<?> adapterData = activity.recyclerView.getAdapter();
        if (adapterData != null)
          adapterData.notifyDataSetChanged();
        }
      }
    }
}
