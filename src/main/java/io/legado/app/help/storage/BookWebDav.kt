package io.legado.app.help.storage

import io.legado.app.App
import io.legado.app.data.entities.Book
import io.legado.app.data.entities.BookProgress
import io.legado.app.help.http.newCall
import io.legado.app.help.http.okHttpClient
import io.legado.app.help.http.text
import io.legado.app.utils.GSON
import io.legado.app.utils.defaultSharedPreferences
import io.legado.app.utils.fromJsonObject
import okhttp3.Credentials

object BookWebDav {
    /**
     * The progress of book kept in the WebDAV folder of the preference web_dav_url, as
     * bookProgress/<name>_<author>.json; null when no folder is set or the file can't be read.
     */
    fun getBookProgress(book: Book): BookProgress? {
        val preferences = App.instance().defaultSharedPreferences
        val url = preferences.getString("web_dav_url", null)?.trimEnd('/')
        if (url.isNullOrEmpty()) return null
        val account = preferences.getString("web_dav_account", null)
        val response = okHttpClient.newCall {
            url("$url/bookProgress/${book.name}_${book.author}.json")
            if (account != null) {
                header("Authorization", Credentials.basic(account, preferences.getString("web_dav_password", "")!!))
            }
        }
        if (!response.isSuccessful) return null.also { response.close() }
        return GSON.fromJsonObject<BookProgress>(response.text("utf-8")).getOrNull()
    }
}
