/*
 * An IntentService that loads one saved cache map per intent on its worker thread. readFile builds
 * an AudioCacheMap from the private file, and the map is registered with AudioCacheService unless
 * the service was destroyed in the meantime. Every outcome ends in a local broadcast whose action
 * suffix names the result and which echoes FILENAME and MERGE_AND_DELETE, so the receiver can tell
 * which request finished.
 */
package com.syvitix.music.inna;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache map file FILENAME from the app's private files and registers the map under
 * that name ({@link AudioCacheService#registerMap}), for a load as for a MERGE_AND_DELETE one.
 * Answers with a LOADED, FILE_NOT_FOUND, CANCELLED or ERROR broadcast carrying FILENAME and
 * MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

  private static final String EXTRA_FILENAME = "com.syvitix.music.inna.extra.FILENAME";
  private static final String EXTRA_MERGE_AND_DELETE =
      "com.syvitix.music.inna.extra.MERGE_AND_DELETE";

  // set when the service is destroyed while a load runs.
  private volatile boolean cancelled;

  public AudioCacheLoader() {
    super("AudioCacheLoader");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    // There is no request, so no broadcast is sent either.
    if (intent == null) return;
    String filename = intent.getStringExtra(EXTRA_FILENAME);
    boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
    String result;
    try {
      AudioCacheMap map = readFile(this, filename);
      // A map read after cancellation is dropped rather than registered.
      if (cancelled) {
        result = "CANCELLED";
      } else {
        AudioCacheService.registerMap(filename, map);
        result = "LOADED";
      }
    } catch (FileNotFoundException e) {
      result = "FILE_NOT_FOUND";
    } catch (IOException | RuntimeException e) {
      result = "ERROR";
    }
    Intent broadcast = new Intent("com.syvitix.music.inna.AudioCacheLoader.broadcast." + result);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra(EXTRA_FILENAME, filename);
    broadcast.putExtra(EXTRA_MERGE_AND_DELETE, mergeAndDelete);
    LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
  }

  @Override
  public void onDestroy() {
    cancelled = true;
    super.onDestroy();
  }

  /**
   * Reads the map saved under {@code filename} in the app's private files.
   * @throws FileNotFoundException when there is no such file.
   */
  static AudioCacheMap readFile(Context context, String filename) throws IOException {
    // A null or empty name ends as FILE_NOT_FOUND, the same as a missing file, rather than ERROR.
    if (filename == null || filename.length() == 0) {
      throw new FileNotFoundException("no file name");
    }
    File file = context.getFileStreamPath(filename);
    if (!file.exists()) {
      throw new FileNotFoundException(file.getPath());
    }
    // The map is read without a cache listener; cacheListener is a public field that whoever
    // registers the map can set later.
    AudioCacheMap map = new AudioCacheMap(null);
    DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
    try {
      map.read(in);
    } finally {
      in.close();
    }
    return map;
  }
}
