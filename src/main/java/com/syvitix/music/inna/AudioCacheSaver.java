/*
 * An IntentService that saves registered cache maps on its worker thread, one intent at a time.
 * onStartCommand puts the service in the foreground before queuing the intent. onHandleIntent
 * looks the map up in AudioCacheService by FILENAME, writes it with writeFile, and reports SAVED,
 * CANCELLED or ERROR as a local broadcast. AudioCacheUpdater uses writeFile and createNotification
 * as well.
 */
package com.syvitix.music.inna;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the map registered under FILENAME ({@link AudioCacheService#getRegisteredMap}) to that
 * file in the app's private files, through a temporary file. Answers with a SAVED, CANCELLED or
 * ERROR broadcast carrying FILENAME. Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {

  private static final String EXTRA_FILENAME = "com.syvitix.music.inna.extra.FILENAME";

  // set when the service is destroyed while a save runs.
  private volatile boolean cancelled;

  public AudioCacheSaver() {
    super("AudioCacheSaver");
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Runs on the main thread for every start request; repeated saves reuse the same notification
    // id.
    startForeground(R.id.audio_cache_saver_notification, createNotification(this));
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent == null) return;
    String filename = intent.getStringExtra(EXTRA_FILENAME);
    AudioCacheMap map = AudioCacheService.getRegisteredMap(filename);
    String result;
    // No map is registered under that name, so there is nothing to save.
    if (map == null) {
      result = "ERROR";
    } else if (cancelled) {
      result = "CANCELLED";
    } else {
      try {
        writeFile(this, filename, map);
        result = "SAVED";
      } catch (IOException | RuntimeException e) {
        result = "ERROR";
      }
    }
    Intent broadcast = new Intent("com.syvitix.music.inna.AudioCacheSaver.broadcast." + result);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra(EXTRA_FILENAME, filename);
    LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
  }

  @Override
  public void onDestroy() {
    cancelled = true;
    super.onDestroy();
  }

  /**
   * Writes the map to {@code filename} in the app's private files: into a temporary file that
   * then replaces it, so a failed write leaves the old file.
   */
  static void writeFile(Context context, String filename, AudioCacheMap map) throws IOException {
    File target = context.getFileStreamPath(filename);
    // The temporary file is created in the same folder as the target, so the rename stays within
    // one file system. createTempFile needs a prefix of at least three characters, so a shorter
    // FILENAME throws IllegalArgumentException, which ends as ERROR.
    File temp = File.createTempFile(filename, ".tmp", context.getFilesDir());
    try {
      DataOutputStream out =
          new DataOutputStream(new BufferedOutputStream(new FileOutputStream(temp)));
      try {
        map.write(out);
      } finally {
        out.close();
      }
      // When renameTo returns false, the old target is left as it was.
      if (!temp.renameTo(target)) {
        throw new IOException("unable to replace " + target);
      }
    } finally {
      // After a successful rename the temporary path no longer exists, so this delete only clears
      // up after a failure.
      temp.delete();
    }
  }

  /**
   * The quiet notification of the cache services that run in the foreground, on the
   * "audio_cache" channel that AudioCacheService creates.
   */
  static Notification createNotification(Context context) {
    return new NotificationCompat.Builder(context, "audio_cache")
        .setContentTitle(context.getString(R.string.status_saving_audio_cache))
        .setSmallIcon(android.R.drawable.ic_menu_save)
        .setOnlyAlertOnce(true)
        .setShowWhen(false)
        .build();
  }
}
