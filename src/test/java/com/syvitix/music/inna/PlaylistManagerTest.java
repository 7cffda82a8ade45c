/*
 * Checks how the launcher screen gets its playlist through Audio533287_PlaylistManager. The
 * playlist comes from the arrays on first start and from the saved file later. It comes from the
 * arrays again on refresh, or when the file is stale or unreadable, and is built inline when there
 * is no files directory. Each simulated process start clears the manager's static current
 * playlist, builds a new Host and registers a local receiver that records every manager broadcast,
 * with its status, in events. Tests then launch the screen and compare events, the stored status,
 * the rows shown and the saved file.
 */
package com.syvitix.music.inna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Loading, expanding, saving and cancelling the playlist through Audio533287_PlaylistManager. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * The prefix the manager's actions and broadcasts use, and also the name of its preferences;
     * it must match the names the manager builds.
     */
    private static final String MANAGER = "com.syvitix.music.inna.Audio533287.PlaylistManager";
    private static final String EXTRA = "com.syvitix.music.inna.PlaylistManager.extra.";
    /**
     * The saved playlist's file name, inside the app's files directory.
     */
    private static final String FILE = "Audio533287_playlist.json";
    /**
     * The rows as the shipped arrays list them, with no play marker; rows() gives text in this
     * form.
     */
    private static final String SHIPPED = "Row 1: [Tone]\nRow 2: [Track two]\nRow 3: [Live stream]\n";
    /**
     * Filled by the receiver in broadcast order, one entry per event, written as NAME STATUS or
     * just NAME.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * Replaced on each newProcess; services of the previous Host are simply no longer used.
     */
    private Host host;

    @Before
    public void setUp() {
        newProcess();
    }

    private void newProcess() {
        // Statics outlive both a test and an activity, so the current playlist is cleared to act
        // like a new process.
        Audio533287_PlaylistManager.setCurrentPlaylist(null);
        // A new Host also resets LocalBroadcastManager, so the receiver registered below is the
        // only listener.
        host = new Host();
        events.clear();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(MANAGER + ".broadcast." + name);
        }
        // All of an intent's categories must appear in the filter, so broadcasts carrying
        // CATEGORY_DEFAULT still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Strips the prefix and the 11 characters of ".broadcast.", leaving for example
                // PLAYLIST_SAVED.
                String event = intent.getAction().substring(MANAGER.length() + 11);
                // For PLAYLIST_LOADED the status is read from the manager's stored status instead
                // of from an extra.
                String status = event.equals("PLAYLIST_LOADED") ? Audio533287_PlaylistManager.readStatus(host.app).name()
                        : intent.getStringExtra(EXTRA + "STATUS");
                events.add(event + (status != null ? " " + status : ""));
            }
        }, filter);
    }

    private File file() {
        return new File(host.app.getFilesDir(), FILE);
    }

    private static Playlist shown(Audio533287 screen) {
        return ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).playlist;
    }

    private static String rows(Audio533287 screen) {
        // Drops the description's first line and everything from Controls on, keeping just the row
        // lines.
        String shown = Start.describe(screen);
        return shown.substring(shown.indexOf('\n') + 1, shown.indexOf("Controls"));
    }

    /** First start: no file, so the arrays are expanded, listed and saved. */
    @Test
    public void firstStartExpandsTheArraysAndSavesThem() throws Exception {
        Audio533287 screen = host.launch(null).get();

        // With no file yet, loading reports NOT_FOUND, and then the arrays are expanded and saved,
        // in that order.
        assertEquals("[PLAYLIST_NOT_LOADED NOT_FOUND, PLAYLIST_EXPANDED, PLAYLIST_SAVED]", events.toString());
        assertEquals(ExpandStatus.SAVED, Audio533287_PlaylistManager.readStatus(host.app));
        assertEquals(SHIPPED, rows(screen));
        // The saved JSON keeps the items in array order, so index 2 is the live stream.
        JSONArray items = new JSONObject(new String(Files.readAllBytes(file().toPath()), "UTF-8")).getJSONArray("items");
        assertEquals("http://localhost:8765/stream", items.getJSONObject(2).getString("url"));
    }

    /** Second start: the saved file is loaded with its order, current track and the modes. */
    @Test
    public void secondStartLoadsTheSavedPlaylist() {
        ActivityController<Audio533287> first = host.launch(null);
        Audio533287 screen = first.get();
        // Shuffle on, repeat clicked once to ONE_TRACK, and row 2 playing, so the saved playlist
        // differs from the defaults in its modes and its current index.
        screen.findViewById(R.id.indicator_shuffle).performClick();
        screen.findViewById(R.id.indicator_repeat).performClick();
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(1).performClick();
        host.idle();
        Playlist before = shown(screen);
        // The screen is destroyed and idled so its save finishes before the new process starts
        // with a cleared static playlist.
        first.pause().stop().destroy();
        host.idle();
        newProcess();

        Audio533287 again = host.launch(null).get();

        // FRESH means the file was recent enough to use; a save still follows the load.
        assertEquals("[PLAYLIST_LOADED FRESH, PLAYLIST_SAVED]", events.toString());
        Playlist after = shown(again);
        // A new object built from the file, not the earlier instance.
        assertNotSame(before, after);
        // Only the current row gains the play marker.
        assertEquals(SHIPPED.replace("[Track two]", "[▶] [Track two]"), rows(again));
        assertEquals(before.items, after.items);
        assertEquals(1, after.getCurrentIndex());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, after.shuffleMode);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, after.repeatMode);
        // The saved shuffle order is reused, not drawn again.
        assertEquals(before.shuffleOrder, after.shuffleOrder);
    }

    /** A stale (old or future) or unreadable file is not used: the arrays are expanded again. */
    @Test
    public void staleOrUnreadableFileIsExpandedAgain() throws Exception {
        long day = 86400000L;
        // A one-track playlist whose file is written with a chosen timestamp.
        Playlist old = new Playlist.Expander("old", null)
                .expand(new String[] {"old.wav"}, new String[] {"Old"}, new String[] {""}, new String[] {"ASSET"}).build();
        // Three cases: one day and a minute old, one day in the future, and 0, which selects a
        // truncated file.
        for (long age : new long[] {day + 60000, -day, 0}) {
            try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file()))) {
                if (age != 0) {
                    // The timestamp is set before writing, so the file records the chosen age.
                    old.timestamp = System.currentTimeMillis() - age;
                    new Playlist.FileHandler(old).write(out);
                } else {
                    // An unterminated array, so parsing fails and the status is ERROR_LOADING.
                    out.writeBytes("{\"items\": [");
                }
            }
            ActivityController<Audio533287> controller = host.launch(null);

            assertEquals("[PLAYLIST_NOT_LOADED " + (age != 0 ? "STALE" : "ERROR_LOADING") + ", PLAYLIST_EXPANDED, PLAYLIST_SAVED]", events.toString());
            assertEquals(SHIPPED, rows(controller.get()));
            // Each case ends as a process would, so the next one starts with a new Host and empty
            // events.
            controller.pause().stop().destroy();
            host.idle();
            newProcess();
        }
    }

    /** The refresh item re-expands; its spinner runs until PLAYLIST_EXPANDED. */
    @Test
    public void refreshReExpandsWithSpinner() {
        Audio533287 screen = host.launch(null).get();
        // Read from the toolbar's menu, whose refresh item shows its action view while expanding.
        MenuItem refresh = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        assertFalse(MenuItemCompat.isActionViewExpanded(refresh));
        Playlist before = shown(screen);
        // Drops the first launch's events so only the refresh's events are compared.
        events.clear();

        shadowOf(screen).clickMenuItem(R.id.refresh);
        // Expanded right after the click, before host.idle lets the manager work.
        assertTrue(MenuItemCompat.isActionViewExpanded(refresh));
        host.idle();

        assertFalse(MenuItemCompat.isActionViewExpanded(refresh));
        assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED]", events.toString());
        // Refreshing replaces the shown playlist object even though the rows stay the same.
        assertNotSame(before, shown(screen));
        assertEquals(SHIPPED, rows(screen));
    }

    /** onRestart reloads after a save and re-expands after an expansion. */
    @Test
    public void restartReloadsOrReExpands() {
        ActivityController<Audio533287> controller = host.launch(null);
        for (String last : new String[] {"SAVED", "EXPANDED"}) {
            controller.pause().stop();
            host.idle();
            // Overwrites the manager's stored status while the screen is stopped; commit writes it
            // before the restart reads it.
            host.app.getSharedPreferences(MANAGER, 0).edit().putString("STATUS", last).commit();
            events.clear();

            // restart and then resume runs onRestart, which chooses to load or to expand from that
            // status.
            controller.restart().resume();
            host.idle();

            assertEquals(last.equals("SAVED") ? "[PLAYLIST_LOADED FRESH, PLAYLIST_SAVED]" : "[PLAYLIST_EXPANDED, PLAYLIST_SAVED]",
                    events.toString());
            assertEquals(SHIPPED, rows(controller.get()));
        }
    }

    /**
     * The EXPAND request built by hand, with the resource arrays, the file name and the save flag
     * as extras.
     */
    private Intent expandIntent() {
        Intent expand = new Intent(MANAGER + ".action.EXPAND", null, host.app, Audio533287_PlaylistManager.class);
        expand.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio533287_track_files);
        expand.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio533287_track_titles);
        expand.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio533287_track_descriptions);
        expand.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio533287_track_types);
        expand.putExtra(EXTRA + "FILENAME", FILE);
        expand.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        return expand;
    }

    /** A player waiting for this playlist plays the asked track once the manager has expanded it. */
    @Test
    public void expandedPlaylistReachesTheWaitingPlayer() {
        // A bare playlist owned by the screen's class is made current before the play request
        // arrives.
        Playlist.Builder builder = new Playlist.Builder(host.app);
        builder.ownerClassName = Audio533287.class.getName();
        Audio533287_PlaylistManager.setCurrentPlaylist(builder.build());
        AudioService player = host.service(AudioService.class);
        Intent play = new Intent(AudioService.ACTION_PLAY, null, host.app, AudioService.class);
        play.putExtra(AudioService.EXTRA_TRACK_INDEX, 1);
        play.putExtra(AudioService.EXTRA_PLAYLIST_ID, Audio533287.class.getName());
        // The expand request travels as a PendingIntent extra; play is only asserted after
        // host.idle has run everything it led to.
        play.putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT,
                PendingIntent.getService(host.app, 0, expandIntent(), PendingIntent.FLAG_IMMUTABLE));
        host.app.startService(play);
        host.idle();

        assertTrue(player.isPlaying());
        assertEquals("Track two", player.getCurrentItem().title);
    }

    /** CANCEL before the worker takes the LOAD or EXPAND ends it as cancelled, with an ERROR. */
    @Test
    public void cancelEndsLoadingAndExpanding() {
        Intent expand = expandIntent();
        Audio533287_PlaylistManager.setCurrentPlaylist(new Playlist.Builder(host.app).build());
        // The same steps run first for a load and then for an expand.
        for (Intent job : new Intent[] {Audio533287_PlaylistManager.createLoadIntent(host.app, FILE), expand}) {
            // The manager's worker looper is found as a looper that did not exist before create();
            // if several are new, the last one listed is taken.
            Set<Looper> loopers = new HashSet<>(ShadowLooper.getAllLoopers());
            ServiceController<Audio533287_PlaylistManager> manager =
                    Robolectric.buildService(Audio533287_PlaylistManager.class).create();
            Looper worker = null;
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                worker = loopers.contains(looper) ? worker : looper;
            }
            // Pausing the worker keeps the job queued, so CANCEL, with start id 2, arrives before
            // the worker takes it; unPause then lets the cancelled job run out.
            shadowOf(worker).pause();
            manager.withIntent(job).startCommand(0, 1);
            manager.withIntent(new Intent(MANAGER + ".action.CANCEL")).startCommand(0, 2);
            shadowOf(worker).unPause();
            host.idle();
        }

        // Each cancel gives one ERROR whose status names its stage; the stored status is the one
        // left by the last job, the expand.
        assertEquals("[ERROR CANCELLED_LOADING, ERROR CANCELLED_EXPANDING]", events.toString());
        assertEquals(ExpandStatus.CANCELLED_EXPANDING, Audio533287_PlaylistManager.readStatus(host.app));
        // The cancelled expand writes no file, although it was asked to save.
        assertFalse(file().exists());
    }

    /** Without a writable files directory the screen builds the playlist from the arrays itself. */
    @Test
    public void withoutFilesDirectoryThePlaylistIsBuiltInline() throws Exception {
        File dir = host.app.getFilesDir();
        // The directory must be emptied before it can be deleted and replaced by a plain file of
        // the same name, which leaves no usable files directory.
        for (File file : dir.listFiles()) {
            file.delete();
        }
        assertTrue(dir.delete() && dir.createNewFile());

        Audio533287 screen = host.launch(null).get();

        assertEquals(SHIPPED, rows(screen));
        // Built inline, the playlist causes no manager broadcasts, and the status stays UNKNOWN.
        assertEquals("[]", events.toString());
        assertEquals(ExpandStatus.UNKNOWN, Audio533287_PlaylistManager.readStatus(host.app));
        // In this mode the refresh item is not in the toolbar's menu.
        assertNull(((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh));
    }
}
