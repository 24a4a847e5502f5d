package com.teltabex.bts.ringtones;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

/**
 * A list of tracks shared by a screen, AudioService and a playlist manager's worker thread, with
 * the current track, the shuffle and repeat modes and the play order. Positions (getItem, size,
 * getCurrentIndex) are display positions; in SHUFFLE mode advance and previous follow a random
 * permutation of them. Playlists come from PlaylistBuilder (resource arrays), PlaylistExpander
 * (remote .m3u/.pls playlists) and PlaylistLoader (the saved JSON file). The methods that touch the
 * tracks, index or order are synchronized; the track list itself never changes.
 */
public class Playlist {
  private static final String TYPE_PLAYLIST = "playlist";

  public String id;
  public String name;
  public String description = "";
  public String imageUrl = "";
  public String author = "";
  public String category = "";
  public String version = "";
  public String folder = "";
  public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
  public RepeatMode repeatMode = RepeatMode.OFF;
  public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

  private final List<AudioItem> items;
  private int currentIndex;
  private LoadSource loadSource = LoadSource.AUTOMATIC;
  /** Play order for SHUFFLE: display positions, current track first; null until shuffled. */
  private int[] order;

  private Playlist(String id, String name, List<AudioItem> items) {
    this.id = id;
    this.name = name;
    // A copy, so later changes to the caller's list never reach this playlist.
    this.items = new ArrayList<AudioItem>(items);
    // -1 means no current track. setCurrentIndex can never set it; only the constructor, copy and
    // fromJson do.
    currentIndex = items.isEmpty() ? -1 : 0;
  }

  public synchronized int size() {
    return items.size();
  }

  public synchronized AudioItem getItem(int index) {
    return isValidIndex(index) ? items.get(index) : null;
  }

  public synchronized int getCurrentIndex() {
    return currentIndex;
  }

  /** Ignores invalid indices; the play order is kept. */
  public synchronized void setCurrentIndex(int index) {
    if (isValidIndex(index)) currentIndex = index;
  }

  public synchronized boolean isValidIndex(int index) {
    return index >= 0 && index < items.size();
  }

  public synchronized boolean isCurrentIndex(int index) {
    return isValidIndex(index) && index == currentIndex;
  }

  public synchronized AudioItem getCurrentItem() {
    return getItem(currentIndex);
  }

  public synchronized String getUrlAt(int index) {
    AudioItem item = getItem(index);
    return item == null ? null : item.url;
  }

  public synchronized int indexOf(AudioItem item) {
    for (int i = 0; i < items.size(); i++) {
      // The first match wins; later duplicates are never found.
      if (items.get(i).isSameAs(item)) return i;
    }
    return -1;
  }

  public synchronized int indexOf(String url) {
    if (url == null) return -1;
    for (int i = 0; i < items.size(); i++) {
      if (url.equals(items.get(i).url)) return i;
    }
    return -1;
  }

  /** Same playlist identity (the owning activity's class name), not necessarily the same object. */
  public boolean isSameAs(Playlist other) {
    // A null id matches nothing, not even another null id.
    return other != null && id != null && id.equals(other.id);
  }

  /** True only for this very object; a reloaded copy with the same id does not match. */
  public boolean matches(Object other) {
    return other == this;
  }

  /** True when shuffling other has already reordered this list: each playlist owns its order. */
  public boolean sharesTracksWith(Playlist other) {
    return other == this;
  }

  /** Makes a new random play order with the current track first. */
  public synchronized void shuffle() {
    int n = items.size();
    order = new int[n];
    for (int i = 0; i < n; i++) order[i] = i;
    Random random = new Random();
    // Fisher–Yates, so every permutation is equally likely; for example, 3 tracks give one of six
    // orders.
    for (int i = n - 1; i > 0; i--) swap(order, i, random.nextInt(i + 1));
    // The current track moves to position 0, so advancing from it plays the rest of the
    // permutation before any wrap.
    if (currentIndex >= 0) swap(order, 0, positionOf(order, currentIndex));
  }

