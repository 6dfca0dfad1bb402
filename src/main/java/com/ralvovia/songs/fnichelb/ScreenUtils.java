/*
 * Two static helpers read the context's resources: one compares the configuration's smallest width
 * with 600dp, the other takes the smaller display dimension in pixels.
 */
package com.ralvovia.songs.fnichelb;

import android.content.Context;
import android.util.DisplayMetrics;

public final class ScreenUtils {
    private ScreenUtils() {
    }

    // A tablet-wide screen: 600dp or more on its narrow side
    static boolean isWideScreen(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    // The screen's width in pixels when held upright, which is its narrow side
    static int getScreenWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Taking the minimum gives the same answer in either orientation, for example 1080 for
        // both 1080x1920 and 1920x1080.
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }
}
