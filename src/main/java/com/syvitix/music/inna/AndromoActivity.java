/*
 * Gives every screen the same setup. onCreate lays out the content through the subclass's
 * setContentView, installs the toolbar as the action bar when isToolbarEnabled says so, and shows
 * the up arrow when isParentReachable agrees. onPostCreate runs after the subclass's own onCreate:
 * it reads the toolbar's background colour and the title colour of the toolbar theme, hands both
 * to onToolbarSwatchReady, then queues onDelayedAdLoad behind the first layout. Up navigation
 * resolves the parent screen by reflection from getParentClassNamesArray through NavigationHelper,
 * so the toolbar and Up both depend on the subclass's abstract hooks.
 */
package com.syvitix.music.inna;

import android.app.Activity;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: lays out the content, sets up the toolbar with its title and the up
 * arrow, and hands the toolbar's colours to the subclass once the screen is created.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    /**
     * Null when the subclass disables the toolbar or its layout has no R.id.toolbar view;
     * onPostCreate and setToolbarTitle check for that.
     */
    private Toolbar toolbar;

    /**
     * Finds the parent screen among the class names that the screen lists.
     */
    public static class NavigationHelper {
        /**
         * Returns the first listed class that exists and is an activity, or null.
         */
        Class<?> findParent(AndromoActivity activity) {
            // A null array means no parent. Entries are fully qualified class names, tried in the
            // order listed.
            String[] names = activity.getParentClassNamesArray();
            if (names != null) {
                for (String name : names) {
                    try {
                        Class<?> parent = Class.forName(name);
                        // A class that is not an activity is skipped, and so is the screen's own
                        // class, so Up never starts the same screen again.
                        if (Activity.class.isAssignableFrom(parent) && parent != activity.getClass()) {
                            return parent;
                        }
                    } catch (ClassNotFoundException e) {
                        // not part of this build; try the next one
                    }
                }
            }
            return null;
        }

        /**
         * The navigation style is named by the caller; every style navigates up to the same parent.
         */
        public boolean isReachable(AndromoActivity activity, String navigationStyle) {
            return findParent(activity) != null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before the toolbar lookup, since findViewById only sees views of the layout
        // already inflated.
        setContentView();
        if (isToolbarEnabled()) {
            toolbar = findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                // The arrow depends on the subclass's isParentReachable answer, not on what
                // NavigationHelper finds, and needs an action bar to exist.
                if (actionBar != null && isParentReachable()) {
                    actionBar.setDisplayHomeAsUpEnabled(true);
                }
            }
        }
    }

    /**
     * Runs after the subclass's onCreate, so the views it inflated are there to be coloured.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // -1 is passed on when a colour is unknown: there is no toolbar, its background is not a
        // plain colour, or there is no toolbar theme.
        int toolbarColor = -1;
        int titleColor = -1;
        if (toolbar != null) {
            Drawable background = toolbar.getBackground();
            if (background instanceof ColorDrawable) {
                toolbarColor = ((ColorDrawable) background).getColor();
            }
            // A result of 0 means the current theme names no toolbar theme, and the title keeps
            // its colour.
            int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                titleColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeStyle(this, toolbarTheme));
                toolbar.setTitleTextColor(titleColor);
            }
        }
        onToolbarSwatchReady(toolbarColor, titleColor);
        // Posting to the decor view runs the ad load on a later pass of the main message queue,
        // after the screen's start has been handled.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                onDelayedAdLoad();
            }
        });
    }

    protected void setToolbarTitle(int titleResId) {
        // Sets both the activity's title and the toolbar's, so the two stay the same.
        setTitle(titleResId);
        if (toolbar != null) {
            toolbar.setTitle(titleResId);
        }
    }

    /**
     * Up goes to the parent screen that getParentClassNamesArray lists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            Class<?> parent = new NavigationHelper().findParent(this);
            if (parent != null) {
                Intent intent = new Intent(this, parent);
                // CLEAR_TOP returns to an existing instance of the parent in the task and finishes
                // the screens above it, instead of stacking a new copy.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
            // The screen finishes even when no parent is found, so Up always leaves it.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The options menu hook: the subclass has inflated its items; the base class adds none of its
     * own when addCommonItems is false, and has none to add otherwise.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addCommonItems) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Called once the screen has been laid out, when an ad can be loaded without delaying the start.
     */
    public void onDelayedAdLoad() {
    }

    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    protected abstract void onToolbarSwatchReady(int dominantSwatchColor, int dominantSwatchTitleTextColor);

    protected abstract boolean isParentReachable();

    protected abstract boolean isDetailActivity();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    public abstract String[] getParentClassNamesArray();
}
