/*
 * Checks the track info action of the context menu. For the live stream the screen fetches a
 * status page over HTTP and shows its figures in a dialog; for a file it reads tags through
 * MediaMetadataRetriever; failures and cancelling are covered too. The status page is served by
 * TestServer and counts its requests, and a latch lets a test hold the response until it has
 * cancelled. ask fires menu group 6 for a track index and returns the newest dialog after the host
 * has idled, so a test sees either the info dialog or a progress dialog that is still up.
 */
package com.syvitix.music.inna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** Track info (track menu group 6): stream statistics from the status page, file tags, failures. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private static final String FILE_URL = "http://localhost:8765/audio/track2.mp3";
    /**
     * Counts hits on the status page, so a test can prove that a failed stream is not fetched
     * again.
     */
    private final AtomicInteger requests = new AtomicInteger();
    /**
     * Holds a slow response until the test opens it; tearDown always opens it so no server thread
     * stays blocked.
     */
    private final CountDownLatch gate = new CountDownLatch(1);
    private TestServer server;
    private Host host;
    private Audio533287 screen;

    @Before
    public void setUp() {
        Audio533287_PlaylistManager.setCurrentPlaylist(null);
        host = new Host();
    }

    @After
    public void tearDown() {
        // Opened before the server stops so that a blocked handler can finish.
        gate.countDown();
        if (server != null) {
            server.stop();
        }
    }

    /** Serves the SHOUTcast v1 status page, to browser-like agents only; slow until the gate opens. */
    private void serveStatusPage(boolean slow) throws IOException {
        // Answers 200 only when the User-Agent starts with Mozilla/, otherwise 403 with the same
        // body, so the screen gets statistics only by sending a browser-like agent.
        server = new TestServer().handle("/7.html", exchange -> {
            requests.incrementAndGet();
            String agent = exchange.getRequestHeaders().getFirst("User-Agent");
            // The streamShows test reads these comma-separated fields as 12 listeners, 30 peak,
            // 100 max, 9 unique and 128 kbps, with the last field as the song and its &amp;
            // decoded.
            byte[] body = "<html><body>12,1,30,100,9,128,Song &amp; Band</body></html>".getBytes(StandardCharsets.UTF_8);
            try {
                if (slow) {
                    // Waits at most 20 seconds, so a test that never opens the gate still ends.
                    gate.await(20, TimeUnit.SECONDS);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            exchange.sendResponseHeaders(agent != null && agent.startsWith("Mozilla/") ? 200 : 403, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
    }

    private Dialog askInfo(int track) {
        screen = host.launch(null).get();
        return ask(track);
    }

    private Dialog ask(int track) {
        RoboMenuItem item = new RoboMenuItem(track);
        item.setGroupId(6);
        assertTrue(screen.onContextItemSelected(item));
        host.idle();
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Null for a hidden row, so a test can tell an absent field from an empty one.
     */
    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    /** A stream whose status page is served: title with the song, the statistics lines and the description. */
    @Test
    public void streamShowsTheStatusPageStatistics() throws IOException {
        serveStatusPage(false);

        // Track 2 is the live stream.
        Dialog dialog = askInfo(2);

        assertTrue(dialog instanceof AlertDialog && dialog.isShowing());
        // The song follows the title after a blank line, with &amp; turned back into &.
        assertEquals("Live stream\n\nSong & Band", text(dialog, R.id.title_text));
        assertEquals("Online\nListeners: 12 (9 unique)\nPeak listeners: 30\nMax listeners: 100\nBitrate: 128 kbps",
                text(dialog, R.id.shoutcast_text));
        assertEquals("A live radio stream.", text(dialog, R.id.description_text));
    }

    /** Server down: the dialog opens without statistics; asking again opens it at once, with no request. */
    @Test
    public void failedStreamOpensWithoutStatisticsAndIsNotFetchedAgain() throws IOException {
        // No server runs yet, so the fetch fails.
        Dialog dialog = askInfo(2);
        assertTrue(dialog instanceof AlertDialog && dialog.isShowing());
        assertEquals("Live stream", text(dialog, R.id.title_text));
        assertEquals(null, text(dialog, R.id.shoutcast_text));
        assertEquals("A live radio stream.", text(dialog, R.id.description_text));
        dialog.dismiss();

        // A server is up now, yet the second ask makes no request: the screen keeps the failure
        // for this track.
        serveStatusPage(false);
        dialog = ask(2);

        assertTrue(dialog instanceof AlertDialog && dialog.isShowing());
        assertEquals(0, requests.get());
    }

    /** Tags give artist, album and year rows; no tags give title and description only; an unreadable file a toast. */
    @Test
    public void fileTagsNoTagsAndUnreadableFile() {
        // Tags are keyed by the track's URL, so the screen must read the file from that URL.
        ShadowMediaMetadataRetriever.addMetadata(FILE_URL, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(FILE_URL, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(FILE_URL, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        Dialog dialog = askInfo(1);
        assertEquals("Track two", text(dialog, R.id.title_text));
        assertEquals("Artist", text(dialog, R.id.artist_text));
        assertEquals("Album", text(dialog, R.id.album_text));
        assertEquals("1999", text(dialog, R.id.year_text));

        // A fresh launch for track 0, which has no tags, so only title and description show.
        dialog = askInfo(0);
        assertTrue(dialog instanceof AlertDialog && dialog.isShowing());
        assertEquals("Tone", text(dialog, R.id.title_text));
        assertEquals("A short tone shipped with the app.", text(dialog, R.id.description_text));
        for (int id : new int[] {R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text}) {
            assertEquals(null, text(dialog, id));
        }

        // Now reading the URL throws: the progress dialog stays the latest dialog, no info dialog
        // is marked showing and a toast appears.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(FILE_URL, new HashMap<>()),
                new IllegalArgumentException("unreadable"));
        dialog = askInfo(1);
        assertTrue(dialog instanceof ProgressDialog);
        assertFalse(screen.showingTrackInfo);
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
    }

    /** Cancelling the progress dialog cancels the running fetch: no info dialog follows. */
    @Test
    public void cancellingTheProgressDialogCancelsTheFetch() throws IOException {
        serveStatusPage(true);
        screen = host.launch(null).get();
        RoboMenuItem item = new RoboMenuItem(2);
        item.setGroupId(6);
        // No idle here, so the fetch is still running when the progress dialog is taken.
        screen.onContextItemSelected(item);
        Dialog progress = ShadowDialog.getLatestDialog();
        AsyncTask<?, ?, ?> fetch = (AsyncTask<?, ?, ?>) screen.pendingTask;

        // Cancelled before the gate opens, so the response arrives only after the cancel.
        progress.cancel();
        gate.countDown();
        host.idle();

        assertTrue(fetch.isCancelled());
        // No info dialog opened after the progress dialog.
        assertEquals(progress, ShadowDialog.getLatestDialog());
        assertFalse(progress.isShowing());
        assertFalse(screen.showingTrackInfo);
    }
}
