package pl.oblevia.angrytalkingmonkey.conf;

import android.app.Activity;

import com.camocode.android.ads.AdsWrapper;
import com.camocode.android.common.gtm.analytics.EventTrackingWrapper;

import java.io.InputStream;
import java.util.Scanner;

/**
 * Sets up the tag manager (analytics) and the ads for an activity.
 */
public class AdHelper {

    /**
     * Hands the container id and the default container, read from the raw resource, to the tag
     * manager.
     */
    public static void initTagManager(Activity activity, String containerId, int defaultContainerResId) {
        final InputStream in = activity.getResources().openRawResource(defaultContainerResId);
        final Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
        final String defaultContainer = scanner.hasNext() ? scanner.next() : "";
        scanner.close();
        EventTrackingWrapper.initialize(activity, containerId, defaultContainer);
    }

    public static void initAds(Activity activity) {
        AdsWrapper.initialize(activity);
    }
}
