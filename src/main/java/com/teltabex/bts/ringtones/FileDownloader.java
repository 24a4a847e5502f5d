/*
 * Each start command either marks requests for cancelling or queues a Request in the shared
 * requests list and hands it to the worker thread, which runs download and then removes the
 * request. The requests list and lastStartId are read and written only under the list's lock,
 * while each Request's cancelled flag is written by cancel on the main thread and polled by the
 * worker. Every path through download ends with exactly one CANCELLED, DOWNLOADED or ERROR
 * broadcast, possibly after DOWNLOADING and PROGRESS ones.
 */
package com.teltabex.bts.ringtones;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads files over HTTP one at a time on a worker thread, writing to TO_PATH + ".part" and
 * renaming on success. CANCEL is handled at once on the main thread and marks matching queued or
 * running requests. Progress and results go out as FileDownloader.broadcast.* local broadcasts
 * carrying the request's extras. The service stops when no work is left.
 */
public class FileDownloader extends Service {

  /**
   * Extra keys are this prefix plus a name, such as EXTRA + "FROM_URI".
   */
  private static final String EXTRA = "com.teltabex.bts.ringtones.extra.";

  private static final String BROADCAST = "com.teltabex.bts.ringtones.FileDownloader.broadcast.";

  /** A download request; cancelled is set from the main thread. */
  private static final class Request {
    final Intent intent;
    volatile boolean cancelled;

    Request(Intent intent) {
      this.intent = intent;
    }
  }

  /**
   * One thread runs the requests strictly in arrival order, so a request cancelled while it waits
   * is answered CANCELLED when its turn comes.
   */
  private final ExecutorService worker = Executors.newSingleThreadExecutor();

  /** Queued and running requests; also the lock for lastStartId. */
  private final List<Request> requests = new ArrayList<Request>();

  private int lastStartId;

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if ("com.teltabex.bts.ringtones.FileDownloader.action.CANCEL".equals(intent.getAction())) {
      cancel(intent);
    } else {
      final Request request = new Request(intent);
      synchronized (requests) {
        requests.add(request);
      }
      worker.execute(new Runnable() {
        @Override
        public void run() {
          download(request);
          synchronized (requests) {
            requests.remove(request);
            stopIfIdle();
          }
        }
      });
    }
    // Android ignores stopSelf(startId) if a newer start has arrived since, so passing the latest
    // id and stopping only on an empty list keeps the service alive while any command is pending.
    synchronized (requests) {
      lastStartId = startId;
      stopIfIdle();
    }
    return START_NOT_STICKY;
  }

  @Override
  public void onDestroy() {
    worker.shutdown();
    super.onDestroy();
  }

  /** Marks requests for the URI made no later than the cancel; with none, replies CANCELLED now. */
  private void cancel(Intent intent) {
    String uri = intent.getStringExtra(EXTRA + "FROM_URI");
    long timestamp = intent.getLongExtra(EXTRA + "TIMESTAMP", 0);
    boolean found = false;
    synchronized (requests) {
      for (Request request : requests) {
        // Only requests made no later than the cancel are marked: with a cancel at 150, a request
        // at 100 is cancelled but a new one at 200 for the same URI still runs.
        if (request.intent.getStringExtra(EXTRA + "FROM_URI").equals(uri)
            && request.intent.getLongExtra(EXTRA + "TIMESTAMP", 0) <= timestamp) {
          request.cancelled = true;
          found = true;
        }
      }
    }
    // Nothing queued will answer for this URI, so the reply is sent at once.
    if (!found) {
      send(reply("CANCELLED", intent));
    }
  }

  /** Called holding the requests lock. */
  private void stopIfIdle() {
    if (requests.isEmpty()) {
      stopSelf(lastStartId);
    }
  }

  private void download(Request request) {
    Intent intent = request.intent;
    if (request.cancelled) {
      send(reply("CANCELLED", intent));
      return;
    }
    String toPath = intent.getStringExtra(EXTRA + "TO_PATH");
    File target = new File(toPath);
    // An existing target without OVERWRITE counts as downloaded, with no network access.
    if (!intent.getBooleanExtra(EXTRA + "OVERWRITE", false) && target.exists()) {
      send(reply("DOWNLOADED", intent));
      return;
    }

    send(reply("DOWNLOADING", intent));
    File part = new File(toPath + ".part");
    HttpURLConnection connection = null;
    try {
      // Redirects are followed by hand, so http -> https works too.
      URL url = new URL(intent.getStringExtra(EXTRA + "FROM_URI"));
      int redirects = 0;
      int code;
      while (true) {
        connection = (HttpURLConnection) url.openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setRequestProperty("Accept", intent.getStringExtra(EXTRA + "ACCEPT_HEADER"));
        code = connection.getResponseCode();
        String location = connection.getHeaderField("Location");
        // The post-increment lets five redirects be followed; a sixth 3xx, or a 3xx with no
        // Location, leaves the loop and is thrown as an error below.
        if (code < 300 || code >= 400 || location == null || redirects++ == 5) {
          break;
        }
        connection.disconnect();
        // A relative Location is resolved against the current URL.
        url = new URL(url, location);
      }
      if (code >= 300) {
        throw new IOException("HTTP " + code);
      }

      String type = connection.getContentType();
      ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
      if (type != null && unacceptable != null) {
        // For example "Audio/MPEG; charset=x" becomes "audio/mpeg", so list entries must be
        // lowercase.
        type = type.split(";")[0].trim().toLowerCase(Locale.US);
        if (unacceptable.contains(type)) {
          throw new IOException("Unacceptable content type " + type);
        }
      }

      // An unknown length (-1) is sent as 0 total bytes.
      long total = Math.max(connection.getContentLength(), 0);
      long bytes = 0;
      long lastProgress = SystemClock.elapsedRealtime();
      part.getParentFile().mkdirs();
      try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
        byte[] buffer = new byte[8192];
        int count;
        while (!request.cancelled && (count = in.read(buffer)) != -1) {
          out.write(buffer, 0, count);
          bytes += count;
          long now = SystemClock.elapsedRealtime();
          // At most one PROGRESS every 500 ms, and none after the last chunk; DOWNLOADED follows
          // instead.
          if (now - lastProgress >= 500) {
            lastProgress = now;
            Intent progress = reply("PROGRESS", intent);
            progress.putExtra(EXTRA + "PROGRESS_BYTES", bytes);
            progress.putExtra(EXTRA + "TOTAL_BYTES", total);
            send(progress);
          }
        }
      }

      // The streams are already closed here, so the part file can be deleted or renamed.
      if (request.cancelled) {
        part.delete();
        send(reply("CANCELLED", intent));
      } else if (part.renameTo(target)) {
        send(reply("DOWNLOADED", intent));
      } else {
        throw new IOException("Unable to rename " + part + " to " + target);
      }
    } catch (Exception e) {
      // The partial file is removed on any failure, so the target never holds partial data.
      part.delete();
      Intent error = reply("ERROR", intent);
      error.putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage() != null ? e.getMessage() : e.toString());
      send(error);
    } finally {
      if (connection != null) {
        connection.disconnect();
      }
    }
  }

  /** A result broadcast carrying all of the request's extras. */
  private static Intent reply(String action, Intent request) {
    // Copying every request extra lets receivers match results by FROM_URI and TIMESTAMP.
    Intent intent = new Intent(BROADCAST + action).putExtras(request);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    return intent;
  }

  private void send(Intent intent) {
    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
  }
}
