/*
 * Builds and starts loading the three kinds of ad a screen uses: an interstitial, a banner and a
 * native express view. Each method sets the caller's listener before sending the load request, so
 * the listener is in place for the outcome. Every request is a default AdRequest with no extra
 * targeting.
 */
package com.obbevel.callrecorder.ads;

import android.content.Context;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.NativeExpressAdView;

/**
 * Attaches the screen's listener to an ad and asks for one; the listener hears whether it came.
 */
public class AdHelper {

    private AdHelper() {
    }

    /**
     * Returns the ad while its request is still pending, and the listener reports whether it
     * loaded.
     */
    public static InterstitialAd createInterstitialAd(Context context, AdListener listener) {
        InterstitialAd interstitialAd = new InterstitialAd(context);
        interstitialAd.setAdListener(listener);
        interstitialAd.loadAd(new AdRequest.Builder().build());
        return interstitialAd;
    }

    /**
     * The layout may have no banner, so a null view is skipped.
     */
    public static void loadBanner(AdView adView, AdListener listener) {
        if (adView != null) {
            adView.setAdListener(listener);
            adView.loadAd(new AdRequest.Builder().build());
        }
    }

    /**
     * Unlike loadBanner, this method does not skip a null view, so the view must exist in the
     * layout.
     */
    public static void loadNativeAd(NativeExpressAdView adView, AdListener listener) {
        adView.setAdListener(listener);
        adView.loadAd(new AdRequest.Builder().build());
    }
}
