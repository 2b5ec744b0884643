/*
 * Stand-in for the ad library (not served by any registry): no network and no real ad. It logs
 * what the app asks under the tag "AdsWrapper", and where an ad would hand control back it calls
 * the app's listener.
 */
package com.camocode.android.ads;

import android.app.Activity;
import android.util.Log;
import android.view.View;

import com.camocode.android.ads.offerwall.OfferWall;

public class AdsWrapper {

    static final String TAG = "AdsWrapper";

    private static void log(String what, Activity activity) {
        Log.i(TAG, what + " " + activity.getClass().getSimpleName());
    }

    public static void initialize(Activity activity) {
        log("initialize", activity);
    }

    public static void onStart(Activity activity) {
        log("onStart", activity);
    }

    public static void onResume(Activity activity) {
        log("onResume", activity);
    }

    public static void onPause(Activity activity) {
        log("onPause", activity);
    }

    public static void onStop(Activity activity) {
        log("onStop", activity);
    }

    public static void onDestroy(Activity activity) {
        log("onDestroy", activity);
    }

    /**
     * No ad is shown: the action the ad would let through starts at once.
     */
    public static void loadInterstitialWithAction(Activity activity, ActionAdListener listener) {
        log("loadInterstitialWithAction", activity);
        listener.startAction();
    }

    public static void loadInterstitialEnd(Activity activity, EndAdListener listener) {
        log("loadInterstitialEnd", activity);
    }

    public static OfferWall prepareOfferWall(Activity activity, View button) {
        log("prepareOfferWall", activity);
        return new OfferWall(activity);
    }
}
