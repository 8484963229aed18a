package org.galralix.core.instance

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.net.URI
import java.text.Normalizer
import java.util.Locale

/**
 * Equality covers config too, so two entries that differ only in unparsed fields are not equal.
 */
data class Instance(
    /** Stable identifier (slug) of the instance. */
    val key: String,
    /** Top-level `NAME`, internal/catalog label. */
    val name: String,
    /** Localized `INSTANCE_NAME` for the requested language (fallback `en`, then `name`). */
    val instanceName: String,
    /** Brand color hex (`COLOR`). */
    val color: String,
    /** OAuth client id for this instance. */
    val oAuthClientId: String,
    /** `API_HOST_URL` as written in the catalog. */
    val apiHostUrl: String,
    /** `SSO_URL`. */
    val ssoUrl: String?,
    /** `SSO_FINISHED_URL` (or legacy `SSO_URL_SUCCESSFUL_LOGIN`). */
    val ssoFinishedUrl: String?,
    /** Environment badge text, optional. */
    val environmentDisplayName: String?,
    /** `IS_SWITCH_INSTANCE_LOGIN_ENABLED`. */
    val isSwitchInstanceLoginEnabled: Boolean,
    /** Theme `LOGO_URL`. */
    val logoUrl: String?,
    /** Theme `HEADER_BACKGROUND_URL`. */
    val headerBackgroundUrl: String?,
    /** Theme `LIGHT`/`DARK` color maps (kept as raw string maps). */
    val themeColors: InstanceThemeColors?,
    /** `PLATFORM_NAME` (fallback: localized instance name). */
    val platformName: String,
    /** `true` unless theme `ROUNDED_CORNERS_STYLE` is explicitly `false`. */
    val isRoundedCorners: Boolean,
    /** Theme `BUTTON_CORNERS_RADIUS`. */
    val buttonCornersRadius: Double,
    /** Deep copy of the raw entry exactly as it appears in the catalog. */
    val config: JsonObject,
) {

    companion object {
        const val KEY = "KEY"
        const val NAME = "NAME"
        const val INSTANCE_NAME = "INSTANCE_NAME"
        const val COLOR = "COLOR"
        const val API_HOST_URL = "API_HOST_URL"
        const val SSO_URL = "SSO_URL"
        const val SSO_FINISHED_URL = "SSO_FINISHED_URL"
        const val SSO_URL_SUCCESSFUL_LOGIN = "SSO_URL_SUCCESSFUL_LOGIN"
        const val ENVIRONMENT_DISPLAY_NAME = "ENVIRONMENT_DISPLAY_NAME"
        const val OAUTH_CLIENT_ID = "OAUTH_CLIENT_ID"
        const val IS_SWITCH_INSTANCE_LOGIN_ENABLED = "IS_SWITCH_INSTANCE_LOGIN_ENABLED"
        const val THEME = "THEME"
        const val PLATFORM_NAME = "PLATFORM_NAME"

        // Theme sub-fields
        const val THEME_LOGO_URL = "LOGO_URL"
        const val THEME_HEADER_BACKGROUND_URL = "HEADER_BACKGROUND_URL"
        const val THEME_BUTTON_CORNERS_RADIUS = "BUTTON_CORNERS_RADIUS"
        const val THEME_ROUNDED_CORNERS_STYLE = "ROUNDED_CORNERS_STYLE"
        const val THEME_LIGHT = "LIGHT"
        const val THEME_DARK = "DARK"

        private const val DEFAULT_COLOR = "#007AFF"
        private const val DEFAULT_BUTTON_CORNERS_RADIUS = 8.0
        private const val DEFAULT_LANGUAGE = "en"

        /**
         * Build an [Instance] from one raw catalog JSON entry.
         *
         * Returns `null` if the entry is not a usable instance (missing/invalid
         * `NAME`, missing/relative `API_HOST_URL`, or missing `OAUTH_CLIENT_ID`).
         * A missing/blank `KEY` is filled in from the slugified `NAME`.
         *
         * @param json A single catalog instance entry.
         * @param languageCode The language code used to pick `INSTANCE_NAME`.
         */
        fun fromJson(json: JsonObject, languageCode: String = Locale.getDefault().language): Instance? {
            // The three required fields are checked before anything else, so an entry missing any
            // of them yields null and is never partly built.
            val name = json.string(NAME)?.takeIf { it.isNotBlank() } ?: return null
            val apiHostUrl = json.string(API_HOST_URL)?.takeIf { it.isAbsoluteUrl() } ?: return null
            val oAuthClientId = json.string(OAUTH_CLIENT_ID)?.takeIf { it.isNotBlank() } ?: return null
            // A name made only of characters outside a-z and 0-9 after folding, such as one in a
            // non-Latin script, slugifies to an empty key.
            val key = json.string(KEY)?.takeIf { it.isNotBlank() } ?: slugify(name)

            val localizedNames = json.stringMap(INSTANCE_NAME)
            // Matched exactly against the map keys, so a code like "pt" does not pick up a "pt-BR"
            // entry.
            val instanceName = localizedNames[languageCode]
                ?: localizedNames[DEFAULT_LANGUAGE]
                ?: name

            val theme = json.obj(THEME)
            // Built whenever THEME is present, even if it has neither LIGHT nor DARK.
            val themeColors = theme?.let {
                InstanceThemeColors(
                    light = it.stringMap(THEME_LIGHT),
                    dark = it.stringMap(THEME_DARK),
                )
            }

            // Without THEME, logo and header stay null, corners stay rounded and the radius is
            // 8.0.
            return Instance(
                key = key,
                name = name,
                instanceName = instanceName,
                color = json.nonBlankString(COLOR) ?: DEFAULT_COLOR,
                oAuthClientId = oAuthClientId,
                apiHostUrl = apiHostUrl,
                ssoUrl = json.nonBlankString(SSO_URL),
                ssoFinishedUrl = json.nonBlankString(SSO_FINISHED_URL)
                    ?: json.nonBlankString(SSO_URL_SUCCESSFUL_LOGIN),
                environmentDisplayName = json.nonBlankString(ENVIRONMENT_DISPLAY_NAME),
                isSwitchInstanceLoginEnabled = json.boolean(IS_SWITCH_INSTANCE_LOGIN_ENABLED) ?: false,
                logoUrl = theme?.nonBlankString(THEME_LOGO_URL),
                headerBackgroundUrl = theme?.nonBlankString(THEME_HEADER_BACKGROUND_URL),
                themeColors = themeColors,
                platformName = json.nonBlankString(PLATFORM_NAME) ?: instanceName,
                // Rounded corners are the default; only an explicit `ROUNDED_CORNERS_STYLE == false`
                // inside `THEME` turns them off.
                isRoundedCorners = !(theme != null && theme.boolean(THEME_ROUNDED_CORNERS_STYLE) == false),
                buttonCornersRadius = theme?.double(THEME_BUTTON_CORNERS_RADIUS) ?: DEFAULT_BUTTON_CORNERS_RADIUS,
                config = json.deepCopy(),
            )
        }

        /**
         * Derive a stable slug key from a name, used when the catalog entry has no `KEY`.
         *
         * The name is lowercased, diacritics are folded (`"Université"` -> `"universite"`),
         * and every run of characters outside `[a-z0-9]` becomes a single `-`, trimmed at both ends.
         */
        internal fun slugify(name: String): String {
            // Locale.ROOT keeps the result independent of the device locale. Lowercasing happens
            // before NFD, so the folded letters land in a-z. Example: " Open edX: Demo! " ->
            // "open-edx-demo".
            val lowercase = name.lowercase(Locale.ROOT)
            val decomposed = Normalizer.normalize(lowercase, Normalizer.Form.NFD)
            // Drop combining diacritical marks (Unicode category Mn).
            val withoutMarks = decomposed.replace(Regex("\\p{Mn}+"), "")
            // Replace any run of non `[a-z0-9]` (incl. leftover non-ASCII) with "-".
            return withoutMarks.replace(Regex("[^a-z0-9]+"), "-").trim('-')
        }

        /**
         * Both a scheme and a host are required: a path like "/api" has no scheme, and "mailto:x"
         * has no host. Unparsable text gives false instead of throwing.
         */
        private fun String.isAbsoluteUrl(): Boolean = try {
            val uri = URI(this)
            !uri.scheme.isNullOrEmpty() && !uri.host.isNullOrEmpty()
        } catch (e: Exception) {
            false
        }
    }
}

