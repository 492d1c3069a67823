/*
 * Shares one Gson and parses JSON into a Result, catching failures.
 */
package io.legado.app.utils

import com.google.gson.Gson

val GSON: Gson = Gson()

inline fun <reified T> Gson.fromJsonObject(json: String?): Result<T?> = runCatching {
    fromJson(json, T::class.java)
}
