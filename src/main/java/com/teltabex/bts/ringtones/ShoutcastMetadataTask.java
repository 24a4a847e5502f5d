/*
 * Finds the Shoutcast server behind a stream URL, fetches its 7.html status page on the background
 * thread and parses the seven comma-separated fields into a ShoutcastInfo. doInBackground records
 * the url and, through fail, a nonzero errorCode; onPostExecute reads both on the UI thread. A
 * code of 0 means success.
 */
package com.teltabex.bts.ringtones;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the 7.html status page of the Shoutcast server behind a stream URL. On failure the
 * listener gets onError and then ShoutcastInfo.empty().
 */
final class ShoutcastMetadataTask extends MetadataLoadTask<String, ShoutcastInfo> {
  private static final int TIMEOUT_MILLIS = 10000;
  /**
   * DOTALL lets the body span lines, and the reluctant group stops at the first closing tag.
   */
  private static final Pattern BODY =
      Pattern.compile("<body>(.*?)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

  private final ShoutcastInfoListener listener;
  private String url;
  private int errorCode;

  ShoutcastMetadataTask(ShoutcastInfoListener listener) {
    this.listener = listener;
  }

  @Override
  protected ShoutcastInfo doInBackground(String... urls) {
    url = urls[0];
    try {
      URL stream = new URL(url);
      // Only protocol, host and port are kept, so a stream at port 8000 with path /stream maps to
      // the same host and port with path /7.html; a missing port stays -1, which means the
      // default.
      URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
      HttpURLConnection connection = (HttpURLConnection) page.openConnection();
      try {
        connection.setConnectTimeout(TIMEOUT_MILLIS);
        connection.setReadTimeout(TIMEOUT_MILLIS);
        // Shoutcast v1 servers send the audio stream instead of the page to non-browser clients.
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
          return fail(-1);
        }
        Matcher body = BODY.matcher(read(connection.getInputStream()));
        if (!body.find()) {
          return fail(-1);
        }
        // Fields: current listeners, status, peak, max, unique listeners, bitrate, song title
        // (the title may itself contain commas).
        String[] fields = body.group(1).split(",", 7);
        // With a limit of 7, the last field keeps any commas: "5,1,9,100,4,128,A, B" gives the
        // title "A, B".
        if (fields.length < 7) {
          return fail(-1);
        }
        return new ShoutcastInfo(Integer.parseInt(fields[0].trim()),
            Integer.parseInt(fields[1].trim()), Integer.parseInt(fields[2].trim()),
            Integer.parseInt(fields[3].trim()), Integer.parseInt(fields[4].trim()),
            Integer.parseInt(fields[5].trim()), fields[6].trim());
      } finally {
        // Runs on every exit, including the early fail returns.
        connection.disconnect();
      }
    } catch (MalformedURLException e) {
      // This catch must precede IOException, because MalformedURLException is a subclass and would
      // otherwise be reported as -2.
      return fail(-1);
    } catch (IOException e) {
      // Timeouts throw SocketTimeoutException, an IOException, so they also give -2.
      return fail(-2);
    } catch (NumberFormatException e) {
      return fail(-3);
    }
  }

  @Override
  protected void onPostExecute(ShoutcastInfo info) {
    if (errorCode != 0) {
      listener.onError(url, errorCode);
    }
    listener.onShoutcastInfoLoaded(info);
  }

  private ShoutcastInfo fail(int code) {
    errorCode = code;
    return ShoutcastInfo.empty();
  }

  private static String read(InputStream in) throws IOException {
    // The page is decoded as UTF-8 whatever charset the server declares; closing the reader also
    // closes the stream.
    Reader reader = new InputStreamReader(in, "UTF-8");
    try {
      StringBuilder text = new StringBuilder();
      char[] buffer = new char[1024];
      int count;
      while ((count = reader.read(buffer)) != -1) {
        text.append(buffer, 0, count);
      }
      return text.toString();
    } finally {
      reader.close();
    }
  }
}