/**
 * Returns the element at [key] if it is a JSON primitive, or `null` if absent, JSON `null`,
 * or not a primitive.
 */
internal fun JsonObject.primitive(key: String): JsonElement? =
    get(key)?.takeIf { it.isJsonPrimitive }

/** Returns [key] as a string, or `null` if absent, JSON `null`, or not a JSON string. */
internal fun JsonObject.string(key: String): String? = primitive(key)?.let { element ->
    if (element.asJsonPrimitive.isString) element.asString else null
}

/** Like [string], but also maps a blank (empty or whitespace-only) string to `null`. */
internal fun JsonObject.nonBlankString(key: String): String? = string(key)?.ifBlank { null }

/** Returns [key] as a boolean, or `null` if absent, JSON `null`, or not a JSON boolean. */
internal fun JsonObject.boolean(key: String): Boolean? = primitive(key)?.let { element ->
    if (element.asJsonPrimitive.isBoolean) element.asBoolean else null
}

/** Returns [key] as a double, or `null` if absent, JSON `null`, or not a JSON number. */
internal fun JsonObject.double(key: String): Double? = primitive(key)?.let { element ->
    if (element.asJsonPrimitive.isNumber) element.asDouble else null
}

/** Returns [key] as a JSON object, or `null` if absent, JSON `null`, or not an object. */
internal fun JsonObject.obj(key: String): JsonObject? = get(key)?.let { element ->
    if (element.isJsonObject) element.asJsonObject else null
}

/**
 * Flattens a JSON object of `key: value` string entries into an ordered map (insertion order),
 * keeping only primitive string values.
 * Returns an empty map when the object is absent or has no string entries.
 */
internal fun JsonObject.stringMap(key: String): Map<String, String> {
    // A missing key, JSON null, or a non-object value all give an empty map.
    val nested = obj(key) ?: return emptyMap()
    // The map keeps the JSON object's entry order.
    return buildMap {
        for ((k, v) in nested.entrySet()) {
            // Non-string values are dropped rather than converted. For example,
            // {"a":"x","b":1,"c":null} gives {a=x}.
            if (v.isJsonPrimitive && v.asJsonPrimitive.isString) {
                put(k, v.asString)
            }
        }
    }
}
