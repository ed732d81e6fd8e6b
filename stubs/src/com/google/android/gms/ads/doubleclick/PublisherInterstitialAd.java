/*
 * Stand-in for Google Mobile Ads' interstitial (not served). No ad ever fills, so the listener's
 * onAdLoaded never comes and show() has nothing to show.
 */
package com.google.android.gms.ads.doubleclick;

import android.content.Context;

import com.google.android.gms.ads.AdListener;

public final class PublisherInterstitialAd {

    public PublisherInterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener listener) {
    }

    public void loadAd(PublisherAdRequest request) {
        // no fill
    }

    public void show() {
    }
}
