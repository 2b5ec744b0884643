/*
 * Robolectric tests of LauncherActivity: on a first run it writes the animation frames to the
 * files folder behind a progress dialog, and each button leads to the monkey screen, the wallpaper
 * chooser, billing, the cross-promo wall, the offer wall or closing. The launcher(), click(),
 * logs() and firstRunPending() helpers and Host come from the shared test base, and most tests
 * start from launcher(). A failed preparation toasts and leaves the first run pending for the next
 * start. A stored FIRSTRUN of false skips preparation. The last test reads the tag-manager and ads
 * log lines to check the order of calls over a whole create-to-destroy cycle.
 */
package pl.oblevia.angrytalkingmonkey.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.app.WallpaperManager;
import android.content.Intent;
import android.preference.PreferenceManager;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import pl.oblevia.angrytalkingmonkey.AppTest;
import pl.oblevia.angrytalkingmonkey.Host;
import pl.oblevia.angrytalkingmonkey.R;
import pl.oblevia.angrytalkingmonkey.conf.Consts;
import pl.oblevia.angrytalkingmonkey.crosspromo.CrossPromoActivity;
import pl.oblevia.angrytalkingmonkey.crosspromo.CrossPromoConsts;

public class LauncherActivityTest extends AppTest {

    private static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    @Test
    public void firstRunPreparesEveryFrameBehindAProgressDialog() {
        // Only create() runs here, so the dialog can be checked while the preparation is still
        // indeterminate, before start and resume let the work finish.
        final ActivityController<LauncherActivity> controller = Robolectric.buildActivity(LauncherActivity.class).create();
        final ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing() && dialog.isIndeterminate());

