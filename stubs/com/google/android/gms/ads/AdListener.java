// Stand-in for Google Mobile Ads' AdListener (outside service, not rebuilt): callbacks that do nothing.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdClosed() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
