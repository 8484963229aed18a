/*
 * Reads the library API URL from its config section on each call.
 */
package org.galralix.core.config

import com.google.gson.JsonObject

/** The LIBRARY section of the app config. */
class LibraryConfig(private val json: JsonObject) {
    fun getApiUrl(): String = json.get("API_URL").asString
}
