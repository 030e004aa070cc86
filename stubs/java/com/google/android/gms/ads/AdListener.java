/*
 * Stand-in for Google Mobile Ads' AdListener: the callbacks util/Ads.java overrides, each empty.
 */
package com.google.android.gms.ads;

public class AdListener {

    public void onAdLoaded() {
    }

    public void onAdClosed() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
