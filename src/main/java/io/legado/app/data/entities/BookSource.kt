/*
 * Holds one book_sources row, keyed by bookSourceUrl, with its sort order.
 */
package io.legado.app.data.entities

data class BookSource(
    var bookSourceUrl: String = "",
    var bookSourceName: String = "",
    var customOrder: Int = 0
)
