package com.teltabex.bts.ringtones;

import android.os.AsyncTask;

/**
 * Common type of the track-info lookup tasks, so a screen can hold and cancel whichever one runs.
 * Subclasses call their listener only from onPostExecute, which AsyncTask skips once cancelled.
 */
abstract class MetadataLoadTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
