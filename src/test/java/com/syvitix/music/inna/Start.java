/*
 * A test that serves as the app's launcher: it starts the screen through the host, draws its
 * window into a PNG and prints a text outline of what it shows. describe and texts also feed
 * ScreenTest's assertions, so their output format is part of that test. The configured qualifiers
 * fix the window size, and native graphics mode lets the draw produce real pixels.
 */
package com.syvitix.music.inna;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The app's start (README): launches the launcher activity under Robolectric with the services
 * that the host creates, writes the screen to target/screen.png and prints what it shows.
 * Run it with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws IOException {
        Audio533287 screen = new Host().launch(null).get();
        // The decor view holds the whole window, toolbar and control bar included, so the picture
        // shows the full screen.
        View root = screen.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the target folder must already exist
        // or opening the stream fails.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println(describe(screen));
        System.out.println("Screen written to target/screen.png");
    }

    /** The toolbar title, each row of the list and the controls' texts. */
    static String describe(Audio533287 screen) {
        StringBuilder text = new StringBuilder();
        text.append("Toolbar: ").append(((Toolbar) screen.findViewById(R.id.toolbar)).getTitle()).append('\n');
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Lists only the rows the RecyclerView has laid out as children, so rows off screen are
        // left out.
        for (int i = 0; i < list.getChildCount(); i++) {
            text.append("Row ").append(i + 1).append(": ").append(texts(list.getChildAt(i))).append('\n');
        }
        text.append("Controls: ").append(texts(screen.findViewById(R.id.music_controls)));
        return text.toString();
    }

    /**
     * Walks a view depth first: a hidden view gives nothing, a TextView its non-empty text in
     * brackets, a view with a content description that description in parentheses, and a group the
     * non-empty results of its children joined by single spaces. For example, a row holding a
     * TextView Tone and an empty TextView gives [Tone].
     */
    private static String texts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            return text.length() > 0 ? "[" + text + "]" : "";
        }
        // Checked before the children, so a group with a content description hides what it
        // contains.
        if (view.getContentDescription() != null) {
            return "(" + view.getContentDescription() + ")";
        }
        StringBuilder text = new StringBuilder();
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                String child = texts(group.getChildAt(i));
                if (!child.isEmpty()) {
                    text.append(text.length() > 0 ? " " : "").append(child);
                }
            }
        }
        return text.toString();
    }
}
