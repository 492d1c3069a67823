/*
 * Gives a context quick access to the default preferences and to toasts that can be asked for from
 * any thread.
 */
package io.legado.app.utils

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import android.preference.PreferenceManager
import android.widget.Toast
import androidx.annotation.StringRes

val Context.defaultSharedPreferences: SharedPreferences
    get() = PreferenceManager.getDefaultSharedPreferences(this)

fun Context.getPrefBoolean(key: String, defValue: Boolean = false) =
    defaultSharedPreferences.getBoolean(key, defValue)

fun Context.toastOnUi(message: CharSequence?) {
    // Posting to the main looper lets background code show a toast, which needs a thread with a
    // looper.
    Handler(Looper.getMainLooper()).post { Toast.makeText(this, message, Toast.LENGTH_SHORT).show() }
}

fun Context.toastOnUi(@StringRes message: Int) = toastOnUi(getString(message))
