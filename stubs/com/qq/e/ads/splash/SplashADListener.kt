// Stand-in for the Tencent ad SDK (com.qq.e), an ad service that is not rebuilt here.
package com.qq.e.ads.splash

import com.qq.e.comm.util.AdError

interface SplashADListener {
    fun onADPresent()
    fun onADClicked()
    fun onADTick(l: Long)
    fun onADExposure()
    fun onADDismissed()
    fun onNoAD(adError: AdError?)
    fun onADLoaded(l: Long)
}
