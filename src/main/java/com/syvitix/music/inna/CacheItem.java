/*
 * Holds the changeable record of one cached audio download, with a factory for a blank item and a
 * field-by-field copy so callers can change one item without touching another.
 */
package com.syvitix.music.inna;

/**
 * One entry of an {@link AudioCacheMap}: the state of the cached copy of one audio URL.
 */
public class CacheItem {

  public enum CacheStatus {
    NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED,
    STOPPED
  }

  public CacheStatus status = CacheStatus.NONE;
  // whether the file at path holds the complete download.
  public boolean cached;
  // the name of the cached file inside the cache folder (the last part of path);
  // AudioCacheMap.getCachePath accepts it as well as the URL.
  public String filename = "";
  // stored with the map; the screen's sync only ever clears a pinned item's cached flag.
  public boolean pinned;
  public int progress;
  // the full path of the cached file.
  public String path = "";
  // time of the last change, used by AudioCacheMap.merge to pick the newer item.
  public long timestamp;

  /**
   * Gives status NONE, empty filename and path, false flags, and zero progress and timestamp.
   */
  public static CacheItem createDefault() {
    return new CacheItem();
  }

  /**
   * Fills a new item from every field, so a later change to the copy's status or flags leaves this
   * item as it was.
   */
  final CacheItem copy() {
    CacheItem item = new CacheItem();
    item.status = status;
    item.cached = cached;
    item.filename = filename;
    item.pinned = pinned;
    item.progress = progress;
    item.path = path;
    item.timestamp = timestamp;
    return item;
  }
}
