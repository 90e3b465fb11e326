/*
 * Reads screen facts from the context's resources; both helpers are static and stateless.
 */
package com.pelrilia.meggyzmp3offlinefullalbum;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

public final class DisplayUtils {
    private DisplayUtils() {
    }

    /**
     * True when the screen layout's size is large or xlarge.
     */
    public static boolean isLargeScreen(Context context) {
        // The mask keeps the size bits; LARGE and XLARGE are the two highest size values, so one
        // comparison covers both.
        int size = context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * The display's width in portrait, its shorter side, in pixels.
     */
    public static int getScreenWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // The minimum gives the same answer in either orientation: 1920 by 1080 gives 1080.
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }
}
