/*
 * Drives the Track info entry of a row's context menu on each screen and checks the progress
 * dialog, the info dialog and its fields. Asset tags are set up through Robolectric's shadow
 * metadata retriever, keyed by asset(). Stream status comes from a loopback HTTP server made by
 * station(), whose 7.html answers are scripted. load() writes a playlist with a stream and an
 * optional file to app storage and hands it to the screen's playlist manager. Each test starts a
 * screen with start(), opens the menu with trackInfo(), waits with awaitInfo() and reads fields
 * with text(); stopServers() stops the servers after each test.
 */
package com.teltabex.bts.ringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/** The track context menu's "Track info". */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
  /**
   * The expected multi-line texts are joined with this separator, so they match the platform's
   * line breaks.
   */
  private static final String NL = System.getProperty("line.separator");
  /**
   * Shared helper: its run() follows each step that starts work, and awaitInfo() hands its await()
   * the condition that marks the info dialog as open.
   */
  private final Host host = new Host();
  /**
   * Every server made by station() is added here so that stopServers() can stop it; each binds a
   * free loopback port.
   */
  private final List<HttpServer> servers = new ArrayList<>();

  /**
   * stop(0) closes each server without a grace period, so no server outlives the test that made
   * it.
   */
  @After
  public void stopServers() {
    for (HttpServer server : servers) {
      server.stop(0);
    }
  }

  /**
   * Tags set for the second asset of 504191 fill title, artist and album. The description comes
   * from the list item, and the null year hides its heading.
   */
  @Test
  public void assetTagsShowInTheInfoDialog504191() throws Exception {
    Activity screen = start(Audio504191.class).get();
    tags("tone_504191_2.wav", "Spring Day", "BTS", "You Never Walk Alone", null);
    trackInfo(screen, 1);
    // Right after the menu click, the latest dialog must be the showing progress dialog; once the
    // info dialog opens, it must be gone.
    Dialog progress = ShadowDialog.getLatestDialog();
    assertTrue(progress instanceof ProgressDialog && progress.isShowing());
    Dialog info = awaitInfo();
    assertFalse(progress.isShowing());
    assertEquals("Spring Day", text(info, R.id.title_text));
    assertEquals("BTS", text(info, R.id.artist_text));
    assertEquals("You Never Walk Alone", text(info, R.id.album_text));
    assertEquals("Sine tone, 392 Hz", text(info, R.id.description_text));
    assertEquals(View.GONE, info.findViewById(R.id.year_heading).getVisibility());
    assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
  }

  /** A missing title tag gives the item's title; a failed read shows no tag section. */
  @Test
  public void untitledOrUnreadableAssetFallsBackToTheItem504208() throws Exception {
    Activity screen = start(Audio504208.class).get();
    tags("tone_504208_1.wav", null, null, null, "2013");
    // Reading the third asset throws, so that row's info falls back to the item alone: its title
    // and description, with no year.
    ShadowMediaMetadataRetriever.addException(asset("tone_504208_3.wav"), new IllegalArgumentException());
    trackInfo(screen, 0);
    Dialog info = awaitInfo();
    assertEquals("Tone 1 (504208)", text(info, R.id.title_text));
    assertEquals("2013", text(info, R.id.year_text));
    // Each missing tag hides only its own line: the year shows while the artist line is gone.
    assertEquals(View.GONE, info.findViewById(R.id.artist_line).getVisibility());
    // Closing with the positive button before the next long press keeps awaitInfo() from accepting
    // this dialog, which is still open.
    ok(info);
    trackInfo(screen, 2);
    info = awaitInfo();
    assertEquals("Tone 3 (504208)", text(info, R.id.title_text));
    assertEquals(View.GONE, info.findViewById(R.id.year_text).getVisibility());
    assertEquals("Sine tone, 587 Hz", text(info, R.id.description_text));
  }

  /** A live stream's status comes from 7.html; a remote file's tags are read by URL. */
  @Test
  public void streamStatusAndRemoteFileTags504210() throws Exception {
    // Fields of each answer, as the checks read them: listeners, status, peak, maximum, unique,
    // bitrate, then the song, which keeps its commas. The first answer gives online, 5 listeners
    // (4 unique), peak 10, maximum 100, 128 kbps and the song Artist - Song, live. The second has
    // status 0 and no song, so it gives offline and the bare item title.
    Station station = station("5 , 1,10,100,4,128,Artist - Song, live", "0,0,3,100,2,64,");
    Activity screen = start(Audio504210.class).get();
    // The file's URL is on the same server, so metadata keyed by that URL string matches what is
    // read for the file row.
    String file = station.url + "song.mp3";
    load("504210", station, file);
    ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Jin");
    trackInfo(screen, 0);
    Dialog info = awaitInfo();
    // The station's song is added to the item title after a blank line.
    assertEquals("Radio" + NL + NL + "Artist - Song, live", text(info, R.id.title_text));
    assertEquals("Stream is online" + NL + "Listeners: 5 (4 unique)" + NL + "Peak listeners: 10" + NL
        + "Maximum listeners: 100" + NL + "Bitrate: 128 kbps", text(info, R.id.shoutcast_text));
    assertEquals(View.GONE, info.findViewById(R.id.album_heading).getVisibility());
    assertEquals("On air", text(info, R.id.description_text));
    ok(info);
    // This second ask gets the second answer, which repeats from then on.
    trackInfo(screen, 0);
    info = awaitInfo();
    assertEquals("Radio", text(info, R.id.title_text));
    assertTrue(text(info, R.id.shoutcast_text).startsWith("Stream is offline" + NL + "Listeners: 0 (2 unique)"));
    ok(info);
    // The file row's title falls back to the item's Song, its artist comes from the retriever by
    // URL, and no stream section shows.
    trackInfo(screen, 1);
    info = awaitInfo();
    assertEquals("Song", text(info, R.id.title_text));
    assertEquals("Jin", text(info, R.id.artist_text));
    assertEquals(View.GONE, info.findViewById(R.id.shoutcast_heading).getVisibility());
  }

  /**
   * lastBadHtml: a page that is missing (-1) or has a bad number (-3) is not asked for again, and
   * the item's own info shows at once; a dropped connection (-2) is asked again.
   */
  @Test
  public void badStatusPageIsNotAskedAgainButATransientFailureIs() throws Exception {
    // Expected re-asks per case: 0 after a 404, 0 after the non-numeric peak x, and 1 after the
    // dropped connection. The second answer in that last case then shows its song, Again.
    askTwice(Audio504208.class, station("404"), 0, "Radio");
    askTwice(Audio504210.class, station("1,1,x,100,1,128,Song"), 0, "Radio");
    askTwice(Audio504191.class, station("", "2,1,3,100,2,128,Again"), 1, "Radio" + NL + NL + "Again");
  }

  /**
   * Asks for the first row's info twice and counts the extra server hits caused by the second ask.
   * Only the stream is loaded, with no file. The first info must show the bare item title and no
   * stream status. The hit count taken between the two asks isolates the second one.
   */
  private void askTwice(Class<? extends Activity> type, Station station, int askedAgain,
      String secondTitle) throws Exception {
    Activity screen = start(type).get();
    load(type.getSimpleName().substring(5), station, null);
    trackInfo(screen, 0);
    Dialog info = awaitInfo();
    assertEquals("Radio", text(info, R.id.title_text));
    assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    ok(info);
    int asked = station.hits.get();
    trackInfo(screen, 0);
    assertEquals(secondTitle, text(awaitInfo(), R.id.title_text));
    // The class name is the failure message, so a failing case names its screen.
    assertEquals(type.getSimpleName(), askedAgain, station.hits.get() - asked);
    screen.finish();
  }

  /** Cancelling the progress dialog cancels the lookup: no info dialog follows. */
  @Test
  public void cancellingTheProgressDialogCancelsTheLookup() throws Exception {
    Activity screen = start(Audio504210.class).get();
    List<Runnable> background = new ArrayList<>();
    // Background tasks are only collected, not run, so the progress dialog is still up when it is
    // cancelled. They run afterwards to show that their result is dropped.
    ShadowPausedAsyncTask.overrideExecutor(background::add);
    tags("tone_504210_1.wav", "Title", null, null, null);
    trackInfo(screen, 0);
    Dialog progress = ShadowDialog.getLatestDialog();
    progress.cancel();
    for (Runnable task : background) {
      task.run();
    }
    host.run();
    assertFalse(progress.isShowing());
    // The progress dialog is still the latest one, so no info dialog was created.
    assertTrue(ShadowDialog.getLatestDialog() == progress);
  }

  /**
   * A progress dialog restored with nothing pending (the screen turned after the result came,
   * before the info dialog opened) closes and says "unable to get track info".
   */
  @Test
  public void progressDialogWithNothingPendingShowsUnableToGetTrackInfo() throws Exception {
    ActivityController<Audio504208> controller = start(Audio504208.class);
    List<Runnable> background = new ArrayList<>();
    ShadowPausedAsyncTask.overrideExecutor(background::add);
    trackInfo(controller.get(), 0);
    // Idling shows the progress dialog and queues the lookup in the held executor; the lookup is
    // then run by hand.
    shadowOf(Looper.getMainLooper()).idle();
    background.get(0).run();
    // The result arrives and clears the pending item; the info dialog is not open yet.
    shadowOf(Looper.getMainLooper()).runOneTask();
    // Recreating now restores the progress dialog with no lookup pending.
    controller.recreate();
    host.run();
    assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
    // No dialog owned by the new screen may still be showing, so the restored progress dialog must
    // have closed.
    for (Dialog dialog : ShadowDialog.getShownDialogs()) {
      assertFalse(dialog.getOwnerActivity() == controller.get() && dialog.isShowing());
    }
  }

  /** The pending lookup and the info dialog survive a restart through the saved state. */
  @Test
  public void trackInfoSurvivesARestart() throws Exception {
    ActivityController<Audio504191> controller = start(Audio504191.class);
    tags("tone_504191_3.wav", "Fake Love", null, "Love Yourself", "2018");
    trackInfo(controller.get(), 2);
    // The screen is recreated while the lookup runs; the info dialog must then open on the new
    // screen.
    controller.recreate();
    Dialog info = awaitInfo();
    assertTrue(info.getOwnerActivity() == controller.get());
    // A second recreate, with the info dialog open, must rebuild the dialog on the newest screen
    // with the same fields.
    controller.recreate();
    host.run();
    info = ShadowDialog.getLatestDialog();
    assertTrue(info.getOwnerActivity() == controller.get() && info.isShowing());
    assertEquals("Fake Love", text(info, R.id.title_text));
    assertEquals("Love Yourself", text(info, R.id.album_text));
    assertEquals("2018", text(info, R.id.year_text));
    // The artist text itself is hidden here, because the artist tag is null.
    assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
    assertEquals("Sine tone, 440 Hz", text(info, R.id.description_text));
  }

  // --- helpers ---

  private <T extends Activity> ActivityController<T> start(Class<T> type) throws Exception {
    // setup() brings the screen to resumed, and host.run() runs before the controller is returned.
    ActivityController<T> controller = Robolectric.buildActivity(type).setup();
    host.run();
    return controller;
  }

  /** Long press on the row, then "Track info" in its context menu. */
  private void trackInfo(Activity screen, int row) throws Exception {
    android.support.v7.widget.RecyclerView list =
        (android.support.v7.widget.RecyclerView) screen.findViewById(R.id.recycler);
    // The long press must be handled, or the test fails before any menu is looked for. Idling then
    // lets the context menu dialog appear.
    assertTrue(list.getChildAt(row).performLongClick());
    shadowOf(Looper.getMainLooper()).idle();
    AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
    // Track info must be the menu's first entry; it is clicked through the shadow list view.
    assertEquals("Track info", menu.getListView().getAdapter().getItem(0).toString());
    shadowOf(menu.getListView()).performItemClick(0);
  }

  private Dialog awaitInfo() throws Exception {
    // Only a showing dialog that has a title_text view counts. This tells the info dialog apart
    // from the progress dialog and the context menu, which are also latest dialogs at times.
    host.await(() -> {
      Dialog dialog = ShadowDialog.getLatestDialog();
      return dialog.isShowing() && dialog.findViewById(R.id.title_text) != null;
    });
    return ShadowDialog.getLatestDialog();
  }

  private static void ok(Dialog info) {
    // button1 is the dialog's positive button.
    info.findViewById(android.R.id.button1).performClick();
  }

  private static String text(Dialog dialog, int id) {
    TextView view = (TextView) dialog.findViewById(id);
    // Every text read also asserts that the view is visible, so a hidden field fails instead of
    // returning its text.
    assertEquals(View.VISIBLE, view.getVisibility());
    return view.getText().toString();
  }

  /**
   * Asset tags for the shadow retriever. The task gives it (fd, offset, length); a new
   * FileDescriptor comes with each openFd, so assets are keyed by their offset in the package.
   */
  private void tags(String asset, String title, String artist, String album, String year)
      throws Exception {
    // Null values are passed through as they are; the tests use them for tags meant to be missing.
    DataSource source = asset(asset);
    ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, title);
    ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
    ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
    ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, year);
  }

  private DataSource asset(String name) throws Exception {
    // The transform turns any (fd, offset) pair the retriever receives into asset@ plus the
    // offset. That is the same key built below, so tags added under it are found however many
    // descriptors get opened.
    DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
    AssetFileDescriptor fd = host.app.getAssets().openFd(name);
    // The descriptor is closed at once; only its start offset is kept, as the key.
    fd.close();
    return DataSource.toDataSource("asset@" + fd.getStartOffset());
  }

  /** Gives the screen, through its playlist manager, a playlist of the station and a file. */
  private void load(String id, Station station, String file) throws Exception {
    // Row 0 is the stream, titled Radio with the description On air. When a file is given, row 1
    // is a FILE track titled Song.
    String json = "{\"tracks\":[{\"url\":\"" + station.url + "\",\"title\":\"Radio\","
        + "\"description\":\"On air\",\"playerType\":\"STREAM\"}"
        + (file == null ? "" : ",{\"url\":\"" + file + "\",\"title\":\"Song\",\"playerType\":\"FILE\"}")
        + "]}";
    try (OutputStream out = host.app.openFileOutput("track_info.json", Context.MODE_PRIVATE)) {
      out.write(json.getBytes("UTF-8"));
    }
    // The manager class is loaded by name from Host.P and the screen id, so id 504210 gives
    // Audio504210_PlaylistManager under that prefix. The action string is built the same way.
    android.content.Intent load = new android.content.Intent(
        Host.P + "Audio" + id + ".PlaylistManager.action.LOAD", null, host.app,
        Class.forName(Host.P + "Audio" + id + "_PlaylistManager"));
    load.putExtra(Host.P + "PlaylistManager.extra.FILENAME", "track_info.json");
    load.putExtra(Host.P + "PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    host.app.startService(load);
    host.run();
  }

  /** A Shoutcast server; its 7.html answers in turn, the last answer repeating. */
  private Station station(String... answers) throws Exception {
    Station station = new Station();
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/7.html", exchange -> {
      // The answer index is the hit count capped at the last answer: with two answers, hits 0, 1
      // and 2 get answers 0, 1 and 1.
      String answer = answers[Math.min(station.hits.getAndIncrement(), answers.length - 1)];
      if (answer.equals("404")) {
        // A length of -1 sends no body, which stands for the missing page.
        exchange.sendResponseHeaders(404, -1);
      } else if (answer.isEmpty()) {
        // A length of 0 starts a chunked body. The partial page and the thrown exception end the
        // exchange before the body is finished, so the client sees a dropped connection.
        exchange.sendResponseHeaders(200, 0);
        exchange.getResponseBody().write("<html><body>1,".getBytes("UTF-8"));
        exchange.getResponseBody().flush();
        throw new RuntimeException("connection dropped");
      } else {
        // Like a Shoutcast v1 server, it sends the page to browsers only, audio to others.
        String agent = String.valueOf(exchange.getRequestHeaders().getFirst("User-Agent"));
        byte[] page = (agent.startsWith("Mozilla") ? "<HTML><BODY>" + answer + "</BODY></HTML>"
            : "\u00ff\u00fb audio").getBytes("UTF-8");
        exchange.sendResponseHeaders(200, page.length);
        exchange.getResponseBody().write(page);
      }
      // The response is complete only once the exchange is closed.
      exchange.close();
    });
    server.start();
    servers.add(server);
    station.url = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":"
        + server.getAddress().getPort() + "/";
    return station;
  }

  /**
   * hits counts every 7.html request, and askTwice reads it to count re-asks; url is the server
   * root with a trailing slash.
   */
  private static final class Station {
    final AtomicInteger hits = new AtomicInteger();
    String url;
  }
}

