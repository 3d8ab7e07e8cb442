/*
 * Stand-in for Google Mobile Ads' InterstitialAd (com.google.android.gms.ads); the ad service is
 * not served here. loadAd reports onAdLoaded at once; show() draws nothing, counts the show and
 * reports onAdClosed.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {

    /** How many interstitials were shown in this process. */
    public static int shown;
    private AdListener listener = new AdListener() {
    };

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        listener.onAdLoaded();
    }

    public void show() {
        shown++;
        listener.onAdClosed();
    }
}
