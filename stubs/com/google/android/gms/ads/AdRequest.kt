// Stand-in for the Google Mobile Ads AdRequest: only what MainActivity calls; not the real SDK.
package com.google.android.gms.ads

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}