  /**
   * Moves to the next track in play order; from no current track to the first. At the end it
   * wraps only with ALL_TRACKS, otherwise the index stays. COMPLETED keeps the track with
   * ONE_TRACK; MANUAL ignores ONE_TRACK. AudioService compares getCurrentIndex() before and after.
   */
  public synchronized void advance(AdvanceReason reason) {
    int n = items.size();
    if (n == 0) return;
    // With no current track, COMPLETED still moves to the first track, even in ONE_TRACK mode.
    if (currentIndex != -1 && reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK) return;
    int[] o = playOrder();
    // For example, SEQUENTIAL with 3 tracks and current 2: position 3 equals n, so it wraps to 0
    // with ALL_TRACKS and stays at 2 otherwise.
    int position = currentIndex == -1 ? 0 : positionOf(o, currentIndex) + 1;
    if (position == n) {
      if (repeatMode != RepeatMode.ALL_TRACKS) return;
      position = 0;
    }
    // For example, order [2,0,1] with current 2: position 0+1=1, so the new current index is 0.
    currentIndex = o == null ? position : o[position];
  }

  /**
   * Mirror of advance(MANUAL): the previous track in play order, wrapping to the last only with
   * ALL_TRACKS; from no current track to the first.
   */
  public synchronized void previous() {
    int n = items.size();
    if (n == 0) return;
    int[] o = playOrder();
    // From no current track this goes to the first track, not the last.
    int position = currentIndex == -1 ? 0 : positionOf(o, currentIndex) - 1;
    if (position < 0) {
      if (repeatMode != RepeatMode.ALL_TRACKS) return;
      position = n - 1;
    }
    currentIndex = o == null ? position : o[position];
  }

  /** Nothing to prepare: matches and isSameAs need no state. Kept for the callers. */
  public static void prepareComparison() {
  }

  /** True iff some track entry has type "playlist" and a non-empty file, i.e. needs EXPAND. */
  public static boolean isExpandable(Context context, int typesArrayId, int filesArrayId) {
    Resources resources = context.getResources();
    String[] types = resources.getStringArray(typesArrayId);
    String[] files = resources.getStringArray(filesArrayId);
    for (int i = 0; i < types.length; i++) {
      if (TYPE_PLAYLIST.equalsIgnoreCase(types[i]) && entry(files, i).length() > 0) return true;
    }
    return false;
  }

  /** The permutation in SHUFFLE mode (made here when SHUFFLE was set by assignment), else null. */
  private int[] playOrder() {
    // A permutation is kept while in SEQUENTIAL, so switching back to SHUFFLE reuses it until
    // shuffle() is called again.
    if (shuffleMode != ShuffleMode.SHUFFLE) return null;
    if (order == null) shuffle();
    return order;
  }

  /** Position of a display index in the play order (null order: the display order). */
  private static int positionOf(int[] order, int index) {
    if (order == null) return index;
    int position = 0;
    while (order[position] != index) position++;
    return position;
  }

  private static void swap(int[] a, int i, int j) {
    int t = a[i];
    a[i] = a[j];
    a[j] = t;
  }

  private synchronized Playlist copy() {
    Playlist p = new Playlist(id, name, items);
    p.description = description;
    p.imageUrl = imageUrl;
    p.author = author;
    p.category = category;
    p.version = version;
    p.folder = folder;
    p.shuffleMode = shuffleMode;
    p.repeatMode = repeatMode;
    p.loadSource = loadSource;
    p.currentIndex = currentIndex;
    // Cloned, so the copy and this playlist can reshuffle independently.
    p.order = order == null ? null : order.clone();
    return p;
  }

  /** Entry i of a track array, "" when the array is short or the entry null. */
  private static String entry(String[] array, int i) {
    // Lets the titles, descriptions and types arrays be shorter than files; missing entries become
    // "".
    return array != null && i < array.length && array[i] != null ? array[i] : "";
  }

