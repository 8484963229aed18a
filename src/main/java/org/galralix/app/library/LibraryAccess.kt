/*
 * Groups an access token, its expiry kept as unparsed text, and the user's profile.
 */
package org.galralix.app.library

data class LibraryAccess(
    val accessToken: String,
    val expiresAt: String,
    val user: Profile
) {
    data class Profile(
        val username: String,
        val name: String
    )
}
