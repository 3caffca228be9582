/*
 * Stand-in for the ad SDK's banner view, which no public registry serves. It keeps the members
 * the app calls under the SDK's names: loadAd(AdRequest) loads the banner (here: shows the empty
 * banner area), destroy() destroys it (hides it). No ad is ever fetched or drawn.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest request) {
        setVisibility(VISIBLE);
    }

    public void destroy() {
        setVisibility(GONE);
    }
}
