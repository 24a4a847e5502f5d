package com.teltabex.bts.ringtones;

/**
 * Shows dialog 2 with only the item's own title and description, clearing all looked-up fields.
 */
final class TrackLoadedRunnable implements Runnable {
        TrackLoadedRunnable(Audio504210 owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void run() {
            this.owner.removeDialog(3);
            Audio504210.access$5300(this.owner);
            Audio504210.access$5500(this.owner);
            this.owner.trackInfoTitle = this.item.title;
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
            this.owner.trackInfoShoutcast = "";
            this.owner.trackInfoDescription = this.item.description;
            Audio504210.access$5100(this.owner);
            this.owner.showingTrackInfo = true;
            this.owner.showDialog(2);
        }

        final Audio504210 owner;
        final AudioItem item;
    }
