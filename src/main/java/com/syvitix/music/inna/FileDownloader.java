/*
 * Queues each download request on IntentService's single worker thread and streams the HTTP body
 * into a temporary file. Progress and outcomes go out as local broadcasts. Cancellation is state
 * shared across threads: onStartCommand, on the main thread, records a cancel time per URI and
 * flags the running download. onHandleIntent and the read loop on the worker thread check that
 * flag. Requests carry FROM_URI, TO_PATH and TIMESTAMP, and may add ACCEPT_HEADER and
 * UNACCEPTABLE_MIME_TYPES.
 */
package com.syvitix.music.inna;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP into TO_PATH, one request at a time on a worker thread: the body
 * goes to a temporary file that is renamed to TO_PATH once complete and deleted on cancel or
 * error. Broadcasts DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR with FROM_URI, TO_PATH,
 * AUDIO_CACHE_FILENAME, AUTOPLAY and AUTOPLAY_INTENT. CANCEL is acted on in onStartCommand on the
 * main thread, so it reaches the running download as well as queued ones.
 */
public class FileDownloader extends IntentService {

  private static final String ACTION_CANCEL = "com.syvitix.music.inna.FileDownloader.action.CANCEL";
  private static final String BROADCAST_PREFIX = "com.syvitix.music.inna.FileDownloader.broadcast.";
  private static final String EXTRA_FROM_URI = "com.syvitix.music.inna.extra.FROM_URI";
  private static final String EXTRA_TO_PATH = "com.syvitix.music.inna.extra.TO_PATH";
  private static final String EXTRA_TIMESTAMP = "com.syvitix.music.inna.extra.TIMESTAMP";
  private static final String EXTRA_AUDIO_CACHE_FILENAME =
      "com.syvitix.music.inna.extra.AUDIO_CACHE_FILENAME";
  private static final String EXTRA_AUTOPLAY = "com.syvitix.music.inna.extra.AUTOPLAY";
  private static final String EXTRA_AUTOPLAY_INTENT = "com.syvitix.music.inna.extra.AUTOPLAY_INTENT";
  /**
   * Minimum gap between PROGRESS broadcasts inside the read loop; a finished read always sends one
   * more afterwards.
   */
  private static final long PROGRESS_INTERVAL_MILLIS = 250;

  // time of the latest CANCEL per URI; it cancels the downloads of that URI requested before it.
  private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();
  /**
   * Describe the request on the worker thread; written there and read by onStartCommand on the
   * main thread, hence volatile.
   */
  private volatile String currentUri;
  private volatile long currentTimestamp;
  /**
   * Set by either thread and polled by the read loop before each read.
   */
  private volatile boolean currentCancelled;

