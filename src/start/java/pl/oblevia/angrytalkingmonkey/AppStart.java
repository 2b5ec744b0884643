/*
 * A Robolectric test that runs the app and prints its screens. A local cross-promo server on a
 * free port serves as HTTP proxy, Host.setUp registers the host's setup, and the launch intent
 * opens the first activity. Each name in the clicks property is clicked as a view id in the top
 * screen; a started activity is opened and pushed, a finished one popped. After each step the
 * visible views, dialog, toast and chosen logs are printed.
 */
package pl.oblevia.angrytalkingmonkey;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import pl.oblevia.angrytalkingmonkey.application.AngryMonkeyView;

import com.sun.net.httpserver.HttpServer;

import crosspromoserver.CrossPromoServer;

import java.io.File;
import java.util.ArrayDeque;
import java.util.Deque;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app in its host as a phone's launcher would, with the stand-ins registered and the
 * cross-promo server stand-in serving stubs/crosspromoserver/sets, and prints what the screen
 * shows. -Dclicks=id,id,... clicks those views in turn and follows the screens they open.
 * Run: mvn test -Dtest=AppStart [-Dclicks=funnyapps]
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        // Port 0 lets the system pick a free port, read back below for the proxy setting.
        final HttpServer server = CrossPromoServer.start(0, new File("stubs/crosspromoserver/sets"));
        // Requests that honour the http.proxy properties reach the local server, so downloads get
        // the stub sets.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        try {
            Host.setUp();
            final Application app = RuntimeEnvironment.getApplication();
            final Deque<Activity> screens = new ArrayDeque<>();
            screens.push(open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())));
            // With no property, split gives one empty string, skipped below, as are doubled or
            // trailing commas.
            for (String click : System.getProperty("clicks", "").split(",")) {
                if (click.isEmpty())
                    continue;
                System.out.println("\n> click " + click);
                final Activity activity = screens.peek();
                // The name is resolved among the app's ids and must name a view in the top screen.
                activity.findViewById(app.getResources().getIdentifier(click, "id", app.getPackageName())).performClick();
                settle();
                // A started intent is taken off the shadow's queue here, so each is seen once.
                final Intent next = shadowOf(activity).getNextStartedActivity();
                // An intent without a component, such as a browser or store link, is printed
                // rather than opened.
                if (next != null && next.getComponent() != null) {
                    screens.push(open(next));
                    continue;
                }
                if (next != null)
                    System.out.println("started: " + next);
                print(activity);
                // When the click ended its screen, the one below is printed again.
                if (activity.isFinishing() && screens.size() > 1) {
                    screens.pop();
                    print(screens.peek());
                }
            }
        } finally {
            // In finally, so a failed run still frees the server's port.
            server.stop(0);
        }
    }

    private static Activity open(Intent intent) throws Exception {
        final Activity activity = Host.start(intent);
        settle();
        print(activity);
        return activity;
    }

    /** Lets two seconds of the app's time pass, and background work (downloads) come back. */
    private static void settle() throws InterruptedException {
        // Twenty rounds: 50 ms of real time each lets worker threads finish, and 100 ms of the
        // looper's clock delivers what they posted, 2 s of app time in all.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(50);
            Host.run(100);
        }
    }

    private static void print(Activity activity) {
        System.out.println("\n== " + activity.getClass().getSimpleName() + (activity.isFinishing() ? " (finished)" : ""));
        printViews(activity.getWindow().getDecorView(), "  ");
        final Dialog dialog = ShadowDialog.getLatestDialog();
        // A dismissed dialog can stay the latest, so only a showing one is printed.
        if (dialog != null && dialog.isShowing()) {
            if (dialog instanceof ProgressDialog)
                System.out.println("dialog: progress " + ((ProgressDialog) dialog).getProgress() + "/" + ((ProgressDialog) dialog).getMax());
            else if (dialog instanceof AlertDialog)
                System.out.println("dialog: " + shadowOf((AlertDialog) dialog).getMessage());
        }
        System.out.println("last toast: " + ShadowToast.getTextOfLatestToast());
        for (ShadowLog.LogItem item : ShadowLog.getLogs())
            if (item.tag.equals("AdsWrapper") || item.tag.equals("EventTracking") || item.tag.equals("AngryMonkey"))
                System.out.println("log " + item.tag + ": " + item.msg);
        // Clearing leaves the next print only logs made since.
        ShadowLog.clear();
    }

    private static void printViews(View view, String indent) {
        // A hidden view's children are skipped with it.
        if (view.getVisibility() != View.VISIBLE)
            return;
        String line = null;
        // Only ids in the app's own package, top byte 0x7f, are named; other views leave line
        // null.
        if (view.getId() > 0 && view.getId() >>> 24 == 0x7f)
            line = view.getResources().getResourceEntryName(view.getId()) + " (" + view.getClass().getSimpleName() + ")";
        if (view instanceof AngryMonkeyView)
            line += ", animation " + ((AngryMonkeyView) view).currentAnimation;
        // A TextView's text replaces the id line; image views append their description, else their
        // drawable's resource name.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            line = "text \"" + ((TextView) view).getText() + "\"";
        else if (view instanceof ImageView && view.getContentDescription() != null)
            line = line + " \"" + view.getContentDescription() + "\"";
        else if (view instanceof ImageView && ((ImageView) view).getDrawable() != null)
            line = line + " " + view.getResources().getResourceEntryName(
                    shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId());
        if (line != null)
            System.out.println(indent + line);
        // Children keep the same indent, so the output is flat.
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printViews(((ViewGroup) view).getChildAt(i), indent);
    }
}
