package io.legado.app.help

import android.content.Context
import com.google.gson.reflect.TypeToken
import io.legado.app.data.entities.BookSource
import io.legado.app.utils.GSON

object BookSourceGSONUtil {
    /** The book sources of a JSON array in the app's assets. */
    fun getRule(context: Context, fileName: String): List<BookSource> {
        val json = context.assets.open(fileName).use { it.readBytes().toString(Charsets.UTF_8) }
        return GSON.fromJson(json, object : TypeToken<List<BookSource>>() {}.type)
    }
}
