/*
 * Robolectric tests for track navigation and the shuffle and repeat modes on the three screens,
 * and for Playlist itself: index rules, shuffle play order, and PlaylistExpander fetching remote
 * .m3u and .pls files from a loopback HttpServer. rows, start, stopAll and tapRow are static
 * helpers also used by PlaylistManagerTest. start records each controller in the shared STARTED
 * list, and stopAll tears those controllers down and empties the list, so every test that starts
 * screens must end by calling stopAll. Screen state is read back through rows, and current marks
 * which row is activated.
 */
package com.teltabex.bts.ringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Previous/Next and the shuffle and repeat modes on the screens, and the Playlist rules they, the
 * service and the managers rest on (play order, repeat, expansion of remote playlists, cancel).
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

  /**
   * Created by serve; kept so tearDown can stop it even when an assertion fails.
   */
  private HttpServer server;

  @After
  public void tearDown() {
    // stop(0) closes at once, without waiting for open exchanges.
    if (server != null) server.stop(0);
    stopAll();
  }

  /** The titles of a screen's rows, the current (activated) one marked with "*". */
  static List<String> rows(Activity screen) {
    // Reads every adapter position, not only attached child views, building each row view anew
    // from the adapter.
    RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
    List<String> rows = new ArrayList<>();
    for (int i = 0; i < list.getAdapter().getCount(); i++) {
      View row = list.getAdapter().getView(i, null, list);
      // The activated state marks the current track; the title comes from the row's title_text
      // view.
      rows.add((row.isActivated() ? "*" : "") + ((TextView) row.findViewById(R.id.title_text)).getText());
    }
    return rows;
  }

  /** Starts a screen, to be stopped by stopAll when the test ends. */
  static Activity start(Host host, Class<? extends Activity> screen) throws Exception {
    // setup() takes the activity through creation to resumed; the controller is kept for stopAll.
    ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen).setup();
    STARTED.add(controller);
    // Lets the work queued while the screen started finish before the test looks at it.
    host.run();
    return controller.get();
  }

  private static final List<ActivityController<? extends Activity>> STARTED = new ArrayList<>();

  static void stopAll() {
    // Pause, stop and destroy in start order, then clear, so the static list carries nothing into
    // the next test.
    for (ActivityController<? extends Activity> controller : STARTED) controller.pause().stop().destroy();
    STARTED.clear();
  }

  static void tapRow(Host host, Activity screen, int row) throws Exception {
    ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(row).performClick();
    // Runs the work the tap queued, e.g. the service starting to play.
    host.run();
  }

  private static void press(Activity screen, int... ids) {
    for (int id : ids) {
      // Prev and Next are buttons on the screen; any other id is clicked as an options menu item.
      if (id == R.id.prev || id == R.id.next) screen.findViewById(id).performClick();
      else shadowOf(screen).clickMenuItem(id);
    }
  }

  private static String current(Activity screen, int... ids) {
    press(screen, ids);
    // In "*Tone 3 (504191)" the six characters "*Tone " come first, so substring(6, 7) is the
    // track digit "3"; with no activated row, "-".
    for (String row : rows(screen)) if (row.startsWith("*")) return row.substring(6, 7);
    return "-";
  }

  /** Previous and Next move the shown track while the service plays another screen's list. */
  @Test
  public void prevAndNextFollowPlayOrderAndRepeatWhenTheServicePlaysAnotherList() throws Exception {
    // One Host shared by all three screens, so they talk to the same service.
    Host host = new Host();
    Activity s08 = start(host, Audio504208.class);
    Activity s91 = start(host, Audio504191.class);
    Activity s10 = start(host, Audio504210.class);
    // The service now plays 504208's list; the other two screens are checked while it does.
    tapRow(host, s08, 0);
    check(s91, "504191");
    check(s10, "504210");
    // The service switches to 504210's list, so 504208 is then checked as a screen the service is
    // not playing.
    tapRow(host, s10, 0);
    check(s08, "504208");
  }

  private static void check(Activity s, String id) {
    // Modes are reset first so the trace below starts from OFF and no shuffle.
    press(s, R.id.repeat_mode_off, R.id.shuffle_mode_off);
    // From track 1: Next to the end, no wrap with OFF; Previous; Next with ONE_TRACK (MANUAL
    // ignores it); with ALL_TRACKS Next and Previous wrap.
    assertEquals(id, "12332313", current(s) + current(s, R.id.next) + current(s, R.id.next) + current(s, R.id.next)
        + current(s, R.id.prev) + current(s, R.id.repeat_mode_single, R.id.next)
        + current(s, R.id.repeat_mode_all, R.id.next) + current(s, R.id.prev));
    // ALL_TRACKS is still on and track 3 current; the three reads are the current track, then
    // after each of two Next presses.
    String shuffled = current(s, R.id.shuffle_mode_on) + current(s, R.id.next) + current(s, R.id.next);
    // Three distinct digits among three reads means no track repeated before all were played.
    assertEquals("each track once: " + shuffled, 3, shuffled.chars().distinct().count());
    // The marker is removed so only the order of the rows is compared, whichever row is current.
    assertEquals("the shown list keeps its order",
        "[Tone 1 (" + id + "), Tone 2 (" + id + "), Tone 3 (" + id + ")]", rows(s).toString().replace("*", ""));
  }

  /** Shuffle and repeat set on a screen's indicators reach the list the service plays. */
  @Test
  public void indicatorModesReachTheServicesListWhileItPlaysThisList() throws Exception {
    Host host = new Host();
    for (Class<? extends Activity> screen : Arrays.asList(Audio504191.class, Audio504208.class, Audio504210.class)) {
      Activity s = start(host, screen);
      // Tapping row 1 makes the service play this screen's list, the one the indicators should
      // change.
      tapRow(host, s, 1);
      // Both modes are reset to off so each indicator click has a known starting point.
      press(s, R.id.shuffle_mode_off, R.id.repeat_mode_off);
      s.findViewById(R.id.indicator_shuffle).performClick();
      s.findViewById(R.id.indicator_repeat).performClick();
      // Read after the clicks; the same object is checked again after the second pair of clicks.
      Playlist played = host.audio().getPlaylist();
      // The played list's id is the screen's class name; one click each turns shuffle on and
      // repeat to ONE_TRACK.
      assertEquals(screen.getName() + " SHUFFLE ONE_TRACK", played.id + " " + played.shuffleMode + " " + played.repeatMode);
      s.findViewById(R.id.indicator_shuffle).performClick();
      s.findViewById(R.id.indicator_repeat).performClick();
      // A second click each: shuffle off again, repeat to ALL_TRACKS, changed on the same object
      // the service holds.
      assertEquals("SEQUENTIAL ALL_TRACKS", played.shuffleMode + " " + played.repeatMode);
    }
  }

  /** A list of n remote files, built as the expander builds entries that need no fetch. */
  private static Playlist list(int n) {
    String[] files = new String[n];
    // The .invalid top-level domain never resolves; per the comment above, these entries need no
    // fetch.
    for (int i = 0; i < n; i++) files[i] = "https://host.invalid/" + i + ".mp3";
    // No titles or descriptions, and a single type given for all n files.
    return new Playlist.PlaylistExpander("id", "name").expand(files, null, null, new String[] {"file"}).build();
  }

  @Test
  public void advanceAndPreviousFollowReasonAndRepeatMode() {
    Playlist p = list(3);
    // For a list of three, index 3 is past the end and -1 below it; neither call changes the index
    // from 0.
    p.setCurrentIndex(3);
    p.setCurrentIndex(-1);
    assertEquals("invalid indices are ignored", 0, p.getCurrentIndex());
    p.previous();
    assertEquals("no wrap without ALL_TRACKS", 0, p.getCurrentIndex());
    p.setCurrentIndex(1);
    p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
    // COMPLETED stands for the end of a track playing out, MANUAL for a Next press.
    p.advance(Playlist.AdvanceReason.COMPLETED);
    assertEquals("COMPLETED keeps the track with ONE_TRACK", 1, p.getCurrentIndex());
    p.advance(Playlist.AdvanceReason.MANUAL);
    assertEquals("MANUAL ignores ONE_TRACK", 2, p.getCurrentIndex());
    p.advance(Playlist.AdvanceReason.MANUAL);
    assertEquals("no wrap without ALL_TRACKS", 2, p.getCurrentIndex());
    p.repeatMode = Playlist.RepeatMode.OFF;
    p.advance(Playlist.AdvanceReason.COMPLETED);
    assertEquals("OFF at the end stays", 2, p.getCurrentIndex());
    p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
    // With ALL_TRACKS, advancing past the last of three wraps to 0, and previous from 0 wraps back
    // to 2.
    p.advance(Playlist.AdvanceReason.COMPLETED);
    assertEquals(0, p.getCurrentIndex());
    p.previous();
    assertEquals(2, p.getCurrentIndex());
  }

  @Test
  public void shuffleBuildsAPlayOrderAndKeepsTheShownOrder() {
    Playlist p = list(8);
    // The current track is set before shuffling, so the play order starts from it.
    p.setCurrentIndex(5);
    p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
    p.shuffle();
    String trail = "";
    // The index is recorded before each advance, giving eight single digits because n is 8; the
    // eighth advance runs past the end of the order.
    for (int i = 0; i < 8; i++, p.advance(Playlist.AdvanceReason.MANUAL)) trail += p.getCurrentIndex();
    assertEquals("current track first", '5', trail.charAt(0));
    assertEquals("each track once: " + trail, 8, trail.chars().distinct().count());
    // trail.charAt(7) - '0' turns the last digit back into an index.
    assertEquals("stays at the end", trail.charAt(7) - '0', p.getCurrentIndex());
    p.previous();
    // previous goes back along the play order, to the seventh track played, not to the shown
    // neighbour.
    assertEquals(trail.charAt(6) - '0', p.getCurrentIndex());
    // Shown positions still give the original URLs: shuffling changes only the play order.
    for (int i = 0; i < 8; i++) assertEquals("https://host.invalid/" + i + ".mp3", p.getUrlAt(i));
    p.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
    p.setCurrentIndex(2);
    p.advance(Playlist.AdvanceReason.MANUAL);
    // With SEQUENTIAL, Next from shown index 2 goes to 3, not to the shuffled successor.
    assertEquals("sequential again", 3, p.getCurrentIndex());
  }

  /** Serves .m3u and .pls bodies, 404 for /missing*, and cancels the expander on /cancel.m3u. */
  private String serve(AtomicInteger requests) throws Exception {
    // Port 0 lets the system pick a free loopback port; base is built from the port actually
    // bound.
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    String base = "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
    server.createContext("/", exchange -> {
      requests.incrementAndGet();
      String path = exchange.getRequestURI().getPath();
      // The cancel arrives while the expander waits for this response, before any of its body is
      // sent.
      if (path.equals("/cancel.m3u")) expander.cancel();
      // The .pls body has two entries, the second without a title; the .m3u body titles only its
      // first stream and has a blank line before the second.
      String body = path.startsWith("/missing") ? null
          : path.endsWith(".pls") ? "[playlist]\nNumberOfEntries=2\nFile1=" + base + "/a\nTitle1=Alpha\nFile2=" + base + "/b\n"
          : "#EXTM3U\n#EXTINF:-1,Station One\n" + base + "/one\n\n" + base + "/two\n";
      byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
      // A length of -1 sends the 404 with no body; the write of zero bytes then adds nothing.
      exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : bytes.length);
      exchange.getResponseBody().write(bytes);
      // close ends the exchange so the client's read completes.
      exchange.close();
    });
    server.start();
    return base;
  }

  /**
   * Volatile because the test thread sets it and the server's handler thread calls cancel on it.
   */
  private volatile Playlist.PlaylistExpander expander;

  @Test
  public void expanderResolvesRemoteM3uAndPlsIntoStreams() throws Exception {
    // The request count is not needed here, only the base address.
    String base = serve(new AtomicInteger());
    Playlist p = new Playlist.PlaylistExpander("id", "name").expand(
        new String[] {base + "/list.m3u", "tone_504191_1.wav", base + "/list.pls"},
        new String[] {"M3U radio", "Tone", "PLS radio"}, new String[] {"m3u text", "", "pls text"},
        new String[] {"playlist", "asset", "PLAYLIST"}).build();
    // Untitled streams fall back to their entry's title ("M3U radio", "PLS radio"); the asset
    // stays ASSET; types "playlist" and "PLAYLIST" both expand.
    String[] expected = {base + "/one Station One STREAM", base + "/two M3U radio STREAM",
        "tone_504191_1.wav Tone ASSET", base + "/a Alpha STREAM", base + "/b PLS radio STREAM"};
    assertEquals(expected.length, p.size());
    for (int i = 0; i < expected.length; i++) {
      AudioItem item = p.getItem(i);
      assertEquals(expected[i], item.url + " " + item.title + " " + item.playerType);
    }
    // The description of the .pls entry is carried onto each stream it yields, here the fifth.
    assertEquals("pls text", p.getItem(4).description);
    assertEquals("id", p.id);
    assertEquals(0, p.getCurrentIndex());
    // /missing.m3u answers 404, so the whole build returns null even though the first entry
    // expands.
    assertNull("a failed entry fails the expansion", new Playlist.PlaylistExpander("id", "name").expand(
        new String[] {base + "/list.m3u", base + "/missing.m3u"}, null, null, new String[] {"playlist", "playlist"}).build());
  }

  @Test
  public void cancelStopsARunningExpansion() throws Exception {
    AtomicInteger requests = new AtomicInteger();
    String base = serve(requests);
    // Set before expand so the server handler can cancel this expander mid-fetch.
    expander = new Playlist.PlaylistExpander("id", "name");
    assertTrue(expander.isPending());
    Playlist p = expander.expand(new String[] {base + "/cancel.m3u", base + "/list.m3u"}, null, null,
        new String[] {"playlist", "playlist"}).build();
    assertTrue(expander.isCancelled());
    assertFalse(expander.isRunning());
    // Only /cancel.m3u was requested; /list.m3u, the next entry, never was.
    assertEquals("the next entry is not fetched", 1, requests.get());
    assertTrue("no line read after the cancel", p == null || p.size() == 0);
  }
}
