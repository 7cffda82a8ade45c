/*
 * An IntentService that handles only SET_DOWNLOADED, on its worker thread. It prefers the live
 * registered map, so holders of that map see the change through its listeners. Otherwise it reads
 * the saved file, and it starts an empty map when there is none. The three setters record the
 * path, the cached flag and the DOWNLOADED status, then the map is written back with
 * AudioCacheSaver.writeFile.
 */
package com.syvitix.music.inna;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache map other than the service's current one: the map
 * registered under AUDIO_CACHE_FILENAME, else the one saved in that file (or a new one), gets KEY
 * marked downloaded and cached at PATH and is saved to that file. Answers with a SAVED, CANCELLED
 * or ERROR broadcast carrying the request's extras (so the AUTOPLAY ones too), KEY, PATH and
 * FILENAME. Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {

  private static final String ACTION_SET_DOWNLOADED =
      "com.syvitix.music.inna.AudioCacheUpdater.action.SET_DOWNLOADED";
  private static final String EXTRA_AUDIO_CACHE_FILENAME =
      "com.syvitix.music.inna.extra.AUDIO_CACHE_FILENAME";
  private static final String EXTRA_KEY = "com.syvitix.music.inna.extra.KEY";
  private static final String EXTRA_PATH = "com.syvitix.music.inna.extra.PATH";

  // set when the service is destroyed while an update runs.
  private volatile boolean cancelled;

  public AudioCacheUpdater() {
    super("AudioCacheUpdater");
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    startForeground(R.id.audio_cache_updater_notification,
        AudioCacheSaver.createNotification(this));
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    // Any other action is ignored, and no broadcast is sent.
    if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) return;
    String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
    String key = intent.getStringExtra(EXTRA_KEY);
    String path = intent.getStringExtra(EXTRA_PATH);
    String result;
    try {
      AudioCacheMap map = AudioCacheService.getRegisteredMap(filename);
      if (map == null) {
        try {
          map = AudioCacheLoader.readFile(this, filename);
        } catch (FileNotFoundException e) {
          // A missing file means the first download for that map, not an error; other read
          // failures end as ERROR.
          map = new AudioCacheMap(null);
        }
      }
      // Each setter notifies on its own. Setting the path first means listeners told of the cached
      // flag and the status already see the path.
      map.setCachePath(key, path);
      map.setCached(key, true);
      map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
      // Cancellation skips only the save; a registered map has already been changed in memory.
      if (cancelled) {
        result = "CANCELLED";
      } else {
        AudioCacheSaver.writeFile(this, filename, map);
        result = "SAVED";
      }
    } catch (IOException | RuntimeException e) {
      result = "ERROR";
    }
    Intent broadcast = new Intent("com.syvitix.music.inna.AudioCacheUpdater.broadcast." + result);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    if (intent.getExtras() != null) {
      // The request's extras are copied first, so the FILENAME, KEY and PATH put after them win on
      // any clash.
      broadcast.putExtras(intent.getExtras());
    }
    broadcast.putExtra("com.syvitix.music.inna.extra.FILENAME", filename);
    broadcast.putExtra(EXTRA_KEY, key);
    broadcast.putExtra(EXTRA_PATH, path);
    LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
  }

  @Override
  public void onDestroy() {
    cancelled = true;
    super.onDestroy();
  }
}
