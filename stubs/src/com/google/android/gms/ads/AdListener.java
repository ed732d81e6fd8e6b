/*
 * Stand-in for Google Mobile Ads' ad listener (not served). The stand-in ads never fill, so these
 * callbacks are never called by them.
 */
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdClosed() {
    }
}
