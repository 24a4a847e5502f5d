package com.teltabex.bts.ringtones;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a packaged asset through MediaMetadataRetriever. The caller opens the
 * descriptor; this task closes it.
 */
final class AssetMetadataTask extends RetrieverMetadataTask<AssetFileDescriptor> {

  AssetMetadataTask(TrackMetadataListener listener) {
    super(listener);
  }

  @Override
  void setDataSource(MediaMetadataRetriever retriever, AssetFileDescriptor descriptor) {
    // Offset and length are needed because an asset descriptor points into the packaged file, not
    // at a file of its own.
    retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
        descriptor.getLength());
  }

  @Override
  void close(AssetFileDescriptor descriptor) {
    try {
      descriptor.close();
    } catch (IOException e) {
      // Nothing more can be freed.
    }
  }
}
