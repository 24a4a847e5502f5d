package com.teltabex.bts.ringtones;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.IOException;

/**
 * Plays the tracks of the playlist handed over by the screens with one MediaPlayer. Clients bind
 * to read the state and send PLAY, PAUSE, STOP, NEXT and PREVIOUS as start commands; every change
 * is reported through local broadcasts, and a notification keeps the service in the foreground
 * while playing.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
    MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
    MediaPlayer.OnSeekCompleteListener {

  public enum PlaybackState { Stopped, Preparing, Playing, Paused }

  private static final String PREFIX = "com.teltabex.bts.ringtones.";
  private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
  private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
  private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
  private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
  private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
  private static final String CHANNEL_ID = "audio_playback";
  private static final int NOTIFICATION_ID = 1;

  /**
   * The running instance, for onPlaylistLoaded and onPlaylistExpanded, which the managers call on
   * their worker thread.
   */
  private static volatile AudioService instance;

  /** Offset (ms) for the next preparation; consumed and reset in onPrepared. */
  public int startPosition;

  // Also read by the screens' CacheSyncTask on a worker thread; written on the main thread only.
  private volatile Playlist playlist;
  private volatile AudioItem currentItem;
  private volatile PlaybackState state = PlaybackState.Stopped;
  private volatile boolean streaming;

  /**
   * Main-thread handler; the static callbacks arrive on worker threads.
   */
  private final Handler handler = new Handler(Looper.getMainLooper());
  private LocalBroadcastManager broadcaster;
  private MediaPlayer player;
  private boolean hasTrack;
  private boolean autoStart;
  private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
  /** Bind intents that have clients: onBind and onRebind count up, onUnbind counts down. */
  private int bindings;

  // A PLAY for a playlist the service does not hold waits here until its manager loads it.
  private String pendingId;
  private int pendingIndex;
  private String pendingTitle;
  private BroadcastReceiver pendingReceiver;

  /** Called by the playlist managers on their worker thread after each successful load. */
  public static void onPlaylistLoaded(Playlist playlist) {
    // Read once into a local, since onDestroy may clear the field at any time.
    AudioService service = instance;
    if (service != null) {
      service.adoptPending(playlist);
    }
  }

  /** The expanded list takes the place of the unexpanded one with its id that the service holds. */
  public static void onPlaylistExpanded(final Playlist expanded) {
    final AudioService service = instance;
    if (service != null) {
      // Posted so the playlist and current item are read and replaced on the main thread.
      service.handler.post(new Runnable() {
        @Override
        public void run() {
          if (expanded.isSameAs(service.playlist)) {
            // The current track keeps its place in the expanded list.
            if (service.currentItem != null) {
              expanded.setCurrentIndex(expanded.indexOf(service.currentItem.url));
            }
            service.setPlaylist(expanded);
          }
        }
      });
    }
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Set before any command arrives, so a manager that finishes a load finds this instance.
    instance = this;
    broadcaster = LocalBroadcastManager.getInstance(this);

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
          getString(R.string.audio_service_notification_channel),
          NotificationManager.IMPORTANCE_LOW);
      NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
      manager.createNotificationChannel(channel);
    }
  }

  @Override
  public void onDestroy() {
    // Cleared first so worker-thread callbacks stop reaching a destroyed service.
    instance = null;
    // Unregisters a pending receiver, which would otherwise outlive the service.
    clearPending();
    releasePlayer();
    super.onDestroy();
  }

  @Override
  public IBinder onBind(Intent intent) {
    bindings++;
    return new ServiceBinder<AudioService>(this);
  }

  @Override
  public void onRebind(Intent intent) {
    bindings++;
  }

  @Override
  public boolean onUnbind(Intent intent) {
    bindings--;
    // True, so onRebind tells when clients bind again.
    return true;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // A null intent acts like an unknown action.
    String action = intent != null ? intent.getAction() : null;
    if (ACTION_PLAY.equals(action)) {
      String id = intent.getStringExtra(PREFIX + "extra.PLAYLIST_ID");
      // -1 means no index was given; play then starts at 0.
      int index = intent.getIntExtra(PREFIX + "extra.TRACK_INDEX", -1);
      Playlist p = playlist;
      // A PLAY naming another list waits for that list to load; without an id, or for the held
      // list, it plays at once.
      if (id != null && (p == null || !id.equals(p.id))) {
        requestPlaylist(intent, id, index);
      } else {
        play(index);
      }
    } else if (ACTION_PAUSE.equals(action)) {
      pause();
    } else if (ACTION_STOP.equals(action)) {
      stop();
    } else if (ACTION_NEXT.equals(action)) {
      skip(true);
    } else if (ACTION_PREVIOUS.equals(action)) {
      skip(false);
    }
    // START (the bind intent) needs nothing here.
    return START_NOT_STICKY;
  }

  public Playlist getPlaylist() {
    return playlist;
  }

  /** Replaces the reference only; playback goes on. A pending PLAY for this list id now plays. */
  public void setPlaylist(Playlist p) {
    Playlist old = playlist;
    if (old != null && old != p) {
      // The rows of a list that is no longer played show no playing state.
      old.playbackState = PlaybackState.Stopped;
    }
    if (p != null) {
      // The new list takes the current state so its rows show playing or paused at once.
      p.playbackState = state;
    }
    playlist = p;
    if (pendingId != null && p != null && pendingId.equals(p.id)) {
      adoptPending(p);
    }
  }

  public AudioItem getCurrentItem() {
    return currentItem;
  }

  public String getCurrentTrackTitle() {
    // While a load is pending, its title is shown instead of the previous track's.
    if (pendingTitle != null) {
      return pendingTitle;
    }
    AudioItem item = currentItem;
    if (item == null) {
      return getString(R.string.no_track);
    }
    // An untitled item shows its url.
    return TextUtils.isEmpty(item.title) ? item.url : item.title;
  }

  public PlaybackState getPlaybackState() {
    return state;
  }

  public boolean isPlaying() {
    return state == PlaybackState.Playing;
  }

  public boolean isPaused() {
    return state == PlaybackState.Paused;
  }

  public boolean isStopped() {
    return state == PlaybackState.Stopped;
  }

  public boolean isStreaming() {
    return streaming;
  }

  public boolean hasTrack() {
    return hasTrack;
  }

  public int getPosition() {
    // -1 when no track is prepared, as the player may then be null or still preparing.
    return hasTrack ? player.getCurrentPosition() : -1;
  }

  public int getDuration() {
    return hasTrack ? player.getDuration() : -1;
  }

  /** Seeks the prepared player; with nothing prepared the offset waits for the next preparation. */
  public void seekTo(int ms) {
    if (hasTrack) {
      player.seekTo(ms);
    } else {
      startPosition = ms;
    }
  }

  /** False cancels a start in flight: a preparation or a pending playlist load. */
  public void setAutoStart(boolean autoStart) {
    this.autoStart = autoStart;
  }

  public Playlist.RepeatMode getRepeatMode() {
    Playlist p = playlist;
    // The held list's mode wins; the field covers only the time without a playlist.
    return p != null ? p.repeatMode : repeatMode;
  }

  /** Applies at once: the current track loops with ONE_TRACK. */
  public void setRepeatMode(Playlist.RepeatMode mode) {
    repeatMode = mode;
    Playlist p = playlist;
    if (p != null) {
      p.repeatMode = mode;
    }
    if (hasTrack) {
      // Only a prepared player is touched; onPrepared applies the mode otherwise.
      player.setLooping(mode == Playlist.RepeatMode.ONE_TRACK);
    }
  }

  public Playlist.ShuffleMode getShuffleMode() {
    Playlist p = playlist;
    return p != null ? p.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
  }

  public String getPlayAction() {
    return ACTION_PLAY;
  }

  public String getPauseAction() {
    return ACTION_PAUSE;
  }

  public String getStopAction() {
    return ACTION_STOP;
  }

  public String getNextAction() {
    return ACTION_NEXT;
  }

  public String getPrevAction() {
    return ACTION_PREVIOUS;
  }

  /** PLAY: resumes the same prepared track, leaves it be while playing, else prepares index. */
  private void play(int index) {
    Playlist p = playlist;
    if (index == -1) {
      index = 0;
    }
    // An unknown list or index does nothing, and a pending load stays pending.
    if (p == null || !p.isValidIndex(index)) {
      return;
    }
    clearPending();
    p.setCurrentIndex(index);
    // The same prepared item resumes if paused and is left alone if playing. During Preparing
    // hasTrack is false, so a repeated PLAY prepares the track again.
    if (hasTrack && AudioItem.isSame(p.getItem(index), currentItem)) {
      if (state == PlaybackState.Paused) {
        player.start();
        setState(PlaybackState.Playing);
      }
      return;
    }
    prepare(index);
  }

  /** Releases the old player and prepares item index of the playlist; onPrepared goes on. */
  private void prepare(int index) {
    Playlist p = playlist;
    AudioItem item = p.getItem(index);
    // Released first, so at most one MediaPlayer exists at a time.
    releasePlayer();
    currentItem = item;
    // Anything that is not an asset counts as streaming.
    streaming = !item.isAsset();
    // Every new preparation starts on its own unless pause or setAutoStart(false) comes before
    // onPrepared.
    autoStart = true;
    setState(PlaybackState.Preparing);
    broadcastText(getCurrentTrackTitle());
    send(new Intent(PREFIX + "broadcast.TRACK_CHANGED"));

    player = new MediaPlayer();
    player.setAudioStreamType(AudioManager.STREAM_MUSIC);
    player.setOnPreparedListener(this);
    player.setOnCompletionListener(this);
    player.setOnErrorListener(this);
    player.setOnSeekCompleteListener(this);
    try {
      if (item.isAsset()) {
        AssetFileDescriptor fd = getAssets().openFd(
            TextUtils.isEmpty(p.folder) ? item.url : p.folder + "/" + item.url);
        try {
          player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        } finally {
          // The descriptor can be closed as soon as setDataSource returns.
          fd.close();
        }
      } else {
        player.setDataSource(item.url);
      }
      // Async so fetching a URL does not block the main thread; onPrepared or onError follows.
      player.prepareAsync();
    } catch (IOException e) {
      fail();
    }
  }

  private void pause() {
    // During Preparing (or a pending load) this only keeps the track from starting.
    autoStart = false;
    // Only a playing track is paused; any other state is left as is.
    if (state == PlaybackState.Playing) {
      player.pause();
      setState(PlaybackState.Paused);
    }
  }

  private void stop() {
    autoStart = false;
    clearPending();
    releasePlayer();
    setState(PlaybackState.Stopped);
    broadcastText("");
    // Bound clients keep their reference to this instance, so it ends only when none is bound.
    if (bindings == 0) {
      stopSelf();
    }
  }

  /** NEXT / PREVIOUS: moves in play order (shuffle and repeat apply), plays from the start. */
  private void skip(boolean next) {
    Playlist p = playlist;
    if (p == null) {
      return;
    }
    if (next) {
      // MANUAL, unlike COMPLETED in onCompletion, marks a skip by the user.
      p.advance(Playlist.AdvanceReason.MANUAL);
    } else {
      p.previous();
    }
    // When the move leaves no valid index, nothing changes and the current track goes on.
    if (p.isValidIndex(p.getCurrentIndex())) {
      clearPending();
      // The track skipped to starts at 0 even if a seek offset was waiting.
      startPosition = 0;
      prepare(p.getCurrentIndex());
    }
  }

  /** Player, IO or asset error: Stopped first, since it blanks the screens' title, then ERROR. */
  private void fail() {
    autoStart = false;
    releasePlayer();
    setState(PlaybackState.Stopped);
    broadcastError();
  }

  private void releasePlayer() {
    if (player != null) {
      player.release();
      player = null;
    }
    // hasTrack false keeps every player call outside the preparation callbacks from running.
    hasTrack = false;
  }

  @Override
  public void onPrepared(MediaPlayer mp) {
    // Set first so seekTo, getPosition and setRepeatMode now reach this player.
    hasTrack = true;
    mp.setLooping(getRepeatMode() == Playlist.RepeatMode.ONE_TRACK);
    // 0 means from the start, so no seek is issued.
    if (startPosition > 0) {
      mp.seekTo(startPosition);
    }
    // Reset so the offset applies to this preparation only.
    startPosition = 0;
    if (autoStart) {
      mp.start();
      setState(PlaybackState.Playing);
    } else {
      // A cancelled start ends Paused with the track ready, not Stopped.
      setState(PlaybackState.Paused);
    }
  }

  @Override
  public void onCompletion(MediaPlayer mp) {
    // Not called while the player loops for ONE_TRACK.
    Playlist p = playlist;
    if (p != null) {
      int before = p.getCurrentIndex();
      p.advance(Playlist.AdvanceReason.COMPLETED);
      int after = p.getCurrentIndex();
      // With OFF the index stays put at the end of the list, and playback ends there.
      if (p.isValidIndex(after) && (after != before || p.repeatMode != Playlist.RepeatMode.OFF)) {
        startPosition = 0;
        prepare(after);
        return;
      }
    }
    // End of list or no list: stop, which may also end the service.
    stop();
  }

  @Override
  public boolean onError(MediaPlayer mp, int what, int extra) {
    fail();
    // True marks the error handled, so onCompletion does not follow.
    return true;
  }

  @Override
  public void onSeekComplete(MediaPlayer mp) {
    Intent intent = new Intent(PREFIX + "broadcast.POSITION_CHANGED");
    intent.putExtra(PREFIX + "extra.SEEK_POSITION", mp.getCurrentPosition());
    send(intent);
  }

  /**
   * Menu 11 ("add to cache and play") for a list the service does not hold: asks its manager to
   * load it and plays the track once onPlaylistLoaded (or setPlaylist) hands that list over.
   */
  private void requestPlaylist(Intent intent, String id, int index) {
    // A newer request replaces an older pending one and its receiver.
    clearPending();
    pendingId = id;
    pendingIndex = index;
    pendingTitle = intent.getStringExtra(PREFIX + "extra.TITLE");
    // Lets adoptPending play; PAUSE or STOP before the load arrives cancels it.
    autoStart = true;

    // A successful load reaches onPlaylistLoaded before PLAYLIST_LOADED is sent, so only the
    // failures are listened to.
    String prefix = intent.getStringExtra(PREFIX + "extra.PLAYLIST_MANAGER_PREFIX");
    pendingReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent result) {
        failPending();
      }
    };
    IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_NOT_LOADED");
    filter.addAction(prefix + "broadcast.ERROR");
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    broadcaster.registerReceiver(pendingReceiver, filter);

    PendingIntent loadIntent = intent.getParcelableExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT");
    try {
      // A cancelled PendingIntent ends the request at once with an error broadcast.
      loadIntent.send();
    } catch (PendingIntent.CanceledException e) {
      failPending();
    }
  }

  /** Posts to the main thread: plays the pending track if loaded is the list it waits for. */
  private void adoptPending(final Playlist loaded) {
    handler.post(new Runnable() {
      @Override
      public void run() {
        // Checked again on the main thread: STOP or another request may have cleared or replaced
        // the pending id since posting.
        if (pendingId != null && loaded != null && pendingId.equals(loaded.id)) {
          // Read before clearPending, which does not reset pendingIndex.
          int index = pendingIndex;
          clearPending();
          // Pending is already cleared, so setPlaylist does not post a second adopt.
          setPlaylist(loaded);
          if (autoStart) {
            play(index);
          }
        }
      }
    });
  }

  private void failPending() {
    // Only a request still pending fails; a failure broadcast arriving after adoption is ignored.
    if (pendingId != null) {
      clearPending();
      // State is sent again since the pending title no longer applies.
      broadcastState();
      broadcastError();
    }
  }

  private void clearPending() {
    pendingId = null;
    pendingTitle = null;
    if (pendingReceiver != null) {
      broadcaster.unregisterReceiver(pendingReceiver);
      pendingReceiver = null;
    }
  }

  /** Sets the state (also on the shared playlist), the foreground, then sends STATE_CHANGED. */
  private void setState(PlaybackState newState) {
    state = newState;
    Playlist p = playlist;
    if (p != null) {
      p.playbackState = newState;
    }
    if (newState == PlaybackState.Playing) {
      // Playing needs the foreground; startForeground with the same id updates the shown title.
      startForeground(NOTIFICATION_ID, buildNotification());
    } else if (newState != PlaybackState.Preparing) {
      // Paused keeps the notification; Stopped removes it.
      stopForeground(newState == PlaybackState.Stopped);
    }
    broadcastState();
  }

  private Notification buildNotification() {
    NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID).
        setSmallIcon(android.R.drawable.ic_media_play).
        setContentTitle(getCurrentTrackTitle()).
        setOnlyAlertOnce(true).
        setShowWhen(false);
    Playlist p = playlist;
    if (p != null && p.id != null) {
      // The playlist id is the class name of the screen that owns it.
      Intent open = new Intent().setClassName(this, p.id).putExtra("fromNotification", true);
      builder.setContentIntent(PendingIntent.getActivity(this, 0, open, 0));
    }
    return builder.build();
  }

  private void broadcastState() {
    Intent intent = new Intent(PREFIX + "broadcast.STATE_CHANGED");
    intent.putExtra(PREFIX + "extra.STATE", state.name());
    intent.putExtra(PREFIX + "extra.PLAYER_TYPE", 0);
    send(intent);
  }

  private void broadcastText(String text) {
    Intent intent = new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED");
    intent.putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", text);
    send(intent);
  }

  private void broadcastError() {
    Intent intent = new Intent(PREFIX + "broadcast.ERROR");
    intent.putExtra(PREFIX + "extra.ERROR_MESSAGE", getString(R.string.error_unable_to_play_track));
    send(intent);
  }

  private void send(Intent intent) {
    // Every broadcast carries CATEGORY_DEFAULT, so receiver filters must list that category.
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcaster.sendBroadcast(intent);
  }
}
