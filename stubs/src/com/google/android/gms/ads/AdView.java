/*
 * Stand-in for Google Mobile Ads' banner view, which is not served. No ad ever fills: the view
 * stays an empty container of the size the app gives it.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {

    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize adSize) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void loadAd(AdRequest request) {
        // no fill
    }
}
