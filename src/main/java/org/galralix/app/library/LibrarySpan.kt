package org.galralix.app.library

/** One run of inline-formatted text. */
data class LibrarySpan(
    val text: String,
    val bold: Boolean,
    val italic: Boolean,
    val hex: String? = null,
    val grid: Int? = null
)
