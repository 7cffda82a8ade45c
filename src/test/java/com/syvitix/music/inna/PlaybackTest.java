/*
 * Drives the launcher screen and AudioService end to end, with a fresh Host for each test. Each
 * test starts the screen, acts through views, options menu items or the long-press dialog, and
 * then checks both the service's state and what the screen shows. Every action helper calls
 * host.idle afterwards, so intents and broadcasts have reached the service and come back before
 * any assertion runs. Playback time moves only through tick, which advances the main looper's
 * clock, so positions and labels are checked after a known number of milliseconds. Durations,
 * preparation delays and failures of data sources are set on ShadowMediaPlayer or host.durations
 * before the screen starts.
 */
package com.syvitix.music.inna;

import static com.syvitix.music.inna.AudioService.PlayerState.Paused;
import static com.syvitix.music.inna.AudioService.PlayerState.Playing;
import static com.syvitix.music.inna.AudioService.PlayerState.Preparing;
import static com.syvitix.music.inna.AudioService.PlayerState.Stopped;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.PorterDuffColorFilter;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Playback, the rows and the controls, shuffle and repeat, and share, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * These must match the URLs of the second and third shipped tracks: they key
     * ShadowMediaPlayer's per-source settings and are compared with the service's current item.
     */
    private static final String TRACK2 = "http://localhost:8765/audio/track2.mp3";
    private static final String STREAM = "http://localhost:8765/stream";

    /**
     * A field initializer, so JUnit's new instance for each test method gives every test its own
     * Host and the default media info provider.
     */
    private final Host host = new Host();
    /**
     * Kept so that restart can take the old screen through pause, stop and destroy.
     */
    private ActivityController<Audio533287> controller;
    /**
     * Replaced on every start, so after a restart it refers to the new activity.
     */
    private Audio533287 screen;

    private void start(Intent extras) {
        controller = host.launch(extras);
        screen = controller.get();
    }

    private AudioService service() {
        return host.service(AudioService.class);
    }

    /**
     * Clicks a view by id and then idles, so the service has acted on the click and the screen has
     * been updated.
     */
    private void click(int id) {
        screen.findViewById(id).performClick();
        host.idle();
    }

    /**
     * The index is the child's position among the laid-out rows, which matches the playlist index
     * only while the list is scrolled to the top.
     */
    private void tapRow(int index) {
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(index).performClick();
        host.idle();
    }

    private void menu(int id) {
        // clickMenuItem calls the screen's options item handler directly, so items not visible in
        // the toolbar can still be chosen.
        shadowOf(screen).clickMenuItem(id);
        host.idle();
    }

    private static void tick(long millis) {
        // Moves only the main looper's clock and runs what falls due; unlike host.idle, it hands
        // no new intents to the services.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private PorterDuffColorFilter tint(int id) {
        // The cast assumes that icons are tinted with a PorterDuff filter; an icon with no filter
        // gives null.
        return (PorterDuffColorFilter) ((ImageView) screen.findViewById(id)).getColorFilter();
    }

    /** Tapping the second row plays it: title, pause button, seek bar max, counting times, row mark. */
    @Test
    public void tappingTheSecondRowPlaysIt() {
        // Row index 1 is the second shipped track.
        start(null);
        tapRow(1);
        assertEquals(Playing, service().getPlayerState());
        assertEquals("Track two", text(R.id.track_title));
        assertTrue(shown(R.id.pause) && !shown(R.id.play));
        SeekBar bar = screen.findViewById(R.id.seekbar);
        // No duration is set for this source, so the player reports Host.DURATION, 180000 ms; the
        // bar's maximum equals it and the total reads 3:00.
        assertEquals(Host.DURATION, bar.getMax());
        assertEquals("3:00", text(R.id.time_total));
        // After 3500 ms only whole seconds are shown, so the label reads 0:03.
        tick(3500);
        assertEquals("0:03", text(R.id.time_current));
        // At least 3000 rather than exactly 3500, because progress is sampled on the screen's own
        // updates.
        assertTrue(bar.getProgress() >= 3000);
        assertTrue(Start.describe(screen).contains("Row 2: [▶] [Track two]"));
    }

    /** Pause brings play back and blinks the time; play resumes; stop shows 0:00 and clears the title. */
    @Test
    public void pauseBlinksPlayResumesStopClears() {
        start(null);
        tapRow(1);
        // Two seconds of play give a non-zero position for the pause to hold.
        tick(2000);

        click(R.id.pause);
        assertEquals(Paused, service().getPlayerState());
        assertTrue(shown(R.id.play) && !shown(R.id.pause));
        assertBlinks();
        // The position read while paused must stay the same after 3000 ms of ticks.
        int position = service().getPosition();
        tick(3000);
        assertEquals(position, service().getPosition());

        click(R.id.play);
        assertEquals(Playing, service().getPlayerState());
        assertTrue(shown(R.id.pause) && shown(R.id.time_current));
        tick(3000);
        // After resuming, 3000 ms of ticks must add at least 3000 to the paused position.
        assertTrue(service().getPosition() >= position + 3000);

        click(R.id.stop);
        assertEquals(Stopped, service().getPlayerState());
        assertEquals("0:00", text(R.id.time_current));
        assertEquals("", text(R.id.track_title));
        assertTrue(shown(R.id.play) && !shown(R.id.pause));
    }

    /** Next and previous move through the list, down to the asset track, which plays. */
    @Test
    public void nextAndPreviousMoveThroughTheList() {
        start(null);
        tapRow(1);
        // From row 2, next goes to row 3; two prevs then reach row 1, the asset track, which must
        // actually play.
        click(R.id.next);
        assertEquals("Live stream", text(R.id.track_title));
        assertEquals(STREAM, service().getCurrentItem().url);
        click(R.id.prev);
        click(R.id.prev);
        assertEquals("Tone", text(R.id.track_title));
        assertEquals(Playing, service().getPlayerState());
        assertTrue(Start.describe(screen).contains("Row 1: [▶] [Tone]"));
    }

    /** Repeat ONE_TRACK plays a finished track again. */
    @Test
    public void repeatOneReplaysAFinishedTrack() {
        // TRACK2 lasts 5000 ms here, so 6000 ms of ticks passes its end once; with ONE_TRACK the
        // same URL is playing again, at a position under 5000.
        host.durations.put(DataSource.toDataSource(TRACK2), 5000);
        start(null);
        menu(R.id.repeat_mode_single);
        tapRow(1);
        tick(6000);
        assertEquals(TRACK2, service().getCurrentItem().url);
        assertEquals(Playing, service().getPlayerState());
        assertTrue(service().getPosition() < 5000);
        // Next still moves on while a track is set to repeat.
        click(R.id.next);
        assertEquals(STREAM, service().getCurrentItem().url);
    }

    /** When the last track ends, ALL_TRACKS wraps to the first and OFF stops. */
    @Test
    public void repeatAllWrapsAndOffStopsAtTheEnd() {
        // The last row lasts 5000 ms, so 6000 ms of ticks reaches the end of the list; ALL_TRACKS
        // wraps around to index 0, Tone.
        host.durations.put(DataSource.toDataSource(STREAM), 5000);
        start(null);
        menu(R.id.repeat_mode_all);
        tapRow(2);
        tick(6000);
        assertEquals("Tone", service().getCurrentTitle());
        assertEquals(Playing, service().getPlayerState());

        // The same end of list with repeat off stops the service and clears the title.
        menu(R.id.repeat_mode_off);
        tapRow(2);
        tick(6000);
        assertEquals(Stopped, service().getPlayerState());
        assertEquals("", text(R.id.track_title));
        assertTrue(shown(R.id.play));
    }

    /** Shuffle on: the service holds the screen's order and next follows it. */
    @Test
    public void shuffleGivesTheServiceTheScreensOrder() {
        start(null);
        click(R.id.indicator_shuffle);
        // The adapter's playlist holds the order the screen drew; shuffleOrder lists track
        // indexes, so order.get(0) is the first shuffled track and is used here as a row index.
        Playlist shown = ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).playlist;
        List<Integer> order = shown.shuffleOrder;
        tapRow(order.get(0));
        // The service's copy must be equal to the screen's list, entry for entry.
        assertEquals(order, service().getPlaylist().shuffleOrder);
        click(R.id.next);
        // Next follows the second entry of the shuffle order, not the current index plus one.
        assertEquals(order.get(1), Integer.valueOf(service().getPlaylist().getCurrentIndex()));
        assertEquals(shown.getItem(order.get(1)).url, service().getCurrentItem().url);
    }

    /** A long press opens the track menu; its Play, Pause, Resume and Stop act on that row; the menu's Stop too. */
    @Test
    public void trackMenuAndStopMenuItemControlPlayback() {
        start(null);
        tapRow(1);
        // Pause on row 0 while row 1 plays changes nothing, so the track menu acts only on its own
        // row's track.
        trackMenu(0, "Pause");
        assertEquals(Playing, service().getPlayerState());
        trackMenu(1, "Pause");
        assertEquals(Paused, service().getPlayerState());
        trackMenu(1, "Resume");
        assertEquals(Playing, service().getPlayerState());
        // Play on row 2 switches tracks, and Stop on that same row then stops it.
        trackMenu(2, "Play");
        assertEquals("Live stream", text(R.id.track_title));
        trackMenu(2, "Stop");
        assertEquals(Stopped, service().getPlayerState());
        // Row 0 is started so that the options menu's Stop has something to stop.
        trackMenu(0, "Play");
        menu(R.id.stop);
        assertEquals(Stopped, service().getPlayerState());
        assertEquals("", text(R.id.track_title));
    }

    /** A screen started again shows the playing track, or the paused one with its time blinking. */
    @Test
    public void restartedScreenFollowsThePlayer() {
        start(null);
        tapRow(1);
        tick(2000);
        restart();
        // 0:02 comes from the two seconds ticked before the restart; the restart itself does not
        // move the clock.
        assertTrue(Start.describe(screen).contains("Controls: [Track two] [0:02] [3:00]"));
        assertTrue(shown(R.id.pause));
        click(R.id.pause);
        // A restart while paused must show play, keep the bar's maximum and blink the time.
        restart();
        assertTrue(shown(R.id.play) && !shown(R.id.pause));
        assertEquals(Host.DURATION, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
        assertBlinks();
    }

    /** A pause while a track prepares keeps it paused once prepared; play then starts it. */
    @Test
    public void pauseWhilePreparingWaits() {
        // Replaces Host's provider: every source takes 2000 ms to prepare, so right after the tap
        // row 2 is still Preparing; host.durations is not read in this test.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(Host.DURATION, 2000));
        start(null);
        tapRow(2);
        assertEquals(Preparing, service().getPlayerState());
        click(R.id.pause);
        // 4000 ms passes the preparation delay, yet the service stays Paused at position 0.
        tick(4000);
        assertEquals(Paused, service().getPlayerState());
        assertEquals(0, service().getPosition());
        click(R.id.play);
        // One second after play, the position must be at least 1000.
        tick(1000);
        assertEquals(Playing, service().getPlayerState());
        assertTrue(service().getPosition() >= 1000);
    }

    /** Dragging the seek bar moves the service's position and the time label. */
    @Test
    public void draggingTheSeekBarSeeks() {
        start(null);
        tapRow(1);
        SeekBar bar = screen.findViewById(R.id.seekbar);
        // Calls the listener as a user drag would, with fromUser true and progress 60000;
        // setProgress would not report fromUser.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 60000, true);
        host.idle();
        // A 100 ms margin is allowed around the target of 60000.
        assertTrue(Math.abs(service().getPosition() - 60000) < 100);
        // 60000 ms is shown as 1:00.
        assertEquals("1:00", text(R.id.time_current));
    }

    /** A data source that fails to open shows its error as the title. */
    @Test
    public void failingDataSourceShowsItsError() {
        // Makes opening TRACK2 throw this IOException; the screen shows the message after the
        // track's title.
        ShadowMediaPlayer.addException(DataSource.toDataSource(TRACK2), new IOException("No route to host"));
        start(null);
        tapRow(1);
        assertEquals("Cannot play Track two: No route to host", text(R.id.track_title));
        assertTrue(shown(R.id.play));
    }

    /** An error while playing stops and shows its cause as the title. */
    @Test
    public void playerErrorShowsItsCause() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(Host.DURATION, 0);
            // Every source raises an error 1000 ms into playback, with the extra code
            // MEDIA_ERROR_IO; the screen turns that extra into the readable cause asserted below.
            info.scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
            return info;
        });
        start(null);
        tapRow(2);
        // 1500 ms is past the error's 1000 ms offset.
        tick(1500);
        assertEquals(Stopped, service().getPlayerState());
        assertEquals("Cannot play Live stream: the file or network could not be read", text(R.id.track_title));
    }

    /** The AutoPlayTrack extra of the start intent plays that track. */
    @Test
    public void autoPlayTrackExtraPlaysIt() {
        // The extra is a row index: 1 plays the second track without any tap.
        start(new Intent().putExtra("AutoPlayTrack", 1));
        assertTrue(service().isPlaying());
        assertEquals("Track two", text(R.id.track_title));
    }

    /** Go to current track brings the playing row into view; with nothing playing, the toast. */
    @Test
    @Config(qualifiers = "h200dp")
    public void gotoCurrentTrackScrollsToThePlayingRow() {
        // The h200dp qualifier makes the screen short enough that row 3 starts out of view;
        // AutoPlayTrack 2 plays that row.
        start(new Intent().putExtra("AutoPlayTrack", 2));
        RecyclerView list = screen.findViewById(R.id.recycler);
        LinearLayoutManager layout = (LinearLayoutManager) list.getLayoutManager();
        assertTrue(layout.findLastVisibleItemPosition() < 2);
        menu(R.id.goto_current_track);
        // Forces a layout pass so that the scroll the menu item asked for takes effect before the
        // visible positions are read.
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        assertEquals(2, layout.findLastVisibleItemPosition());

        // Once stopped, the same menu item shows a toast instead of scrolling.
        click(R.id.stop);
        menu(R.id.goto_current_track);
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
    }

    /** Share sends the playing track's title and URL; with nothing playing, the app's name. */
    @Test
    public void shareSendsTheNowPlayingText() {
        start(null);
        menu(R.id.share);
        // With nothing playing, the share text falls back to the app's display name.
        Intent idle = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, idle.getAction());
        assertEquals("Listening to " + AppInfo.getDisplayName(screen, screen.defaultColor),
                idle.getStringExtra(Intent.EXTRA_TEXT));

        // Once Track two plays, the text is its title followed by its URL.
        tapRow(1);
        menu(R.id.share);
        assertEquals("Listening to Track two " + TRACK2,
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    /** Shuffle and repeat by button: toasts, icons tinted, repeat cycling; kept across a restart. */
    @Test
    public void modesByButtonAreKeptAcrossARestart() {
        start(null);
        // The play button's tint stands for the primary color: an active mode's icon shares it,
        // and an inactive one does not.
        PorterDuffColorFilter primary = tint(R.id.play);
        assertNotEquals(primary, tint(R.id.indicator_shuffle));
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(primary, tint(R.id.indicator_shuffle));
        // Repeat cycles from off to one track to all tracks and back to off, so two clicks reach
        // ALL_TRACKS.
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());
        assertEquals(primary, tint(R.id.indicator_repeat));

        // After a restart, both the icons and the service's modes keep the values set before it.
        restart();
        assertEquals(primary, tint(R.id.indicator_shuffle));
        assertEquals(primary, tint(R.id.indicator_repeat));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getShuffleModeValue());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getRepeatModeValue());
        // One more click wraps repeat back to off.
        click(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        assertNotEquals(primary, tint(R.id.indicator_repeat));
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertNotEquals(primary, tint(R.id.indicator_shuffle));
    }

    /** Shuffle and repeat by menu radio item: kept across a restart, checked in the menu, icons tinted. */
    @Test
    public void modesByMenuAreKeptAcrossARestart() {
        start(null);
        // The same modes set through the menu's radio items instead of the buttons.
        menu(R.id.shuffle_mode_on);
        menu(R.id.repeat_mode_single);
        PorterDuffColorFilter primary = tint(R.id.play);
        assertEquals(primary, tint(R.id.indicator_repeat));

        restart();
        assertEquals(primary, tint(R.id.indicator_shuffle));
        assertEquals(primary, tint(R.id.indicator_repeat));
        // Also read from the manager's static current playlist, which outlives the activity.
        assertEquals(Playlist.RepeatMode.ONE_TRACK, Audio533287_PlaylistManager.getCurrentPlaylist().repeatMode);
        android.view.Menu options = shadowOf(screen).getOptionsMenu();
        // onPrepareOptionsMenu is called by hand so that the radio items' checked states reflect
        // the current modes.
        screen.onPrepareOptionsMenu(options);
        assertTrue(options.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(options.findItem(R.id.repeat_mode_single).isChecked());
    }

    private void assertBlinks() {
        // Samples visibility every 500 ms for two seconds; a blinking label must be seen at least
        // once visible and at least once invisible.
        List<Integer> seen = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            tick(500);
            seen.add(screen.findViewById(R.id.time_current).getVisibility());
        }
        assertTrue(seen.toString(), seen.contains(View.VISIBLE) && seen.contains(View.INVISIBLE));
    }

    /**
     * Long-presses a laid-out row and clicks the dialog entry whose text equals entry; an entry
     * that is not in the list clicks nothing.
     */
    private void trackMenu(int row, String entry) {
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(row).performLongClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter items = menu.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            if (entry.equals(items.getItem(i).toString())) {
                shadowOf(menu).clickOnItem(i);
            }
        }
        host.idle();
    }

    private void restart() {
        // The old screen is fully taken down and idled before the new one starts; the services
        // held by host stay alive and so carry their state over.
        controller.pause().stop().destroy();
        host.idle();
        start(null);
    }
}
