package com.teltabex.bts.ringtones;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports on the main thread whether all of them are gone.
 */
class FileDeleter extends AsyncTask<String, Void, Boolean> {

  interface DeleteCallback {
    void onResult(boolean ok);
  }

  private final DeleteCallback cb;

  FileDeleter(DeleteCallback cb) {
    this.cb = cb;
  }

  @Override
  protected Boolean doInBackground(String... paths) {
    // With no paths nothing is checked and the result is true.
    boolean ok = true;
    for (String path : paths) {
      File file = new File(path);
      // A file that was already absent counts as deleted.
      if (!file.delete() && file.exists()) {
        ok = false;
      }
    }
    return ok;
  }

  @Override
  protected void onPostExecute(Boolean ok) {
    // With a null callback the deletion still runs, but no one gets the result.
    if (cb != null) {
      cb.onResult(ok);
    }
  }
}
