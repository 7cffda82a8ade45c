/*
 * Drives Audio533287 under Robolectric through onContextItemSelected, with menu items that carry
 * only a group id, and checks the item state in AudioCacheService, the download notification, the
 * files in the cache folder and the row text from Start.describe. The groups used are 11 download
 * and play, 12 download, 13 cancel, 18 restart and 19 delete. Track 2's URL is served by a local
 * TestServer, and startSlowDownload makes that server send 1000 bytes and then wait on gate, so a
 * test can inspect a download in progress and then finish it by counting the gate down.
 */
package com.syvitix.music.inna;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.ListAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The audio cache through the track menu (groups 11 to 19), with track 2 served on localhost. */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    private static final String URL = "http://localhost:8765/audio/track2.mp3";
    /**
     * SHARED is the cache file every service loads; OWN is the screen's own file, which the merge
     * test expects to be folded into SHARED and then deleted.
     */
    private static final String SHARED = "audio_cache.dat";
    private static final String OWN = "Audio533287_cache.dat";

    private final byte[] body = new byte[100000];
    /**
     * Counted down once: the slow handler waits on it, and tearDown opens it in every case.
     */
    private final CountDownLatch gate = new CountDownLatch(1);
    private TestServer server;
    private Host host;

    @Before
    public void setUp() throws IOException {
        // Seeded with 7, so every run serves the same 100000 bytes.
        new Random(7).nextBytes(body);
        // Both cache map names are registered with null before each test, as the merge test does
        // again before its second service.
        AudioCacheService.registerMap(SHARED, null);
        AudioCacheService.registerMap(OWN, null);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        server = new TestServer();
        host = new Host();
    }

    @After
    public void tearDown() {
        // Opening the gate first lets a handler still blocked in gate.await finish at once instead
        // of after its 20-second timeout.
        gate.countDown();
        if (server != null) {
            server.stop();
        }
    }

    /** Download: a progress notification while it runs, then the server's bytes in the cache folder, DOWNLOADED and cached. */
    @Test
    public void downloadStoresTheServerBytesWithAProgressNotification() throws IOException {
        Audio533287 screen = host.launch(null).get();
        startSlowDownload(screen, 12);
        AudioCacheService cache = host.service(AudioCacheService.class);
        // Only 1000 bytes have arrived, so the item is still DOWNLOADING and the progress stays
        // below the 100000 bytes announced as the notification's maximum.
        assertEquals(CacheItem.CacheStatus.DOWNLOADING, cache.getCacheItem(URL).status);
        assertTrue(rows(screen).contains("Row 2: [Track two] [Downloading]"));
        assertEquals(body.length, notification().extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertTrue(progress() < body.length);

        // Opening the gate sends the remaining 99000 bytes, and the host is idled before the final
        // checks.
        gate.countDown();
        host.idle();
        CacheItem item = cache.getCacheItem(URL);
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, item.status);
        assertTrue(item.cached);
        // The file lies directly in the cache folder and holds exactly the served bytes.
        assertEquals(cacheDir(), new File(item.path).getParentFile());
        assertArrayEquals(body, Files.readAllBytes(new File(item.path).toPath()));
        assertTrue(rows(screen).contains("Row 2: [Track two] [Downloaded]"));
    }

    /** Download and play: when the download ends AudioService plays the cached copy; on a cached track it plays at once. */
    @Test
    public void downloadAndPlayPlaysTheCachedCopy() {
        Audio533287 screen = host.launch(null).get();
        AudioService player = host.service(AudioService.class);
        startSlowDownload(screen, 11);
        assertFalse(player.isPlaying());
        // Registers a 5000 ms duration for the cached file's data source, so the later duration
        // checks show that the cached copy, not the URL, is what plays.
        host.durations.put(DataSource.toDataSource(host.service(AudioCacheService.class).getCachePath(URL)), 5000);

        gate.countDown();
        host.idle();
        assertTrue(host.service(AudioCacheService.class).isCached(URL));
        assertTrue(player.isPlaying());
        assertEquals(URL, player.getCurrentItem().url);
        assertEquals(5000, player.getDuration());
        assertFalse(player.isStreaming());

        // After stop, group 11 on a track that is now cached plays again without another download.
        screen.findViewById(R.id.stop).performClick();
        host.idle();
        screen.onContextItemSelected(menuItem(11));
        host.idle();
        assertTrue(player.isPlaying());
        assertEquals(5000, player.getDuration());
    }

    /** The download entries (11 to 13 and 19) are offered on the HTTP file row only. */
    @Test
    public void trackMenuOffersDownloadOnlyForACacheableTrack() {
        Audio533287 screen = host.launch(null).get();
        List<String> download = List.of("Download and play", "Download", "Cancel download", "Delete download");
        // Row 1 offers all four download entries; rows 0 and 2 offer Restart but none of them.
        assertTrue(trackMenu(screen, 1).containsAll(download));
        for (int row : new int[] {0, 2}) {
            List<String> entries = trackMenu(screen, row);
            assertTrue(entries.contains("Restart"));
            assertTrue(Collections.disjoint(entries, download));
        }
    }

    /** Cancel during a download: CANCELLED, not cached, and no file, whole or partial, in the cache folder. */
    @Test
    public void cancelDuringADownloadLeavesNoFile() {
        Audio533287 screen = host.launch(null).get();
        FileDownloader downloader = startSlowDownload(screen, 12);

        // The cancel entry starts the downloader again; that intent is handed to the same instance
        // by hand with start id 2, as the first one was with start id 1.
        screen.onContextItemSelected(menuItem(13));
        downloader.onStartCommand(shadowOf(host.app).getNextStartedService(), 0, 2);
        // The gate opens only after the cancel, so the rest of the body arrives afterwards and
        // must not be kept.
        gate.countDown();
        host.idle();
        CacheItem item = host.service(AudioCacheService.class).getCacheItem(URL);
        assertEquals(CacheItem.CacheStatus.CANCELLED, item.status);
        assertFalse(item.cached);
        // An empty cache folder means neither the whole file nor any part of it remains.
        assertEquals(0, cacheDir().list().length);
    }

    /** Restart resets the progress; Delete, with no network, removes the cached file and its cached mark. */
    @Test
    public void restartResetsProgressAndDeleteRemovesTheCachedFile() {
        // The server answers at once with the whole body, so this test does not use
        // startSlowDownload.
        server.serve("/audio/track2.mp3", "audio/mpeg", body);
        Audio533287 screen = host.launch(null).get();
        screen.onContextItemSelected(menuItem(12));
        host.idle();
        AudioCacheService cache = host.service(AudioCacheService.class);
        File file = new File(cache.getCachePath(URL));
        assertTrue(file.exists());

        // Progress is set by hand to 42 so that Restart (group 18) has something to reset, and the
        // reset is checked without idling.
        cache.setItemProgress(URL, 42);
        assertEquals(42, cache.getCacheItem(URL).progress);
        screen.onContextItemSelected(menuItem(18));
        assertEquals(0, cache.getCacheItem(URL).progress);

        // The network is removed before Delete to show that deleting needs none.
        ConnectivityManager connectivity = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        screen.onContextItemSelected(menuItem(19));
        host.idle();
        assertFalse(file.exists());
        assertFalse(cache.isCached(URL));
        assertFalse(rows(screen).contains("Cached"));
    }

    /** Without a network nothing is queued or shown; a URL answering text/html is an error: no cached file, no playback. */
    @Test
    public void noNetworkQueuesNothingAndHtmlIsAnError() {
        // The URL answers with an HTML type, which the second half expects to be treated as an
        // error.
        server.serve("/audio/track2.mp3", "text/html; charset=utf-8", "<html></html>".getBytes());
        Audio533287 screen = host.launch(null).get();
        AudioCacheService cache = host.service(AudioCacheService.class);
        ConnectivityManager connectivity = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // The active network is saved so it can be restored for the second half.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        screen.onContextItemSelected(menuItem(12));
        // With no network, group 12 starts no service, leaves the status NONE and posts no
        // notification.
        assertNull(shadowOf(host.app).getNextStartedService());
        assertEquals(CacheItem.CacheStatus.NONE, cache.getCacheItem(URL).status);
        assertNull(notification());

        shadowOf(connectivity).setActiveNetworkInfo(network);
        // Back online, group 11 gets text/html and must end in ERROR with nothing cached, nothing
        // played and no notification.
        screen.onContextItemSelected(menuItem(11));
        host.idle();
        assertEquals(CacheItem.CacheStatus.ERROR, cache.getCacheItem(URL).status);
        assertFalse(cache.isCached(URL));
        assertEquals(0, cacheDir().list().length);
        assertFalse(host.service(AudioService.class).isPlaying());
        assertNull(notification());
    }

    /** The screen's own cache file is merged into audio_cache.dat and deleted; the next service instance loads that file. */
    @Test
    public void ownCacheFileIsMergedIntoTheSharedFileThatTheNextServiceLoads() throws IOException {
        // Writes a map under OWN that marks track 2 DOWNLOADED and cached at a real file in the
        // cache folder.
        AudioCacheMap own = new AudioCacheMap(null);
        File file = new File(cacheDir(), "track2.mp3");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), body);
        own.setCachePath(URL, file.getPath());
        own.setCached(URL, true);
        own.setStatus(URL, CacheItem.CacheStatus.DOWNLOADED);
        AudioCacheSaver.writeFile(host.app, OWN, own);

        ActivityController<Audio533287> first = host.launch(null);
        AudioCacheService cache = host.service(AudioCacheService.class);
        // Launching has already merged and deleted the OWN file, and the merged entry is visible
        // at once.
        assertFalse(host.app.getFileStreamPath(OWN).exists());
        assertTrue(cache.isCached(URL));
        // The activity is destroyed, the service's onDestroy is run and the host idled, so
        // whatever the service saves on destroy is done before the next service starts.
        first.pause().stop().destroy();
        cache.onDestroy();
        host.idle();

        // Registering null under SHARED again keeps the next service from reusing the map in
        // memory, so it must read the file.
        AudioCacheService.registerMap(SHARED, null);
        Host next = new Host();
        next.launch(null);
        AudioCacheService nextCache = next.service(AudioCacheService.class);
        // A different service instance with the same status, cached mark and path shows that the
        // entry came through the file.
        assertNotSame(cache, nextCache);
        CacheItem item = nextCache.getCacheItem(URL);
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, item.status);
        assertTrue(item.cached);
        assertEquals(file.getPath(), item.path);
    }

    /** Starts a download of track 2 from the menu group against a server that holds back all but the first 1000 bytes until the gate opens. */
    private FileDownloader startSlowDownload(Audio533287 screen, int group) {
        server.handle("/audio/track2.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // The full length is announced up front, so the total of 100000 is known from the
            // first bytes.
            exchange.sendResponseHeaders(200, body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body, 0, 1000);
            out.flush();
            try {
                // Waits at most 20 seconds, so a test that never opens the gate cannot block the
                // server forever.
                gate.await(20, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and goes on to send the rest of the body.
                Thread.currentThread().interrupt();
            }
            out.write(body, 1000, body.length - 1000);
            out.close();
        });
        screen.onContextItemSelected(menuItem(group));
        FileDownloader downloader = host.service(FileDownloader.class);
        // The start issued by the menu is taken from the shadow application and handed to the
        // downloader with start id 1, since Robolectric does not run started services by itself.
        downloader.onStartCommand(shadowOf(host.app).getNextStartedService(), 0, 1);
        // Polls for up to 10 seconds, idling the main looper every 10 ms, until the notification
        // shows progress from the first 1000 bytes.
        long deadline = System.currentTimeMillis() + 10000;
        while (progress() == 0 && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Host.sleep(10);
        }
        assertTrue(progress() > 0);
        return downloader;
    }

    private List<String> trackMenu(Audio533287 screen, int row) {
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(row).performLongClick();
        // The long press on the row opens the track menu, and its entries are read from the latest
        // dialog's list.
        ListAdapter items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter();
        List<String> entries = new ArrayList<>();
        for (int i = 0; i < items.getCount(); i++) {
            entries.add(items.getItem(i).toString());
        }
        return entries;
    }

    /** The rows as the start prints them, after the list has been laid out. */
    private String rows(Audio533287 screen) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Laying out the list binds its rows, so describe sees their current texts.
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        return Start.describe(screen);
    }

    private Notification notification() {
        NotificationManager manager = (NotificationManager) host.service(AudioCacheService.class)
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // null when no download notification is posted.
        return shadowOf(manager).getNotification(R.id.audio_download_notification);
    }

    private int progress() {
        Notification notification = notification();
        // A missing notification counts as no progress.
        return notification == null ? 0 : notification.extras.getInt(Notification.EXTRA_PROGRESS);
    }

    private File cacheDir() {
        // The folder comes from a new AudioCacheMap, the same call the merge test uses to place
        // its file.
        return new File(new AudioCacheMap(null).getCacheDirPath());
    }

    private static MenuItem menuItem(int group) {
        // Only the group id matters to the screen's selection; the item id 1 is the same for every
        // item.
        RoboMenuItem item = new RoboMenuItem(1);
        item.setGroupId(group);
        return item;
    }
}
