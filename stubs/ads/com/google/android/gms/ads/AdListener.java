// Stand-in for Google's mobile ads SDK, which no registry here serves: there is no ad service.
package com.google.android.gms.ads;

/**
 * Told of an interstitial's life; the app only needs to know when it closes.
 */
public abstract class AdListener {

    public void onAdClosed() {
    }
}
