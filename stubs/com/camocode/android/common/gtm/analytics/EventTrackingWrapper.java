/*
 * Stand-in for the analytics (tag manager) library, not served by any registry: it sends nothing
 * and logs what the app asks under the tag "EventTracking".
 */
package com.camocode.android.common.gtm.analytics;

import android.content.Context;
import android.util.Log;

public class EventTrackingWrapper {

    static final String TAG = "EventTracking";

    public static void initialize(Context context, String containerId, String defaultContainer) {
        Log.i(TAG, "initialize " + containerId + " with a default container of "
                + defaultContainer.length() + " characters");
    }

    public static void sendEventFunctionality(String action, String label) {
        Log.i(TAG, "event " + action + " " + label);
    }
}
