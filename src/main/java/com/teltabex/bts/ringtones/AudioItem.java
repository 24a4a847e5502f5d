package com.teltabex.bts.ringtones;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;
import java.util.Objects;

/**
 * One track of a playlist: an asset path (relative to Playlist.folder) or an http(s) URL, with
 * its texts and player type. Text fields are never null ("" when unknown).
 */
public class AudioItem implements Parcelable {
  /**
   * Shared by every caller of empty(), so its mutable fields must stay unchanged.
   */
  private static final AudioItem EMPTY = new AudioItem(null, "", "", null);

  public String url;
  public String title;
  public String description;
  public String artist = "";
  public String album = "";
  public String year = "";
  public PlayerType playerType;

  AudioItem(String url, String title, String description, PlayerType playerType) {
    this.url = url;
    this.title = title;
    this.description = description;
    this.playerType = playerType;
  }

  /** The shared "no item" sentinel; its url is null, so it is never isSameAs a real item. */
  public static AudioItem empty() {
    return EMPTY;
  }

  public static boolean isSame(AudioItem a, AudioItem b) {
    // A null a gives false; a null b is handled by isSameAs.
    return a != null && a.isSameAs(b);
  }

  static boolean isHttp(String url) {
    if (url == null) return false;
    // Locale.US keeps the lower-casing free of locale rules such as the Turkish dotless i.
    String lower = url.toLowerCase(Locale.US);
    return lower.startsWith("http://") || lower.startsWith("https://");
  }

  public boolean isAsset() {
    return playerType == PlayerType.ASSET;
  }

  /** Remote audio that can be fetched into the cache; callers exclude live streams themselves. */
  public boolean isDownloadable() {
    return !isAsset() && isHttp(url);
  }

  /** True when the url may appear in shared text: never for assets or private URIs. */
  public boolean hasPublicUrl() {
    return !isAsset() && isHttp(url);
  }

  public boolean isSameAs(AudioItem other) {
    // Description, artist, album and year do not count; a null url never matches, not even itself.
    return other != null && url != null && url.equals(other.url)
        && Objects.equals(title, other.title) && playerType == other.playerType;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel out, int flags) {
    // The write order must match the read order in createFromParcel.
    out.writeString(url);
    out.writeString(title);
    out.writeString(description);
    out.writeString(artist);
    out.writeString(album);
    out.writeString(year);
    // Written by name, so reordering PlayerType constants keeps parcels readable; renaming one
    // makes valueOf throw.
    out.writeString(playerType == null ? null : playerType.name());
  }

  public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
    @Override
    public AudioItem createFromParcel(Parcel in) {
      AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
      // A null written here reads back null; the constructor's "" defaults do not apply.
      item.artist = in.readString();
      item.album = in.readString();
      item.year = in.readString();
      String type = in.readString();
      item.playerType = type == null ? null : PlayerType.valueOf(type);
      return item;
    }

    @Override
    public AudioItem[] newArray(int size) {
      return new AudioItem[size];
    }
  };
}
