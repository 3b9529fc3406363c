// Stand-in for the Google Mobile Ads InterstitialAd: only what MainActivity calls; not the real SDK.
// Loading always succeeds at once; showing opens a plain "Ad" dialog.
package com.google.android.gms.ads.interstitial

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import com.google.android.gms.ads.AdRequest

class InterstitialAd private constructor() {

    fun show(activity: Activity) {
        if (activity.isFinishing) return
        AlertDialog.Builder(activity)
            .setMessage("Ad")
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }

    companion object {
        @JvmStatic
        fun load(context: Context, adUnitId: String, request: AdRequest, callback: InterstitialAdLoadCallback) {
            // Called synchronously here; the SDK calls back asynchronously.
            callback.onAdLoaded(InterstitialAd())
        }
    }
}
