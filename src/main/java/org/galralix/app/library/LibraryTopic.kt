/*
 * Immutable value holding a topic's slug, name and description; equality compares all three
 * fields.
 */
package org.galralix.app.library

data class LibraryTopic(
    val slug: String,
    val name: String,
    val description: String
)
