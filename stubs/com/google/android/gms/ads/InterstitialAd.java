// Stand-in for the Google Mobile Ads SDK, which is not available here; it never fills an ad.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
    private AdListener adListener;

    public InterstitialAd(Context context) {
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /**
     * There is never an ad to show, so the listener hears at once that none came.
     */
    public void loadAd(AdRequest request) {
        if (adListener != null) {
            adListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
        }
    }

    /**
     * Always false here, unlike the SDK, and show below does nothing.
     */
    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }
}
