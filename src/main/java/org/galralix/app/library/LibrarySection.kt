package org.galralix.app.library

/**
 * A named section in the library.
 * `parent == null` => a top-level section; otherwise the id of its parent section.
 */
data class LibrarySection(
    val id: Int,
    val title: String,
    val intro: String,
    val parent: Int?,
)
