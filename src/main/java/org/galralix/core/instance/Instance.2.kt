package org.galralix.core.instance

import com.google.gson.JsonElement
import com.google.gson.JsonObject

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
