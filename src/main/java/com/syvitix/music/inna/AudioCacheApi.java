/*
 * Declares the listener contract through which a cache reports the status changes of its items,
 * keyed by their URL.
 */
package com.syvitix.music.inna;

/**
 * What an audio cache offers its clients; {@link AudioCacheService} implements it.
 */
public interface AudioCacheApi {

  /**
   * Told of every change to a cache item.
   */
  interface StatusListener {
    void onStatusChanged(String key, CacheItem.CacheStatus status);
  }
}
