/*
 * Robolectric tests that open the monkey screen from the launcher at a chosen hour and drive it by
 * buttons, taps, lifecycle calls and faked audio input. They check the view's currentAnimation, an
 * index into the Consts animation rows, the sound files Host saw handed to MediaPlayer, the frames
 * the view logged while Host.play drew it, and the ads and billing logs. Host.run advances the
 * main looper's clock; as every sound lasts Host.SOUND_MS, running that long ends the current
 * sound so the view moves on.
 */
package pl.oblevia.angrytalkingmonkey.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import pl.oblevia.angrytalkingmonkey.AppTest;
import pl.oblevia.angrytalkingmonkey.Host;
import pl.oblevia.angrytalkingmonkey.R;
import pl.oblevia.angrytalkingmonkey.crosspromo.CrossPromoActivity;

public class AngryMonkeyTest extends AppTest {

    /**
     * Button 7 is shown exactly when these are hidden, as assertButtonsShown checks.
     */
    private static final int[] ALL_BUT_7 = {R.id.button1, R.id.button2, R.id.button3, R.id.button4, R.id.button5, R.id.button6, R.id.button8};

    private AngryMonkeyActivity activity;
    private AngryMonkeyView view;

    /** Opens the monkey screen from the launcher, at the given hour of the day. */
    private void open(int hour) {
        // Set before the screen opens, as the view picks day or night animations on start and on
        // resume.
        setHour(hour);
        activity = click(launcher(), R.id.launch_application);
        view = activity.findViewById(R.id.monkeyDrawableView);
    }

    /** The day's greeting is over: back to idle, no sound playing. */
    private void openIdleByDay() {
        open(12);
        // 2000 ms of idle until the greeting, then one sound's length until it ends.
        Host.run(2000 + Host.SOUND_MS);
        assertEquals(0, view.currentAnimation);
    }

    private void press(int id) {
        activity.findViewById(id).performClick();
    }

    /** Taps as a finger does: through the activity's window, at that place of the view. */
    private void tap(float x, float y) {
        // Fractions of the view's size become window coordinates, so the tap goes through the
        // activity's touch dispatch like a finger's.
        final int[] at = new int[2];
        view.getLocationInWindow(at);
        x = at[0] + x * view.getWidth();
        y = at[1] + y * view.getHeight();
        final long now = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        Host.run(400);
    }

    private void tapHand() {
        tap(0.15f, 0.35f);
    }

    private void tapBody() {
        tap(0.65f, 0.67f);
    }

    private static int soundNumber() {
        // The number comes from the file name: dzwiek22.mp3 gives 22, and a localised
        // dzwiek1_pl.mp3 gives 1. At least one sound must have played.
        return Integer.parseInt(Host.lastSound().replaceAll("dzwiek(\\d+).*", "$1"));
    }

    private static void assertSound(int from, int to) {
        // The sound's name is the failure message.
        assertTrue(Host.lastSound(), soundNumber() >= from && soundNumber() <= to);
    }

    private List<Integer> framesDrawn(int animation) {
        final List<Integer> frames = new ArrayList<>();
        // The prefix includes the hyphen, so animation 1 does not collect animation 16's lines;
        // the frame is the number after the last space.
        for (String line : logs("Anim-frame-repeat: "))
            if (line.startsWith(animation + "-"))
                frames.add(Integer.parseInt(line.substring(line.lastIndexOf(' ') + 1)));
        return frames;
    }

    private void assertButtonsShown(boolean shown) {
        for (int id : ALL_BUT_7)
            assertEquals(shown ? View.VISIBLE : View.INVISIBLE, activity.findViewById(id).getVisibility());
        assertEquals(shown ? View.INVISIBLE : View.VISIBLE, activity.findViewById(R.id.button7).getVisibility());
    }

    @Test
    public void byDayIdleFramesLoopThenTheMonkeyGreets() {
        open(12);
        assertEquals(0, view.currentAnimation);
        Host.play(view, 1900);
        // Idle frames last 400 ms: within 1900 ms frames start at 0, 400, 800, 1200 and 1600,
        // giving 1, 2, 3, then 1 as the loop wraps.
        assertEquals(Arrays.asList(1, 2, 3, 1), framesDrawn(0).subList(0, 4));
        Host.run(100);
        // At 2000 ms the greeting starts, with a sound from 1 to 5.
        assertEquals(1, view.currentAnimation);
        assertSound(1, 5);
    }

    @Test
    public void byNightTheMonkeySingsOverAndOverAndIdles17() {
        open(23);
        // Night opens on idle 17, then after 100 ms switches to 14, whose sound starts again each
        // time it ends.
        assertEquals(17, view.currentAnimation);
        Host.run(100);
        assertEquals(14, view.currentAnimation);
        assertEquals("dzwiek38.mp3", Host.lastSound());
        Host.run(Host.SOUND_MS);
        assertEquals(Arrays.asList("dzwiek38.mp3", "dzwiek38.mp3"), Host.sounds);
        assertEquals(14, view.currentAnimation);
    }

