package com.teltabex.bts.ringtones;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a file path or remote (non-live) audio URL through MediaMetadataRetriever.
 */
final class StreamMetadataTask extends MetadataLoadTask<String, TrackMetadata> {
  private final TrackMetadataListener listener;

  StreamMetadataTask(TrackMetadataListener listener) {
    this.listener = listener;
  }

  @Override
  protected TrackMetadata doInBackground(String... urls) {
    String url = urls[0];
    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    try {
      // Network sources need the headers variant; plain paths use the single-argument one.
      if (url.startsWith("http://") || url.startsWith("https://")) {
        retriever.setDataSource(url, new HashMap<String, String>());
      } else {
        retriever.setDataSource(url);
      }
      return new TrackMetadata(
          retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
          retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
          retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
          retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
    } catch (RuntimeException e) {
      return TrackMetadata.none();
    } finally {
      try {
        retriever.release();
      } catch (IOException e) {
        // Nothing more can be freed.
      }
    }
  }

  @Override
  protected void onPostExecute(TrackMetadata metadata) {
    listener.onTrackMetadataLoaded(metadata);
  }
}
