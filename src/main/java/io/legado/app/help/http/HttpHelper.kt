/*
 * Shares one HTTP client with 15-second connect and read timeouts, plus helpers that run a request
 * on the calling thread and read its body.
 */
package io.legado.app.help.http

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import java.nio.charset.Charset
import java.util.concurrent.TimeUnit

val okHttpClient: OkHttpClient by lazy {
    OkHttpClient.Builder().connectTimeout(15, TimeUnit.SECONDS).readTimeout(15, TimeUnit.SECONDS).build()
}

fun OkHttpClient.newCall(builder: Request.Builder.() -> Unit): Response =
    newCall(Request.Builder().apply(builder).build()).execute()

/**
 * use closes the response after reading; a response without a body throws.
 */
fun Response.text(encode: String): String = use { it.body!!.bytes().toString(Charset.forName(encode)) }
