package io.legado.app.help.coroutine

import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

object Coroutine {
    /** Runs block in the background; an error is logged rather than crashing the app. */
    fun async(block: suspend CoroutineScope.() -> Unit) = CoroutineScope(Dispatchers.IO).launch {
        try {
            block()
        } catch (e: Exception) {
            Log.e("Coroutine", "background work failed", e)
        }
    }
}
