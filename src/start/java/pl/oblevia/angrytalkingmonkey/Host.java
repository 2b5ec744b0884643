package pl.oblevia.angrytalkingmonkey;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.android.vending.BillingServiceStandIn;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

/**
 * What the host (Robolectric) must be told to run the app, shared by the start and the tests:
 * the billing service stand-in behind the billing library's bind intent, how long a sound plays,
 * and AsyncTask work run inline.
 */
public final class Host {

    public static final int SOUND_MS = 1000;

    /** The sound assets the app handed to MediaPlayer, in order. */
    public static final List<String> sounds = new ArrayList<>();

    public static BillingServiceStandIn billing;

    private Host() {
    }

    public static void setUp() throws IOException {
        final Application app = RuntimeEnvironment.getApplication();
        billing = new BillingServiceStandIn();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", BillingServiceStandIn.class.getName()), billing);

        // MediaPlayer is handed asset descriptors: name each by its offset in the package
        final Map<Long, String> assetsByOffset = new HashMap<>();
        for (String name : app.getAssets().list("")) {
            if (name.endsWith(".mp3")) {
                try (AssetFileDescriptor fd = app.getAssets().openFd(name)) {
                    assetsByOffset.put(fd.getStartOffset(), name);
                }
            }
        }
        sounds.clear();
        DataSource.setFileDescriptorTransform((fd, offset) -> {
            final String name = assetsByOffset.getOrDefault(offset, fd + "@" + offset);
            sounds.add(name);
            return name;
        });
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(SOUND_MS, 0));
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** Creates the activity an intent names, as the system would start it. */
    public static Activity start(Intent intent) {
        try {
            return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
                    .setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Runs the main looper for the given time of the app's clock. */
    public static void run(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
    }

    /**
     * Runs the main looper for the given time, drawing the view whenever it asks to be drawn, as
     * the system's frames would: the host itself draws nothing.
     */
    public static void play(View view, long millis) {
        final Canvas canvas = new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
        for (long time = 0; time < millis; time += 20) {
            run(20);
            if (shadowOf(view).wasInvalidated()) {
                shadowOf(view).clearWasInvalidated();
                view.draw(canvas);
            }
        }
    }

    public static String lastSound() {
        return sounds.isEmpty() ? null : sounds.get(sounds.size() - 1);
    }
}
