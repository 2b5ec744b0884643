/*
 * Fixed settings: the app id used as the request path segment, the service base URL and the
 * private data file name.
 */
package pl.oblevia.angrytalkingmonkey.crosspromo;

import android.content.Intent;

public class CrossPromoConsts {
    public static final String appId = "wp-angrytalkingmonkey";
    public static final String endpointUrl = "http://crosspromo.example/crosspromo";
    public static final String dataFilename = "set.data";

    public enum APPLICATION_WALLS {
        WALL_MENU,
        WALL_APPLICATION;

        private static final String name = APPLICATION_WALLS.class.getName();

        /**
         * Stores the ordinal under the enum's class name as an intent extra. detachFrom throws
         * when the extra is absent, and reordering the constants changes what stored ordinals
         * mean.
         */
        public void attachTo(Intent intent) {
            intent.putExtra(name, ordinal());
        }

        public static APPLICATION_WALLS detachFrom(Intent intent) {
            if (!intent.hasExtra(name)) throw new IllegalStateException();
            return values()[intent.getIntExtra(name, -1)];
        }
    }
}
