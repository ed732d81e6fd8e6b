/*
 * Stand-in for Google Mobile Ads' publisher ad request (not served); the stand-in ads never fill,
 * so the test devices are not kept.
 */
package com.google.android.gms.ads.doubleclick;

public final class PublisherAdRequest {

    public static final class Builder {
        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public PublisherAdRequest build() {
            return new PublisherAdRequest();
        }
    }
}
