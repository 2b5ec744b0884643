/*
 * Stand-in for the Play billing service that the billing library binds (action
 * com.android.vending.billing.InAppBillingService.BIND, package com.android.vending). It answers
 * unpaid: nothing is owned and every buy request is refused. Only a test's own call to own() makes
 * a product owned. The start and the tests register it with Robolectric; the app does not know it.
 */
package com.android.vending;

import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class BillingServiceStandIn extends IInAppBillingService.Stub {

    private static final String RESPONSE_CODE = "RESPONSE_CODE";
    private static final int RESULT_OK = 0;
    private static final int RESULT_ERROR = 6;

    private final Set<String> owned = new LinkedHashSet<String>();

    /**
     * For tests only: makes a managed product owned.
     */
    public void own(String productId) {
        owned.add(productId);
    }

    private static Bundle response(int code) {
        final Bundle bundle = new Bundle();
        bundle.putInt(RESPONSE_CODE, code);
        return bundle;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return RESULT_OK;
    }

    @Override
    public int isBillingSupportedExtraParams(int apiVersion, String packageName, String type, Bundle extraParams) {
        return RESULT_OK;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        final Bundle bundle = response(RESULT_OK);
        // The real service returns details for each requested SKU. This stub returns an empty list
        // whatever skusBundle holds.
        bundle.putStringArrayList("DETAILS_LIST", new ArrayList<String>());
        return bundle;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        final Bundle bundle = response(RESULT_OK);
        final ArrayList<String> items = new ArrayList<String>();
        final ArrayList<String> data = new ArrayList<String>();
        if ("inapp".equals(type)) {
            for (String productId : owned) {
                items.add(productId);
                data.add("{\"packageName\":\"" + packageName + "\",\"productId\":\"" + productId
                        + "\",\"purchaseState\":0,\"purchaseTime\":0}");
            }
        }
        bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        // The real service gives one signature per purchase. This stub leaves the signature list
        // empty even when the data list has owned products.
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
        return bundle;
    }

    @Override
    public Bundle getPurchaseHistory(int apiVersion, String packageName, String type, String continuationToken, Bundle extraParams) {
        return getPurchases(apiVersion, packageName, type, continuationToken);
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        return response(RESULT_ERROR);
    }

    @Override
    public Bundle getBuyIntentExtraParams(int apiVersion, String packageName, String sku, String type, String developerPayload, Bundle extraParams) {
        return response(RESULT_ERROR);
    }

    @Override
    public Bundle getBuyIntentToReplaceSkus(int apiVersion, String packageName, List<String> oldSkus, String newSku, String type, String developerPayload) {
        return response(RESULT_ERROR);
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return RESULT_ERROR;
    }

    @Override
    public int stub(int apiVersion, String packageName, String type) {
        return RESULT_OK;
    }
}
