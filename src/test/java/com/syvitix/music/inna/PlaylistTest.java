/*
 * Checks playlist navigation and saving through the Playlist API under Robolectric. The playlist
 * helper builds a three-track list (a, b, c) in the given repeat mode and, when an order is
 * passed, switches it to shuffle with that order. The tests then drive previous, next,
 * setCurrentIndex and the FileHandler write and load pair, and assert the indexes and fields that
 * come back.
 */
package com.syvitix.music.inna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;

/** Playlist rules that loading the playlist and playback rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * The Robolectric application context: the builder and FileHandler take it, and the saved
     * playlists live in its private files.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    private Playlist playlist(Playlist.RepeatMode repeat, Integer... order) {
        Playlist.Builder builder = new Playlist.Builder(app);
        builder.id = "p";
        builder.repeatMode = repeat;
        // Only the first track has an artist, so the round trip covers both a set artist and a
        // null one.
        builder.items = Arrays.asList(item("a", "x"), item("b", null), item("c", null));
        Playlist playlist = builder.build();
        // An empty order leaves the playlist unshuffled; otherwise the given list becomes
        // shuffleOrder unchecked, so a test can feed in an invalid order.
        if (order.length > 0) {
            playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            playlist.shuffleOrder = Arrays.asList(order);
        }
        return playlist;
    }

    private static AudioItem item(String url, String artist) {
        AudioItem.Builder builder = new AudioItem.Builder();
        builder.url = url;
        builder.title = url.toUpperCase();
        builder.artist = artist;
        builder.type = AudioItem.Type.HTTP;
        return builder.build();
    }

    /** previous() from the start, ONE_TRACK on a user's next, and previous in shuffle order. */
    @Test
    public void previousAndManualNextFollowRepeatAndShuffle() {
        Playlist off = playlist(Playlist.RepeatMode.OFF);
        // A fresh playlist's previous() gives 2, the last track, even with repeat off; from index
        // 0 it gives -1 and the current index stays at 0.
        assertEquals(2, off.previous());
        off.setCurrentIndex(0);
        assertEquals(-1, off.previous());
        assertEquals(0, off.getCurrentIndex());
        Playlist all = playlist(Playlist.RepeatMode.ALL_TRACKS);
        all.setCurrentIndex(0);
        assertEquals(2, all.previous());
        // ONE_TRACK still advances on a MANUAL trigger: from index 1, next gives 2.
        Playlist one = playlist(Playlist.RepeatMode.ONE_TRACK);
        one.setCurrentIndex(1);
        assertEquals(2, one.next(Playlist.Trigger.MANUAL));
        // Order 2,0,1 puts track 0 at position 1, so previous goes to position 0, which is track
        // 2; from there nothing is before it and previous gives -1.
        Playlist shuffled = playlist(Playlist.RepeatMode.OFF, 2, 0, 1);
        shuffled.setCurrentIndex(0);
        assertEquals(2, shuffled.previous());
        assertEquals(-1, shuffled.previous());
        // Order 0,0 is one short and repeats a track; after a manual next the shuffle order must
        // hold all three tracks once each.
        Playlist broken = playlist(Playlist.RepeatMode.OFF, 0, 0);
        broken.next(Playlist.Trigger.MANUAL);
        assertEquals(3, new HashSet<>(broken.shuffleOrder).size());
    }

    /** The saved file keeps every field; a missing file is FileNotFoundException, a bad one IOException. */
    @Test
    public void fileRoundTripAndBadFiles() throws IOException {
        // Sets every field the loaded playlist is compared on below: shuffle order, repeat mode,
        // folder name and current index 2.
        Playlist saved = playlist(Playlist.RepeatMode.ALL_TRACKS, 1, 2, 0);
        saved.folderName = "music";
        saved.setCurrentIndex(2);
        try (DataOutputStream out = new DataOutputStream(app.openFileOutput("p.json", 0))) {
            new Playlist.FileHandler(saved).write(out);
        }
        // Loading takes two steps: the handler reads the file, then the Playlist constructor takes
        // its fields from the handler.
        Playlist.FileHandler handler = new Playlist.FileHandler();
        handler.load(app, "p.json");
        Playlist loaded = new Playlist(handler, app);
        assertEquals(saved.items, loaded.items);
        assertEquals(saved.shuffleOrder, loaded.shuffleOrder);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals("music", loaded.folderName);
        assertEquals(2, loaded.getCurrentIndex());
        try {
            new Playlist.FileHandler().load(app, "none.json");
            fail();
        } catch (FileNotFoundException expected) {
        }
        // Writes a file that opens but whose content load must reject, so the failure comes from
        // reading the content and not from finding the file.
        try (DataOutputStream out = new DataOutputStream(app.openFileOutput("bad.json", 0))) {
            out.writeBytes("{\"timestamp\":1,\"items\":[{\"source\":\"VINYL\"}]}");
        }
        handler = new Playlist.FileHandler();
        try {
            handler.load(app, "bad.json");
            fail();
        } catch (IOException expected) {
            // A content failure must be a plain IOException, kept apart from the missing-file
            // case, and must leave the handler in FAILED.
            assertFalse(expected instanceof FileNotFoundException);
            assertEquals(Playlist.FileHandler.State.FAILED, handler.state);
        }
    }
}
