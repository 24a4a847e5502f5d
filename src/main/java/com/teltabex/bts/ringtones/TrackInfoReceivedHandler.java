package com.teltabex.bts.ringtones;

/**
 * Fills the owner's track info fields from the lookup result, then shows dialog 2 in place of
 * dialog 3.
 */
final class TrackInfoReceivedHandler implements TrackInfoCallback {
        TrackInfoReceivedHandler(Audio504210 owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void onTrackInfoReceived(TrackInfo trackInfo) {
            this.owner.removeDialog(3);
            Audio504210.access$5300(this.owner);
            this.owner.trackInfoTitle = this.item.title;
            // A null result clears artist, album and year to empty strings, so no values remain
            // from the previous track.
            if (trackInfo != null) {
                this.owner.trackInfoArtist = trackInfo.artist;
                this.owner.trackInfoAlbum = trackInfo.album;
                this.owner.trackInfoYear = trackInfo.year;
	        } else {
	            this.owner.trackInfoArtist = "";
	            this.owner.trackInfoAlbum = "";
	            this.owner.trackInfoYear = "";
	        }
            this.owner.trackInfoShoutcast = "";
            this.owner.trackInfoDescription = this.item.description;
            Audio504210.access$5100(this.owner);
            this.owner.showingTrackInfo = true;
            Audio504210.access$5500(this.owner);
            this.owner.showDialog(2);
        }

        final Audio504210 owner;
        final AudioItem item;
    }
