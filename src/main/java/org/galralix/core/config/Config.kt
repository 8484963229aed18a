/*
 * Wraps the parsed config.json object and hands out top-level values and sections by fixed key.
 * The Context constructor reads and parses the asset once and closes the reader. Required keys are
 * read with asString, so a missing one fails when its getter is called. The catalog URL is
 * optional.
 */
package org.galralix.core.config

import android.content.Context
import com.google.gson.JsonObject
import com.google.gson.JsonParser

/** The app's bundled configuration, read from the assets file config.json. */
class Config(private val json: JsonObject) {

    constructor(context: Context) : this(
        context.assets.open("config.json").reader().use { JsonParser.parseReader(it).asJsonObject },
    )

    fun getApiHostURL(): String = json.get(API_HOST_URL).asString

    fun getAccessTokenType(): String = json.get(TOKEN_TYPE).asString

    fun getOAuthClientId(): String = json.get(OAUTH_CLIENT_ID).asString

    fun getInstancesCatalogUrl(): String? =
        json.get(INSTANCES_CATALOG_URL)?.takeIf { it.isJsonPrimitive }?.asString

    /**
     * Returns the held object itself.
     */
    fun getAppConfig(): JsonObject = json

    /**
     * The nested section object is wrapped as it is and read when its getters are called.
     */
    fun getLibraryConfig(): LibraryConfig = LibraryConfig(json.getAsJsonObject(LIBRARY))

    fun getSignInConfig(): SignInConfig = SignInConfig(json.getAsJsonObject(SIGN_IN))

    private companion object {
        const val API_HOST_URL = "API_HOST_URL"
        const val TOKEN_TYPE = "TOKEN_TYPE"
        const val OAUTH_CLIENT_ID = "OAUTH_CLIENT_ID"
        const val INSTANCES_CATALOG_URL = "INSTANCES_CATALOG_URL"
        const val LIBRARY = "LIBRARY"
        const val SIGN_IN = "SIGN_IN"
    }
}
