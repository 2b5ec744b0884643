package pl.oblevia.angrytalkingmonkey;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import pl.oblevia.angrytalkingmonkey.application.LauncherActivity;

/** The host set up as the start does, and the steps the tests share. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    @Before
    public void setUpHost() throws Exception {
        Host.setUp();
    }

    protected static Activity launcher() {
        return Robolectric.buildActivity(LauncherActivity.class).setup().get();
    }

    protected static <T extends Activity> T click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        Host.run(0);
        return follow(activity);
    }

    /** The activity that the given one started, created as the system would, or null. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T follow(Activity activity) {
        final Intent next = shadowOf(activity).getNextStartedActivity();
        return next == null || next.getComponent() == null ? null : (T) Host.start(next);
    }

    /** Sets the default time zone so that the local time is now in the given hour. */
    protected static void setHour(int hour) {
        final int offset = (hour - java.time.ZonedDateTime.now(java.time.ZoneOffset.UTC).getHour() + 36) % 24 - 12;
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone(String.format("GMT%+d", offset)));
    }

    protected static List<String> logs(String tag) {
        final List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
            messages.add(item.msg);
        return messages;
    }

    protected static boolean firstRunPending() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getBoolean("FIRSTRUN", true);
    }
}
