/*
 * Holds one cross-promotion payload: an app id, the time it was downloaded, and three item lists
 * for different placements. It is Serializable, so the logic can store it whole in its data file,
 * and it is also the type the web service response is decoded into. initial builds the bundled
 * fallback used when no stored copy loads. That fallback has a null date, so the first freshness
 * check reports it as stale and a download starts.
 */
package pl.oblevia.angrytalkingmonkey.crosspromo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import pl.oblevia.angrytalkingmonkey.R;

public class CrossPromoSet implements Serializable {
    public String appId;
    /**
     * Compared with the current time to decide when to download again; null counts as stale.
     */
    public Date downloadDate;
    /**
     * Each list starts empty, so a newly built set never has null lists. In the shown code only
     * wall is displayed, by the activity.
     */
    public List<CrossPromoItem> launcher = new ArrayList<CrossPromoItem>();
    public List<CrossPromoItem> settings = new ArrayList<CrossPromoItem>();
    public List<CrossPromoItem> wall = new ArrayList<CrossPromoItem>();

    /**
     * Stamps the current time, so a set built with this constructor counts as fresh for a day.
     */
    public CrossPromoSet() {
        downloadDate = new Date();
    }

    /**
     * Fills settings with 6 items, wall with 9 and launcher with 11. Every item has a null icon
     * URL and a bundled drawable id, so the icons show without network access.
     */
    public static CrossPromoSet initial(String appId) {
        CrossPromoSet set = new CrossPromoSet();
        set.appId = appId;
        // Overrides the constructor's timestamp so that ifDownloadNewData returns true for this
        // set.
        set.downloadDate = null;
        // SETTINGS
        set.settings.add(new CrossPromoItem(null, R.drawable.ic_draw, "Animated drawing", "https://play.google.com/store/apps/details?id=com.iimmobile.animateddrawings"));
        set.settings.add(new CrossPromoItem(null, R.drawable.ic_talking_cats, "Talking Cats", "https://play.google.com/store/apps/details?id=pl.oblevia.talkingcats"));
        set.settings.add(new CrossPromoItem(null, R.drawable.ic_fire_clock, "Fire clock", "https://play.google.com/store/apps/details?id=pl.oblevia.fireclock"));
        set.settings.add(new CrossPromoItem(null, R.drawable.ic_talking_baby, "Talking baby", "https://play.google.com/store/apps/details?id=pl.oblevia.talkingbaby"));
        set.settings.add(new CrossPromoItem(null, R.drawable.ic_rose, "Rose, magic touch", "https://play.google.com/store/apps/details?id=pl.oblevia.rosefree"));
        set.settings.add(new CrossPromoItem(null, R.drawable.ic_fluffy_ball, "Fluffy Ball", "https://play.google.com/store/apps/details?id=pl.oblevia.fluffyball.free"));
        // WALL
        set.wall.add(new CrossPromoItem(null, R.drawable.ic_fluffy_ball, "Fluffy ball", "https://play.google.com/store/apps/details?id=pl.oblevia.fluffyball.free"));
        set.wall.add(new CrossPromoItem(null, R.drawable.talking_baby, "Talking Baby", "https://play.google.com/store/apps/details?id=pl.oblevia.talkingbaby"));
        set.wall.add(new CrossPromoItem(null, R.drawable.dancing_cat, "Dancing Talking Cat", "https://play.google.com/store/apps/details?id=pl.oblevia.catdancer"));
        set.wall.add(new CrossPromoItem(null, R.drawable.talking_cat, "Talking Cat", "https://play.google.com/store/apps/details?id=pl.oblevia.talkingcatfree"));
        set.wall.add(new CrossPromoItem(null, R.drawable.draw3, "Animated paint!", "https://play.google.com/store/apps/details?id=com.iimmobile.animateddrawings"));
        set.wall.add(new CrossPromoItem(null, R.drawable.electric2, "Electric Screen Touch", "https://play.google.com/store/apps/details?id=com.infoinzmedia.electricscreen"));
        set.wall.add(new CrossPromoItem(null, R.drawable.talking_monkey, "Talking Monkey", "https://play.google.com/store/apps/details?id=pl.oblevia.talkingmonkey"));
        set.wall.add(new CrossPromoItem(null, R.drawable.talking_piggy, "Talking Piggy", "https://play.google.com/store/apps/details?id=com.infoinzmedia.talkingpiggy"));
        set.wall.add(new CrossPromoItem(null, R.drawable.dogandcaps, "Cute Puppy. Dress Up!", "https://play.google.com/store/apps/details?id=pl.oblevia.dogcapsfree"));
        // LAUNCHER
        set.launcher.add(new CrossPromoItem(null, R.drawable.ic_fluffy_ball, "Fluffy ball", "https://play.google.com/store/apps/details?id=pl.oblevia.fluffyball.free"));
        set.launcher.add(new CrossPromoItem(null, R.drawable.talking_baby, "Talking Baby", "https://play.google.com/store/apps/details?id=pl.oblevia.talkingbaby"));
        set.launcher.add(new CrossPromoItem(null, R.drawable.dancing_cat, "Dancing Talking Cat", "https://play.google.com/store/apps/details?id=pl.oblevia.catdancer"));
        set.launcher.add(new CrossPromoItem(null, R.drawable.draw3, "Animated paint!", "https://play.google.com/store/apps/details?id=com.iimmobile.animateddrawings"));
        set.launcher.add(new CrossPromoItem(null, R.drawable.talking_cat, "Talking Cat", "https://play.google.com/store/apps/details?id=pl.oblevia.talkingcatfree"));
        set.launcher.add(new CrossPromoItem(null, R.drawable.electric2, "Electric Screen Touch", "https://play.google.com/store/apps/details?id=com.infoinzmedia.electricscreen"));
        set.launcher.add(new CrossPromoItem(null, R.drawable.talking_cats, "Talking Cats", "https://play.google.com/store/apps/details?id=pl.oblevia.talkingcats"));
        set.launcher.add(new CrossPromoItem(null, R.drawable.talking_monkey, "Talking Monkey", "https://play.google.com/store/apps/details?id=pl.oblevia.talkingmonkey"));
        set.launcher.add(new CrossPromoItem(null, R.drawable.talking_piggy, "Talking Piggy", "https://play.google.com/store/apps/details?id=com.infoinzmedia.talkingpiggy"));
        set.launcher.add(new CrossPromoItem(null, R.drawable.fire_explosion, "Fire Explosion", "https://play.google.com/store/apps/details?id=pl.oblevia.firefree"));
        set.launcher.add(new CrossPromoItem(null, R.drawable.dogandcaps, "Cute Puppy. Dress Up!", "https://play.google.com/store/apps/details?id=pl.oblevia.dogcapsfree"));
        return set;
    }

    @Override
    public String toString() {
        String s;
        s = "< appId="+appId+"; date="+downloadDate+"\n";
        s += "launcher=\n";
        for(CrossPromoItem cpi: launcher) {
            s += cpi.toString() + ";\n";
        }
        s += "settings=\n";
        for(CrossPromoItem cpi: settings) {
            s += cpi.toString() + ";\n";
        }
        s += "wall=\n";
        for(CrossPromoItem cpi: wall) {
            s += cpi.toString() + ";\n";
        }
        return s + "\n >";
    }
}
