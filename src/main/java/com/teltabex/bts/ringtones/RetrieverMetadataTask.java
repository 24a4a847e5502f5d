package com.teltabex.bts.ringtones;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of one source through MediaMetadataRetriever; subclasses point the retriever at
 * their kind of source. A source that cannot be read gives TrackMetadata.none().
 */
abstract class RetrieverMetadataTask<Source> extends MetadataLoadTask<Source, TrackMetadata> {
  private final TrackMetadataListener listener;

  RetrieverMetadataTask(TrackMetadataListener listener) {
    this.listener = listener;
  }

  /** Sets the retriever's data source; throws a RuntimeException when it cannot be read. */
  abstract void setDataSource(MediaMetadataRetriever retriever, Source source);

  /** Frees what the source holds once it has been read; nothing by default. */
  void close(Source source) {
  }

  @Override
  @SafeVarargs
  protected final TrackMetadata doInBackground(Source... sources) {
    // A new retriever per task. It is released in finally whether or not the read worked.
    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    try {
      // Only the first source is read; further arguments are ignored.
      setDataSource(retriever, sources[0]);
      return new TrackMetadata(
          retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
          retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
          retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
          retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
    } catch (RuntimeException e) {
      // Any RuntimeException, including from setDataSource, gives the shared none(), which
      // listeners compare by identity.
      return TrackMetadata.none();
    } finally {
      try {
        retriever.release();
      } catch (IOException e) {
        // Nothing more can be freed.
      }
      // Runs after release, on success and failure alike.
      close(sources[0]);
    }
  }

  @Override
  protected void onPostExecute(TrackMetadata metadata) {
    // The listener gets one result per task: the tags, or none().
    listener.onTrackMetadataLoaded(metadata);
  }
}
