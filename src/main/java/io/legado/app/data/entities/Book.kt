/*
 * Holds one books row with its reading position; the fields follow the table's column order.
 */
package io.legado.app.data.entities

data class Book(
    var bookUrl: String = "",
    var name: String = "",
    var author: String = "",
    var durChapterIndex: Int = 0,
    var durChapterPos: Int = 0,
    var durChapterTitle: String? = null,
    var durChapterTime: Long = 0
)
