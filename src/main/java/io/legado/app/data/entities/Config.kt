package io.legado.app.data.entities

/** The remote config that the splash screen fetches. */
data class Config(
    val share_text: String? = null,
    val openAD: Boolean = false,
    val ad_intervals_time: Long = 0,
    val ad_time_out: Int = 0,
    val bLoad: Boolean = false,
    val bP: Boolean = false
)
