/*
 * Converts a remote instance catalog into the key spelling that InstancesConfig.fromJson reads,
 * then hands it over. fromRemoteJson parses the text and finds the instances array, which may be
 * the root itself or an INSTANCES/instances field. It rewrites each object element's keys through
 * normalizedRemoteKeys, which applies remoteToConfigKeyMap recursively. It then passes the array
 * and a language code to fromJson. Invalid JSON or a missing array raises InstancesJsonException.
 */
package org.galralix.core.instance

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import com.google.gson.JsonParser
import java.util.Locale

/**
 * Looked up by the lowercased remote key, so any letter case of a listed key maps to its uppercase
 * config name.
 */
val remoteToConfigKeyMap: Map<String, String> =
    mapOf(
        "key" to "KEY",
        "name" to "NAME",
        "platform_name" to "PLATFORM_NAME",
        "color" to "COLOR",
        "instance_name" to "INSTANCE_NAME",
        "oauth_client_id" to "OAUTH_CLIENT_ID",
        "api_host_url" to "API_HOST_URL",
        "sso_url" to "SSO_URL",
        "sso_url_successful_login" to "SSO_URL_SUCCESSFUL_LOGIN",
        "sso_finished_url" to "SSO_FINISHED_URL",
        "environment_display_name" to "ENVIRONMENT_DISPLAY_NAME",
        "is_switch_instance_login_enabled" to "IS_SWITCH_INSTANCE_LOGIN_ENABLED",
        "ui_components" to "UI_COMPONENTS",
        "course_dropdown_navigation_enabled" to "COURSE_DROPDOWN_NAVIGATION_ENABLED",
        "course_unit_progress_enabled" to "COURSE_UNIT_PROGRESS_ENABLED",
        "login_registration_enabled" to "LOGIN_REGISTRATION_ENABLED",
        "saml_sso_login_enabled" to "SAML_SSO_LOGIN_ENABLED",
        "saml_sso_default_login_button" to "SAML_SSO_DEFAULT_LOGIN_BUTTON",
        "theme" to "THEME",
        "light" to "LIGHT",
        "dark" to "DARK",
        "button_corners_radius" to "BUTTON_CORNERS_RADIUS",
        "rounded_corners_style" to "ROUNDED_CORNERS_STYLE",
        "logo_url" to "LOGO_URL",
        "header_background_url" to "HEADER_BACKGROUND_URL"
    )

fun JsonObject.normalizedRemoteKeys(): JsonObject {
    val out = JsonObject()
    for ((rawKey, v) in this.entrySet()) {
        // For example "sso_url" becomes "SSO_URL", "SSO_URL" lowercases to a listed key and stays
        // "SSO_URL", and an unlisted "foo" stays "foo". If two raw keys map to one name, the later
        // one replaces the earlier in out.
        val name = remoteToConfigKeyMap[rawKey.lowercase()] ?: rawKey
        // Only nested objects are rewritten; arrays are copied as they are, so objects inside
        // arrays keep their raw keys.
        val value = if (v.isJsonObject) v.asJsonObject.normalizedRemoteKeys() else v
        out.add(name, value)
    }
    return out
}

private fun instancesArray(element: JsonElement): JsonArray? {
    return when {
        element.isJsonArray -> element.asJsonArray
        element.isJsonObject -> {
            val o = element.asJsonObject
            // The uppercase field wins when both exist; a field that is not an array gives null,
            // which fromRemoteJson reports as no instances array.
            val inner = o.get("INSTANCES") ?: o.get("instances")
            if (inner != null && inner.isJsonArray) inner.asJsonArray else null
        }
        else -> null
    }
}

fun InstancesConfig.Companion.fromRemoteJson(
    json: String,
    languageCode: String = Locale.getDefault().language
): InstancesConfig {
    val root = try {
        JsonParser.parseString(json)
    } catch (e: JsonParseException) {
        throw InstancesJsonException("Catalog is not valid JSON", e)
    }
    val array =
        instancesArray(root) ?: throw InstancesJsonException("Catalog has no instances array")
    val normalized = JsonArray()
    for (item in array) {
        // Non-object elements pass through unchanged, leaving fromJson to judge them.
        val el = if (item.isJsonObject) item.asJsonObject.normalizedRemoteKeys() else item
        normalized.add(el)
    }
    return fromJson(normalized, languageCode = languageCode)
}
