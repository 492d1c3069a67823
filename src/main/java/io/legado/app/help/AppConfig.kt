package io.legado.app.help

import androidx.core.content.edit
import io.legado.app.App
import io.legado.app.utils.defaultSharedPreferences

object AppConfig {
    private val preferences get() = App.instance().defaultSharedPreferences

    /** 0 none, 1 traditional to simplified, 2 simplified to traditional. */
    val chineseConverterType: Int
        get() = preferences.getInt("chineseConverterType", 0)

    /** The version marker of the bundled book sources last imported. */
    var importBookSource: String?
        get() = preferences.getString("importBookSource", null)
        set(value) = preferences.edit { putString("importBookSource", value) }
}