    @Test
    public void button1ChainsItsAnimationsHidingTheButtonsAndEndsWithAnAd() {
        openIdleByDay();
        press(R.id.button1);
        // Button 1 chains 6, 7 and 8, one per sound, keeps the other buttons hidden throughout,
        // and loads the closing ad only after the last sound.
        assertEquals(6, view.currentAnimation);
        assertSound(20, 21);
        assertButtonsShown(false);
        Host.run(Host.SOUND_MS);
        assertEquals(7, view.currentAnimation);
        assertEquals("dzwiek22.mp3", Host.lastSound());
        assertFalse(logs("AdsWrapper").contains("loadInterstitialEnd AngryMonkeyActivity"));
        Host.run(Host.SOUND_MS);
        assertEquals(8, view.currentAnimation);
        assertSound(23, 30);
        Host.run(Host.SOUND_MS);
        assertTrue(logs("AdsWrapper").contains("loadInterstitialEnd AngryMonkeyActivity"));
        assertEquals(0, view.currentAnimation);
        assertButtonsShown(true);
    }

    @Test
    public void buttons2To5StartTheirAnimationsAndSounds() {
        openIdleByDay();
        // Each triple is button, animation, sound; a press replaces the running animation without
        // waiting for it.
        final int[][] expected = {{R.id.button2, 9, 31}, {R.id.button3, 10, 32}, {R.id.button4, 11, 33}};
        for (int[] button : expected) {
            press(button[0]);
            assertEquals(button[1], view.currentAnimation);
            assertSound(button[2], button[2]);
        }
        press(R.id.button5);
        assertEquals(12, view.currentAnimation);
        assertSound(34, 36);
        Host.run(Host.SOUND_MS);
        assertEquals(13, view.currentAnimation);
        assertEquals("dzwiek37.mp3", Host.lastSound());
    }

