/*
 * Robolectric tests of the cross-promo wall, which loads its item set over HTTP, stores it, and
 * falls back to a built-in initial set. Before each test a local CrossPromoServer starts on a free
 * port and serves set files from a temporary folder, and the JVM's HTTP proxy properties send the
 * app's plain-http requests to it. serve() puts the served JSON in that folder; until it is called
 * the server has no set. open() clears the CrossPromoLogic singleton before building the activity,
 * so each open reads its stored data again as a new process would.
 */
package pl.oblevia.angrytalkingmonkey.crosspromo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ImageView;
import android.widget.ListAdapter;

import com.sun.net.httpserver.HttpServer;

import crosspromoserver.CrossPromoServer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import pl.oblevia.angrytalkingmonkey.AppTest;
import pl.oblevia.angrytalkingmonkey.Host;
import pl.oblevia.angrytalkingmonkey.R;

public class CrossPromoActivityTest extends AppTest {

    /**
     * This JSON lists three items. The first links to the parrot page and the third has no link.
     */
    private static final File SERVED = new File("stubs/crosspromoserver/sets/wp-angrytalkingmonkey.json");

    @Rule
    public TemporaryFolder sets = new TemporaryFolder();

    private HttpServer server;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below for the proxy setting.
        server = CrossPromoServer.start(0, sets.getRoot());
        System.setProperty("http.proxyHost", "127.0.0.1");
        // java.net HTTP connections honour these properties, so the app's set request reaches the
        // local server whatever host it names.
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    @After
    public void stopServer() {
        server.stop(0);
        // Clearing the properties keeps later tests in the same JVM from sending requests to a
        // server that has stopped.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    private void serve() throws Exception {
        // The copy keeps the file name because the server looks sets up in its folder by that
        // name.
        Files.copy(SERVED.toPath(), new File(sets.getRoot(), SERVED.getName()).toPath());
    }

    /** The wall as a fresh start of the app opens it: a new process has a new CrossPromoLogic. */
    private static CrossPromoActivity open() {
        // Without this, a second open() in one test would reuse the first instance's in-memory set
        // instead of reading the stored file.
        ReflectionHelpers.setStaticField(CrossPromoLogic.class, "instance", null);
        final Intent intent = new Intent();
        CrossPromoConsts.APPLICATION_WALLS.WALL_APPLICATION.attachTo(intent);
        return Robolectric.buildActivity(CrossPromoActivity.class, intent).setup().get();
    }

    private static List<String> titles(CrossPromoActivity wall) {
        final List<String> titles = new ArrayList<>();
        final ListAdapter adapter = wall.getListAdapter();
        for (int i = 0; i < adapter.getCount(); i++)
            titles.add(((CrossPromoItem) adapter.getItem(i)).title);
        return titles;
    }

    private static int icon(CrossPromoActivity wall, int position) {
        // A null convertView makes the adapter inflate a fresh row. The shadow then tells which
        // drawable resource the icon was created from.
        final ImageView icon = wall.getListAdapter().getView(position, null, wall.getListView()).findViewById(R.id.icon);
        return shadowOf(icon.getDrawable()).getCreatedFromResId();
    }

    /** Lets background work (the download, the icons) come back to the main thread. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 250 rounds of a 20 ms sleep plus a main-thread run, about five seconds at least.
        // On timeout it returns quietly and the next assertion reports the failure.
        for (int tries = 0; !condition.getAsBoolean() && tries < 250; tries++) {
            Thread.sleep(20);
            Host.run(10);
        }
    }

    private static List<String> initialTitles() {
        final List<String> titles = new ArrayList<>();
        for (CrossPromoItem item : CrossPromoSet.initial(CrossPromoConsts.appId).wall)
            titles.add(item.title);
        return titles;
    }

    @Test
    public void withNoStoredSetTheInitialWallIsStoredAndShown() throws Exception {
        final CrossPromoActivity wall = open();
        assertEquals(initialTitles(), titles(wall));
        // Position 1 of the initial wall uses a bundled drawable, so no download is needed to show
        // it.
        assertEquals(R.drawable.talking_baby, icon(wall, 1));
        assertTrue(wall.getFileStreamPath(CrossPromoConsts.dataFilename).exists());
    }

    @Test
    public void downloadedSetReplacesTheWallIsSavedAndKeptAtTheNextStart() throws Exception {
        serve();
        final CrossPromoActivity wall = open();
        await(() -> titles(wall).size() == 3);
        assertEquals("[Served: Talking Parrot, Served: Drum Kit, Served: Coming soon]", titles(wall).toString());
        // ico_url is loaded by the image loader; the stand-in server has no icons, so it shows its failure image
        await(() -> icon(wall, 1) == R.drawable.ico_hourglass);
        assertEquals(R.drawable.ico_hourglass, icon(wall, 1));

        // With the server stopped, the second open cannot download, so matching titles prove the
        // set was read back from the saved file.
        server.stop(0);
        final CrossPromoActivity again = open();
        assertEquals(titles(wall), titles(again));
        // The download time must be stored with the set and be recent, within one minute here.
        assertTrue(new Date().getTime() - CrossPromoLogic.getInstance().lastDownloadDataTime().getTime() < 60_000);
    }

    @Test
    public void failedDownloadOfAStaleSetKeepsTheStoredOneAfterARestart() throws Exception {
        final CrossPromoActivity first = open();
        final CrossPromoSet stored = new CrossPromoSet();
        stored.wall.add(new CrossPromoItem(null, R.drawable.talking_cat, "Stored", "https://apps.example/stored"));
        // The saved set is dated 25 hours back, old enough that the test treats it as stale.
        stored.downloadDate = new Date(new Date().getTime() - 25L * 60 * 60 * 1000);
        CrossPromoLogic.getInstance().saveCrossPromoSet(stored);
        // serve() is never called here, so the download at the next open finds no set and fails.
        first.finish();

        final CrossPromoActivity wall = open();
        // This gives the failed download time to finish and post back before the titles are read.
        Thread.sleep(200);
        Host.run(10);
        assertEquals("[Stored]", titles(wall).toString());
    }

    @Test
    public void tapOnAnItemOpensItsUrlUnlessItHasNone() throws Exception {
        serve();
        final CrossPromoActivity wall = open();
        await(() -> titles(wall).size() == 3);
        shadowOf(wall.getListView()).performItemClick(0);
        final Intent view = shadowOf(wall).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://apps.example/parrot", view.getDataString());
        // The third served item has no URL, so tapping it starts nothing.
        shadowOf(wall.getListView()).performItemClick(2);
        assertNull(shadowOf(wall).getNextStartedActivity());
    }

    @Test
    public void closeFinishesTheWall() {
        final CrossPromoActivity wall = open();
        wall.findViewById(R.id.btnClose).performClick();
        assertTrue(wall.isFinishing());
    }
}
