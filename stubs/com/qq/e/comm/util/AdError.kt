// Stand-in for the Tencent ad SDK (com.qq.e), an ad service that is not rebuilt here.
package com.qq.e.comm.util

class AdError(val errorCode: Int, val errorMsg: String)
