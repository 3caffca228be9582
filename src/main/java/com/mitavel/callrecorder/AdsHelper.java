package com.mitavel.callrecorder;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

/**
 * Main's ads: the request for its banner, and an interstitial shown when the user opens Settings.
 */
public class AdsHelper {
	private final InterstitialAd interstitialAd;

	public AdsHelper(Main main) {
		interstitialAd = new InterstitialAd(main);
		interstitialAd.loadAd(buildAdRequest());
	}

	AdRequest buildAdRequest() {
		return new AdRequest();
	}

	void onSettingsOpened() {
		if (interstitialAd.isLoaded()) {
			interstitialAd.show();
		}
		interstitialAd.loadAd(buildAdRequest());
	}
}
