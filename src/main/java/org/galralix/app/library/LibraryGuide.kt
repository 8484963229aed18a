/*
 * Holds one library guide's metadata and its content blocks as an immutable value; section and
 * updatedAt may be null.
 */
package org.galralix.app.library

data class LibraryGuide(
    val id: Int,
    val slug: String,
    val title: String,
    val summary: String,
    val topic: String,
    val levelLabel: String,
    val readMinutes: Int,
    val cover: String,
    val section: Int?,
    val updatedAt: String?,
    val blocks: List<LibraryBlock>,
)
