package com.teltabex.bts.ringtones;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a file path or remote (non-live) audio URL through MediaMetadataRetriever.
 */
final class StreamMetadataTask extends RetrieverMetadataTask<String> {

  /**
   * No close override, since a string holds nothing to free.
   */
  StreamMetadataTask(TrackMetadataListener listener) {
    super(listener);
  }

  @Override
  void setDataSource(MediaMetadataRetriever retriever, String url) {
    // Network sources need the headers variant; plain paths use the single-argument one.
    if (url.startsWith("http://") || url.startsWith("https://")) {
      // The empty map adds no request headers.
      retriever.setDataSource(url, new HashMap<String, String>());
    } else {
      retriever.setDataSource(url);
    }
  }
}
