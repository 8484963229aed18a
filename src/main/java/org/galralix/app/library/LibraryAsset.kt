package org.galralix.app.library

data class LibraryAsset(val id: String, val path: String, val bytes: Long, val width: Int, val height: Int, val alt: String, val kind: String? = null, val name: String? = null, val extension: String? = null, val mime: String? = null) {
    /**
     * `<id>/<name>` when a usable name exists, the bare id otherwise. A display
     * name containing a separator has no single-segment form, so it falls back
     * to the id.
     */
    val fileName: String
        get() {
            // A blank name counts as absent, so a name of "  " yields the bare id rather than "id/  ".
            return if (name.isNullOrBlank() || name.contains('/')) {
                id
            } else {
                "$id/$name"
            }
        }
}
