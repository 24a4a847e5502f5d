package com.teltabex.bts.ringtones;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast (duration 1) when track info could not be fetched.
 */
final class TrackInfoErrorRunnable implements Runnable {
        TrackInfoErrorRunnable(Audio504210 owner) {
            this.owner = owner;
        }

        @Override
        public final void run() {
            this.owner.removeDialog(3);
            Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
        }

        final Audio504210 owner;
    }
