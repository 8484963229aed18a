/*
 * Resolves an asset id to its file in the saved assets directory, using the snapshot's file name
 * when one is known and rejecting any path that escapes that directory.
 */
package org.galralix.app.library

import java.io.File

data class LibraryContent(
    val snapshot: LibrarySnapshot,
    val assetsDirectory: File,
    val savedAt: Long,
) {
    fun assetFile(id: String): File {
        val asset = snapshot.asset(id)
        val fileName = asset?.fileName ?: id
        val file = File(assetsDirectory, fileName)
        // The trailing separator keeps a sibling directory whose name merely shares this prefix
        // from passing the check.
        val basePath = assetsDirectory.canonicalFile.path + File.separator
        if (!file.canonicalPath.startsWith(basePath)) {
            throw LibraryException.IncompleteAsset(id)
        }
        return file
    }
}
