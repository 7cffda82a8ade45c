/*
 * Launches the screen through the test host and checks what it shows at start: the three shipped
 * tracks as rows, read through Start.describe, the idle player texts with play shown and pause
 * hidden, and the control bar sharing the toolbar's background colour with white title text and no
 * up arrow.
 */
package com.syvitix.music.inna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.ColorDrawable;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The screen as the app's start shows it, with the base activity's chrome. */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    @Test
    public void opensWithTheShippedTracksAndIdleControls() {
        Audio533287 screen = new Host().launch(null).get();

        // The described screen is passed as the assertion message, so a failure prints the whole
        // screen text.
        String shown = Start.describe(screen);
        assertTrue(shown, shown.contains("Toolbar: Playlist"));
        assertTrue(shown, shown.contains("Row 1: [Tone]"));
        assertTrue(shown, shown.contains("Row 2: [Track two]"));
        assertTrue(shown, shown.contains("Row 3: [Live stream]"));
        assertEquals("No track", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
        assertEquals("0:00", ((TextView) screen.findViewById(R.id.time_total)).getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void controlBarTakesTheToolbarColoursAndThereIsNoUpArrow() {
        Audio533287 screen = new Host().launch(null).get();

        Toolbar toolbar = screen.findViewById(R.id.toolbar);
        // Both backgrounds must be plain ColorDrawables, or the casts fail.
        int toolbarColor = ((ColorDrawable) toolbar.getBackground()).getColor();
        assertEquals(toolbarColor, ((ColorDrawable) screen.findViewById(R.id.music_controls).getBackground()).getColor());
        assertEquals(0xffffffff, ((TextView) screen.findViewById(R.id.track_title)).getCurrentTextColor());
        ActionBar actionBar = screen.getSupportActionBar();
        // Tests only the up-arrow bit, so other display options don't affect the result.
        assertFalse((actionBar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
    }
}
