/*
 * Stand-in for the ad SDK's full-screen interstitial, which no public registry serves. loadAd
 * marks it loaded; show() logs that an ad moment came, and shows nothing.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class InterstitialAd {
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    public void loadAd(AdRequest request) {
        loaded = true;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        Log.i("InterstitialAd", "stand-in: no interstitial is shown");
        loaded = false;
    }
}
