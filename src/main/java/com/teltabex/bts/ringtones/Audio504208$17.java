package com.teltabex.bts.ringtones;

final class Audio504208$17
implements TrackInfoCallback {
  
  Audio504208$17(Audio504208 logging, AudioItem audioItem) {
    this.audio = logging;
    this.item = audioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    this.audio.removeDialog(3);
    Audio504208.access$5300(this.audio);
    this.audio.trackInfoTitle = this.item.title;
    if (trackInfo != null) {
      this.audio.trackInfoArtist = trackInfo.artist;
      this.audio.trackInfoAlbum = trackInfo.album;
      this.audio.trackInfoYear = trackInfo.year;
    } else {
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
    }
    // This path never has Shoutcast text, so the field is cleared to keep stale text from an
    // earlier item out of the dialog.
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    Audio504208.access$5100(this.audio);
    this.audio.showingTrackInfo = true;
    Audio504208.access$5500(this.audio);
    this.audio.showDialog(2);
  }

  final Audio504208 audio;
  
  final AudioItem item;
}
