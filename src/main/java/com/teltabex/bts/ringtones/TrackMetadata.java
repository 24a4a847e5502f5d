package com.teltabex.bts.ringtones;

/**
 * Title, artist, album and year tags of an audio file; a tag the file lacks is null. The shared
 * none() instance, with empty strings, stands for a failed read and is compared by identity.
 */
final class TrackMetadata {
  /**
   * Empty strings. A file that was read can also give empty tags, so only identity marks a failed
   * read.
   */
  private static final TrackMetadata NONE = new TrackMetadata("", "", "", "");

  private final String title;
  private final String artist;
  private final String album;
  private final String year;

  /**
   * Values are kept as given; any may be null.
   */
  TrackMetadata(String title, String artist, String album, String year) {
    this.title = title;
    this.artist = artist;
    this.album = album;
    this.year = year;
  }

  static TrackMetadata none() {
    return NONE;
  }

  String getTitle() {
    return title;
  }

  String getArtist() {
    return artist;
  }

  String getAlbum() {
    return album;
  }

  String getYear() {
    return year;
  }
}
