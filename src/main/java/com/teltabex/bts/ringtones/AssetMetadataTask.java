package com.teltabex.bts.ringtones;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a packaged asset through MediaMetadataRetriever. The caller opens the
 * descriptor; this task closes it.
 */
final class AssetMetadataTask extends MetadataLoadTask<AssetFileDescriptor, TrackMetadata> {
  private final TrackMetadataListener listener;

  AssetMetadataTask(TrackMetadataListener listener) {
    this.listener = listener;
  }

  @Override
  protected TrackMetadata doInBackground(AssetFileDescriptor... descriptors) {
    AssetFileDescriptor descriptor = descriptors[0];
    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    try {
      retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
          descriptor.getLength());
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
      try {
        descriptor.close();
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
