/*
 * Robolectric tests of the live wallpaper service, bound and attached through its AIDL interface
 * as the system would do it. Two shadows are swapped in: an empty WallpaperManager shadow and a
 * display that reports the screen on. attach() keeps the system-side engine handle in a field,
 * used to change visibility, and returns the app's own engine from the service. Drawn frames are
 * read from log lines tagged Anim-frame. The tests cover frames and sound while visible and
 * stopping when hidden, starting the launcher before the first run, and a double tap in preview
 * opening the monkey screen.
 */
package pl.oblevia.angrytalkingmonkey.wallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperColors;
import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.service.wallpaper.IWallpaperConnection;
import android.service.wallpaper.IWallpaperEngine;
import android.service.wallpaper.IWallpaperService;
import android.service.wallpaper.WallpaperService;
import android.view.Display;
import android.view.MotionEvent;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.util.ReflectionHelpers;

import pl.oblevia.angrytalkingmonkey.AppTest;
import pl.oblevia.angrytalkingmonkey.Host;
import pl.oblevia.angrytalkingmonkey.application.AngryMonkeyActivity;
import pl.oblevia.angrytalkingmonkey.application.LauncherActivity;

@Config(shadows = {AngryMonkeyWallpaperServiceTest.NoWallpaperManager.class, AngryMonkeyWallpaperServiceTest.ScreenOn.class})
public class AngryMonkeyWallpaperServiceTest extends AppTest {

    /** Robolectric's own WallpaperManager shadow needs SDK 36 classes. */
    @Implements(WallpaperManager.class)
    public static class NoWallpaperManager {
    }

    /** Robolectric's display has no committed state: the screen is on. */
    @Implements(Display.class)
    public static class ScreenOn extends ShadowDisplay {
        @Implementation
        protected int getCommittedState() {
            return Display.STATE_ON;
        }
    }

    // Set by attachEngine during attach() and used by each test to show or hide the wallpaper.
    private IWallpaperEngine engine;

    /** Binds and attaches the wallpaper as the system does, and returns the engine the app made. */
    private WallpaperService.Engine attach(boolean preview) throws Exception {
        final AngryMonkeyWallpaperService service = Robolectric.setupService(AngryMonkeyWallpaperService.class);
        // Arguments passed in: a fresh window token, the wallpaper window type, the preview flag,
        // a 320×480 size, empty padding, the default display and the system wallpaper flag.
        IWallpaperService.Stub.asInterface(service.onBind(new Intent(WallpaperService.SERVICE_INTERFACE))).attach(
                new IWallpaperConnection.Stub() {
                    @Override
                    public void attachEngine(IWallpaperEngine attached, int displayId) {
                        engine = attached;
                    }

                    @Override
                    public void engineShown(IWallpaperEngine shown) {
                    }

                    @Override
                    public ParcelFileDescriptor setWallpaper(String name) {
                        return null;
                    }

                    @Override
                    public void onWallpaperColorsChanged(WallpaperColors colors, int displayId) {
                    }

                    @Override
                    public void onLocalWallpaperColorsChanged(RectF area, WallpaperColors colors, int displayId) {
                    }
                }, new Binder(), WindowManager.LayoutParams.TYPE_WALLPAPER, preview, 320, 480, new Rect(),
                Display.DEFAULT_DISPLAY, WallpaperManager.FLAG_SYSTEM, null);
        // The framework posts the engine's creation and the attachEngine callback, so queued work
        // has to run before either field is set.
        Host.run(0);
        return ReflectionHelpers.getField(service, "_engine");
    }

    private static List<String> framesDrawn() {
        final List<String> frames = new ArrayList<>();
        // Each line starts with a background-frame pair such as 2-0, so the text up to the first
        // space names the frame.
        for (String line : logs("Anim-frame: "))
            frames.add(line.substring(0, line.indexOf(' ')));
        return frames;
    }

    @Test
    public void drawsTheChosenBackgroundWithItsSoundUntilHidden() throws Exception {
        // Running the launcher first matters: without it the next test shows no frames are drawn.
        launcher();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("select_background", "2").putBoolean("sound_checkbox_pref", true).putInt("volume", 70).commit();
        final WallpaperService.Engine wallpaper = attach(false);
        engine.setVisibility(true);
        // 450 ms of visible time draws three frames: 2-0, 2-1, and 2-0 again.
        Host.run(450);
        assertEquals("[2-0, 2-1, 2-0]", framesDrawn().toString());
        assertEquals("dzwiek31.mp3", Host.lastSound());
        final MediaPlayer player = ReflectionHelpers.getField(wallpaper, "mp");
        assertEquals(0.7f, shadowOf(player).getLeftVolume(), 0.001f);
        assertTrue(player.isPlaying());

        engine.setVisibility(false);
        Host.run(1000);
        // After hiding, another 1000 ms adds no frame, and the player must have stopped.
        assertEquals(3, framesDrawn().size());
        assertFalse(player.isPlaying());
    }

    @Test
    public void beforeTheFirstRunItStartsTheLauncherInstead() throws Exception {
        attach(false);
        engine.setVisibility(true);
        Host.run(1000);
        assertTrue(framesDrawn().isEmpty());
        final Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LauncherActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void doubleTapInPreviewOpensTheMonkeyScreen() throws Exception {
        launcher();
        // The launcher itself may have started activities, so they are cleared to make the double
        // tap's intent the next one.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        final WallpaperService.Engine wallpaper = attach(true);
        engine.setVisibility(true);
        Host.run(0);
        final long now = SystemClock.uptimeMillis();
        for (int tap = 0; tap < 2; tap++) {
            // Two taps 100 ms apart at one point, each lifted 30 ms after it lands, make the
            // double tap.
            wallpaper.onTouchEvent(MotionEvent.obtain(now + 100 * tap, now + 100 * tap, MotionEvent.ACTION_DOWN, 100, 100, 0));
            wallpaper.onTouchEvent(MotionEvent.obtain(now + 100 * tap, now + 100 * tap + 30, MotionEvent.ACTION_UP, 100, 100, 0));
        }
        final Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(AngryMonkeyActivity.class.getName(), started.getComponent().getClassName());
    }
}
