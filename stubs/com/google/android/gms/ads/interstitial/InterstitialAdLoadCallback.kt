// Stand-in for the Google Mobile Ads InterstitialAdLoadCallback: only what MainActivity calls; not the real SDK.
package com.google.android.gms.ads.interstitial

/**
 * No onAdFailedToLoad, unlike the SDK.
 */
abstract class InterstitialAdLoadCallback {
    open fun onAdLoaded(ad: InterstitialAd) {}
}
