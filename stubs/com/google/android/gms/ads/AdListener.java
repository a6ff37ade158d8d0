// Stand-in for Google Mobile Ads: ads never load here, so no callback is ever made.
package com.google.android.gms.ads;

public class AdListener {
    public void onAdLoaded() {}

    public void onAdOpened() {}

    public void onAdClicked() {}

    public void onAdLeftApplication() {}

    public void onAdClosed() {}

    public void onAdFailedToLoad(int errorCode) {}
}
