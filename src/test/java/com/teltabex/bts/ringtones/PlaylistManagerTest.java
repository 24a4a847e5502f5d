/*
 * Robolectric tests drive the three screens' playlist manager services through intents and check
 * four results: the local broadcasts they send, the status each manager records, the playlist it
 * holds, and the JSON file it writes. setUp makes a fresh Host and registers one receiver for
 * every manager broadcast of all three ids, recording each into got. Each test clears got just
 * before the step it checks. The small helpers choose among the three manager classes' static
 * methods by id. After each batch of startService calls the test runs host.run, and tearDown stops
 * every screen opened through PlaylistTest.start.
 */
package com.teltabex.bts.ringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The three playlist managers through their intents, and the screens that take their lists. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
  /**
   * Prefix taken from Host; action names, extra keys and class names below are all built on it.
   */
  private static final String P = Host.P;
  /**
   * Extra keys are X plus a name, e.g. X + "FILENAME" or X + "STATUS".
   */
  private static final String X = P + "PlaylistManager.extra.";
  /**
   * Every test loops over all three; the id helpers below treat any id other than the first two as
   * the third.
   */
  private static final String[] IDS = {"504191", "504208", "504210"};

  private Host host;
  /** The managers' broadcasts, as "ACTION" or "ACTION:STATUS". */
  private final List<String> got = new ArrayList<>();

  @Before
  public void setUp() {
    // A new Host per test, so nothing from a previous test's screens or services is reused here.
    host = new Host();
    // Fifteen actions in all: three ids times five broadcast names, each spelled as the managers'
    // broadcast action.
    IntentFilter filter = new IntentFilter();
    for (String id : IDS) {
      for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
        filter.addAction(P + "Audio" + id + ".PlaylistManager.broadcast." + b);
      }
    }
    // An IntentFilter rejects an intent carrying a category the filter lacks, so the default
    // category is added for broadcasts that carry it.
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        String status = intent.getStringExtra(X + "STATUS");
        // The greedy pattern strips everything up to the last dot, so an action ending in
        // ".broadcast.PLAYLIST_NOT_LOADED" with status NOT_FOUND is recorded as
        // "PLAYLIST_NOT_LOADED:NOT_FOUND".
        got.add(intent.getAction().replaceAll(".*\\.", "") + (status == null ? "" : ":" + status));
      }
    }, filter);
  }

  @After
  public void tearDown() {
    PlaylistTest.stopAll();
  }

  private static Class<? extends IntentService> manager(String id) throws Exception {
    // For id 504191 this loads Audio504191_PlaylistManager; asSubclass throws ClassCastException
    // if the class is not an IntentService.
    return Class.forName(P + "Audio" + id + "_PlaylistManager").asSubclass(IntentService.class);
  }

  private Intent intent(String id, String action, String file) throws Exception {
    // An explicit intent naming both the manager class and its action; a null file, as CANCEL
    // passes, puts a null FILENAME extra.
    return new Intent(P + "Audio" + id + ".PlaylistManager.action." + action, null, host.app, manager(id))
        .putExtra(X + "FILENAME", file);
  }

  private static String file(String id) {
    // The same name is used by write, read and the managers' load intents, e.g.
    // "Audio504210_playlist.json".
    return "Audio" + id + "_playlist.json";
  }

  private PlaylistManagerStatus status(String id) {
    // Reads the status the manager last recorded, the value each test compares after host.run.
    return id.equals(IDS[0]) ? Audio504191_PlaylistManager.readStatus(host.app)
        : id.equals(IDS[1]) ? Audio504208_PlaylistManager.readStatus(host.app) : Audio504210_PlaylistManager.readStatus(host.app);
  }

  private static Playlist current(String id) {
    // The third manager exposes getSharedPlaylist instead of getCurrentPlaylist, so it is reached
    // by that name.
    return id.equals(IDS[0]) ? Audio504191_PlaylistManager.getCurrentPlaylist()
        : id.equals(IDS[1]) ? Audio504208_PlaylistManager.getCurrentPlaylist() : Audio504210_PlaylistManager.getSharedPlaylist();
  }

  private static void setCurrent(String id, Playlist playlist) {
    if (id.equals(IDS[0])) Audio504191_PlaylistManager.setCurrentPlaylist(playlist);
    else if (id.equals(IDS[1])) Audio504208_PlaylistManager.setCurrentPlaylist(playlist);
    else Audio504210_PlaylistManager.setSharedPlaylist(playlist);
  }

  private Intent loadIntent(String id) {
    // createLoadIntent builds a LOAD for the given file; the first test relies on it accepting a
    // file of any age.
    return id.equals(IDS[0]) ? Audio504191_PlaylistManager.createLoadIntent(host.app, file(id))
        : id.equals(IDS[1]) ? Audio504208_PlaylistManager.createLoadIntent(host.app, file(id))
        : Audio504210_PlaylistManager.createLoadIntent(host.app, file(id));
  }

  private void write(String name, String text) throws Exception {
    // MODE_PRIVATE replaces any earlier content in the app's private files folder, the same folder
    // read resolves through getFileStreamPath.
    try (FileOutputStream out = host.app.openFileOutput(name, Context.MODE_PRIVATE)) {
      out.write(text.getBytes(StandardCharsets.UTF_8));
    }
  }

  /** A saved list of this screen's first tracks with these titles: SHUFFLE, ALL_TRACKS, current index 1. */
  private static String saved(String id, long timestamp, String... titles) {
    String tracks = "";
    for (int i = 0; i < titles.length; i++) {
      // saved("504191", 1L, "A", "B") gives two tracks: tone_504191_1.wav titled A and
      // tone_504191_2.wav titled B.
      tracks += (i == 0 ? "" : ",") + "{\"url\":\"tone_" + id + "_" + (i + 1) + ".wav\",\"title\":\"" + titles[i] + "\"}";
    }
    // The timestamp sits on the System.currentTimeMillis scale used below, so 1L is far older than
    // any age limit.
    return "{\"timestamp\":" + timestamp + ",\"id\":\"" + P + "Audio" + id + "\",\"shuffleMode\":\"SHUFFLE\","
        + "\"repeatMode\":\"ALL_TRACKS\",\"currentIndex\":1,\"tracks\":[" + tracks + "]}";
  }

  /** EXPAND of the current list with the first screen's arrays, saved to this manager's file. */
  private Intent expand(String id) throws Exception {
    // Every manager is given the first screen's arrays; the test that sends it checks only the
    // list size and which object the service then holds.
    return intent(id, "EXPAND", file(id)).putExtra(X + "SAVE_AFTER_EXPANDING", true)
        .putExtra(X + "FILES_RES_ID", R.array.Audio504191_track_files)
        .putExtra(X + "TITLES_RES_ID", R.array.Audio504191_track_titles)
        .putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Audio504191_track_descriptions)
        .putExtra(X + "TRACK_TYPES_RES_ID", R.array.Audio504191_track_types);
  }

  private JSONObject read(String name) throws Exception {
    // Reads the whole file as UTF-8 and parses it; a missing file makes the test fail with an
    // exception.
    return new JSONObject(new String(Files.readAllBytes(host.app.getFileStreamPath(name).toPath()), StandardCharsets.UTF_8));
  }

  private Activity start(String id) throws Exception {
    // The screen class is named like the manager without its suffix, e.g. Audio504208.
    return PlaylistTest.start(host, Class.forName(P + "Audio" + id).asSubclass(Activity.class));
  }

  /**
   * LOAD (createLoadIntent: any age) brings the saved list to the screen, which hands it to the
   * service in place of its own copy, keeps the playing track and saves the list back with its modes.
   */
  @Test
  public void loadedListIsShownPlayedAndSavedBackByEachScreen() throws Exception {
    for (String id : IDS) {
      Activity screen = start(id);
      // Row 2 starts the third track playing, so the loaded list must keep that track current.
      PlaylistTest.tapRow(host, screen, 2);
      // Cleared after the tap so only the load's broadcasts are compared.
      got.clear();
      write(file(id), saved(id, 1L, "Saved A", "Saved B", "Saved C"));
      host.app.startService(loadIntent(id));
      host.run();
      assertEquals("[PLAYLIST_LOADED, PLAYLIST_SAVED]", got.toString());
      // The saved current index 1 is replaced by the playing track, so the third row is marked.
      assertEquals("[Saved A, Saved B, *Saved C]", PlaylistTest.rows(screen).toString());
      // assertSame: the service plays the manager's own instance, not an equal copy.
      assertSame(current(id), host.audio().getPlaylist());
      assertEquals(AudioService.PlaybackState.Playing, host.audio().getPlaybackState());
      JSONObject json = read(file(id));
      // The file held ALL_TRACKS; OFF shows the list was saved back with the screen's modes.
      assertEquals("OFF", json.getString("repeatMode"));
      assertEquals(2, json.getInt("currentIndex"));
    }
  }

  /** A failed LOAD makes the screen EXPAND its arrays; the manager saves the result, the screen takes it. */
  @Test
  public void failedLoadMakesEachScreenExpandItsArrays() throws Exception {
    for (String id : IDS) {
      Activity screen = start(id);
      PlaylistTest.tapRow(host, screen, 2);
      got.clear();
      // No file is written for this id beforehand, so the load reports NOT_FOUND and the screen
      // asks for an expansion.
      host.app.startService(loadIntent(id));
      host.run();
      assertEquals("[PLAYLIST_NOT_LOADED:NOT_FOUND, PLAYLIST_EXPANDED, PLAYLIST_SAVED]", got.toString());
      // SAVED is the status after the last step, expand then save.
      assertEquals(PlaylistManagerStatus.SAVED, status(id));
      assertSame("the service plays the expanded list", current(id), host.audio().getPlaylist());
      assertEquals("[Tone 1 (" + id + "), Tone 2 (" + id + "), *Tone 3 (" + id + ")]", PlaylistTest.rows(screen).toString());
      // The third entry comes from this screen's own arrays, written by the manager after
      // expanding.
      assertEquals("tone_" + id + "_3.wav", read(file(id)).getJSONArray("tracks").getJSONObject(2).getString("url"));
    }
  }

  /** With no screen to hand it over, the service takes the expanded list in place of its unexpanded one. */
  @Test
  public void expandHandsTheExpandedListToTheService() throws Exception {
    for (String id : IDS) {
      // An empty list stands for the unexpanded one, given this screen's id so the expansion
      // applies to it.
      Playlist seed = new Playlist.PlaylistBuilder(host.app).build();
      seed.id = P + "Audio" + id;
      setCurrent(id, seed);
      // The same object is set on both sides before the EXPAND.
      host.audio().setPlaylist(seed);
      host.app.startService(expand(id));
      host.run();
      // Three tracks come from the first screen's arrays the EXPAND carries.
      assertEquals(3, current(id).size());
      assertSame(id, current(id), host.audio().getPlaylist());
    }
  }

  /** LOAD without a max age accepts a day; older is STALE; a missing, bad or unnamed file fails. */
  @Test
  public void loadReportsFreshStaleMissingAndBadFiles() throws Exception {
    // Ages below are measured from this instant: one hour is within a day, two days is not.
    long now = System.currentTimeMillis();
    for (String id : IDS) {
      // Each case is the file content (null writes nothing), the name LOAD asks for, the expected
      // broadcasts and the expected status.
      String[][] cases = {
          {saved(id, now - 3600000L, "A", "B"), file(id), "[PLAYLIST_LOADED]", "FRESH"},
          {saved(id, now - 2 * 86400000L, "A"), file(id), "[PLAYLIST_NOT_LOADED:STALE]", "STALE"},
          {null, "missing.json", "[PLAYLIST_NOT_LOADED:NOT_FOUND]", "NOT_FOUND"},
          {"{\"tracks\": 7}", file(id), "[PLAYLIST_NOT_LOADED:ERROR_LOADING]", "ERROR_LOADING"},
          {null, "", "[ERROR:ERROR_LOADING]", "ERROR_LOADING"}};
      for (String[] c : cases) {
        got.clear();
        // Files are overwritten in turn; in the missing case file(id) still holds the stale list,
        // but LOAD asks for missing.json.
        if (c[0] != null) write(file(id), c[0]);
        host.app.startService(intent(id, "LOAD", c[1]));
        host.run();
        assertEquals(id + " " + c[3], c[2], got.toString());
        assertEquals(id, PlaylistManagerStatus.valueOf(c[3]), status(id));
        // A fresh load takes the saved currentIndex of 1.
        if (c[3].equals("FRESH")) assertEquals(1, current(id).getCurrentIndex());
      }
    }
  }

  /** CANCEL, handled at once in onStartCommand, stops the load and the expansion on that service. */
  @Test
  public void cancelStopsLoadAndExpand() throws Exception {
    for (String id : IDS) {
      got.clear();
      // A saved list exists, so a LOAD that ran would succeed and change the current list.
      write(file(id), saved(id, 1L, "A"));
      Playlist seed = new Playlist.PlaylistBuilder(host.app).build();
      // A seed whose id matches no screen, to show the manager's list is left untouched.
      seed.id = "seed";
      setCurrent(id, seed);
      // CANCEL is sent before the LOAD and the EXPAND, which wait in the service's queue until
      // host.run.
      host.app.startService(intent(id, "CANCEL", null));
      host.app.startService(loadIntent(id));
      host.app.startService(expand(id));
      host.run();
      // Both queued jobs report cancellation, the load first, matching their order of arrival.
      assertEquals(id, "[ERROR:CANCELLED_LOADING, ERROR:CANCELLED_EXPANDING]", got.toString());
      assertEquals(PlaylistManagerStatus.CANCELLED_EXPANDING, status(id));
      assertSame(seed, current(id));
      // The EXPAND asked to save, yet the file still holds the list written above.
      assertEquals("A", read(file(id)).getJSONArray("tracks").getJSONObject(0).getString("title"));
    }
  }
}
