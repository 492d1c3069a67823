package io.legado.app

import android.app.Application
import android.content.SharedPreferences

class App : Application() {
    /** Values of the remote config (shareText, KEY_OPEN_AD, ...) and the browser's tip choice. */
    var configPreferences: SharedPreferences? = null

    override fun onCreate() {
        super.onCreate()
        instance = this
        configPreferences = getSharedPreferences("config", MODE_PRIVATE)
    }

    companion object {
        private lateinit var instance: App

        fun instance() = instance
    }
}
