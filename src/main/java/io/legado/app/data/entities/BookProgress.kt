package io.legado.app.data.entities

/** A book's reading position as it is kept in the WebDAV folder. */
data class BookProgress(
    val name: String = "",
    val author: String = "",
    val durChapterIndex: Int = 0,
    val durChapterPos: Int = 0,
    val durChapterTime: Long = 0,
    val durChapterTitle: String? = null
)