  /**
   * Player type of a non-playlist entry from its type token (case-insensitive); an empty or
   * unknown token gives FILE for an http(s) url, else ASSET.
   */
  private static PlayerType typeOf(String token, String url) {
    if ("asset".equalsIgnoreCase(token)) return PlayerType.ASSET;
    if ("file".equalsIgnoreCase(token)) return PlayerType.FILE;
    if ("stream".equalsIgnoreCase(token)) return PlayerType.STREAM;
    return AudioItem.isHttp(url) ? PlayerType.FILE : PlayerType.ASSET;
  }

  /** Appends entry i as one item unless it is a "playlist" entry; returns whether it did. */
  private static boolean addTrack(List<AudioItem> items, String[] files, String[] titles,
      String[] descriptions, String[] types, int i) {
    String type = entry(types, i);
    // PlaylistBuilder therefore drops "playlist" entries; only PlaylistExpander fetches them.
    if (TYPE_PLAYLIST.equalsIgnoreCase(type)) return false;
    String url = entry(files, i);
    items.add(new AudioItem(url, entry(titles, i), entry(descriptions, i), typeOf(type, url)));
    return true;
  }

  private static <E extends Enum<E>> E parse(Class<E> type, String name, E fallback) {
    try {
      // valueOf is case-sensitive, so "shuffle" or an empty name gives the fallback.
      return Enum.valueOf(type, name);
    } catch (IllegalArgumentException e) {
      return fallback;
    }
  }

  public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

  public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

  /** MANUAL: the user's next/previous; COMPLETED: AudioService at the end of a track. */
  public enum AdvanceReason { MANUAL, COMPLETED }

  public enum LoadSource { AUTOMATIC }

  /**
   * Builds a playlist directly from the four track resource arrays (no network); "playlist"
   * entries are left to PlaylistExpander. Null modes default to AUTOMATIC, SEQUENTIAL and OFF.
   */
  public static class PlaylistBuilder {
    public String name;
    public String id;
    public LoadSource loadSource;
    public ShuffleMode shuffleMode;
    public RepeatMode repeatMode;
    private final List<AudioItem> items = new ArrayList<AudioItem>();

    /** The context is not needed here; withResources takes its own. */
    public PlaylistBuilder(Context context) {
    }

    public PlaylistBuilder withResources(Context context, int filesId, int titlesId,
        int descriptionsId, int typesId) {
      Resources resources = context.getResources();
      String[] files = resources.getStringArray(filesId);
      String[] titles = resources.getStringArray(titlesId);
      String[] descriptions = resources.getStringArray(descriptionsId);
      String[] types = resources.getStringArray(typesId);
      // Driven by the files array; extra entries in the other arrays are ignored.
      for (int i = 0; i < files.length; i++) addTrack(items, files, titles, descriptions, types, i);
      return this;
    }

    /** Never null; an empty playlist (current index -1) when no tracks were added. */
    public Playlist build() {
      // The constructor copies items, so later withResources calls do not change a playlist
      // already built.
      Playlist playlist = new Playlist(id, name, items);
      if (loadSource != null) playlist.loadSource = loadSource;
      if (shuffleMode != null) playlist.shuffleMode = shuffleMode;
      if (repeatMode != null) playlist.repeatMode = repeatMode;
      return playlist;
    }
  }

  /**
   * Expands the track arrays on a worker thread: "playlist" entries are fetched over HTTP and
   * parsed as .pls or .m3u into one STREAM item per URL; other entries become one item each. The
   * cancel flag is polled between entries and between lines.
   */
  public static class PlaylistExpander {
    public String description = "";
    public String imageUrl = "";
    public String author = "";
    public String category = "";
    public String version = "";
    private final String id;
    private final String name;
    private final List<AudioItem> items = new ArrayList<AudioItem>();
    private volatile boolean cancelled;
    private volatile boolean started;
    private volatile boolean running;
    private boolean failed;

    /** Keeps the seed's id and name, so the result replaces the seed under the same id. */
    public PlaylistExpander(String id, String name) {
      this.id = id;
      this.name = name;
    }