        controller.start().resume();
        Host.run(0);
        // Once the work has run, the dialog is closed and switched to a determinate bar left at
        // 100, so a dialog that was only dismissed early would fail here.
        assertFalse(dialog.isShowing() || dialog.isIndeterminate());
        assertEquals(100, dialog.getProgress());
        assertEquals(text(R.string.app_files_scaleandcrop_finished), ShadowToast.getTextOfLatestToast());
        assertFalse(firstRunPending());
        final File files = RuntimeEnvironment.getApplication().getFilesDir();
        // Rows 0 to 18 of the app frames must be written as non-empty jpg files and row 19 as png
        // files. The file name is passed as the message so a failure names the frame.
        for (int row = 0; row < 19; row++)
            for (int frame : Consts.appAnimationFrames[row])
                assertTrue(frame + ".jpg", new File(files, frame + ".jpg").length() > 0);
        for (int frame : Consts.appAnimationFrames[19])
            assertTrue(new File(files, frame + ".png").length() > 0);
        // Wallpaper frames are only checked to exist, not to have content.
        for (int[] row : Consts.wallpaperAnimationFrames)
            for (int frame : row)
                assertTrue(new File(files, frame + ".jpg").exists());
        assertTrue(new File(files, "fuck.png").exists());
    }

    @Test
    public void failedPreparationToastsAndRepeatsAtNextStart() {
        // a folder where a frame must be written makes that write fail
        assertTrue(new File(RuntimeEnvironment.getApplication().getFilesDir(), "2.jpg").mkdirs());
        // Making 2.jpg a directory fails that single write, which must show the generic problem
        // toast and leave the first run pending.
        launcher();
        assertEquals(text(R.string.app_files_scaleandcrop_problem), ShadowToast.getTextOfLatestToast());
        // The second toast is the file name, a colon, and the message of the FileNotFoundException
        // that opening a directory for writing throws on Linux.
        assertTrue(ShadowToast.showedToast("2.jpg: " + new File(RuntimeEnvironment.getApplication().getFilesDir(), "2.jpg")
                + " (Is a directory)"));
        assertTrue(firstRunPending());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void laterStartSkipsPreparation() {
        // With FIRSTRUN already false in the default preferences, no dialog is ever made and no
        // frame file such as 1.jpg is written.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("FIRSTRUN", false).commit();
        launcher();
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(new File(RuntimeEnvironment.getApplication().getFilesDir(), "1.jpg").exists());
    }

    @Test
    public void launchApplicationOpensTheMonkeyScreen() {
        // The helper's result for the launch_application click must be an AngryMonkeyActivity.
        assertTrue(click(launcher(), R.id.launch_application) instanceof AngryMonkeyActivity);
    }

    @Test
    public void setWallpaperOpensTheLiveWallpaperChooser() {
        final Activity launcher = launcher();
        launcher.findViewById(R.id.set_wallpaper).performClick();
        assertEquals(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER, shadowOf(launcher).getNextStartedActivity().getAction());
    }

    @Test
    public void removeAdsBeforeBillingIsInitialisedToasts() {
        // Marking the billing bind action as unbindable means billing never gets initialised, so
        // the remove_ads click can only toast.
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.android.vending.billing.InAppBillingService.BIND");
        launcher().findViewById(R.id.remove_ads).performClick();
        assertEquals(text(R.string.billing_not_initialized), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void removeAdsAsksTheBillingServiceWhichRefuses() {
        launcher().findViewById(R.id.remove_ads).performClick();
        assertTrue(logs("AngryMonkey").contains("onBillingError: 101"));
    }

    @Test
    public void ownerOfFullVersionIsToldAndGetsNoAd() {
        // full_version is owned before the launcher starts, so the click reports it as already
        // owned and no interstitial is loaded for this activity.
        Host.billing.own("full_version");
        launcher().findViewById(R.id.remove_ads).performClick();
        assertEquals(text(R.string.arleady_owned), ShadowToast.getTextOfLatestToast());
        assertFalse(logs("AdsWrapper").contains("loadInterstitialWithAction LauncherActivity"));
    }

    @Test
    public void funnyAppsOpensTheAppWall() {
        final Activity launcher = launcher();
        launcher.findViewById(R.id.funnyapps).performClick();
        final Intent wall = shadowOf(launcher).getNextStartedActivity();
        assertEquals(CrossPromoActivity.class.getName(), wall.getComponent().getClassName());
        // The intent must name the cross-promo activity and carry WALL_APPLICATION, which
        // detachFrom reads back out of the extras.
        assertEquals(CrossPromoConsts.APPLICATION_WALLS.WALL_APPLICATION, CrossPromoConsts.APPLICATION_WALLS.detachFrom(wall));
    }

    @Test
    public void moreFreeAppsSendsTheEventAndShowsTheOfferWall() {
        final Activity launcher = launcher();
        // The offer wall is already prepared when the launcher is created, before any click.
        assertTrue(logs("AdsWrapper").contains("prepareOfferWall LauncherActivity"));
        launcher.findViewById(R.id.morefreeapps).performClick();
        assertTrue(logs("EventTracking").contains("event buttonOfferWall "));
        assertTrue(logs("AdsWrapper").contains("showOfferWall LauncherActivity"));
    }

    @Test
    public void closeFinishesTheLauncher() {
        final Activity launcher = launcher();
        launcher.findViewById(R.id.close).performClick();
        assertTrue(launcher.isFinishing());
    }

    @Test
    public void createSetsUpTagManagerAndAdsAndLoadsTheLaunchInterstitial() throws Exception {
        // setup() drives create through resume. Pause, stop and destroy then finish the cycle, so
        // every lifecycle call to the ads wrapper gets logged.
        Robolectric.buildActivity(LauncherActivity.class).setup().pause().stop().destroy();
        // The first tracking line names the container id and the size of the raw default
        // container. That size is taken as available() on a freshly opened stream.
        assertEquals("initialize " + Consts.TAG_CONTAINER_ID + " with a default container of "
                + RuntimeEnvironment.getApplication().getResources().openRawResource(R.raw.gtm_default_container).available()
                + " characters", logs("EventTracking").get(0));
        // Each ads line ends with the activity name, and stripping it leaves only the call names.
        // The offer wall is prepared and the interstitial loaded after onResume.
        assertEquals(java.util.Arrays.asList("initialize", "onStart", "onResume", "prepareOfferWall",
                        "loadInterstitialWithAction", "onPause", "onStop", "onDestroy"),
                logs("AdsWrapper").stream().map(m -> m.replace(" LauncherActivity", "")).collect(java.util.stream.Collectors.toList()));
    }
}
