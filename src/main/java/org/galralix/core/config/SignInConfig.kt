/*
 * Reads the username and password from its config section on each call; a missing key fails when
 * it is read.
 */
package org.galralix.core.config

import com.google.gson.JsonObject

/** The SIGN_IN section of the app config: the account that the sign-in stand-in uses. */
class SignInConfig(private val json: JsonObject) {
    fun getUsername(): String = json.get("USERNAME").asString

    fun getPassword(): String = json.get("PASSWORD").asString
}
