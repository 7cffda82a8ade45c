/*
 * Keeps one CacheItem per key (a track URL) in insertion order, guarded by the map's own lock.
 * Listeners are told of a change only after the lock is released, so listener code never runs
 * under it. The setters create missing items with default values, update the timestamp on every
 * real change, and skip the notification when nothing changed. write and read give the binary form
 * the cache services store, and merge combines two maps by preferring cached and newer items and
 * deleting files that no item points at any more.
 */
package com.syvitix.music.inna;

import android.net.Uri;
import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cache items of the cached audio files, by URL. Every change is told to
 * {@link #statusListener}; files deleted by {@link #merge} are told to {@link #cacheListener}.
 * Methods may be called from any thread.
 */
public class AudioCacheMap {

  /**
   * Told of each cached file the map deletes; {@code filename} is the key of its item.
   */
  public interface CacheListener {
    void onFileDeleted(String filename, String cachePath, boolean deleted);
  }

  public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

  // first int of a saved map.
  private static final int FORMAT = 0x41434d31;

  public volatile AudioCacheApi.StatusListener statusListener;
  public volatile CacheListener cacheListener;
  /**
   * LinkedHashMap keeps insertion order, so write saves the items, and merge visits them, in a
   * stable order.
   */
  private final Map<String, CacheItem> items = new LinkedHashMap<>();

  public AudioCacheMap(CacheListener cacheListener) {
    this.cacheListener = cacheListener;
  }

  public final void setStatus(String key, CacheItem.CacheStatus status) {
    if (key == null || status == null) return;
    synchronized (this) {
      // An unknown key gets a default item, so setting a status also registers the URL. An
      // unchanged status neither touches the timestamp nor notifies.
      CacheItem item = getOrCreate(key);
      if (item.status == status) return;
      item.status = status;
      item.timestamp = System.currentTimeMillis();
    }
    // Called outside the synchronized block, so listener code does not run while other threads
    // wait on the map.
    notifyChange(key, status);
  }

  public final synchronized CacheItem.CacheStatus getStatus(String key) {
    CacheItem item = items.get(key);
    return item != null ? item.status : CacheItem.CacheStatus.NONE;
  }

  public final void setCached(String key, boolean cached) {
    if (key == null) return;
    CacheItem.CacheStatus status;
    synchronized (this) {
      CacheItem item = getOrCreate(key);
      if (item.cached == cached) return;
      item.cached = cached;
      item.timestamp = System.currentTimeMillis();
      // The status is captured under the lock, because listeners are always told the item's
      // current status, even when only the cached flag changed.
      status = item.status;
    }
    notifyChange(key, status);
  }

  public final synchronized boolean isCached(String key) {
    CacheItem item = items.get(key);
    return item != null && item.cached;
  }

  /**
   * Sets the download progress of an existing item; a URL without an item is left alone.
   */
  public final void setProgress(String key, int progress) {
    CacheItem.CacheStatus status;
    synchronized (this) {
      // Unlike the other setters, this one creates no item: progress for a URL that was never set
      // up is dropped.
      CacheItem item = items.get(key);
      if (item == null || item.progress == progress) return;
      item.progress = progress;
      item.timestamp = System.currentTimeMillis();
      status = item.status;
    }
    notifyChange(key, status);
  }

  public final synchronized boolean hasEntry(String key) {
    return key != null && items.containsKey(key);
  }

  /**
   * Returns a copy of the item for the URL, or a default item when there is none.
   */
  public final synchronized CacheItem getItem(String key) {
    CacheItem item = items.get(key);
    return item != null ? item.copy() : CacheItem.createDefault();
  }

  /**
   * Returns the cached file's path for a URL, or for the file name of a cached file
   * ({@link CacheItem#filename}); "" when neither is known.
   */
  public final synchronized String getCachePath(String key) {
    if (key == null || key.length() == 0) return "";
    CacheItem item = items.get(key);
    // A match on the URL wins over a match on a file name.
    if (item != null) return item.path;
    // The file-name lookup is one pass over all items; for example, "song.mp3" finds the item
    // whose path ends in that name.
    for (CacheItem other : items.values()) {
      if (key.equals(other.filename)) return other.path;
    }
    return "";
  }

  public final void setCachePath(String key, String path) {
    if (key == null) return;
    String newPath = (path != null) ? path : "";
    CacheItem.CacheStatus status;
    synchronized (this) {
      CacheItem item = getOrCreate(key);
      if (newPath.equals(item.path)) return;
      item.path = newPath;
      // filename follows the path's last segment, so getCachePath can also look items up by it. An
      // empty path gives an empty filename.
      item.filename = new File(newPath).getName();
      item.timestamp = System.currentTimeMillis();
      status = item.status;
    }
    notifyChange(key, status);
  }

  /**
   * The folder of the cached files: the app's own music folder on external storage
   * ({@code <external storage>/Android/data/<package>/files/Music}, which needs no storage
   * permission), its "cache" subfolder.
   */
  public final String getCacheDirPath() {
    File files = new File(Environment.getExternalStorageDirectory(),
        "Android/data/com.syvitix.music.inna/files");
    return new File(new File(files, Environment.DIRECTORY_MUSIC), "cache").getPath();
  }

  /**
   * Returns the path the file of {@code fromUri} is downloaded to: the item's own path when it
   * has one in the cache folder, else a new one named after the URL's last segment (keeping its
   * extension) that no file and no other item uses.
   */
  public final synchronized String createCachePath(String fromUri) {
    File dir = new File(getCacheDirPath());
    CacheItem item = items.get(fromUri);
    // The item's path is reused only when it lies directly in the cache folder; a path elsewhere,
    // or in a subfolder, gets a fresh name.
    if (item != null && item.path.length() > 0 && dir.equals(new File(item.path).getParentFile())) {
      return item.path;
    }
    String segment = (fromUri != null) ? Uri.parse(fromUri).getLastPathSegment() : null;
    // Uri decodes the segment first, then every character other than a letter, digit, dot,
    // underscore or hyphen becomes an underscore: "my%20song.mp3" gives "my_song.mp3".
    String name = (segment != null) ? segment.replaceAll("[^A-Za-z0-9._-]", "_") : "";
    String extension = "";
    // Only the last dot splits off the extension: "a.b.mp3" gives the name "a.b" and ".mp3". A
    // segment like ".mp3" leaves an empty name, which becomes "audio".
    int dot = name.lastIndexOf('.');
    if (dot >= 0) {
      extension = name.substring(dot);
      name = name.substring(0, dot);
    }
    if (name.length() == 0) name = "audio";
    File file = new File(dir, name + extension);
    // Counts up from 1 until the name is free both on disk and among the items: if "track.mp3" is
    // taken it tries "track-1.mp3", then "track-2.mp3".
    for (int i = 1; file.exists() || isPathUsed(file.getPath()); i++) {
      file = new File(dir, name + "-" + i + extension);
    }
    return file.getPath();
  }

  /**
   * Brings in the items of {@code other} that this map lacks, or that are cached where this
   * map's are not, or newer with the same cached flag. A cached file left without its item (or
   * item's path) is deleted and told to the cache listener.
   */
  public final void merge(AudioCacheMap other) {
    if (other == null || other == this) return;
    Map<String, CacheItem> incoming = new LinkedHashMap<>();
    // Other's items are copied under its own lock first, so the two maps are never locked together
    // and merges in opposite directions cannot deadlock.
    synchronized (other) {
      for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
        incoming.put(entry.getKey(), entry.getValue().copy());
      }
    }
    List<String> changedKeys = new ArrayList<>();
    List<String[]> orphans = new ArrayList<>();
    synchronized (this) {
      for (Map.Entry<String, CacheItem> entry : incoming.entrySet()) {
        CacheItem theirs = entry.getValue();
        CacheItem mine = items.get(entry.getKey());
        // Theirs is taken when this map lacks the key, when only theirs is cached, or when both
        // have the same cached flag and theirs has the later timestamp. An equal timestamp keeps
        // mine.
        boolean take = mine == null
            || (theirs.cached && !mine.cached)
            || (theirs.cached == mine.cached && theirs.timestamp > mine.timestamp);
        CacheItem dropped = take ? mine : theirs;
        CacheItem kept = take ? theirs : mine;
        if (take) {
          items.put(entry.getKey(), theirs);
          changedKeys.add(entry.getKey());
        }
        // The losing item's file becomes an orphan candidate only if that item was cached and its
        // path differs from the winner's.
        if (dropped != null && dropped.cached && dropped.path.length() > 0
            && !dropped.path.equals(kept.path)) {
          orphans.add(new String[] {entry.getKey(), dropped.path});
        }
      }
      // a path an item still points at is not an orphan.
      for (int i = orphans.size() - 1; i >= 0; i--) {
        if (isPathUsed(orphans.get(i)[1])) orphans.remove(i);
      }
    }
    // Files are deleted and listeners called outside the lock, like notifications.
    for (String[] orphan : orphans) {
      File file = new File(orphan[1]);
      if (file.exists()) {
        // deleted tells whether the deletion worked; a file that no longer exists is neither
        // deleted nor reported.
        boolean deleted = file.delete();
        CacheListener listener = cacheListener;
        if (listener != null) listener.onFileDeleted(orphan[0], orphan[1], deleted);
      }
    }
    for (String key : changedKeys) {
      // getStatus reads again under the lock, so the status sent is the current one, even if
      // another thread changed it after the merge.
      notifyChange(key, getStatus(key));
    }
  }

  /**
   * Writes the items: the format int, their count, then each key and item.
   */
  final synchronized void write(DataOutputStream out) throws IOException {
    out.writeInt(FORMAT);
    out.writeInt(items.size());
    for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
      CacheItem item = entry.getValue();
      out.writeUTF(entry.getKey());
      // The status is written by its enum name, so read can turn an unknown name into NONE instead
      // of failing.
      out.writeUTF(item.status.name());
      out.writeBoolean(item.cached);
      out.writeBoolean(item.pinned);
      out.writeInt(item.progress);
      // filename is not stored; read derives it from the path.
      out.writeUTF(item.path);
      out.writeLong(item.timestamp);
    }
  }

  /**
   * Reads items written by {@link #write} into this map. A download that was running when the
   * map was written reads as QUEUED.
   */
  final synchronized void read(DataInputStream in) throws IOException {
    if (in.readInt() != FORMAT) {
      throw new IOException("not an audio cache map");
    }
    int count = in.readInt();
    for (int i = 0; i < count; i++) {
      String key = in.readUTF();
      CacheItem item = new CacheItem();
      try {
        item.status = CacheItem.CacheStatus.valueOf(in.readUTF());
      } catch (IllegalArgumentException e) {
        item.status = CacheItem.CacheStatus.NONE;
      }
      if (item.status == CacheItem.CacheStatus.DOWNLOADING) {
        item.status = CacheItem.CacheStatus.QUEUED;
      }
      item.cached = in.readBoolean();
      item.pinned = in.readBoolean();
      item.progress = in.readInt();
      item.path = in.readUTF();
      item.filename = new File(item.path).getName();
      item.timestamp = in.readLong();
      // Read items replace existing items with the same key. Nothing is cleared first, so reading
      // into a non-empty map combines the two without merge's rules.
      items.put(key, item);
    }
  }

  /**
   * The caller must hold the map's lock.
   */
  private CacheItem getOrCreate(String key) {
    CacheItem item = items.get(key);
    if (item == null) {
      item = CacheItem.createDefault();
      items.put(key, item);
    }
    return item;
  }

  /**
   * The caller must hold the lock; each call is one pass over all items.
   */
  private boolean isPathUsed(String path) {
    for (CacheItem item : items.values()) {
      if (path.equals(item.path)) return true;
    }
    return false;
  }

  private void notifyChange(String key, CacheItem.CacheStatus status) {
    // The listener is read once into a local, so one cleared by another thread in between cannot
    // lead to a call on null.
    AudioCacheApi.StatusListener listener = statusListener;
    if (listener != null) listener.onStatusChanged(key, status);
  }
}
