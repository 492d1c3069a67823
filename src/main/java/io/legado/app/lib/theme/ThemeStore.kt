/*
 * Reads the accent color from a context's theme and falls back to black when the theme sets none.
 */
package io.legado.app.lib.theme

import android.content.Context
import android.graphics.Color
import io.legado.app.R

object ThemeStore {
    /** The colorAccent of the context's theme. */
    fun accentColor(context: Context): Int {
        val attributes = context.obtainStyledAttributes(intArrayOf(R.attr.colorAccent))
        // The attribute array must be recycled once read.
        return attributes.getColor(0, Color.BLACK).also { attributes.recycle() }
    }
}
