package com.teltabex.bts.ringtones;

final class Audio504208$18
implements Runnable {
  
  Audio504208$18(Audio504208 logging, AudioItem audioItem) {
    audio = logging;
    item = audioItem;
  }

  /**
   * Same dialog as the track-info callback, but with only the item's own title and description and
   * the other fields blank.
   */
  public final void run() {
    audio.removeDialog(3);
    Audio504208.access$5300(audio);
    Audio504208.access$5500(audio);
    audio.trackInfoTitle = item.title;
    audio.trackInfoArtist = "";
    audio.trackInfoAlbum = "";
    audio.trackInfoYear = "";
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    Audio504208.access$5100(audio);
    audio.showingTrackInfo = true;
    audio.showDialog(2);
  }
  
  final Audio504208 audio;
  
  final AudioItem item;
}
