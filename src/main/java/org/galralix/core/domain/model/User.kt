/*
 * The signed-in user's username and name, stored as JSON by CorePreferences.
 */
package org.galralix.core.domain.model

data class User(val username: String, val name: String)