    /** Never throws for I/O: a failed "playlist" entry is recorded and build() returns null. */
    public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
        String[] types) {
      started = true;
      running = true;
      try {
        // Stops at the first failed entry. A cancel keeps the items gathered so far, which build()
        // still returns when there are any.
        for (int i = 0; i < files.length && !cancelled && !failed; i++) {
          // Other entries are added as they are; an empty "playlist" entry is skipped, as in
          // isExpandable.
          String file = entry(files, i);
          if (addTrack(items, files, titles, descriptions, types, i) || file.length() == 0) continue;
          try {
            fetch(file, entry(titles, i), entry(descriptions, i));
          } catch (IOException e) {
            e.printStackTrace();
            failed = true;
          }
        }
      } finally {
        // Cleared even if a runtime exception escapes, so isRunning never stays true.
        running = false;
      }
      return this;
    }

    /** The expanded playlist, or null when an entry failed or no track resulted. */
    public Playlist build() {
      if (failed || items.isEmpty()) return null;
      Playlist playlist = new Playlist(id, name, items);
      playlist.description = description;
      playlist.imageUrl = imageUrl;
      playlist.author = author;
      playlist.category = category;
      playlist.version = version;
      return playlist;
    }

    public void cancel() {
      cancelled = true;
    }

    public boolean isCancelled() {
      return cancelled;
    }

    public boolean isPending() {
      return !started;
    }

    public boolean isRunning() {
      return running;
    }

