/*
 * Stand-in for the ad library's listener of the end interstitial (the library is not served by
 * any registry): onClick is called when the user clicks that ad, which the stand-in never shows.
 */
package com.camocode.android.ads;

public interface EndAdListener {
    void onClick();
}
