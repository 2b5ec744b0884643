/*
 * Stand-in for the ad library's listener (the library is not served by any registry):
 * startAction is called when an interstitial hands control back to the app.
 */
package com.camocode.android.ads;

public interface ActionAdListener {
    void startAction();
}