    /**
     * GETs a remote playlist and adds its entries. It is read as .pls when the path or the
     * Content-Type says so (FileN=/TitleN=), else as .m3u (#EXTINF:…,title before a URL line).
     * Entry titles fall back to the resource title.
     */
    private void fetch(String file, String title, String description) throws IOException {
      URL url = new URL(file);
      URLConnection connection = url.openConnection();
      // For example, a file: URL opens a non-HTTP connection and fails the entry.
      if (!(connection instanceof HttpURLConnection)) throw new IOException("Not an HTTP URL: " + file);
      HttpURLConnection http = (HttpURLConnection) connection;
      Map<String, String> urls = new LinkedHashMap<String, String>();
      Map<String, String> names = new HashMap<String, String>();
      try {
        int code = http.getResponseCode();
        // Only 4xx and 5xx are rejected here; other codes go on to parsing.
        if (code >= 400) throw new IOException("HTTP " + code + " for " + file);
        String contentType = http.getContentType();
        // For example, a path ending in .PLS, or Content-Type audio/x-scpls, selects the .pls
        // reader.
        boolean pls = url.getPath().toLowerCase(Locale.US).endsWith(".pls")
            || (contentType != null && contentType.toLowerCase(Locale.US).contains("scpls"));
        BufferedReader reader = new BufferedReader(new InputStreamReader(http.getInputStream(), "UTF-8"));
        try {
          String line;
          String extinf = "";
          while (!cancelled && (line = reader.readLine()) != null) {
            line = line.trim();
            int eq = line.indexOf('=');
            // Lower-cased so File1= and file1= both match. A line without '=' gets an empty key.
            String key = eq < 0 ? "" : line.substring(0, eq).toLowerCase(Locale.US);
            if (pls && key.startsWith("file")) {
              // "File2=x" stores key "2", the number TitleN pairs with. Relative URLs resolve
              // against the playlist URL, and a repeated number keeps its first position.
              urls.put(key.substring(4), new URL(url, line.substring(eq + 1).trim()).toString());
            } else if (pls && key.startsWith("title")) {
              names.put(key.substring(5), line.substring(eq + 1).trim());
            } else if (!pls && line.startsWith("#EXTINF:")) {
              int comma = line.indexOf(',');
              // For example, "#EXTINF:-1,Morning" gives "Morning". Without a comma the title is
              // "".
              extinf = comma < 0 ? "" : line.substring(comma + 1).trim();
            } else if (!pls && line.length() > 0 && !line.startsWith("#")) {
              // m3u entries are keyed 0, 1, 2… in file order. The pending #EXTINF title is used
              // once, then cleared.
              String n = String.valueOf(urls.size());
              urls.put(n, new URL(url, line).toString());
              names.put(n, extinf);
              extinf = "";
            }
          }
        } finally {
          reader.close();
        }
      } finally {
        http.disconnect();
      }
      // Also reached when a cancel stops reading before the first entry, which fails the whole
      // expansion.
      if (urls.isEmpty()) throw new IOException("No entries in " + file);
      for (Map.Entry<String, String> e : urls.entrySet()) {
        String name = names.get(e.getKey());
        // An empty or missing entry title falls back to the resource title. Every entry gets the
        // resource description.
        items.add(new AudioItem(e.getValue(), name == null || name.length() == 0 ? title : name,
            description, PlayerType.STREAM));
      }
    }
  }

  /**
   * Reads or writes a playlist as JSON in the app's files dir. A reader is made with no argument
   * (read, then createPlaylist); a writer with the playlist, which it copies at once. The managers
   * may set state to CANCELLED from the main thread; it is never overwritten.
   */
  public static class PlaylistLoader {
    public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

    public volatile LoaderState state = LoaderState.PENDING;
    /** Write time of the file (from "timestamp", else the file's modification time). */
    public long timestampMillis;
    private Playlist playlist;

    public PlaylistLoader() {
    }

    public PlaylistLoader(Playlist playlist) {
      // Copied at once, so edits to the live playlist during a background write never reach the
      // file.
      this.playlist = playlist.copy();
    }

    /**
     * Reads and parses the file. A missing file throws FileNotFoundException; malformed content
     * sets FAILED and throws IOException; a cancel stops it and returns normally.
     */
    public void read(Context context, String filename) throws IOException {
      // Cancelled before starting: returns with the state left CANCELLED and nothing read.
      if (isCancelled()) return;
      setState(LoaderState.RUNNING);
      try {
        InputStream in = context.openFileInput(filename);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
          byte[] buffer = new byte[8192];
          int n;
          while (!isCancelled() && (n = in.read(buffer)) != -1) bytes.write(buffer, 0, n);
        } finally {
          in.close();
        }
        // A cancel leaves playlist null, so createPlaylist then throws.
        if (isCancelled()) return;
        JSONObject json = new JSONObject(bytes.toString("UTF-8"));
        playlist = fromJson(json);
        // With no "timestamp" key, the file's modification time is used.
        timestampMillis = json.optLong("timestamp", context.getFileStreamPath(filename).lastModified());
        setState(LoaderState.DONE);
      } catch (JSONException e) {
        setState(LoaderState.FAILED);
        throw new IOException("Malformed playlist file " + filename, e);
      } catch (IOException e) {
        // A missing file lands here too, so FAILED is set before the FileNotFoundException
        // propagates.
        setState(LoaderState.FAILED);
        throw e;
      }
    }

    /** The playlist read, stopped, with its current index clamped to the tracks. */
    public Playlist createPlaylist(Context context) throws IOException {
      if (playlist == null) throw new IOException("No playlist read");
      // The index was clamped in fromJson. playbackState is not stored, so it keeps its Stopped
      // default.
      return playlist;
    }

    /** Writes the copy to filename + ".tmp", then renames it over filename. */
    public void write(Context context, String filename) throws IOException {
      setState(LoaderState.RUNNING);
      try {
        // filename must be a bare name, since openFileOutput takes no path separators and is given
        // tmp's name.
        File tmp = context.getFileStreamPath(filename + ".tmp");
        long now = System.currentTimeMillis();
        JSONObject json = toJson(playlist);
        // The same instant goes into the file and into timestampMillis, so a later read reports
        // the same value.
        json.put("timestamp", now);
        FileOutputStream out = context.openFileOutput(tmp.getName(), Context.MODE_PRIVATE);
        try {
          out.write(json.toString().getBytes("UTF-8"));
        } finally {
          out.close();
        }
        // The old file stays until this rename, so a failed write leaves the previous playlist
        // readable.
        if (!tmp.renameTo(context.getFileStreamPath(filename))) {
          throw new IOException("Cannot rename " + tmp + " to " + filename);
        }
        timestampMillis = now;
        setState(LoaderState.DONE);
      } catch (JSONException e) {
        setState(LoaderState.FAILED);
        throw new IOException("Cannot write playlist " + filename, e);
      } catch (IOException e) {
        setState(LoaderState.FAILED);
        throw e;
      }
    }

    public boolean isCancelled() {
      return state == LoaderState.CANCELLED;
    }

    public boolean hasFailed() {
      return state == LoaderState.FAILED;
    }

    public boolean isPending() {
      return state == LoaderState.PENDING;
    }

    public boolean isRunning() {
      return state == LoaderState.RUNNING;
    }

    private void setState(LoaderState newState) {
      // CANCELLED is final: no later RUNNING, DONE or FAILED overwrites it.
      if (state != LoaderState.CANCELLED) state = newState;
    }

    private static JSONObject toJson(Playlist p) throws JSONException {
      JSONArray tracks = new JSONArray();
      for (AudioItem item : p.items) {
        tracks.put(new JSONObject()
            .put("url", item.url)
            .put("title", item.title)
            .put("description", item.description)
            .put("artist", item.artist)
            .put("album", item.album)
            .put("year", item.year)
            .put("playerType", item.playerType.name()));
      }
      JSONObject json = new JSONObject()
          .put("formatVersion", 1)
          .put("id", p.id)
          .put("name", p.name)
          .put("description", p.description)
          .put("imageUrl", p.imageUrl)
          .put("author", p.author)
          .put("category", p.category)
          .put("version", p.version)
          .put("folder", p.folder)
          .put("loadSource", p.loadSource.name())
          .put("shuffleMode", p.shuffleMode.name())
          .put("repeatMode", p.repeatMode.name())
          .put("currentIndex", p.currentIndex)
          .put("tracks", tracks);
      // Written only once a permutation exists; without it, SHUFFLE mode reshuffles after reading.
      if (p.order != null) {
        JSONArray order = new JSONArray();
        for (int index : p.order) order.put(index);
        json.put("order", order);
      }
      return json;
    }

    /** Missing or unknown enum names give the defaults; an order that is no permutation is dropped. */
    private static Playlist fromJson(JSONObject json) throws JSONException {
      JSONArray tracks = json.getJSONArray("tracks");
      List<AudioItem> items = new ArrayList<AudioItem>();
      for (int i = 0; i < tracks.length(); i++) {
        JSONObject t = tracks.getJSONObject(i);
        String url = t.optString("url");
        AudioItem item = new AudioItem(url, t.optString("title"), t.optString("description"),
            parse(PlayerType.class, t.optString("playerType"), typeOf("", url)));
        item.artist = t.optString("artist");
        item.album = t.optString("album");
        item.year = t.optString("year");
        items.add(item);
      }
      // A missing id gives null, so isSameAs never matches the result.
      Playlist p = new Playlist(json.optString("id", null), json.optString("name"), items);
      p.description = json.optString("description");
      p.imageUrl = json.optString("imageUrl");
      p.author = json.optString("author");
      p.category = json.optString("category");
      p.version = json.optString("version");
      p.folder = json.optString("folder");
      p.loadSource = parse(LoadSource.class, json.optString("loadSource"), LoadSource.AUTOMATIC);
      p.shuffleMode = parse(ShuffleMode.class, json.optString("shuffleMode"), ShuffleMode.SEQUENTIAL);
      p.repeatMode = parse(RepeatMode.class, json.optString("repeatMode"), RepeatMode.OFF);
      int n = items.size();
      // For example, with 3 tracks, 7 becomes 2 and -5 becomes -1; with no tracks, any value
      // becomes -1.
      p.currentIndex = Math.min(Math.max(json.optInt("currentIndex", 0), -1), n - 1);
      JSONArray order = json.optJSONArray("order");
      // An order of the wrong length, or with repeats or values outside 0..n-1, is dropped.
      // SHUFFLE then reshuffles on first use.
      if (order != null && order.length() == n) {
        int[] a = new int[n];
        boolean[] seen = new boolean[n];
        boolean valid = true;
        for (int i = 0; i < n && valid; i++) {
          a[i] = order.optInt(i, -1);
          valid = a[i] >= 0 && a[i] < n && !seen[a[i]];
          if (valid) seen[a[i]] = true;
        }
        if (valid) p.order = a;
      }
      return p;
    }
  }
}
