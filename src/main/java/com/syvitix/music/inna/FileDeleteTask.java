/*
 * Deletes each non-empty path on a worker thread and then hands one all-gone flag to the callback
 * on the main thread.
 */
package com.syvitix.music.inna;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the files at the given paths in the background and tells the callback, on the main
 * thread, whether all of them are gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

  public interface DeleteCallback {
    void onResult(boolean deleted);
  }

  private final DeleteCallback callback;

  public FileDeleteTask(DeleteCallback callback) {
    this.callback = callback;
  }

  @Override
  protected Boolean doInBackground(String... paths) {
    boolean deleted = true;
    for (String path : paths) {
      // Null or empty paths are skipped and are not failures, so with no usable paths the result
      // is true.
      if (path == null || path.length() == 0) continue;
      File file = new File(path);
      // A failed delete counts only if the file still exists, so a path that was already missing
      // passes.
      if (!file.delete() && file.exists()) {
        deleted = false;
      }
    }
    return deleted;
  }

  @Override
  protected void onPostExecute(Boolean deleted) {
    if (callback != null) {
      callback.onResult(deleted);
    }
  }
}
