/*
 * Resolves the app's title, either from a string resource id or from the application label.
 */
package com.obbevik.taylorswift;

import android.content.Context;

/**
 * The app's title, for texts that fall back to it (e.g. the share text).
 */
public final class AppResources {

    private AppResources() {
    }

    /** The string resource of the app's label, 0 when the label is plain text. */
    public static int getTitleResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /** The string of titleResId, or the app's label when there is no resource. */
    public static String getTitle(Context context, int titleResId) {
        // Example: when the label is plain text, labelRes is 0, so the title is read through
        // loadLabel instead of getString.
        if (titleResId != 0) {
            return context.getString(titleResId);
        }
        return String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
    }
}
