/*
 * Runs the download cache against a loopback HTTP server that always answers with the same
 * 20000-byte body. Paths under /slow stall halfway until the test opens the gate. A receiver
 * stores each cache and progress broadcast in seen, keyed by action, and the tests assert on that
 * map. Host pushes the started services and the main looper forward, and await repeats that until
 * work on other threads shows up. The static cache maps are cleared before and after each test,
 * and tests write cache or playlist files into private storage before they open a screen.
 */
package com.teltabex.bts.ringtones;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.DataSetObserver;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

/** The download cache, its service intents and bound API, the screens' cache handlers and sync. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
  /**
   * Every action and extra name below is built from this prefix, the same one Host uses.
   */
  private static final String P = Host.P;
  /**
   * Prefix of the cache service's broadcasts; setUp's filter lists seven actions under it.
   */
  private static final String CACHE = P + "AudioCache.broadcast.";
  /**
   * Each screen test loops over these three; the simple name gives the file names, and
   * substring(5) gives the id in tone names, e.g. "Audio504191" gives "504191".
   */
  private static final Class<?>[] SCREENS = {Audio504191.class, Audio504208.class, Audio504210.class};
  /**
   * Byte i holds (byte) i, so a half written at the wrong offset makes assertArrayEquals fail.
   */
  private static final byte[] BODY = new byte[20000];

  static {
    for (int i = 0; i < BODY.length; i++) BODY[i] = (byte) i;
  }

  /**
   * A new Host per test, so each test gets fresh service instances and a reset
   * LocalBroadcastManager.
   */
  private Host host;
  /**
   * Bound to port 0 on loopback, so the system picks a free port; url() reads it back.
   */
  private HttpServer server;
  /** Paths starting with /slow stop after the first half of the body until this opens. */
  private volatile CountDownLatch gate = new CountDownLatch(1);
  /**
   * Keeps only the latest intent per action, so containsKey means the action came at least once
   * since setUp.
   */
  private final Map<String, Intent> seen = new HashMap<>();
  /**
   * The download notification as it stood at the latest PROGRESS broadcast; it is still readable
   * after the foreground notification is dropped.
   */
  private Notification progressNotification;

  /** The cache-map registry is static: maps left by one test's services would act on the next. */
  private static void resetStatics() {
    // Covers the shared file and each screen's own file, the four names the tests load or merge.
    for (String name : new String[] {"audio_cache.dat", "Audio504191_cache.dat", "Audio504208_cache.dat", "Audio504210_cache.dat"}) {
      AudioCacheService.putCacheMap(name, null);
    }
  }

  @Before
  public void setUp() throws Exception {
    // Runs before Host builds its services, so they start with no maps left from an earlier test.
    resetStatics();
    host = new Host();
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/", this::serve);
    // With a cached pool, a /slow handler blocked on the gate does not hold up other requests; the
    // default executor runs handlers on the server's single dispatcher thread.
    server.setExecutor(Executors.newCachedThreadPool());
    server.start();
    // Progress comes under the downloader's prefix, not the cache's.
    IntentFilter filter = new IntentFilter(P + "FileDownloader.broadcast.PROGRESS");
    for (String action : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "LOADED", "SAVED"}) {
      filter.addAction(CACHE + action);
    }
    // An intent matches a filter only if the filter lists every category the intent names, so the
    // default category is added here.
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    // Registered after Host cleared the static LocalBroadcastManager, so it joins the fresh
    // instance the services use.
    LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        seen.put(intent.getAction(), intent);
        if (intent.getAction().endsWith("PROGRESS")) {
          NotificationManager manager = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
          // The app posts its download notification under this id; it is read at the moment of the
          // broadcast.
          progressNotification = shadowOf(manager).getNotification(R.id.audio_download_notification);
        }
      }
    }, filter);
  }

  @After
  public void tearDown() throws Exception {
    // Releases any /slow handler still waiting, so its pool thread does not sit out the 10 s
    // timeout after the test.
    gate.countDown();
    server.stop(0);
    // Cleared again so maps this test's services left behind don't reach the next test.
    resetStatics();
  }

  private void serve(HttpExchange exchange) throws IOException {
    String path = exchange.getRequestURI().getPath();
    // Only /html paths report text/html; the refusal test depends on that.
    exchange.getResponseHeaders().set("Content-Type", path.startsWith("/html") ? "text/html; charset=UTF-8" : "audio/mpeg");
    // The full length is announced first, so the client expects 20000 bytes even while only 10000
    // have been sent.
    exchange.sendResponseHeaders(200, BODY.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(BODY, 0, BODY.length / 2);
      // The flush pushes the first half to the client before the wait, so the .part file can reach
      // exactly 10000 bytes.
      out.flush();
      if (path.startsWith("/slow")) {
        // If the gate never opens, the second half is still sent after 10 s instead of hanging the
        // request.
        gate.await(10, SECONDS);
      }
      out.write(BODY, BODY.length / 2, BODY.length - BODY.length / 2);
    } catch (InterruptedException e) {
      // A handler may throw only IOException, so the interrupt is wrapped.
      throw new IOException(e);
    }
  }

  private String url(String path) throws IOException {
    // The numeric loopback address plus the port the server picked, so no host-name lookup is
    // needed.
    return new URL("http", InetAddress.getLoopbackAddress().getHostAddress(), server.getAddress().getPort(), path).toString();
  }

  private void startCache(String action, String extra, String value) {
    // Builds only the intent, e.g. ("DOWNLOAD", "FROM_URI", u) gives action
    // P+"AudioCache.action.DOWNLOAD" with extra P+"extra.FROM_URI"; the service gets it only on
    // the next host.run.
    host.app.startService(new Intent(P + "AudioCache.action." + action, null, host.app, AudioCacheService.class)
        .putExtra(P + "extra." + extra, value));
  }

  private void writeFile(String name, String text) throws IOException {
    // Writes to the app's private files directory, where getFileStreamPath and deleteFile look.
    try (OutputStream out = host.app.openFileOutput(name, Context.MODE_PRIVATE)) {
      out.write(text.getBytes(StandardCharsets.UTF_8));
    }
  }

  /**
   * The item id is the row index and the group picks the command; in these tests 11 caches then
   * plays, 12 caches, 13 cancels, 18 resets progress and 19 removes the file.
   */
  private static MenuItem contextItem(int group, int track) {
    RoboMenuItem item = new RoboMenuItem(track);
    item.setGroupId(group);
    return item;
  }

  private boolean playing(String url) {
    // A different track playing does not count; the current item's url must match.
    return host.audio().isPlaying() && url.equals(host.audio().getCurrentItem().url);
  }

  /** Starts the screen, then hands it a saved playlist of remote files through its playlist manager. */
  private AppCompatActivity screenWithRemoteTracks(Class<?> screen, String... urls) throws Exception {
    String name = screen.getSimpleName();
    StringBuilder tracks = new StringBuilder();
    for (String url : urls) {
      // Each url becomes a FILE track titled "Remote", with a comma before every track but the
      // first.
      tracks.append(tracks.length() > 0 ? "," : "").append("{\"url\":\"").append(url).append("\",\"title\":\"Remote\",\"playerType\":\"FILE\"}");
    }
    writeFile(name + "_playlist.json", "{\"id\":\"" + screen.getName() + "\",\"name\":\"" + name + "\",\"tracks\":[" + tracks + "]}");
    // Raw Class, because the screen comes in as Class<?> while buildActivity needs an Activity
    // type.
    AppCompatActivity activity = (AppCompatActivity) Robolectric.buildActivity((Class) screen).setup().get();
    // Lets the screen bind and register before the list is sent, so it receives the loaded list.
    host.run();
    // Each screen has its own PlaylistManager class, named after the screen, that reads
    // "<Screen>_playlist.json".
    host.app.startService(new Intent(P + name + ".PlaylistManager.action.LOAD", null, host.app, Class.forName(screen.getName() + "_PlaylistManager"))
        .putExtra(P + "PlaylistManager.extra.FILENAME", name + "_playlist.json"));
    host.run();
    // The row count must equal the url count, which shows the saved list reached the screen's
    // adapter.
    assertEquals(urls.length, ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getCount());
    return activity;
  }

  @Test
  public void downloadIntentFetchesWithProgressNotificationThenReportsCacheHit() throws Exception {
    AudioCacheService cache = host.cache();
    String url = url("/slow/a.mp3");
    startCache("DOWNLOAD", "FROM_URI", url);
    // Delivers DOWNLOAD to the service; the transfer goes on while the gate holds the second half
    // back.
    host.run();
    String path = cache.getFilePath(url);
    // Once the first half is in the .part file, the downloader has started its progress clock.
    host.await(() -> new File(path + ".part").length() == BODY.length / 2);
    assertTrue(seen.containsKey(CACHE + "DOWNLOADING"));
    // The clock moves one second between the two halves, so the update after the second half falls
    // later than the first, and the assert below needs progress past the halfway mark.
    ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
    gate.countDown();
    host.await(() -> seen.containsKey(CACHE + "DOWNLOADED"));

    // Progress max is the announced 20000 bytes, and the text is the cached file's name.
    assertEquals(BODY.length, progressNotification.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
    assertTrue(progressNotification.extras.getInt(Notification.EXTRA_PROGRESS) > BODY.length / 2);
    assertEquals(new File(path).getName(), progressNotification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    assertEquals(path, seen.get(CACHE + "DOWNLOADED").getStringExtra(P + "extra.TO_PATH"));
    assertArrayEquals(BODY, Files.readAllBytes(new File(path).toPath()));
    assertEquals(CacheItem.CacheStatus.DOWNLOADED, cache.getCacheItem(url).status);
    assertTrue(cache.getCacheItem(url).finished);
    assertTrue(shadowOf(cache).isForegroundStopped());

    // A second DOWNLOAD of the same url is a cache hit: the path is the same, and the status goes
    // from DOWNLOADED to READY.
    startCache("DOWNLOAD", "FROM_URI", url);
    host.run();
    assertEquals(path, seen.get(CACHE + "ALREADY_IN_CACHE").getStringExtra(P + "extra.TO_PATH"));
    assertEquals(CacheItem.CacheStatus.READY, cache.getCacheItem(url).status);
    assertTrue("the cache hit must drop the download notification", shadowOf(cache).isForegroundStopped());

    // A screen's switch to the shared cache file keeps what was gathered before it.
    cache.changeCache("audio_cache.dat");
    host.run();
    assertTrue(cache.isTracked(url));
  }

  @Test
  public void htmlResponseIsRefusedWithError() throws Exception {
    AudioCacheService cache = host.cache();
    String url = url("/html/a.mp3");
    startCache("DOWNLOAD", "FROM_URI", url);
    host.await(() -> seen.containsKey(CACHE + "ERROR"));
    assertEquals(url, seen.get(CACHE + "ERROR").getStringExtra(P + "extra.FILE"));
    assertTrue(seen.get(CACHE + "ERROR").getStringExtra(P + "extra.ERROR_MESSAGE").contains("text/html"));
    assertEquals(CacheItem.CacheStatus.ERROR, cache.getCacheItem(url).status);
    assertFalse(new File(cache.getFilePath(url)).exists());
    assertFalse(new File(cache.getFilePath(url) + ".part").exists());
    assertTrue(shadowOf(cache).isForegroundStopped());
  }

  @Test
  public void loadAndSaveIntentsRoundTripTheCurrentMapFile() throws Exception {
    AudioCacheService cache = host.cache();
    // Switched to the shared file first, so LOAD_CACHE reads audio_cache.dat.
    cache.changeCache("audio_cache.dat");
    host.run();
    // Records are tab-separated: url, file name, status, finished, progress. "short\tline" has too
    // few fields and is dropped. u2 keeps its record with status NONE and, as the saved text
    // shows, progress 0.
    writeFile("audio_cache.dat", "u1\tf1.mp3\tDOWNLOADED\ttrue\t1234\nshort\tline\nu2\t\tBOGUS\tfalse\tx\n");
    host.app.startService(new Intent(P + "AudioCache.action.LOAD_CACHE", null, host.app, AudioCacheService.class));
    host.await(() -> seen.containsKey(CACHE + "LOADED"));

    CacheItem u1 = cache.getCacheItem("u1");
    assertEquals("f1.mp3", u1.fileName);
    assertEquals(CacheItem.CacheStatus.DOWNLOADED, u1.status);
    assertTrue(u1.finished);
    assertEquals(1234, u1.progress);
    assertFalse(cache.isTracked("short"));
    assertEquals(CacheItem.CacheStatus.NONE, cache.getCacheItem("u2").status);

    // Deleted so the file checked below can only come from this save.
    host.app.deleteFile("audio_cache.dat");
    startCache("SAVE_CACHE", "FILENAME", "audio_cache.dat");
    host.await(() -> seen.containsKey(CACHE + "SAVED"));
    // The same five-field format comes back, with the short line gone and u2 normalised.
    assertEquals("u1\tf1.mp3\tDOWNLOADED\ttrue\t1234\nu2\t\tNONE\tfalse\t0\n",
        new String(Files.readAllBytes(host.app.getFileStreamPath("audio_cache.dat").toPath()), StandardCharsets.UTF_8));

    // A change made while a save runs still counts as unsaved after it: the next only-if-changed save writes again.
    startCache("SAVE_CACHE", "FILENAME", "audio_cache.dat");
    // The intent is passed to onStartCommand directly, without Host idling the worker, so the save
    // starts while the test goes on and deleteCache below can land during it.
    cache.onStartCommand(host.shadow.getNextStartedService(), 0, 0);
    Thread.sleep(2);
    // Deleting u1's file keeps its record but sets READY and finished false, as the last assert
    // shows.
    cache.deleteCache("u1");
    host.run();
    // Removed again, so the file exists afterwards only if the only-if-changed save writes.
    host.app.deleteFile("audio_cache.dat");
    host.app.startService(new Intent(P + "AudioCache.action.SAVE_CACHE", null, host.app, AudioCacheService.class)
        .putExtra(P + "extra.ONLY_IF_CHANGED", true));
    host.run();
    assertTrue(new String(Files.readAllBytes(host.app.getFileStreamPath("audio_cache.dat").toPath()), StandardCharsets.UTF_8)
        .startsWith("u1\tf1.mp3\tREADY\tfalse"));
  }

  @Test
  public void connectFoldsScreenCacheFileIntoSharedMapAndResetPositionClearsProgress() throws Exception {
    AudioCacheService cache = host.cache();
    // A real file at the path the cache gives "old.mp3", so the merge has a file to delete when
    // C's record is replaced.
    File old = new File(cache.getFilePath("old.mp3"));
    old.getParentFile().mkdirs();
    assertTrue(old.createNewFile());
    writeFile("audio_cache.dat", "A\ta.mp3\tDOWNLOADED\ttrue\t0\nC\tnew.mp3\tNONE\tfalse\t7\n");
    // The screen's own file holds a record only it has (tone_504191_2.wav) and a clashing record
    // for C.
    writeFile("Audio504191_cache.dat", "tone_504191_2.wav\tb.wav\tREADY\tfalse\t500\nC\told.mp3\tDOWNLOADED\ttrue\t0\n");
    AppCompatActivity activity = Robolectric.buildActivity(Audio504191.class).setup().get();
    // The merge is done once the screen's file is gone and the replaced file's DELETED has
    // arrived.
    host.await(() -> !host.app.getFileStreamPath("Audio504191_cache.dat").exists() && seen.containsKey(CACHE + "DELETED"));

    assertTrue(AudioCacheService.getCacheMap("audio_cache.dat").isTracked("A"));
    assertTrue(AudioCacheService.getCacheMap("audio_cache.dat").isTracked("tone_504191_2.wav"));
    // The shared file's record wins; its empty status keeps the old one, and the replaced file goes.
    CacheItem c = cache.getCacheItem("C");
    assertEquals("new.mp3", c.fileName);
    assertEquals(CacheItem.CacheStatus.DOWNLOADED, c.status);
    assertFalse(c.finished);
    assertEquals(7, c.progress);
    assertFalse(old.exists());
    assertEquals(old.getPath(), seen.get(CACHE + "DELETED").getStringExtra(P + "extra.TO_PATH"));

    // Group 18 on row 1, whose track is tone_504191_2.wav, takes its progress from 500 to 0.
    activity.onContextItemSelected(contextItem(18, 1));
    assertEquals(0, cache.getCacheItem("tone_504191_2.wav").progress);
  }

  @Test
  public void boundScreensCacheCancelCacheAndPlayAndRemove() throws Exception {
    AudioCacheService cache = host.cache();
    for (Class<?> screen : SCREENS) {
      String url = url("/slow/" + screen.getSimpleName() + ".mp3");
      AppCompatActivity activity = screenWithRemoteTracks(screen, url);

      // A latch opens only once, so each download phase gets a new gate.
      gate = new CountDownLatch(1);
      activity.onContextItemSelected(contextItem(12, 0));
      host.await(() -> cache.getCacheItem(url).status == CacheItem.CacheStatus.DOWNLOADING);
      File file = new File(cache.getFilePath(url));
      File part = new File(file.getPath() + ".part");
      // Cancel comes while the server holds the second half back.
      activity.onContextItemSelected(contextItem(13, 0));
      host.run();
      // The server may finish its response now; the cache must still end CANCELLED with no file
      // and no .part.
      gate.countDown();
      host.await(() -> cache.getCacheItem(url).status == CacheItem.CacheStatus.CANCELLED);
      assertFalse(file.exists() || part.exists());

      gate = new CountDownLatch(1);
      activity.onContextItemSelected(contextItem(11, 0));
      host.await(() -> part.length() == BODY.length / 2);
      // At the halfway point nothing plays yet; playback starts only after the whole file is in.
      assertFalse(playing(url));
      gate.countDown();
      host.await(() -> playing(url));
      assertTrue(file.exists());

      activity.onContextItemSelected(contextItem(19, 0));
      host.await(() -> !file.exists());
      assertEquals(file.getPath(), seen.get(CACHE + "DELETED").getStringExtra(P + "extra.TO_PATH"));
      // After removal the record stays but is no longer finished.
      assertFalse(cache.getCacheItem(url).finished);
      // Each screen is finished before the next opens, so only one screen handles the next context
      // items.
      activity.finish();
    }
  }

  @Test
  public void unboundScreensSendDownloadAndDeleteIntents() throws Exception {
    // Binding to the cache fails from here on, so the screens must reach it through started
    // intents.
    host.shadow.declareComponentUnbindable(new ComponentName(host.app, AudioCacheService.class));
    AudioCacheService cache = host.cache();
    for (Class<?> screen : SCREENS) {
      // No /slow prefix, so each download finishes without the gate.
      String url = url("/" + screen.getSimpleName() + ".mp3");
      AppCompatActivity activity = screenWithRemoteTracks(screen, url);

      activity.onContextItemSelected(contextItem(11, 0));
      host.await(() -> playing(url));
      File file = new File(cache.getFilePath(url));
      assertTrue(file.exists());

      activity.onContextItemSelected(contextItem(19, 0));
      host.await(() -> !file.exists());
      activity.finish();
    }
  }

  @Test
  public void cacheSyncReconcilesRecordsWithDiskAndPlayerAndRedraws() throws Exception {
    List<Runnable> tasks = new ArrayList<>();
    // AsyncTasks are queued here instead of run, so the sync runs only in the loop below, after
    // the observer is registered.
    ShadowPausedAsyncTask.overrideExecutor(tasks::add);
    StringBuilder records = new StringBuilder();
    for (Class<?> screen : SCREENS) {
      String id = screen.getSimpleName().substring(5);
      // _1 claims a finished file, gone.wav, that isn't on disk; _2 claims PLAYING though nothing
      // plays it.
      records.append("tone_" + id + "_1.wav\tgone.wav\tDOWNLOADED\ttrue\t0\n");
      records.append("tone_" + id + "_2.wav\t\tPLAYING\tfalse\t0\n");
    }
    writeFile("audio_cache.dat", records.toString());
    AudioCacheService cache = host.cache();
    for (Class<?> screen : SCREENS) {
      String id = screen.getSimpleName().substring(5);
      AppCompatActivity activity = (AppCompatActivity) Robolectric.buildActivity((Class) screen).setup().get();
      host.run();
      RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
      // Row 2 is track _3, so the player really plays that one when the queued sync runs.
      list.getChildAt(2).performClick();
      host.run();
      boolean[] redrawn = {false};
      list.getAdapter().registerDataSetObserver(new DataSetObserver() {
        @Override
        public void onChanged() {
          redrawn[0] = true;
        }
      });
      // Runs every queued task and clears the list, so the next screen's sync starts from an empty
      // queue.
      for (Runnable task : tasks) task.run();
      tasks.clear();
      host.run();

      // The sync marks the missing file unfinished, stops the false PLAYING and marks the real one
      // PLAYING, then redraws the list.
      assertFalse(cache.getCacheItem("tone_" + id + "_1.wav").finished);
      assertEquals(CacheItem.CacheStatus.STOPPED, cache.getCacheItem("tone_" + id + "_2.wav").status);
      assertEquals(CacheItem.CacheStatus.PLAYING, cache.getCacheItem("tone_" + id + "_3.wav").status);
      assertTrue(redrawn[0]);
      activity.finish();
    }
  }
}
