/*
 * Reads one attribute at a time from a context's theme and derives control colours from a
 * background colour. Each read goes through a one-entry TypedArray that is recycled straight
 * after. getThemeColor applies an overlay before it reads colorPrimary. getIconColor picks black
 * or white by luminance, and getInactiveColor blends that icon colour halfway back into the
 * background.
 */
package com.obbevik.taylorswift;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.graphics.ColorUtils;
import android.view.ContextThemeWrapper;

/**
 * Values read from the current theme, and the control colours derived from a toolbar colour.
 */
public final class ThemeAttrs {

    private ThemeAttrs() {
    }

    /** The resource an attribute of the theme refers to (e.g. a style), or 0 when it is unset. */
    public static int getResourceId(Context context, int attr) {
        TypedArray array = context.obtainStyledAttributes(new int[] { attr });
        // Index 0 is the only attribute requested; the second argument is what comes back when the
        // theme leaves it unset.
        int resId = array.getResourceId(0, 0);
        array.recycle();
        return resId;
    }

    /** The colour an attribute of the theme holds, or 0 when it is unset. */
    public static int getColor(Context context, int attr) {
        TypedArray array = context.obtainStyledAttributes(new int[] { attr });
        int color = array.getColor(0, 0);
        array.recycle();
        return color;
    }

    /** The toolbar colour (colorPrimary) with the given theme overlay applied to the context's theme. */
    public static int getThemeColor(Context context, int themeRes) {
        return getColor(new ContextThemeWrapper(context, themeRes), R.attr.colorPrimary);
    }

    /** Black on a light background, white on a dark one. */
    public static int getIconColor(int background) {
        // Luminance runs from 0 to 1: white (1.0) gives black icons, while a mid grey such as
        // 0xFF777777 (about 0.18) gives white ones.
        return (ColorUtils.calculateLuminance(background) > 0.5D) ? Color.BLACK : Color.WHITE;
    }

    /** The icon colour halfway towards the background, for controls that are off. */
    public static int getInactiveColor(int background, int iconColor) {
        // At ratio 0.5 each channel is the mean, so a black icon on white gives 0xFF7F7F7F.
        return ColorUtils.blendARGB(iconColor, background, 0.5F);
    }
}
