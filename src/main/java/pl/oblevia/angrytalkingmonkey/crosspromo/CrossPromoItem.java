/*
 * Serializable record of one promoted entry: a remote icon URL or null, a bundled drawable id, a
 * title and a link. toString prints them as key=value pairs.
 */
package pl.oblevia.angrytalkingmonkey.crosspromo;

import java.io.Serializable;

public class CrossPromoItem implements Serializable {
    public String ico_url;
    public int ico_local;
    public String title;
    public String url;
    public CrossPromoItem(String ico_url, int ico_local, String title, String url) {
        this.ico_url = ico_url;
        this.ico_local = ico_local;
        this.title = title;
        this.url = url;
    }
    public CrossPromoItem() {
    }
    @Override
    public String toString() {
        return "ico_url="+ico_url+";ico_local="+ico_local+";title="+title+";url="+url+"\n";
    }
}
