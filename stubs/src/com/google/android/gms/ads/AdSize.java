/*
 * Stand-in for Google Mobile Ads' ad sizes (not served): the two sizes the app asks for. As in the
 * real SDK, SMART_BANNER's getHeight() is the AUTO_HEIGHT marker, not a height; getHeightInPixels
 * gives its real height (32, 50 or 90 dp by the screen's height in dp).
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.DisplayMetrics;

public final class AdSize {

    public static final int AUTO_HEIGHT = -2;

    public static final AdSize SMART_BANNER = new AdSize(AUTO_HEIGHT);
    public static final AdSize MEDIUM_RECTANGLE = new AdSize(250);

    private final int mHeight;

    private AdSize(int height) {
        mHeight = height;
    }

    public int getHeight() {
        return mHeight;
    }

    public int getHeightInPixels(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int dp = mHeight;
        if (mHeight == AUTO_HEIGHT) {
            int screenDp = Math.round(metrics.heightPixels / metrics.density);
            dp = screenDp <= 400 ? 32 : screenDp <= 720 ? 50 : 90;
        }
        return Math.round(dp * metrics.density);
    }
}
