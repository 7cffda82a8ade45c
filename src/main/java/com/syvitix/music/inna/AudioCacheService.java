/*
 * Keeps one current audio cache map and drives helper services that load, save and update cache
 * files and download audio into the cache, tracking each job by the local broadcasts those helpers
 * send back. Requests arrive either as start-command actions or as direct calls from bound
 * clients; replies are handled by four inner receivers that are registered in onCreate and
 * unregistered in onDestroy. Each receiver checks the filename or URI in a reply against
 * loadingFilename, savingFilename, currentFilename or the pending-download set, so replies for
 * jobs this instance is not tracking change nothing. Maps are shared through a static registry
 * keyed by cache filename, and files that were merged away or not found are flagged in shared
 * preferences. Each started download raises activeDownloads and keeps the service in the
 * foreground with a progress notification; each finished, cancelled or failed download lowers it,
 * and at zero the map is saved if it changed and the foreground state ends.
 */
package com.syvitix.music.inna;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Service which saves, loads and merges audio cache maps, downloads audio files into the cache
 * and keeps track of the status of the cached items.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

  /**
   * Obtained in onCreate; every receiver below is registered on it and every outgoing status
   * broadcast goes through it, so all of this traffic stays inside the app process.
   */
  LocalBroadcastManager broadcastManager;
  /**
   * Built once by getNotificationBuilder and then reused, so each progress update rebuilds the
   * same notification instead of configuring a new one.
   */
  private NotificationCompat.Builder notificationBuilder;
  private NotificationManager notificationManager;
  /**
   * URIs whose download this service is waiting on; created on the first add and set back to null
   * once the last entry is removed, so every reader must allow for null.
   */
  private Set<String> pendingDownloads;
  private AudioCacheLoaderReceiver loaderReceiver;
  private AudioCacheSaverReceiver saverReceiver;
  private AudioCacheUpdaterReceiver updaterReceiver;
  private FileDownloaderReceiver downloaderReceiver;
  /**
   * Set when AudioCacheSaver reports SAVED for savingFilename; hasUnsavedChanges compares it with
   * lastUpdateTime, so both start at zero and a fresh service reports no changes.
   */
  private long lastSaveTime;
  private long lastUpdateTime; // time of the most recent change to the current cache map
  /**
   * File whose load is in flight, or "" when none; loadFile uses it to skip a second start for the
   * same file, and the loader receiver clears it when that load ends.
   */
  private String loadingFilename;
  /**
   * File whose save is in flight, or "" when none; startSave refuses a second save of the same
   * file and closeCache keeps that file registered while it is set.
   */
  private String savingFilename;
  /**
   * Optional outside listener; itemListener calls it after sending the status broadcast.
   */
  private AudioCacheApi.StatusListener statusListener;
  // number of currently active downloads; once it drops to zero the service leaves the foreground.
  private int activeDownloads;

  // status listener attached to the current cache map: records the change, sends a
  // status-changed broadcast and forwards the change to the registered listener, if any.
  private AudioCacheApi.StatusListener itemListener = new AudioCacheApi.StatusListener() {
    @Override
    public final void onStatusChanged(final String key, CacheItem.CacheStatus status) {
      // Every status change counts as an unsaved change from here on, so an ONLY_IF_CHANGED save
      // or saveIfChanged will write the map afterwards.
      lastUpdateTime = System.currentTimeMillis();
      AudioCacheService.this.sendStatusBroadcast(key, status);
      if (AudioCacheService.this.statusListener != null) {
        AudioCacheService.this.statusListener.onStatusChanged(key, status);
      }
    }
  };

  /**
   * Turns the outcome of a deletion reported by the map into a DELETED broadcast, or into an ERROR
   * broadcast carrying the file and a localized message with the path.
   */
  private AudioCacheMap.CacheListener cacheListener = new AudioCacheMap.CacheListener() {
    @Override
    public final void onFileDeleted(String filename, String cachePath, boolean deleted) {
      if (deleted) {
        AudioCacheService.this.sendDeletedBroadcast(filename, cachePath);
      } else {
        AudioCacheService.this.sendErrorBroadcastWithMessage(
            filename,
            AudioCacheService.this.getString(R.string.unable_to_delete_file, cachePath));
      }
    }
  };

  /**
   * Handles replies from AudioCacheUpdater, which records downloads into maps other than the
   * current one. SAVED runs the autoplay intent when asked and broadcasts DOWNLOADED; SAVED,
   * CANCELLED and ERROR each release the active-download slot only when the key is still pending.
   */
  public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.syvitix.music.inna.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
        String key = intent.getStringExtra("com.syvitix.music.inna.extra.KEY");
        if (key != null && key.length() > 0) {
          String path = intent.getStringExtra("com.syvitix.music.inna.extra.PATH");
          // The AUTOPLAY and AUTOPLAY_INTENT extras are among those FileDownloaderReceiver copies
          // onto its updater request; a PendingIntent that was cancelled is ignored.
          if (intent.getBooleanExtra("com.syvitix.music.inna.extra.AUTOPLAY", false)) {
            PendingIntent autoplayIntent =
                intent.getParcelableExtra("com.syvitix.music.inna.extra.AUTOPLAY_INTENT");
            if (autoplayIntent != null) {
              try {
                autoplayIntent.send();
              } catch (PendingIntent.CanceledException ce) {
                // nothing we can do here.
              }
            }
          }
          // A download already counted off by FileDownloaderReceiver is no longer pending here, so
          // its updater reply broadcasts again without lowering activeDownloads a second time.
          if (AudioCacheService.this.isPendingDownload(key)) {
            AudioCacheService.this.removePendingDownload(key);
            AudioCacheService.this.sendDownloadedBroadcast(key, path);
            // we're done with the download.
            AudioCacheService.this.decrementActiveDownloads();
          } else {
            AudioCacheService.this.sendDownloadedBroadcast(key, path);
          }
        }
      } else if ("com.syvitix.music.inna.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
        String key = intent.getStringExtra("com.syvitix.music.inna.extra.KEY");
        if (key != null && key.length() > 0 && AudioCacheService.this.isPendingDownload(key)) {
          AudioCacheService.this.removePendingDownload(key);
          AudioCacheService.this.decrementActiveDownloads();
        }
      } else if ("com.syvitix.music.inna.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
        String key = intent.getStringExtra("com.syvitix.music.inna.extra.KEY");
        if (key != null && key.length() > 0 && AudioCacheService.this.isPendingDownload(key)) {
          AudioCacheService.this.removePendingDownload(key);
          AudioCacheService.this.decrementActiveDownloads();
        }
      }
    }
  }

  /**
   * Handles replies from AudioCacheSaver for the file in savingFilename only. Each outcome clears
   * savingFilename and then starts the load waiting in pendingFilename, so that load never
   * overlaps the save; only SAVED moves lastSaveTime.
   */
  public class AudioCacheSaverReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.syvitix.music.inna.AudioCacheSaver.broadcast.SAVED".equals(action)) {
        String filename = intent.getStringExtra("com.syvitix.music.inna.extra.FILENAME");
        // Only one save is tracked, so a reply for any other filename is ignored.
        if (filename != null && filename.equals(AudioCacheService.this.savingFilename)) {
          // After this, hasUnsavedChanges stays false until the next status change moves
          // lastUpdateTime past the save time.
          AudioCacheService.this.lastSaveTime = System.currentTimeMillis();
          AudioCacheService.this.sendSavedBroadcast(filename);
          // savingFilename is cleared before the waiting load is started, so a later startSave for
          // the same file is accepted again.
          savingFilename = "";
          if (AudioCacheService.this.pendingFilename != null &&
              AudioCacheService.this.pendingFilename.length() > 0) {
            AudioCacheService.this.loadFile(AudioCacheService.this.pendingFilename);
            AudioCacheService.this.pendingFilename = "";
          }
        }
      } else if ("com.syvitix.music.inna.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
        String filename = intent.getStringExtra("com.syvitix.music.inna.extra.FILENAME");
        if (filename != null && filename.equals(AudioCacheService.this.savingFilename)) {
          AudioCacheService.this.sendCancelledBroadcast(filename);
          AudioCacheService.this.savingFilename = "";
          if (AudioCacheService.this.pendingFilename != null
              && AudioCacheService.this.pendingFilename.length() > 0) {
            AudioCacheService.this.loadFile(AudioCacheService.this.pendingFilename);
            AudioCacheService.this.pendingFilename = "";
          }
        }
      } else if ("com.syvitix.music.inna.AudioCacheSaver.broadcast.ERROR".equals(action)) {
        String filename = intent.getStringExtra("com.syvitix.music.inna.extra.FILENAME");
        if (filename != null && filename.equals(AudioCacheService.this.savingFilename)) {
          AudioCacheService.this.sendErrorBroadcast();
          AudioCacheService.this.savingFilename = "";
          if (AudioCacheService.this.pendingFilename != null
              && AudioCacheService.this.pendingFilename.length() > 0) {
            AudioCacheService.this.loadFile(AudioCacheService.this.pendingFilename);
            AudioCacheService.this.pendingFilename = "";
          }
        }
      }
    }
  }

  /**
   * Handles replies from AudioCacheLoader. A LOADED reply is either merged (MERGE_AND_DELETE),
   * adopted as the current map when it is for currentFilename, or only ends the load; failures are
   * reported only for the file in loadingFilename and for loads that are not merges.
   */
  public class AudioCacheLoaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if("com.syvitix.music.inna.AudioCacheLoader.broadcast.LOADED".equals(action)) {
        String filename = intent.getStringExtra("com.syvitix.music.inna.extra.FILENAME");
        if (filename != null && filename.length() > 0) {
          boolean mergeAndDelete =
              intent.getBooleanExtra("com.syvitix.music.inna.extra.MERGE_AND_DELETE", false);
          // The merge path returns false for an empty filename, for the current file, or when no
          // map is registered under the file; then no LOADED broadcast is sent.
          if (mergeAndDelete) {
            if (AudioCacheService.this.mergeAndDelete(filename)) {
              AudioCacheService.this.lastUpdateTime = System.currentTimeMillis();
              AudioCacheService.this.sendLoadedBroadcast(filename);
            }
          } else if (filename.equals(AudioCacheService.this.currentFilename)) {
            // Passing true merges the current map into the map registered under the file when they
            // are different objects; when setCurrentFilename registered the current map itself,
            // both are the same object and nothing is merged.
            AudioCacheService.this.setCurrentFilename(filename, true);
            if (filename.equals(AudioCacheService.this.pendingFilename)) {
              AudioCacheService.this.pendingFilename = "";
            }
            AudioCacheService.this.lastUpdateTime = System.currentTimeMillis();
            AudioCacheService.this.sendLoadedBroadcast(filename);
            loadingFilename = "";
          } else if (filename.equals(AudioCacheService.this.loadingFilename)) {
            loadingFilename = "";
          }
        }
      } else if ("com.syvitix.music.inna.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
        String filename = intent.getStringExtra("com.syvitix.music.inna.extra.FILENAME");
        if (filename != null && filename.equals(AudioCacheService.this.loadingFilename)) {
          AudioCacheService.this.sendCancelledBroadcast(filename);
          loadingFilename = "";
        }
      } else if ("com.syvitix.music.inna.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
        String filename = intent.getStringExtra("com.syvitix.music.inna.extra.FILENAME");
        boolean mergeAndDelete =
            intent.getBooleanExtra("com.syvitix.music.inna.extra.MERGE_AND_DELETE", false);
        // A merge source that does not exist is flagged in preferences so isCacheFileLoaded counts
        // it as handled; no error is broadcast for it.
        if (mergeAndDelete) {
          AudioCacheService.markNotFound(AudioCacheService.this, filename);
        } else if (filename != null && filename.equals(AudioCacheService.this.loadingFilename)) {
          AudioCacheService.this.sendErrorBroadcast();
          loadingFilename = "";
        }
      } else if ("com.syvitix.music.inna.AudioCacheLoader.broadcast.ERROR".equals(action)) {
        String filename = intent.getStringExtra("com.syvitix.music.inna.extra.FILENAME");
        boolean mergeAndDelete =
            intent.getBooleanExtra("com.syvitix.music.inna.extra.MERGE_AND_DELETE", false);
        // Errors from merge loads are dropped silently; only a failure of the tracked load is
        // broadcast.
        if (!mergeAndDelete && filename != null && filename.equals(loadingFilename)) {
          AudioCacheService.this.sendErrorBroadcast();
          loadingFilename = "";
        }
      }
    }
  }

  /**
   * Handles FileDownloader broadcasts. An event is applied to the current map when the download
   * was started for the current file, or when the current map already has an entry for the URI; a
   * finished download for another file is also passed on to AudioCacheUpdater so that file's map
   * records it.
   */
  public class FileDownloaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      String audioCacheFilename =
          intent.getStringExtra("com.syvitix.music.inna.extra.AUDIO_CACHE_FILENAME");
      // downloadFile stamps each request with the current file, so a download started under
      // "a.cache" after which "b.cache" became current gives false here.
      boolean isCurrentMap = audioCacheFilename != null
          && audioCacheFilename.equals(AudioCacheService.this.currentFilename);
      if ("com.syvitix.music.inna.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
        String fromUri = intent.getStringExtra("com.syvitix.music.inna.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0
            && (isCurrentMap || AudioCacheService.this.cacheMap.hasEntry(fromUri))) {
          String toPath = intent.getStringExtra("com.syvitix.music.inna.extra.TO_PATH");
          // Setting the status fires itemListener, which sends the STATUS_CHANGE broadcast; adding
          // the URI again is harmless because pendingDownloads is a set.
          AudioCacheService.this.cacheMap.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);
          AudioCacheService.this.addPendingDownload(fromUri);
          AudioCacheService.this.sendDownloadingBroadcast(fromUri, toPath);
        }
      }
      if ("com.syvitix.music.inna.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
        String fromUri = intent.getStringExtra("com.syvitix.music.inna.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0) {
          // either the map is current, or it has a cache item for fromUri.
          if (isCurrentMap || AudioCacheService.this.cacheMap.hasEntry(fromUri)) {
            String toPath = intent.getStringExtra("com.syvitix.music.inna.extra.TO_PATH");
            // Marks the item cached before moving its status, so the status broadcast from
            // itemListener already sees a cached item.
            AudioCacheService.this.cacheMap.setCached(fromUri, true);
            AudioCacheService.this.cacheMap.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
            if (intent.getBooleanExtra("com.syvitix.music.inna.extra.AUTOPLAY", false)) {
              PendingIntent autoplayIntent =
                  intent.getParcelableExtra("com.syvitix.music.inna.extra.AUTOPLAY_INTENT");
              if (autoplayIntent != null) {
                try {
                  autoplayIntent.send();
                } catch (PendingIntent.CanceledException ce) {
                  // nothing we can do here.
                }
              }
            }
            // Read before removePendingDownload, which would otherwise make isPendingDownload
            // false; for the current map it decrements even when the URI was not pending, and
            // decrementActiveDownloads keeps the count at zero or above.
            boolean decrement = isCurrentMap || AudioCacheService.this.isPendingDownload(fromUri);
            AudioCacheService.this.removePendingDownload(fromUri);
            AudioCacheService.this.sendDownloadedBroadcast(fromUri, toPath);
            if (decrement) {
              AudioCacheService.this.decrementActiveDownloads();
            }
          }

          // This runs even when the current map was updated above, so a foreign download the
          // current map also knows may yield two DOWNLOADED broadcasts: one here and one when the
          // updater reports SAVED.
          if (!isCurrentMap) {
            // the download belongs to another cache map: let AudioCacheUpdater record it there.
            String toPath = intent.getStringExtra("com.syvitix.music.inna.extra.TO_PATH");
            // All three values must be non-empty, otherwise the updater is not started and the
            // other file's map is left unchanged.
            if (audioCacheFilename != null && !audioCacheFilename.isEmpty() &&
                fromUri != null && !fromUri.isEmpty() &&
                toPath != null && !toPath.isEmpty()) {
              Intent updaterIntent =
                  new Intent("com.syvitix.music.inna.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                      AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
              if (intent != null) {
                // Copies every extra of the downloader broadcast, autoplay ones included, then
                // sets the filename, key and path the updater expects.
                updaterIntent.putExtras(intent.getExtras());
              }
              updaterIntent
                  .putExtra("com.syvitix.music.inna.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
              updaterIntent.putExtra("com.syvitix.music.inna.extra.KEY", fromUri);
              updaterIntent.putExtra("com.syvitix.music.inna.extra.PATH", toPath);
              // ContextCompat calls startForegroundService on Android O and later and startService
              // before that.
              ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
            }
          }
        }
      } else if ("com.syvitix.music.inna.FileDownloader.broadcast.PROGRESS".equals(action)) {
        String fromUri = intent.getStringExtra("com.syvitix.music.inna.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0
            && (isCurrentMap || AudioCacheService.this.cacheMap.hasEntry(fromUri))) {
          // Example: 2,000,000 of 8,000,000 bytes draws the bar at a quarter; both values are cast
          // to int for setProgress, and absent extras give 0.
          long bytesCompleted =
              intent.getLongExtra("com.syvitix.music.inna.extra.PROGRESS_BYTES", 0L);
          long bytesTotal = intent.getLongExtra("com.syvitix.music.inna.extra.TOTAL_BYTES", 0L);
          String toPath = intent.getStringExtra("com.syvitix.music.inna.extra.TO_PATH");
          // Only the last path segment of the target path is shown as the notification text.
          String filename = (toPath != null) ? fileNameOf(toPath) : "";
          Notification notification =
              AudioCacheService.this.getNotificationBuilder()
                  .setContentText(filename)
                  .setProgress((int) bytesTotal, (int) bytesCompleted, false)
                  .build();
          // Using the id given to startForeground replaces the foreground notification rather than
          // adding a second one.
          AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification,
              notification);
        }
      } else if ("com.syvitix.music.inna.FileDownloader.broadcast.CANCELLED".equals(action)) {
        String fromUri = intent.getStringExtra("com.syvitix.music.inna.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0
            && (isCurrentMap || AudioCacheService.this.cacheMap.hasEntry(fromUri))) {
          // A cancelled download only changes the item status (and so sends a STATUS_CHANGE
          // broadcast) and releases its slot.
          AudioCacheService.this.cacheMap.setStatus(fromUri, CacheItem.CacheStatus.CANCELLED);
          if (isCurrentMap || AudioCacheService.this.isPendingDownload(fromUri)) {
            AudioCacheService.this.removePendingDownload(fromUri);
            AudioCacheService.this.decrementActiveDownloads();
          }
        }
      } else if ("com.syvitix.music.inna.FileDownloader.broadcast.ERROR".equals(action)) {
        String fromUri = intent.getStringExtra("com.syvitix.music.inna.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0
            && (isCurrentMap || AudioCacheService.this.cacheMap.hasEntry(fromUri))) {
          // The downloader's message is forwarded when present; otherwise the ERROR broadcast
          // carries an empty message.
          AudioCacheService.this.cacheMap.setStatus(fromUri,  CacheItem.CacheStatus.ERROR);
          String errorMsg = intent.getStringExtra("com.syvitix.music.inna.extra.ERROR_MESSAGE");
          if (errorMsg != null && errorMsg.length() > 0) {
            AudioCacheService.this.sendErrorBroadcastWithMessage(errorMsg);
          } else {
            AudioCacheService.this.sendErrorBroadcast();
          }
          if (isCurrentMap || AudioCacheService.this.isPendingDownload(fromUri)) {
            AudioCacheService.this.removePendingDownload(fromUri);
            AudioCacheService.this.decrementActiveDownloads();
          }
        }
      }
    }
  }

  // current cache map
  AudioCacheMap cacheMap = new AudioCacheMap(cacheListener);
  /**
   * Load waiting for the running save to end; the saver receiver starts it after any outcome, and
   * loadFile or a LOADED reply for that file clears it.
   */
  private String pendingFilename = "";
  /**
   * Name of the file backing the current map, or "" for a map with no file; downloadFile stamps it
   * on each request and several methods fall back to it when no filename is given.
   */
  String currentFilename = "";

  @Override
  public IBinder onBind(Intent intent) {
    // Each bind returns a new LocalBinder constructed with this service.
    return new LocalBinder<>(this);
  }

  @Override
  public boolean onUnbind(Intent intent) {
    // Returning true makes the system call onRebind when clients bind again after all had unbound.
    return true;
  }

  @Override
  public void onCreate() {
    // broadcastManager must be set before the receivers below register on it and before any status
    // broadcast is sent.
    super.onCreate();
    // Done here so that the NetworkUtils.isAvailable check in downloadFile has been set up first.
    NetworkUtils.init(this);
    broadcastManager = LocalBroadcastManager.getInstance(this);
    this.notificationManager =
        (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
    // From Android O on, notifications need a channel; the id "audio_cache" matches the one
    // getNotificationBuilder uses, and low importance plus no lights, vibration or badge keeps
    // progress updates quiet and hidden on the lock screen.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannel channel =
          new NotificationChannel("audio_cache",
              this.getString(R.string.audio_manager_notification_channel),
              NotificationManager.IMPORTANCE_LOW);
      channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
      channel.setShowBadge(false);
      channel.enableLights(false);
      channel.enableVibration(false);
      this.notificationManager.createNotificationChannel(channel);
    }
    // Guarantees a real map whose status changes flow through itemListener to broadcasts.
    if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
      cacheMap = new AudioCacheMap(this.cacheListener);
    }
    cacheMap.statusListener = this.itemListener;

    // Each receiver is created and registered only once per instance; onDestroy clears the fields
    // again.
    if (downloaderReceiver == null) {
      IntentFilter intentFilter =
          new IntentFilter("com.syvitix.music.inna.FileDownloader.broadcast.DOWNLOADED");
      intentFilter.addAction("com.syvitix.music.inna.FileDownloader.broadcast.DOWNLOADING");
      intentFilter.addAction("com.syvitix.music.inna.FileDownloader.broadcast.PROGRESS");
      intentFilter.addAction("com.syvitix.music.inna.FileDownloader.broadcast.CANCELLED");
      intentFilter.addAction("com.syvitix.music.inna.FileDownloader.broadcast.ERROR");
      // Broadcasts sent with CATEGORY_DEFAULT match this filter, the same way this service's own
      // broadcasts carry that category.
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      downloaderReceiver = new FileDownloaderReceiver();
      if (downloaderReceiver != null) {
        broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
      }
    }

    if (saverReceiver == null) {
      IntentFilter intentFilter =
          new IntentFilter("com.syvitix.music.inna.AudioCacheSaver.broadcast.SAVED");
      intentFilter.addAction("com.syvitix.music.inna.AudioCacheSaver.broadcast.CANCELLED");
      intentFilter.addAction("com.syvitix.music.inna.AudioCacheSaver.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      saverReceiver = new AudioCacheSaverReceiver();
      if (saverReceiver != null) {
        broadcastManager.registerReceiver(saverReceiver, intentFilter);
        // No save is tracked until startSave sets a filename.
        savingFilename = "";
      }
    }

    if (loaderReceiver == null) {
      IntentFilter intentFilter =
          new IntentFilter("com.syvitix.music.inna.AudioCacheLoader.broadcast.LOADED");
      intentFilter.addAction("com.syvitix.music.inna.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
      intentFilter.addAction("com.syvitix.music.inna.AudioCacheLoader.broadcast.CANCELLED");
      intentFilter.addAction("com.syvitix.music.inna.AudioCacheLoader.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      loaderReceiver = new AudioCacheLoaderReceiver();
      if (loaderReceiver != null) {
        broadcastManager.registerReceiver(loaderReceiver, intentFilter);
        loadingFilename = "";
      }
    }

    if (updaterReceiver == null) {
      IntentFilter intentFilter =
          new IntentFilter("com.syvitix.music.inna.AudioCacheUpdater.broadcast.SAVED");
      intentFilter.addAction("com.syvitix.music.inna.AudioCacheUpdater.broadcast.CANCELLED");
      intentFilter.addAction("com.syvitix.music.inna.AudioCacheUpdater.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      updaterReceiver = new AudioCacheUpdaterReceiver();
      if (updaterReceiver != null) {
        broadcastManager.registerReceiver(updaterReceiver, intentFilter);
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    String action = intent.getAction();
    // Dispatches on the action; START only starts the service so that it is running, and SET_ITEM
    // does nothing.
    if (action.equals("com.syvitix.music.inna.AudioCache.action.START")) {
      // nothing to do.
    } else if (action.equals("com.syvitix.music.inna.AudioCache.action.SAVE_CACHE")) {
      String filename = intent.getStringExtra("com.syvitix.music.inna.extra.FILENAME");
      // An empty filename falls back to the current file; if both are empty, startSave ignores the
      // request.
      if ((filename == null || filename.length() == 0) && this.currentFilename != null &&
          this.currentFilename.length() > 0) {
        filename = this.currentFilename;
      }
      boolean onlyIfChanged =
          intent.getBooleanExtra("com.syvitix.music.inna.extra.ONLY_IF_CHANGED", false);
      // With ONLY_IF_CHANGED, a map last changed at time 1000 and saved at 1200 is not saved
      // again; one changed at 1300 is.
      if (!onlyIfChanged || this.hasUnsavedChanges()) {
        saveCache(filename);
      }
    } else if (action.equals("com.syvitix.music.inna.AudioCache.action.LOAD_CACHE")) {
      String filename = intent.getStringExtra("com.syvitix.music.inna.extra.FILENAME");
      if ((filename == null || filename.length() == 0) && this.currentFilename != null &&
          this.currentFilename.length() > 0) {
        filename = this.currentFilename;
      }
      // loadFile ignores empty names and a file already being loaded.
      loadFile(filename);
    } else if (action.equals("com.syvitix.music.inna.AudioCache.action.SET_ITEM")) {
      // not handled.
    } else if (action.equals("com.syvitix.music.inna.AudioCache.action.DOWNLOAD")) {
      // The boolean result is not used here; callers learn the outcome from the broadcasts that
      // follow.
      downloadFile(
          intent.getStringExtra("com.syvitix.music.inna.extra.FROM_URI"),
          intent.getBooleanExtra("com.syvitix.music.inna.extra.OVERWRITE", false),
          intent.getBooleanExtra("com.syvitix.music.inna.extra.AUTOPLAY", false),
          intent.getParcelableExtra("com.syvitix.music.inna.extra.AUTOPLAY_INTENT"));
    } else if (action.equals("com.syvitix.music.inna.AudioCache.action.DELETE")) {
      deleteCachedFile(
          intent.getStringExtra("com.syvitix.music.inna.extra.FROM_URI"));
    }
    // Not sticky: a service killed by the system is not recreated unless new start requests
    // arrive.
    return START_NOT_STICKY;
  }

  @Override
  public void onDestroy() {
    // Receivers are unregistered first, so no helper reply can touch this instance while it is
    // being torn down.
    if (downloaderReceiver != null) {
      broadcastManager.unregisterReceiver(downloaderReceiver);
      downloaderReceiver = null;
    }

    if (saverReceiver != null) {
      broadcastManager.unregisterReceiver(saverReceiver);
      saverReceiver = null;
      savingFilename = "";
    }

    if (loaderReceiver != null) {
      broadcastManager.unregisterReceiver(loaderReceiver);
      loaderReceiver = null;
      loadingFilename = "";
    }

    if (updaterReceiver != null) {
      broadcastManager.unregisterReceiver(updaterReceiver);
      updaterReceiver = null;
    }

    // Must run before cacheMap is set to null, because startSave ignores a null map; the map stays
    // in the static registry, so a saver started here can still reach it.
    saveIfChanged();
    // detach the listeners from the map as well.
    if (this.cacheMap != null) {
      // Detaching the listeners stops a map that stays registered from calling back into this
      // destroyed service; with cacheMap null, the public getters and setters fall back to their
      // defaults.
      cacheMap.statusListener = null;
      cacheMap.cacheListener = null;
    }
    this.cacheMap = null;
    super.onDestroy();
  }

  @Override
  public void onTaskRemoved(Intent rootIntent) {
    super.onTaskRemoved(rootIntent);
  }

  @Override
  public void onLowMemory() {
    super.onLowMemory();
  }

  /**
   * This setter and the two below are no-ops once onDestroy has cleared cacheMap.
   */
  public final void setItemProgress(String fromUri, int progress) {
    if (cacheMap != null) {
      cacheMap.setProgress(fromUri, progress);
    }
  }

  /**
   * Status changes pass through itemListener, which sends a STATUS_CHANGE broadcast and marks the
   * map as changed.
   */
  public final void setItemCacheStatus(String fromUri, CacheItem.CacheStatus status) {
    if (cacheMap != null) {
      cacheMap.setStatus(fromUri, status);
    }
  }

  public final void setFileCached(String fromUri, boolean isCached) {
    if (cacheMap != null) {
      cacheMap.setCached(fromUri, isCached);
    }
  }

  // starts saving the current map under the given filename.
  final void saveCache(String currentFilename) {
    // Goes through startSave, so an empty filename or a save already running for that file makes
    // this a no-op.
    startSave(currentFilename, this.cacheMap);
  }

  /**
   * Makes the map registered under the given filename the current one; if no map is registered
   * yet, a new empty map is registered and the saved cache file is loaded.
   * @param filename the audio cache filename with which the selected cache is saved.
   * @param overrideCurrent whether to merge the current map into the registered map.
   */
  final void setCurrentFilename(String filename, boolean overrideCurrent) {
    AudioCacheMap map = getRegisteredMap(filename);
    if (map == null) {
      // the specified file has never been loaded.
      this.cacheMap = new AudioCacheMap(this.cacheListener);
      this.cacheMap.statusListener = this.itemListener;
      this.registerMap(filename, this.cacheMap);
      this.loadFile(filename);
    } else {
      // Listeners are reattached because closeCache and onDestroy detach them from maps that stay
      // registered.
      map.cacheListener = this.cacheListener;
      map.statusListener = this.itemListener;
      // merge the current cache into the new cacheMap
      if (overrideCurrent && this.cacheMap != null && map != this.cacheMap) {
        map.merge(this.cacheMap);
      }
      this.cacheMap = map;
    }
    // Set last, so a LOADED reply handled later matches this file against currentFilename.
    this.currentFilename = filename;
  }

  /**
   * Closes the cache of the given file without saving it: when it is the current one, its map is
   * detached from this service and an empty map without a file takes its place. The filename is
   * unregistered unless that file is being saved, since the saver reads the registered map.
   * @param filename the audio cache filename with which the closed cache is saved.
   */
  final void closeCache(String filename) {
    if (filename == null || filename.length() == 0) {
      return;
    }
    // Only the current file's map is swapped out; closing any other file just unregisters it.
    if (filename.equals(this.currentFilename)) {
      if (this.cacheMap != null) {
        this.cacheMap.statusListener = null;
        this.cacheMap.cacheListener = null;
      }
      this.cacheMap = new AudioCacheMap(this.cacheListener);
      this.cacheMap.statusListener = this.itemListener;
      this.currentFilename = "";
    }
    if (!filename.equals(this.savingFilename)) {
      registerMap(filename, null);
    }
  }

  /**
   * Merges the current map into the map registered under the given filename, makes that map the
   * current one, deletes the saved cache file and unregisters the filename.
   * @param filename the audio cache filename with which the selected cache is saved.
   * @return {@code true} if a map was registered under the filename.
   */
  private boolean mergeAndDelete(String filename) {
    // The current file is refused, so the file backing the current map is never deleted by a
    // merge.
    if (filename == null || filename.length() == 0 || filename.equals(this.currentFilename)) {
      return false;
    } else {
      AudioCacheMap map = getRegisteredMap(filename);
      if (map != null) {
        if (map != null) {
          map.cacheListener = this.cacheListener;
          map.statusListener = this.itemListener;
          // merge the current cache into the new cacheMap
          if (map != this.cacheMap && this.cacheMap != null) {
            map.merge(this.cacheMap);
          }
          // The merged map becomes current and is registered under currentFilename, so the next
          // save of the current file writes the merged items; registerMap ignores an empty
          // currentFilename.
          this.cacheMap = map;
          this.registerMap(this.currentFilename, this.cacheMap);
        }
        // The cache file lives in the app's private files directory; it is deleted in the
        // background and the result is ignored.
        File cacheFile = getFileStreamPath(filename);
        String cachePath = cacheFile.getAbsolutePath();
        if (cacheFile.exists()) {
          FileDeleteTask task = new FileDeleteTask(
              new FileDeleteTask.DeleteCallback() {
                @Override
                public final void onResult(boolean deleted) {
                  // nothing to do here.
                }
              });
          task.execute(cachePath);
        }
        // The flag keeps isCacheFileLoaded returning true after the registry entry is removed
        // below, so the same file is not taken up again.
        markNotFound(this, filename);
        if (filename != null && filename.length() > 0 && sCacheMaps != null) {
          sCacheMaps.remove(filename);
        }
        return true;
      } else {
        return false;
      }
    }
  }

  /**
   * Starts downloading the given file into the current cache.
   * @param fromUri the Uri desired for download.
   * @param overwrite if {@code true}, download the file even if it is already cached.
   * @param autoplay if {@code true}, run the pending intent on successful download.
   * @param autoplayIntent the pending intent to run.
   * @return {@code true} if the file is already cached or being downloaded, or the download was
   *         scheduled; {@code false} if not.
   */
  public final boolean downloadFile(
      String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
    // Checked first, so a URI already downloading returns true even before cacheMap and the URI
    // are validated.
    if (this.isPendingDownload(fromUri)) {
      return true;
    }
    if (cacheMap == null || fromUri == null || fromUri.length() == 0) return false;
    // An item marked cached whose file is no longer on disk skips this block and is downloaded
    // again.
    if (!overwrite && cacheMap.isCached(fromUri)) {
      String cachePath = cacheMap.getCachePath(fromUri);
      File cacheFile = new File(cachePath);
      if (cacheFile.exists()) {
        // Setting READY sends a status broadcast; then ALREADY_IN_CACHE carries the existing path
        // in place of a DOWNLOADED broadcast.
        cacheMap.setStatus(fromUri, CacheItem.CacheStatus.READY);
        Intent cachedIntent = new Intent();
        cachedIntent.setAction("com.syvitix.music.inna.AudioCache.broadcast.ALREADY_IN_CACHE");
        cachedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        cachedIntent.putExtra("com.syvitix.music.inna.extra.FROM_URI", fromUri);
        cachedIntent.putExtra("com.syvitix.music.inna.extra.TO_PATH", cachePath);
        broadcastManager.sendBroadcast(cachedIntent);
        if (autoplay && autoplayIntent != null) {
          try {
            autoplayIntent.send();
          } catch (PendingIntent.CanceledException ce) {
            // nothing we can do here.
          }
        }
        return true;
      }
    }

    // Without a network, nothing is queued and no counter or status is changed.
    if (!NetworkUtils.isAvailable()) {
      return false;
    }

    Notification notification =
        getNotificationBuilder()
            .setContentText("")
            .build();
    // Raised before startForeground; each later DOWNLOADED, CANCELLED or ERROR event for this URI
    // lowers it through decrementActiveDownloads.
    activeDownloads++;
    this.startForeground(R.id.audio_download_notification, notification);
    cacheMap.setStatus(fromUri, CacheItem.CacheStatus.QUEUED);
    // The cache directory is created if needed before a path inside it is handed to the
    // downloader.
    File cacheDir = new File(cacheMap.getCacheDirPath());
    cacheDir.mkdirs();
    // The new path is stored on the item first and TO_PATH is read back from the map, so the map
    // and the request agree on the target.
    String cachePath = cacheMap.createCachePath(fromUri);
    cacheMap.setCachePath(fromUri, cachePath);
    Intent intent = new Intent(this, FileDownloader.class);
    intent.putExtra("com.syvitix.music.inna.extra.FROM_URI", fromUri);
    intent.putExtra("com.syvitix.music.inna.extra.TO_PATH", cacheMap.getCachePath(fromUri));
    intent.putExtra("com.syvitix.music.inna.extra.ACCEPT_HEADER", "audio/*");
    intent.putExtra("com.syvitix.music.inna.extra.AUTOPLAY", autoplay);
    // Lets FileDownloaderReceiver tell later whether the map this download was started for is
    // still current.
    intent.putExtra("com.syvitix.music.inna.extra.AUDIO_CACHE_FILENAME", this.currentFilename);
    intent.putExtra("com.syvitix.music.inna.extra.TIMESTAMP", System.currentTimeMillis());
    if (autoplayIntent != null) {
      // the autoplay pending intent
      intent.putExtra("com.syvitix.music.inna.extra.AUTOPLAY_INTENT", autoplayIntent);
    }
    intent.putExtra("com.syvitix.music.inna.extra.OVERWRITE", false);
    ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
    unacceptableMimeTypes.add("text/html");
    intent.putStringArrayListExtra("com.syvitix.music.inna.extra.UNACCEPTABLE_MIME_TYPES",
        unacceptableMimeTypes);
    startService(intent);
    // Marked pending after the request is sent; the DOWNLOADING broadcast adds the same URI again
    // without effect.
    this.addPendingDownload(fromUri);
    return true;
  }

  public final boolean downloadFile(String fromUri) {
    return downloadFile(fromUri, false, false, null);
  }

  // starts a loader for the file unless it is already being loaded.
  final void loadFile(String filename) {
    if (filename != null && filename.length() > 0 && !filename.equals(this.loadingFilename)) {
      Intent intent = new Intent(this, AudioCacheLoader.class);
      intent.putExtra("com.syvitix.music.inna.extra.FILENAME", filename);
      this.loadingFilename = filename;
      startService(intent);
      // Starting the waiting file now means the saver receiver has no deferred load left to start.
      if (filename.equals(pendingFilename)) {
        pendingFilename = "";
      }
    }
  }

  // deletes the cached file for the given URI and marks the item as not cached.
  public final boolean deleteCachedFile(final String fromUri) {
    // Returns true for any item marked cached, even when the path is empty or deletion later
    // fails; the real outcome arrives as a DELETED or ERROR broadcast.
    if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
      if (cacheMap.isCached(fromUri)) {
        final String cachePath = cacheMap.getCachePath(fromUri);
        if (cachePath != null && cachePath.length() > 0) {
          File file = new File(cachePath);
          // A file already gone from disk is just marked not cached, with no broadcast beyond the
          // status change.
          if (!file.exists()) {
            cacheMap.setCached(fromUri, false);
            cacheMap.setStatus(fromUri, CacheItem.CacheStatus.READY);
          } else {
            FileDeleteTask task = new FileDeleteTask(
                new FileDeleteTask.DeleteCallback() {
                  @Override
                  public final void onResult(boolean deleted) {
                    if (deleted) {
                      cacheMap.setCached(fromUri, false);
                      cacheMap.setStatus(fromUri, CacheItem.CacheStatus.READY);
                      sendDeletedBroadcast(fromUri, cachePath);
                    } else {
                      sendErrorBroadcastWithMessage(fromUri,
                          getString(R.string.unable_to_delete_file, cachePath));
                    }
                  }
                });
            // Deletion runs in FileDeleteTask and the callback updates the map only after it
            // reports the result.
            task.execute(cachePath);
          }
        }
        return true;
      }
    }
    return false;
  }

  /**
   * Returns the cache item which corresponds to the provided {@code fromUri}.
   * If there is no current map, a default CacheItem object is returned.
   * @param fromUri the URI of the file being stored.
   * @return the cache item.
   */
  public final CacheItem getCacheItem(String fromUri) {
    if (cacheMap != null) {
      return cacheMap.getItem(fromUri);
    }
    return CacheItem.createDefault();
  }

  /**
   * Returns whether the current map has an entry for the provided URI.
   */
  public final boolean hasEntry(String fromUri) {
    if (cacheMap != null) return cacheMap.hasEntry(fromUri);
    return false;
  }

  /**
   * Returns whether the current cache map marks the item corresponding to {@code fromUri}
   * as cached.
   * @param fromUri the URI of the file being stored.
   * @return true if the file is marked as cached, false if not.
   */
  public final boolean isCached(String fromUri) {
    if (cacheMap != null) {
      return cacheMap.isCached(fromUri);
    }
    return false;
  }

  /**
   * Returns the cached audio path for the corresponding uri. If there is no current map,
   * an empty string is returned.
   * @param fromUri the URI of the file being checked.
   * @return the locally cached path.
   */
  public final String getCachePath(String fromUri) {
    if (this.cacheMap != null) {
      return this.cacheMap.getCachePath(fromUri);
    }
    return "";
  }

  /**
   * The status goes out as its enum name and the URI under the FILE extra, not FROM_URI as in the
   * download broadcasts.
   */
  protected final void sendStatusBroadcast(String fromUri, CacheItem.CacheStatus status) {
    Intent intent = new Intent();
    intent.setAction("com.syvitix.music.inna.AudioCache.broadcast.STATUS_CHANGE");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.syvitix.music.inna.extra.STATUS", status.name());
    intent.putExtra("com.syvitix.music.inna.extra.FILE", fromUri);
    this.broadcastManager.sendBroadcast(intent);
  }

  /**
   * Sent both for a load of the current file and for a finished merge.
   */
  final void sendLoadedBroadcast(String filename) {
    Intent loadedIntent = new Intent();
    loadedIntent.setAction("com.syvitix.music.inna.AudioCache.broadcast.LOADED");
    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
    loadedIntent.putExtra("com.syvitix.music.inna.extra.FILENAME", filename);
    this.broadcastManager.sendBroadcast(loadedIntent);
  }

  final void sendCancelledBroadcast(String filename) {
    Intent intent = new Intent();
    intent.setAction("com.syvitix.music.inna.AudioCache.broadcast.CANCELLED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.syvitix.music.inna.extra.FILENAME", filename);
    this.broadcastManager.sendBroadcast(intent);
  }

  private void sendSavedBroadcast(String filename) {
    Intent savedIntent = new Intent();
    savedIntent.setAction("com.syvitix.music.inna.AudioCache.broadcast.SAVED");
    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
    savedIntent.putExtra("com.syvitix.music.inna.extra.FILENAME", filename);
    this.broadcastManager.sendBroadcast(savedIntent);
  }

  /**
   * Always sends an empty message, so receivers cannot tell which operation failed.
   */
  final void sendErrorBroadcast() {
    sendErrorBroadcastWithMessage("");
  }

  final void sendErrorBroadcastWithMessage(final String message) {
    Intent errorIntent = new Intent();
    errorIntent.setAction("com.syvitix.music.inna.AudioCache.broadcast.ERROR");
    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
    errorIntent.putExtra("com.syvitix.music.inna.extra.ERROR_MESSAGE", message);
    this.broadcastManager.sendBroadcast(errorIntent);
  }

  /**
   * Same action as the one-argument form, plus the FILE extra naming the URI or cache filename
   * concerned.
   */
  final void sendErrorBroadcastWithMessage(String file, String message) {
    Intent errorIntent = new Intent();
    errorIntent.setAction("com.syvitix.music.inna.AudioCache.broadcast.ERROR");
    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
    errorIntent.putExtra("com.syvitix.music.inna.extra.ERROR_MESSAGE", message);
    errorIntent.putExtra("com.syvitix.music.inna.extra.FILE", file);
    this.broadcastManager.sendBroadcast(errorIntent);
  }

  private void sendDownloadingBroadcast(String fromUri, String path) {
    Intent downloadingIntent = new Intent();
    downloadingIntent.setAction("com.syvitix.music.inna.AudioCache.broadcast.DOWNLOADING");
    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
    downloadingIntent.putExtra("com.syvitix.music.inna.extra.FROM_URI", fromUri);
    downloadingIntent.putExtra("com.syvitix.music.inna.extra.TO_PATH", path);
    this.broadcastManager.sendBroadcast(downloadingIntent);
  }

  /**
   * Sent by both the downloader and updater receivers, so one download can produce it twice.
   */
  final void sendDownloadedBroadcast(String fromUri, String path) {
    Intent downloadedIntent = new Intent();
    downloadedIntent.setAction("com.syvitix.music.inna.AudioCache.broadcast.DOWNLOADED");
    downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
    downloadedIntent.putExtra("com.syvitix.music.inna.extra.FROM_URI", fromUri);
    downloadedIntent.putExtra("com.syvitix.music.inna.extra.TO_PATH", path);
    this.broadcastManager.sendBroadcast(downloadedIntent);
  }

  final void sendDeletedBroadcast(String fromUri, String path) {
    Intent deletedIntent = new Intent();
    deletedIntent.setAction("com.syvitix.music.inna.AudioCache.broadcast.DELETED");
    deletedIntent.addCategory(Intent.CATEGORY_DEFAULT);
    deletedIntent.putExtra("com.syvitix.music.inna.extra.FROM_URI", fromUri);
    deletedIntent.putExtra("com.syvitix.music.inna.extra.TO_PATH", path);
    this.broadcastManager.sendBroadcast(deletedIntent);
  }

  // registers the map under the filename and starts AudioCacheSaver for it, unless that file
  // is already being saved.
  private void startSave(String filename, AudioCacheMap map) {
    // registerMap runs before the saver starts, so the map is reachable under the filename while
    // the save runs; a save already running for that file is not restarted.
    if (filename != null && filename.length() > 0 && map != null &&
        !filename.equals(this.savingFilename)) {
      Intent intent = new Intent(this, AudioCacheSaver.class);
      registerMap(filename, map);
      intent.putExtra("com.syvitix.music.inna.extra.FILENAME", filename);
      this.savingFilename = filename;
      // The saver is started as a foreground service on Android O and later through ContextCompat.
      ContextCompat.startForegroundService(this, intent);
    }
  }

  private boolean hasUnsavedChanges() {
    // Strictly greater: with both times at zero, or a change made in the same millisecond as the
    // save, it returns false.
    return this.lastUpdateTime > this.lastSaveTime;
  }

  /**
   * Called from onDestroy and when the last download ends; it saves under currentFilename, so an
   * empty current filename saves nothing.
   */
  private void saveIfChanged() {
    if (hasUnsavedChanges()) {
      System.currentTimeMillis();
      startSave(this.currentFilename, this.cacheMap);
    }
  }

  /**
   * The ArraySet keeps one copy per URI, so repeated adds from downloadFile and the DOWNLOADING
   * broadcast count once.
   */
  private void addPendingDownload(String fromUri) {
    if (this.pendingDownloads == null) {
      this.pendingDownloads = new ArraySet<>();
    }
    this.pendingDownloads.add(fromUri);
  }

  final boolean isPendingDownload(String fromUri) {
    // A null URI is never pending, which downloadFile relies on before it validates its argument.
    return (this.pendingDownloads != null && fromUri != null && this.pendingDownloads.contains(fromUri));
  }

  private void removePendingDownload(String fromUri) {
    if (this.pendingDownloads != null) {
      this.pendingDownloads.remove(fromUri);
      // drop the set once it is empty.
      if (this.pendingDownloads.isEmpty()) {
        this.pendingDownloads = null;
      }
    }
  }

  /**
   * Called once per ended download that was counted; the clamp keeps an unmatched extra call from
   * taking the count below zero.
   */
  private void decrementActiveDownloads() {
    this.activeDownloads--;
    // once no download is left, save the map if it changed and leave the foreground.
    if (activeDownloads <= 0) {
      activeDownloads = 0;
      this.saveIfChanged();
      // Passing true also removes the download notification.
      this.stopForeground(true);
    }
  }

  /**
   * The channel id matches the one onCreate creates; the ongoing notification alerts only once, so
   * repeated progress updates stay silent.
   */
  private NotificationCompat.Builder getNotificationBuilder() {
    if (this.notificationBuilder == null) {
      this.notificationBuilder =
          new NotificationCompat.Builder(
              this.getApplicationContext(), "audio_cache")
              .setContentTitle(this.getString(R.string.status_downloading))
              .setCategory(Notification.CATEGORY_SERVICE)
              .setSmallIcon(android.R.drawable.stat_sys_download)
              .setTicker("")
              .setOnlyAlertOnce(true)
              .setOngoing(true)
              .setShowWhen(false);
    }
    return this.notificationBuilder;
  }

  /**
   * Static, so registered maps are shared with the helper services and outlive any single instance
   * of this service; created lazily by registerMap as a ConcurrentHashMap.
   */
  private static Map<String, AudioCacheMap> sCacheMaps;

  /**
   * Registers an AudioCacheMap under the given filename, or unregisters the filename if the
   * map is {@code null}.
   * @param filename the filename corresponding to the cache that was used to contain the items.
   * @param map the audio cache map to register.
   */
  public static void registerMap(String filename, AudioCacheMap map) {
    // An empty filename is ignored and a null map removes the entry, which is how closeCache and
    // mergeAndDelete unregister a file.
    if (filename == null || filename.length() == 0) {
      return;
    }
    if (sCacheMaps == null) {
      sCacheMaps = new ConcurrentHashMap<>();
    }
    if (sCacheMaps != null) {
      if (map != null) {
        sCacheMaps.put(filename, map);
      } else {
        sCacheMaps.remove(filename);
      }
    }
  }

  /**
   * Stores "notfound_" plus the filename in preferences named after this class; apply writes in
   * the background.
   */
  private static void markNotFound(Context context, String filename) {
    if (filename != null && filename.length() > 0) {
      SharedPreferences preferences =
          context.getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
      if (preferences != null) {
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null) {
          editor.putBoolean("notfound_" + filename, true);
          editor.apply();
        }
      }
    }
  }

  /**
   * The filename must not be null; isCacheFileLoaded checks that before calling.
   */
  static boolean isMarkedNotFound(Context context, String filename) {
    if (filename.length() > 0) {
      SharedPreferences preferences =
          context
              .getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
      return (preferences != null) && preferences.getBoolean("notfound_" + filename, false);
    }
    return false;
  }

  /**
   * Returns whether the cache file is already in the service: it is the current file, a map is
   * registered under it, or it was merged (or found missing) and marked not found.
   */
  static boolean isCacheFileLoaded(AudioCacheService service, String filename) {
    // Checks the cheap in-memory cases first and reads preferences only when the file is neither
    // current nor registered.
    if (service == null || filename == null || filename.length() == 0) {
      return false;
    }
    return filename.equals(service.currentFilename) || getRegisteredMap(filename) != null
        || isMarkedNotFound(service, filename);
  }

  /**
   * Returns null for an empty filename, before any map was ever registered, or for a filename that
   * was never registered or was unregistered.
   */
  public static AudioCacheMap getRegisteredMap(String filename) {
    if (filename != null && filename.length() > 0 && sCacheMaps != null) {
      return sCacheMaps.get(filename);
    }
    return null;
  }

  /**
   * Returns the text after the last separator, checking '/' before '\\': "/data/cache/a.mp3" gives
   * "a.mp3", "x\\b.ogg" gives "b.ogg", and a path with neither is returned whole.
   */
  static private String fileNameOf(String cachePath) {
    if (cachePath == null) {
      return "";
    }
    String filename = cachePath;
    int index = cachePath.lastIndexOf('/');
    if (index < 0) {
      index = cachePath.lastIndexOf('\\');
    }
    if (index >= 0) {
      filename = cachePath.substring(index + 1);
    }
    return filename;
  }
}
