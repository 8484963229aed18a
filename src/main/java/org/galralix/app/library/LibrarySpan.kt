package org.galralix.app.library

/** One run of inline-formatted text. */
data class LibrarySpan(
    val t: String,
    val b: Boolean,
    val i: Boolean,
    val h: String? = null,
    val g: Int? = null
)
