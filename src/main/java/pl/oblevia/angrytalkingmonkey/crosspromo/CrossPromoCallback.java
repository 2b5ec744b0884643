/*
 * Retrofit callback for the asynchronous download: a received set is stamped, stored through the
 * logic and reloaded, which refreshes any listening context.
 */
package pl.oblevia.angrytalkingmonkey.crosspromo;

import java.util.Date;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class CrossPromoCallback implements Callback<CrossPromoSet> {

    private CrossPromoLogic logic;

    public CrossPromoCallback(CrossPromoLogic logic) {
        this.logic = logic;
    }

    @Override
    public void success(CrossPromoSet crossPromoSet, Response response) {
        // This overwrites any date the set carries, so the day-long freshness window starts when
        // the data arrives.
        crossPromoSet.downloadDate = new Date();
        if (logic != null) {
            logic.saveCrossPromoSet(crossPromoSet);
            logic.refreshSet();
        }
    }

    @Override
    public void failure(RetrofitError retrofitError) {
        // download errors are ignored; the stored set stays in use
    }
}
