/*
 * Retrofit description of one endpoint, GET {appId}/data.json under the base URL, decoded into a
 * set either blocking or through a callback.
 */
package pl.oblevia.angrytalkingmonkey.crosspromo;

import retrofit.Callback;
import retrofit.http.GET;
import retrofit.http.Path;

public interface CrossPromoService {
    @GET("/{appId}/data.json")
    CrossPromoSet crossPromoSync(@Path("appId") String appId);

    @GET("/{appId}/data.json")
    void crossPromoAsync(@Path("appId") String appId, Callback<CrossPromoSet> cb);
}
