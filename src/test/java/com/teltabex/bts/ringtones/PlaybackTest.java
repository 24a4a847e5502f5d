/*
 * Drives AudioService from each of the three screens as a user would: taps, buttons, menus,
 * context items and PendingIntents. Every action is followed by host.run, so intents and
 * broadcasts have settled before any assert. Every source lasts 1500 ms and is ready at once (Host
 * sets this, one test overrides it), so elapse(1600) moves past one track end. Titles read "Tone n
 * (id)", where n is one-based, so row r shows title(screen, r + 1). Open screens keep their
 * controllers, so the tests can run each screen's lifecycle down or stop and restart it.
 */
package com.teltabex.bts.ringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Playback through AudioService, driven from the three screens as the app drives it. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
  private static final String P = Host.P;
  /**
   * Most tests repeat their steps for each screen here.
   */
  private static final Class<?>[] SCREENS = {Audio504191.class, Audio504208.class, Audio504210.class};

  private Host host;
  /**
   * Each open screen's controller, so close() and the stop/restart test can drive its lifecycle
   * later.
   */
  private final Map<Activity, ActivityController<?>> screens = new HashMap<>();

  @Before
  public void setUp() {
    host = new Host();
  }

  @Test
  public void tapPlaysAndTheControlsFollow() throws Exception {
    for (Class<?> screen : SCREENS) {
      Activity a = open(screen, null);
      // Play with no track chosen starts the first track.
      click(a, R.id.play);
      assertEquals(title(screen, 1), text(a, R.id.track_title));
      tap(a, 1);
      SeekBar bar = (SeekBar) a.findViewById(R.id.seekbar);
      assertEquals(title(screen, 2), text(a, R.id.track_title));
      assertEquals(View.VISIBLE, row(a, 1).findViewById(R.id.status_icon).getVisibility());
      // The bar's max is the 1500 ms duration; 1500 ms shows as "0:01", counted in whole seconds.
      assertEquals(1500, bar.getMax());
      assertEquals("0:01", text(a, R.id.time_total));
      assertEquals(View.VISIBLE, a.findViewById(R.id.pause).getVisibility());
      elapse(1000);
      // After 1000 ms on the looper clock the bar follows the player.
      assertTrue(bar.getProgress() >= 1000);
      assertEquals("0:01", text(a, R.id.time_current));
      close(a);
    }
  }

  @Test
  public void pausePlayNextPreviousAndSeekGoThroughTheService() throws Exception {
    for (Class<?> screen : SCREENS) {
      Activity a = open(screen, null);
      tap(a, 1);
      elapse(300);
      // Tapping the row already playing does not restart it: the position stays at least 300.
      tap(a, 1); // the playing track goes on
      assertTrue(host.audio().getPosition() >= 300);
      click(a, R.id.pause);
      assertEquals(AudioService.PlaybackState.Paused, host.audio().getPlaybackState());
      int at = host.audio().getPosition();
      elapse(600);
      // While paused, the current time is hidden even as the clock runs.
      assertEquals(View.INVISIBLE, a.findViewById(R.id.time_current).getVisibility());
      click(a, R.id.play);
      assertEquals(AudioService.PlaybackState.Playing, host.audio().getPlaybackState());
      // Resuming starts within 100 ms of where pause left off, so the 600 ms paused did not count.
      assertTrue(host.audio().getPosition() - at < 100);
      assertEquals(View.VISIBLE, a.findViewById(R.id.time_current).getVisibility());
      click(a, R.id.next);
      assertEquals(title(screen, 3), text(a, R.id.track_title));
      click(a, R.id.prev);
      assertEquals(title(screen, 2), text(a, R.id.track_title));
      SeekBar bar = (SeekBar) a.findViewById(R.id.seekbar);
      // Called directly with fromUser true, as a drag would, so the seek goes to the service.
      shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 1200, true);
      host.run();
      assertEquals(1200, bar.getProgress());
      assertEquals("0:01", text(a, R.id.time_current));
      close(a);
    }
  }

  @Test
  public void atTrackEndTheServiceFollowsRepeatAndShuffle() throws Exception {
    Class<?> screen = Audio504208.class;
    Activity a = open(screen, null);
    tap(a, 1);
    // 1600 ms passes the end of track 2, so track 3 follows.
    elapse(1600);
    assertEquals(title(screen, 3), text(a, R.id.track_title));
    elapse(1600); // OFF: stops after the last track
    assertEquals(AudioService.PlaybackState.Stopped, host.audio().getPlaybackState());
    assertEquals("No track", text(a, R.id.track_title));

    tap(a, 0);
    // One click switches to repeat ONE_TRACK, and it applies to the track already playing.
    click(a, R.id.indicator_repeat); // ONE_TRACK, at once
    elapse(1600);
    assertEquals(title(screen, 1), text(a, R.id.track_title));
    assertEquals(AudioService.PlaybackState.Playing, host.audio().getPlaybackState());

    click(a, R.id.indicator_repeat); // ALL_TRACKS
    // Starts the last row, so its end checks the wrap back to track 1.
    tap(a, 2);
    elapse(1600);
    assertEquals(title(screen, 1), text(a, R.id.track_title));

    click(a, R.id.indicator_shuffle);
    Set<String> played = new HashSet<>();
    for (int i = 0; i < 3; i++) {
      played.add(text(a, R.id.track_title));
      elapse(1600);
    }
    // Three turns give three different titles: with three tracks, shuffle plays each one once.
    assertEquals(3, played.size());
    assertEquals(AudioService.PlaybackState.Playing, host.audio().getPlaybackState());
  }

  @Test
  public void aTrackThatCannotPlayStopsAndItsErrorIsTheTitle() throws Exception {
    // Asset sources get a key from their start offset, and asset() builds the same key, so errors
    // and media info attach to one asset.
    DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
    for (Class<?> screen : SCREENS) {
      // Track 2's source fails to load, so tapping row 1 hits the error.
      ShadowMediaPlayer.addException(asset(screen, 2), new IOException("bad"));
      Activity a = open(screen, null);
      tap(a, 1);
      assertEquals(AudioService.PlaybackState.Stopped, host.audio().getPlaybackState());
      assertEquals("Unable to play this track", text(a, R.id.track_title));
      assertEquals(View.VISIBLE, a.findViewById(R.id.play).getVisibility());
      close(a);
    }
    // A player error during playback ends the same way.
    ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(1500, 0);
    // An error 500 ms into track 3 of Audio504208; it plays until then, then stops.
    info.scheduleErrorAtOffset(500, 1, 0);
    ShadowMediaPlayer.addMediaInfo(asset(Audio504208.class, 3), info);
    Activity a = open(Audio504208.class, null);
    tap(a, 2);
    assertEquals(AudioService.PlaybackState.Playing, host.audio().getPlaybackState());
    elapse(600);
    assertEquals(AudioService.PlaybackState.Stopped, host.audio().getPlaybackState());
    assertEquals("Unable to play this track", text(a, R.id.track_title));
    // After the error no notification is left.
    assertEquals(0, shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE)).size());
  }

  @Test
  public void shareWhilePlayingNamesThePlayingTrack() throws Exception {
    for (Class<?> screen : SCREENS) {
      Activity a = open(screen, null);
      tap(a, 2);
      // The share text names the track playing, not the first one.
      shadowOf(a).clickMenuItem(R.id.share);
      Intent send = shadowOf(a).getNextStartedActivity();
      assertEquals(Intent.ACTION_SEND, send.getAction());
      assertEquals("Listening to " + title(screen, 3), send.getStringExtra(Intent.EXTRA_TEXT));
      close(a);
    }
  }

  @Test
  public void autoPlayTrackPlaysOnceBoundAndStopEndsIt() throws Exception {
    for (Class<?> screen : SCREENS) {
      // "AutoPlayTrack" is a row index, so 2 plays title 3 once the screen is bound.
      Activity a = open(screen, new Intent(host.app, screen).putExtra("AutoPlayTrack", 2));
      assertEquals(AudioService.PlaybackState.Playing, host.audio().getPlaybackState());
      assertEquals(title(screen, 3), text(a, R.id.track_title));
      shadowOf(a).clickMenuItem(R.id.stop);
      host.run();
      assertEquals(AudioService.PlaybackState.Stopped, host.audio().getPlaybackState());
      assertEquals("No track", text(a, R.id.track_title));
      close(a);
    }
  }

  @Test
  public void contextItemsPlayPauseStopAndRewind() throws Exception {
    for (Class<?> screen : SCREENS) {
      Activity a = open(screen, null);
      // Group 14 on row 1 plays track 2, and the screen reports the item handled.
      assertTrue(contextItem(a, 14, 1));
      assertEquals(title(screen, 2), text(a, R.id.track_title));
      elapse(1100);
      contextItem(a, 18, 1);
      // Group 18 rewinds: after 1100 ms the position is back under 100.
      assertTrue(host.audio().getPosition() < 100);
      assertTrue(((SeekBar) a.findViewById(R.id.seekbar)).getProgress() < 100);
      contextItem(a, 16, 0); // not the current track: no effect
      assertEquals(AudioService.PlaybackState.Playing, host.audio().getPlaybackState());
      contextItem(a, 16, 1);
      assertEquals(AudioService.PlaybackState.Paused, host.audio().getPlaybackState());
      contextItem(a, 17, 1);
      assertEquals(AudioService.PlaybackState.Stopped, host.audio().getPlaybackState());
      assertEquals("No track", text(a, R.id.track_title));
      // Group 15 on row 2 plays track 3 from Stopped.
      contextItem(a, 15, 2);
      assertEquals(title(screen, 3), text(a, R.id.track_title));
      assertEquals(AudioService.PlaybackState.Playing, host.audio().getPlaybackState());
      close(a);
    }
  }

  @Test
  public void pendingPlayLoadsTheListItDoesNotHoldThenPlays() throws Exception {
    // Each screen's list is saved; the service then holds 504210's.
    for (Class<?> screen : SCREENS) {
      Activity a = open(screen, null);
      tap(a, 0);
      // Saves the list the service holds, which is this screen's list after the tap; after the
      // loop the service holds the last one, Audio504210's.
      new Playlist.PlaylistLoader(host.audio().getPlaylist()).write(host.app, file(screen));
      close(a);
    }
    for (Class<?> screen : SCREENS) {
      Activity a = open(screen, null); // the service holds the list saved before
      // Each PLAY names a list the service doesn't hold (it holds the one before), so the load
      // intent runs before track 3 plays.
      send(pendingPlay(screen, 2));
      assertEquals(screen.getName(), host.audio().getPlaylist().id);
      assertEquals(AudioService.PlaybackState.Playing, host.audio().getPlaybackState());
      assertEquals(title(screen, 3), text(a, R.id.track_title));
      assertEquals(View.VISIBLE, a.findViewById(R.id.pause).getVisibility());
      close(a);
    }
    // The held list plays at once, without a load.
    host.app.deleteFile(file(Audio504210.class));
    send(pendingPlay(Audio504210.class, 1));
    assertEquals(title(Audio504210.class, 2), host.audio().getCurrentTrackTitle());
    assertEquals(AudioService.PlaybackState.Playing, host.audio().getPlaybackState());
  }

  @Test
  public void aPendingPlayWhoseListCannotLoadReportsStoppedThenError() throws Exception {
    final List<String> seen = new ArrayList<>();
    IntentFilter filter = new IntentFilter(P + "broadcast.STATE_CHANGED");
    filter.addAction(P + "broadcast.ERROR");
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        seen.add(intent.hasExtra(P + "extra.STATE") ? intent.getStringExtra(P + "extra.STATE")
            : intent.getStringExtra(P + "extra.ERROR_MESSAGE"));
      }
    }, filter);
    // No playlist file exists in this test, so every load fails.
    for (Class<?> screen : SCREENS) {
      seen.clear();
      send(pendingPlay(screen, 1));
      // Exactly two broadcasts, in this order: the state Stopped, then the error text.
      assertEquals(Arrays.asList("Stopped", "Unable to play this track"), seen);
      assertEquals("No track", host.audio().getCurrentTrackTitle());
    }
  }

  @Test
  public void theNotificationShowsWhilePlayingAndOpensTheScreen() throws Exception {
    NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
    Activity b = null;
    for (Class<?> screen : SCREENS) {
      Activity a = open(screen, null);
      // The previous screen's list keeps playing, and the new screen, with a different list, shows
      // no track.
      if (b != null) { // the last screen's list plays on, and this screen shows none of it
        close(b);
        assertEquals(AudioService.PlaybackState.Playing, host.audio().getPlaybackState());
        assertEquals(title(b.getClass(), 2), host.audio().getCurrentTrackTitle());
      }
      assertEquals("No track", text(a, R.id.track_title));
      tap(a, 1);
      close(a);
      Notification n = shadowOf(host.audio()).getLastForegroundNotification();
      assertEquals(title(screen, 2), n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
      // While playing, the small icon is the platform's play drawable, and its channel exists.
      assertEquals(android.R.drawable.ic_media_play, n.getSmallIcon().getResId());
      assertNotNull(nm.getNotificationChannel(n.getChannelId()));
      // The content intent opens the screen that played, flagged fromNotification.
      n.contentIntent.send();
      Intent opens = shadowOf(host.app).getNextStartedActivity();
      assertEquals(screen.getName(), opens.getComponent().getClassName());
      assertTrue(opens.getBooleanExtra("fromNotification", false));
      b = open(screen, opens);
      // A screen opened from the notification shows the track that is playing.
      assertEquals(title(screen, 2), text(b, R.id.track_title));
      assertEquals(View.VISIBLE, b.findViewById(R.id.pause).getVisibility());
    }
    click(b, R.id.pause);
    // Pause keeps the notification; only stop removes it.
    assertEquals(1, shadowOf(nm).size());
    shadowOf(b).clickMenuItem(R.id.stop);
    host.run();
    assertEquals(0, shadowOf(nm).size());
  }

  @Test
  public void aScreenWhoseListIsNoLongerPlayedShowsNoPlayingRow() throws Exception {
    Activity c = open(Audio504210.class, null);
    tap(c, 0);
    // Saves Audio504210's list, so the pending PLAY in the second round can load it.
    new Playlist.PlaylistLoader(host.audio().getPlaylist()).write(host.app, file(Audio504210.class));
    close(c);
    Activity a = open(Audio504191.class, null);
    // Taken over by another screen, then by a PLAY that waited for its list (menu 11).
    for (int handOver = 0; handOver < 2; handOver++) {
      tap(a, 1);
      // Stopped but not destroyed, so the screen can come back with restart and resume.
      screens.get(a).pause().stop();
      if (handOver == 0) {
        Activity b = open(Audio504208.class, null);
        tap(b, 0);
        close(b);
      } else {
        // A PLAY that waits for its list and loads Audio504210's takes the service away from this
        // screen.
        send(pendingPlay(Audio504210.class, 1));
      }
      screens.get(a).restart().resume();
      host.run();
      // Once back, the screen no longer marks row 1 as playing.
      assertEquals(View.GONE, row(a, 1).findViewById(R.id.status_icon).getVisibility());
    }
  }

  @Test
  public void pauseOrStopWhilePreparingKeepsTheTrackFromStarting() throws Exception {
    // 300 ms to prepare, so a tap leaves the player in Preparing.
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1500, 300));
    Activity a = open(Audio504191.class, null);
    tap(a, 1);
    assertEquals(AudioService.PlaybackState.Preparing, host.audio().getPlaybackState());
    click(a, R.id.pause);
    elapse(400);
    assertEquals(AudioService.PlaybackState.Paused, host.audio().getPlaybackState());
    // Once preparation ends, the track stays paused at position 0 instead of starting.
    assertEquals(0, host.audio().getPosition());
    click(a, R.id.play);
    assertEquals(AudioService.PlaybackState.Playing, host.audio().getPlaybackState());

    tap(a, 2);
    shadowOf(a).clickMenuItem(R.id.stop);
    elapse(400);
    assertEquals(AudioService.PlaybackState.Stopped, host.audio().getPlaybackState());
    // Stop during preparation leaves no position: the service reports -1.
    assertEquals(-1, host.audio().getPosition());
  }

  private Activity open(Class<?> screen, Intent intent) throws Exception {
    // setup runs create, start and resume; host.run then lets the binding and first intents
    // settle.
    ActivityController<?> controller = Robolectric.buildActivity((Class) screen, intent).setup();
    host.run();
    screens.put((Activity) controller.get(), controller);
    return (Activity) controller.get();
  }

  private void close(Activity a) throws Exception {
    // Runs the screen down to destroy and forgets its controller.
    screens.remove(a).pause().stop().destroy();
    host.run();
  }

  private static View row(Activity a, int row) {
    // getChildAt counts attached views, so this is the row's position only while the list is not
    // scrolled.
    return ((RecyclerView) a.findViewById(R.id.recycler)).getChildAt(row);
  }

  private void tap(Activity a, int row) throws Exception {
    row(a, row).performClick();
    host.run();
  }

  private void click(Activity a, int id) throws Exception {
    a.findViewById(id).performClick();
    host.run();
  }

  private boolean contextItem(Activity a, int group, int index) throws Exception {
    RoboMenuItem item = new RoboMenuItem(index);
    item.setGroupId(group);
    // The result tells whether the screen handled the item.
    boolean handled = a.onContextItemSelected(item);
    host.run();
    return handled;
  }

  private void elapse(int ms) throws Exception {
    // Moves the main looper's clock forward, and timed playback events follow that clock.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    host.run();
  }

  private void send(PendingIntent intent) throws Exception {
    intent.send();
    host.run();
  }

  /** The PLAY PendingIntent that menu 11 hands to the cache service, built as the screens build it. */
  private PendingIntent pendingPlay(Class<?> screen, int index) throws Exception {
    // "<Screen>_PlaylistManager" supplies the load intent and action prefix through static methods
    // called by reflection.
    Class<?> manager = Class.forName(screen.getName() + "_PlaylistManager");
    Intent load = (Intent) manager.getDeclaredMethod("createLoadIntent", Context.class, String.class)
        .invoke(null, host.app, file(screen));
    // The PLAY carries the list id, the manager's prefix and a PendingIntent for the load, so the
    // service can fetch a list it doesn't hold.
    Intent play = new Intent(P + "audio.action.PLAY", null, host.app, AudioService.class)
        .putExtra(P + "extra.TRACK_INDEX", index)
        .putExtra(P + "extra.PLAYER_TYPE", 0)
        .putExtra(P + "extra.PLAYLIST_ID", screen.getName())
        .putExtra(P + "extra.PLAYLIST_MANAGER_PREFIX", (String) manager.getMethod("getActionPrefix").invoke(null))
        .putExtra(P + "extra.TITLE", title(screen, index + 1))
        .putExtra(P + "extra.PLAYLIST_LOAD_INTENT",
            PendingIntent.getService(host.app, UniqueIdGenerator.next(), load, 0));
    // A new request code for each PendingIntent, so two PLAYs for the same screen stay separate.
    return PendingIntent.getService(host.app, UniqueIdGenerator.next(), play, 0);
  }

  private DataSource asset(Class<?> screen, int n) throws IOException {
    // E.g. (Audio504208, 3) gives "tone_504208_3.wav", keyed by its offset as the transform at the
    // start of the error test requires.
    String name = "tone_" + screen.getSimpleName().substring(5) + "_" + n + ".wav";
    return DataSource.toDataSource("asset@" + host.app.getAssets().openFd(name).getStartOffset());
  }

  private static String file(Class<?> screen) {
    // E.g. Audio504191 gives "Audio504191_playlist.json".
    return screen.getSimpleName() + "_playlist.json";
  }

  private static String text(Activity a, int id) {
    return ((TextView) a.findViewById(id)).getText().toString();
  }

  private static String title(Class<?> screen, int n) {
    // E.g. (Audio504208, 3) gives "Tone 3 (504208)".
    return "Tone " + n + " (" + screen.getSimpleName().substring(5) + ")";
  }
}
