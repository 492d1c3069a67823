// Stand-in for quick-transfer's ChineseUtils, which no registry here serves: the conversion
// between traditional and simplified Chinese, handed on to ICU's transliterators.
package com.github.liuyueyi.quick.transfer

import android.icu.text.Transliterator

object ChineseUtils {
    private val toSimplified by lazy { Transliterator.getInstance("Hant-Hans") }
    private val toTraditional by lazy { Transliterator.getInstance("Hans-Hant") }

    @JvmStatic
    fun t2s(text: String): String = toSimplified.transliterate(text)

    @JvmStatic
    fun s2t(text: String): String = toTraditional.transliterate(text)
}
