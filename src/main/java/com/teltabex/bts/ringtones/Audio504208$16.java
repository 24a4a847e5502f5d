package com.teltabex.bts.ringtones;

final class Audio504208$16
implements ShoutcastMetadataTask.ResultListener {

  Audio504208$16(Audio504208 logging, AudioItem audioItem) {
    // Holds the activity and the item the metadata request was made for, so the result can be
    // matched to that item.
    audio = logging;
    item = audioItem;
  }

  @Override
  public final void onItemInfo(ItemInfo info) {
    Audio504208.access$3300(this.audio, this.item, info);
  }
  
  @Override
  public final void onError(String html, int errorCode) {
    // Codes -1 and -3 keep the returned HTML on the activity; -2 and all other codes are ignored.
    switch (errorCode) {
      case -2:
      default:
        return;
      case -3:
      case -1:
        this.audio.lastBadHtml = html;
    }
    
  }

  final Audio504208 audio;
  
  final AudioItem item;
}
