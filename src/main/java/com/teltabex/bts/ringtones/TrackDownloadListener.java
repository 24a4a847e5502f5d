package com.teltabex.bts.ringtones;

import android.content.DialogInterface;

/**
 * Passes metadata results for one item back to its Audio504210 owner.
 */
final class TrackDownloadListener implements ShoutcastMetadataTask.ResultListener {
        TrackDownloadListener(Audio504210 owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void onItemResult(ShoutcastInfo info) {
            Audio504210.access$3300(this.owner, this.item, info);
       }

        @Override
        public final void onDialogResult(String html, int which) {

        	// Only the neutral and positive buttons record the HTML; other buttons leave
        	// lastBadHtml unchanged.
        	if ((which == DialogInterface.BUTTON_NEUTRAL)  ||
                     (which == DialogInterface.BUTTON_POSITIVE)) {
                owner.lastBadHtml = html;
            }
        }

        final Audio504210 owner;
        final AudioItem item;
    }
