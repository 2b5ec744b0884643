package pl.oblevia.angrytalkingmonkey.conf;

import java.util.Calendar;
import java.util.Locale;

/**
 * Animation tables and settings shared by the monkey screen, the live wallpaper and the first
 * run's preparation. Frame numbers are file names: N.jpg for animation frames, N.png for the
 * recording overlay frames of row 19.
 */
public class Consts {

    public static final String TAG_CONTAINER_ID = "GTM-XXXXXXX";

    /*
     * Rows 0-18 are the animations the view runs, row 19 the recording overlay frames.
     * 0 idle by day, 1 talk, 2 recording, 3-4 hand, 5 body, 6-13 buttons 1-5 and their follow-ups,
     * 14 night idle with sound, 15 recording by night, 16 night talk, 17 night idle, 18 night hand.
     */
    public static final int[][] appAnimationFrames = {
            {1, 2, 3},
            {11, 12, 13, 14},
            {21, 22},
            {31, 32, 33},
            {41, 42, 43},
            {51, 52, 53},
            {61, 62},
            {71, 72},
            {81, 82},
            {91, 92},
            {101, 102},
            {111, 112},
            {121, 122},
            {131, 132},
            {141, 142},
            {151, 152},
            {161, 162, 163, 164},
            {171, 172, 173},
            {181, 182},
            {191, 192, 193}
    };

    /*
     * Milliseconds per frame, in the shape of appAnimationFrames. The talk animations 1 and 16
     * keep 200 ms a frame: the view counts a recording's length out in 200 ms frames.
     */
    public static final int[][] appAnimationTimes = {
            {400, 400, 400},
            {200, 200, 200, 200},
            {200, 200},
            {200, 200, 200},
            {200, 200, 200},
            {200, 200, 200},
            {200, 200},
            {200, 200},
            {200, 200},
            {200, 200},
            {200, 200},
            {200, 200},
            {200, 200},
            {200, 200},
            {300, 300},
            {200, 200},
            {200, 200, 200, 200},
            {400, 400, 400},
            {200, 200},
            {200, 200, 200}
    };

    /*
     * Loops an animation plays before the view returns to idle; negative loops until the view
     * changes the animation: every animation here ends with its sound, its recording or a tap.
     */
    public static final int[] appAnimationRepeats = {
            -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1
    };

    /*
     * Wallpaper backgrounds: 0 idle, 1-4 the frames of animations 7, 9, 10 and 13, whose sounds
     * 22, 31, 32 and 37 the wallpaper plays.
     */
    public static final int[][] wallpaperAnimationFrames = {
            {1, 2, 3},
            {71, 72},
            {91, 92},
            {101, 102},
            {131, 132}
    };

    public static final int[][] wallpaperAnimationTimes = {
            {400, 400, 400},
            {200, 200},
            {200, 200},
            {200, 200},
            {200, 200}
    };

    /**
     * True from 20:00 to 6:59 local time.
     */
    public static boolean isBetween20PMand7AM() {
        final int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        return hour >= 20 || hour < 7;
    }

    /**
     * Suffix of a sound asset localised for the current language, as in dzwiek1_pl.mp3.
     */
    public static String getLanguageSuffix() {
        return "_" + Locale.getDefault().getLanguage();
    }
}
