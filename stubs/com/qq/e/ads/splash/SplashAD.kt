// Stand-in for the Tencent ad SDK (com.qq.e), an ad service that is not rebuilt here: it has no
// ad to give, so every fetch reports onNoAD.
package com.qq.e.ads.splash

import android.app.Activity
import android.view.ViewGroup
import com.qq.e.comm.util.AdError

class SplashAD(
    activity: Activity,
    private val posId: String,
    private val listener: SplashADListener,
    fetchDelay: Int
) {
    fun fetchAndShowIn(container: ViewGroup) {
        container.post { listener.onNoAD(AdError(5004, "no ad for $posId")) }
    }
}