  public FileDownloader() {
    super("FileDownloader");
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
      String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
      if (fromUri != null) {
        // A cancel without TIMESTAMP takes the current time, so it covers every request stamped
        // earlier.
        long time = intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
        cancelTimes.put(fromUri, time);
        // Only a cancel at least as new as the running request stops it; a cancel stamped 100
        // leaves a download of the same URI stamped 150 running.
        if (fromUri.equals(currentUri) && time >= currentTimestamp) {
          currentCancelled = true;
        }
      }
    }
    // The CANCEL intent is still queued, and onHandleIntent does nothing with it.
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent == null || ACTION_CANCEL.equals(intent.getAction())) return;
    String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
    String toPath = intent.getStringExtra(EXTRA_TO_PATH);
    // A request without a source or target is reported as ERROR and leaves the cancel state alone.
    if (fromUri == null || fromUri.length() == 0 || toPath == null || toPath.length() == 0) {
      sendBroadcast("ERROR", intent, null);
      return;
    }
    // The flag and timestamp are set before currentUri, so a cancel that sees this URI also sees
    // this timestamp, and one arriving earlier is caught by the cancelTimes lookup below.
    currentCancelled = false;
    currentTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0L);
    currentUri = fromUri;
    try {
      Long cancelTime = cancelTimes.get(fromUri);
      // A stored cancel stamped at or after this request means it was cancelled while queued; a
      // cancel at 200 stops a request stamped 180 but not one stamped 250.
      if (cancelTime != null && cancelTime >= currentTimestamp) {
        currentCancelled = true;
      }
      if (currentCancelled) {
        sendBroadcast("CANCELLED", intent, null);
      } else {
        sendBroadcast("DOWNLOADING", intent, null);
        download(intent, fromUri, toPath);
      }
    } finally {
      // Each stored cancel is removed once it has stopped a request; an entry that stopped nothing
      // stays in the map.
      if (currentCancelled) {
        cancelTimes.remove(fromUri);
      }
      // Cleared so that a CANCEL arriving between requests cannot flag the next download.
      currentUri = null;
    }
  }

  private void download(Intent intent, String fromUri, String toPath) {
    File target = new File(toPath);
    // Writing to a .part file keeps a partial body from ever appearing at toPath.
    File temp = new File(toPath + ".part");
    HttpURLConnection connection = null;
    InputStream in = null;
    OutputStream out = null;
    try {
      // A URL that does not open an HttpURLConnection fails the cast and is reported as ERROR by
      // the catch below.
      connection = (HttpURLConnection) new URL(fromUri).openConnection();
      connection.setConnectTimeout(15000);
      connection.setReadTimeout(30000);
      String accept = intent.getStringExtra("com.syvitix.music.inna.extra.ACCEPT_HEADER");
      if (accept != null && accept.length() > 0) {
        connection.setRequestProperty("Accept", accept);
      }
      int code = connection.getResponseCode();
      // Any status outside 200 to 299, such as 404, ends as ERROR carrying the code, before any
      // file is created.
      if (code < 200 || code >= 300) {
        sendBroadcast("ERROR", intent, getString(R.string.error_download_http, code));
        return;
      }
      String contentType = connection.getContentType();
      // Rejects a body whose MIME type the caller listed, before any bytes are read.
      if (isUnacceptable(contentType,
          intent.getStringArrayListExtra("com.syvitix.music.inna.extra.UNACCEPTABLE_MIME_TYPES"))) {
        sendBroadcast("ERROR", intent, getString(R.string.error_download_content_type, contentType));
        return;
      }
      // 0 when the server gives no length.
      long total = Math.max(0, connection.getContentLength());
      in = connection.getInputStream();
      // Created only after the checks pass, so early returns leave no temp file behind.
      out = new FileOutputStream(temp);
      byte[] buffer = new byte[16384];
      long done = 0;
      long lastProgress = 0;
      int count;
      // The flag is tested before each read, so a cancel stops the loop once the current buffer is
      // written.
      while (!currentCancelled && (count = in.read(buffer)) != -1) {
        out.write(buffer, 0, count);
        done += count;
        long now = System.currentTimeMillis();
        // lastProgress starts at 0, so the first buffer always reports; after that, reads at 10,
        // 100 and 300 ms past a report yield one more report, at 300.
        if (now - lastProgress >= PROGRESS_INTERVAL_MILLIS) {
          lastProgress = now;
          sendProgress(intent, done, total);
        }
      }
      // Closed before the rename so the data is flushed; out is nulled so finally does not close
      // it again.
      out.close();
      out = null;
      if (currentCancelled) {
        temp.delete();
        sendBroadcast("CANCELLED", intent, null);
        return;
      }
      // Sent after the loop so receivers see the full byte count even when the throttle skipped
      // the last buffers.
      sendProgress(intent, done, total);
      // If the rename fails, target is left as it was, the temp file is removed and ERROR names
      // toPath.
      if (!temp.renameTo(target)) {
        temp.delete();
        sendBroadcast("ERROR", intent, getString(R.string.error_download_write, toPath));
        return;
      }
      sendBroadcast("DOWNLOADED", intent, null);
    } catch (IOException | ClassCastException e) {
      closeQuietly(out);
      out = null;
      temp.delete();
      sendBroadcast("ERROR", intent, e.getMessage() != null ? e.getMessage() : e.toString());
    } finally {
      // Runs on every path, including the early returns, so the stream and connection are always
      // released.
      closeQuietly(in);
      closeQuietly(out);
      if (connection != null) {
        connection.disconnect();
      }
    }
  }

  // compares the type without its parameters ("text/html; charset=utf-8" is "text/html").
  private static boolean isUnacceptable(String contentType, ArrayList<String> unacceptable) {
    // With no type from the server or no list from the caller, nothing is rejected.
    if (contentType == null || unacceptable == null) return false;
    String type = contentType.split(";", 2)[0].trim();
    for (String mimeType : unacceptable) {
      if (type.equalsIgnoreCase(mimeType)) return true;
    }
    return false;
  }

  /**
   * total is 0 when the length is unknown, so a receiver computing a percentage needs a zero
   * check.
   */
  private void sendProgress(Intent request, long done, long total) {
    Intent broadcast = createBroadcast("PROGRESS", request);
    broadcast.putExtra("com.syvitix.music.inna.extra.PROGRESS_BYTES", done);
    broadcast.putExtra("com.syvitix.music.inna.extra.TOTAL_BYTES", total);
    LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
  }

  private void sendBroadcast(String result, Intent request, String errorMessage) {
    Intent broadcast = createBroadcast(result, request);
    if (errorMessage != null) {
      broadcast.putExtra("com.syvitix.music.inna.extra.ERROR_MESSAGE", errorMessage);
    }
    LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
  }

  /**
   * The action is BROADCAST_PREFIX plus the result, such as the prefix followed by DOWNLOADED, and
   * the echoed extras let a receiver match it to its request.
   */
  private static Intent createBroadcast(String result, Intent request) {
    Intent broadcast = new Intent(BROADCAST_PREFIX + result);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra(EXTRA_FROM_URI, request.getStringExtra(EXTRA_FROM_URI));
    broadcast.putExtra(EXTRA_TO_PATH, request.getStringExtra(EXTRA_TO_PATH));
    broadcast.putExtra(EXTRA_AUDIO_CACHE_FILENAME,
        request.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME));
    broadcast.putExtra(EXTRA_AUTOPLAY, request.getBooleanExtra(EXTRA_AUTOPLAY, false));
    Parcelable autoplayIntent = request.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
    if (autoplayIntent != null) {
      broadcast.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
    }
    return broadcast;
  }

  /**
   * Close errors are ignored because they only occur during cleanup, after the outcome is decided.
   */
  private static void closeQuietly(Closeable closeable) {
    if (closeable != null) {
      try {
        closeable.close();
      } catch (IOException e) {
        // nothing to do.
      }
    }
  }
}
