/*
 * Stand-in for the ad library's offer wall (not served by any registry): showing it only logs.
 */
package com.camocode.android.ads.offerwall;

import android.app.Activity;
import android.util.Log;

public class OfferWall {

    private final Activity activity;

    public OfferWall(Activity activity) {
        this.activity = activity;
    }

    public void showOfferWall() {
        Log.i("AdsWrapper", "showOfferWall " + activity.getClass().getSimpleName());
    }
}