    @Test
    public void button7AndBackDuringATrickReturnToIdleWithAnAd() {
        openIdleByDay();
        press(R.id.button1);
        // Button 7 and the first back press each stop a trick with an ad; only a back press in
        // idle finishes the screen.
        press(R.id.button7);
        assertEquals(0, view.currentAnimation);
        press(R.id.button2);
        activity.onBackPressed();
        assertEquals(0, view.currentAnimation);
        assertFalse(activity.isFinishing());
        assertEquals(2, logs("AdsWrapper").stream().filter(m -> m.equals("loadInterstitialWithAction AngryMonkeyActivity")).count());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void button7OfAnOwnerReturnsToIdleWithoutAnAd() {
        // Owning full_version removes the ads, even after the chain's three sounds would have
        // played.
        Host.billing.own("full_version");
        openIdleByDay();
        press(R.id.button1);
        press(R.id.button7);
        assertEquals(0, view.currentAnimation);
        Host.run(3 * Host.SOUND_MS);
        assertFalse(logs("AdsWrapper").toString().contains("loadInterstitial"));
    }

    @Test
    public void button6ShowsTheInstructions() {
        open(12);
        press(R.id.button6);
        final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog holds the string as rendered HTML, so the expected text is rendered the same
        // way.
        assertEquals(Html.fromHtml(activity.getString(R.string.getInstructions)).toString(), shadowOf(dialog).getMessage().toString());
        assertEquals("Understood", dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText());
    }

    @Test
    public void button8OpensTheAppWall() {
        open(12);
        press(R.id.button8);
        // Only the started intent is checked; the app wall is not opened.
        assertEquals(CrossPromoActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void handTapByDayPicksAnOverlaidSlapOrAnotherNotRepeatedWithin30s() {
        openIdleByDay();
        tapHand();
        final int first = view.currentAnimation;
        // The first tap picks 3, with sounds 11 to 14 and the overlay bitmap loaded, or 4, with
        // sound 15 and no overlay.
        assertTrue(first == 3 || first == 4);
        if (first == 3)
            assertSound(11, 14);
        else
            assertEquals("dzwiek15.mp3", Host.lastSound());
        assertEquals(first == 3, ReflectionHelpers.getField(view, "fuckBitmap") != null);
        Host.run(Host.SOUND_MS);
        tapHand();
        // 3 and 4 sum to 7, so 7 - first is the one not just used.
        assertEquals(7 - first, view.currentAnimation);
        assertEquals(first != 3, ReflectionHelpers.getField(view, "fuckBitmap") != null);
    }

    /**
     * A fixed screen size keeps the tap fractions on the hand and body areas; by night the hand
     * gives 18 and the body 16.
     */
    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void handAndBodyTapsByNight() {
        open(23);
        tapHand();
        assertEquals(18, view.currentAnimation);
        assertSound(42, 44);
        Host.run(Host.SOUND_MS);
        tapBody();
        assertEquals(16, view.currentAnimation);
        assertSound(45, 47);
    }

    @Test
    public void bodyTapByDayStaysOnTheLastFrameOrTalks() {
        openIdleByDay();
        // A body tap may talk (1, sounds 16 to 19) before animation 5 comes up; each talk's sound
        // is waited out, up to 20 tries.
        for (int tries = 0; view.currentAnimation != 5 && tries < 20; tries++) {
            tapBody();
            if (view.currentAnimation == 1) {
                assertSound(16, 19);
                Host.run(Host.SOUND_MS);
            }
        }
        assertEquals("dzwiek48.mp3", Host.lastSound());
        Host.play(view, 900);
        // Frames are 200 ms: starts at 0, 200, 400, 600 and 800 give 51, 52, 53, 53, 53, the view
        // holding the last frame.
        assertEquals(Arrays.asList(51, 52, 53, 53), framesDrawn(5).subList(0, 4));
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void inAppAreaDuringAnimation9AsksToBuy() {
        openIdleByDay();
        // The same spot logs the billing error only during animation 9, which button 2 starts.
        tap(0.46f, 0.9f);
        assertFalse(logs("AngryMonkey").contains("onBillingError: 101"));
        press(R.id.button2);
        tap(0.46f, 0.9f);
        assertTrue(logs("AngryMonkey").contains("onBillingError: 101"));
    }

    @Test
    public void pauseStopsDrawingAndSoundAndResumeRestartsIdleWithNewSettings() {
        openIdleByDay();
        press(R.id.button1);
        Host.run(100);
        final MediaPlayer player = ReflectionHelpers.getField(view, "mp");
        assertTrue(player.isPlaying());
        // Once paused, the sound stops and the view asks for no drawing even after 2 s.
        activity.onPause();
        assertFalse(player.isPlaying());
        shadowOf(view).clearWasInvalidated();
        Host.run(2000);
        assertFalse(shadowOf(view).wasInvalidated());

        // Volume 80 and the night hour take effect on resume: idle 17, the next player at left
        // volume 0.8, the old player released.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putInt("volume", 80).commit();
        setHour(23);
        activity.onResume();
        assertEquals(17, view.currentAnimation);
        press(R.id.button3);
        assertEquals(0.8f, shadowOf((MediaPlayer) ReflectionHelpers.getField(view, "mp")).getLeftVolume(), 0.001f);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }

    @Test
    public void headTapRecordsUntilQuietAndPlaysItBackHigher() throws Exception {
        final short[] level = {8000};
        // Each read sleeps 5 ms and fills the buffer with the current level, so the test can
        // change the level between steps.
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    return 0;
                }
                Arrays.fill(data, offset, offset + size, level[0]);
                return size;
            }
        });
        final List<Integer> played = new ArrayList<>();
        final AudioTrack[] track = new AudioTrack[1];
        ShadowAudioTrack.addAudioDataListener((audioTrack, bytes, format) -> {
            track[0] = audioTrack;
            // Rebuilds 16-bit samples, low byte first; sign extension of the high byte keeps
            // negatives negative.
            for (int i = 0; i + 1 < bytes.length; i += 2)
                played.add((bytes[i] & 0xff) | bytes[i + 1] << 8);
        });
        final File wav = new File(RuntimeEnvironment.getApplication().getFilesDir(), "sound.wav");
        openIdleByDay();
        tap(0.6f, 0.24f);
        assertEquals(2, view.currentAnimation);
        assertNotNull(ReflectionHelpers.getField(view, "recordingFrameBitmap"));
        // Real sleep lets the recorder's thread read; the looper run lets the view check the
        // levels.
        Thread.sleep(2300);
        Host.run(1000);
        // loud for over 2.4 s, then silent (a zero peak is not quiet), then quiet
        level[0] = 0;
        Thread.sleep(100);
        Host.run(100);
        assertEquals(2, view.currentAnimation);
        // Longer than the 44-byte header, so samples were written.
        assertTrue(wav.length() > 44);
        // A low nonzero level counts as quiet and ends the recording.
        level[0] = 100;
        for (int tries = 0; view.currentAnimation == 2 && tries < 100; tries++) {
            Thread.sleep(20);
            Host.run(100);
        }
        assertEquals(1, view.currentAnimation);
        assertFalse(wav.exists());
        // Played back faster and louder: round(44100 * 1.5) = 66150 Hz, and samples times 1.3, so
        // 8000 becomes 10400 and 100 becomes 130.
        assertEquals(Math.round(44100 * 1.5f), track[0].getSampleRate());
        assertTrue(played.contains(Math.round(8000 * 1.3f)) && played.contains(Math.round(100 * 1.3f)));

        // the talk lasts the recording's length, counted out in drawn frames: 4 loops of 4 frames
        for (int tries = 0; view.currentAnimation == 1 && tries < 50; tries++)
            Host.play(view, 100);
        assertEquals(0, view.currentAnimation);
        assertEquals(16, framesDrawn(1).size());
        // After the talk, 2 s of idle, then another greeting with sounds 6 to 10.
        Host.run(2000);
        assertEquals(1, view.currentAnimation);
        assertSound(6, 10);

        // leaving the screen while recording lets the microphone go
        Host.run(Host.SOUND_MS);
        tap(0.6f, 0.24f);
        assertEquals(2, view.currentAnimation);
        activity.onPause();
        assertEquals(-1, view.recordingMilis());
    }
}
