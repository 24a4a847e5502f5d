package com.teltabex.bts.ringtones;

/**
 * Receives the result of an AssetMetadataTask or StreamMetadataTask on the UI thread.
 */
interface TrackMetadataListener {

  /** Called once per task that is not cancelled; never null, TrackMetadata.none() on failure. */
  void onTrackMetadataLoaded(TrackMetadata metadata);
}
