/*
 * Static helpers that give the app's label from the package manager and its primary colour from
 * the current theme, both read through the caller's context.
 */
package com.syvitix.music.inna;

import android.content.Context;

/**
 * The app's name and colour as the screens show them.
 */
final class AppInfo {
    private AppInfo() {
    }

    /**
     * The app's label. The colour is the caller's default colour; a name has none to apply.
     */
    static String getDisplayName(Context context, int defaultColor) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    /**
     * The theme's primary colour.
     */
    static int getDefaultColor(Context context) {
        return ThemeUtils.getThemeColor(context, R.attr.colorPrimary);
    }
}
