/*
 * Static helpers over Resources.Theme. getThemeColor, getPrimaryColor and getSecondaryColor all go
 * through getColor, which obtains a one-attribute TypedArray and recycles it in finally, returning
 * the given default when the attribute is unset. getThemeStyle builds a fresh theme holding only
 * the given style and its parents, so colours read from it ignore the context's own theme.
 * getSecondaryColor takes the primary colour as its fallback, so callers read the primary colour
 * first.
 */
package com.syvitix.music.inna;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.TypedValue;

/**
 * Reads colours from the app's theme and from the toolbar's theme overlay.
 */
final class ThemeUtils {
    private ThemeUtils() {
    }

    /**
     * Returns the resource id that a theme attribute points at, or 0.
     */
    static int resolveThemeAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resolveRefs is false, so a reference stays unresolved and its resource id sits in data;
        // an attribute that holds a colour directly is not TYPE_REFERENCE and yields 0.
        if (context.getTheme().resolveAttribute(attr, value, false) && value.type == TypedValue.TYPE_REFERENCE) {
            return value.data;
        }
        return 0;
    }

    static int getThemeColor(Context context, int attr) {
        return getColor(context.getTheme(), attr, 0);
    }

    /**
     * A theme made from the given style alone, to read the colours it sets.
     */
    static Resources.Theme getThemeStyle(Context context, int styleResId) {
        Resources.Theme theme = context.getResources().newTheme();
        theme.applyStyle(styleResId, true);
        return theme;
    }

    /**
     * The style's primary text colour: what is drawn on the toolbar.
     */
    static int getPrimaryColor(Resources.Theme theme) {
        return getColor(theme, android.R.attr.textColorPrimary, 0xffffffff);
    }

    /**
     * The style's secondary text colour, or the primary one when the style sets none.
     */
    static int getSecondaryColor(Resources.Theme theme, int primaryColor) {
        return getColor(theme, android.R.attr.textColorSecondary, primaryColor);
    }

    private static int getColor(Resources.Theme theme, int attr, int defaultColor) {
        TypedArray array = theme.obtainStyledAttributes(new int[]{attr});
        try {
            return array.getColor(0, defaultColor);
        } finally {
            array.recycle();
        }
    }
}
