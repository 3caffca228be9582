/*
 * Stand-in for the ad SDK's AdRequest, which no public registry serves: a plain request with no
 * targeting. It lets the app's banner and interstitial code run; no ad is ever fetched.
 */
package com.google.android.gms.ads;

public class AdRequest {
}
