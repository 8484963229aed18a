/*
 * Converts one JSON object into a typed content block for a library page. The companion's from
 * reads the "type" field and builds the matching data class. Every string field goes through str,
 * so a missing or JSON-null field becomes an empty string instead of an error. Rich text is read
 * by spans into lists of LibrarySpan, and any unrecognised type yields Unsupported rather than
 * throwing.
 */
package org.galralix.app.library

import com.google.gson.JsonElement
import com.google.gson.JsonObject

sealed interface LibraryBlock {

    data class Heading(
        val text: String,
    ) : LibraryBlock

    /**
     * Each inner list is one paragraph, made of its spans in order.
     */
    data class Paragraph(
        val paragraphs: List<List<LibrarySpan>>,
    ) : LibraryBlock

    data class ListBlock(
        val ordered: Boolean,
        val items: List<List<LibrarySpan>>,
    ) : LibraryBlock

    data class Image(
        val asset: String,
        val caption: String,
    ) : LibraryBlock

    /**
     * The poster is null when the field is missing, JSON null or empty.
     */
    data class Video(
        val asset: String,
        val poster: String?,
        val caption: String,
    ) : LibraryBlock

    data class File(
        val asset: String,
        val title: String,
        val description: String,
    ) : LibraryBlock

    /**
     * Each pair is label to value, in the order of the JSON array.
     */
    data class Specs(
        val items: List<Pair<String, String>>,
    ) : LibraryBlock

    /**
     * Each pair is title to text, in the order of the JSON array.
     */
    data class Steps(
        val items: List<Pair<String, String>>,
    ) : LibraryBlock

    data class Checklist(
        val items: List<String>,
    ) : LibraryBlock

    data class Callout(
        val kind: String,
        val title: String,
        val text: String,
    ) : LibraryBlock

    data class Unsupported(
        val type: String,
    ) : LibraryBlock

    companion object {
        fun from(json: JsonObject): LibraryBlock {
            // Read before the switch, but only the list, specs, steps and checklist branches use
            // it, so other block types need no "items" key.
            val items = json.getAsJsonArray("items")
            // A missing "type" reads as "" and falls through to Unsupported with an empty type.
            return when (json.str("type")) {
                "heading" -> Heading(json.str("text"))
                "paragraph" -> Paragraph(json.getAsJsonArray("paragraphs").map { it.spans() })
                "list" ->
                    ListBlock(
                        ordered = json.get("ordered")?.asBoolean == true,
                        items = items.map { it.spans() },
                    )
                "image" ->
                    Image(asset = json.str("asset"), caption = json.str("caption"))
                "video" ->
                    Video(
                        asset = json.str("asset"),
                        poster = json.str("poster").ifEmpty { null },
                        caption = json.str("caption"),
                    )
                "file" ->
                    File(
                        asset = json.str("asset"),
                        title = json.str("title"),
                        description = json.str("description"),
                    )
                "specs" ->
                    Specs(
                        items = items.map {
                            // Each specs item must be a JSON object; a missing label or value
                            // becomes "".
                            val obj = it.asJsonObject
                            obj.str("label") to obj.str("value")
                        },
                    )
                "steps" ->
                    Steps(
                        items = items.map {
                            val obj = it.asJsonObject
                            obj.str("title") to obj.str("text")
                        },
                    )
                "checklist" -> Checklist(items.map { it.asString })
                "callout" ->
                    Callout(
                        kind = json.str("kind"),
                        title = json.str("title"),
                        text = json.str("text"),
                    )
                else -> Unsupported(json.str("type"))
            }
        }

        /**
         * Expects an array of objects. "b" and "i" count as true only when present and true, an
         * empty or missing "h" becomes null, and "g" is null when absent or JSON null.
         */
        private fun JsonElement.spans(): List<LibrarySpan> =
            asJsonArray.map { el ->
                val o = el.asJsonObject
                LibrarySpan(
                    text = o.str("t"),
                    bold = o.get("b")?.asBoolean == true,
                    italic = o.get("i")?.asBoolean == true,
                    hex = o.str("h").ifEmpty { null },
                    grid = o.get("g")?.takeIf { !it.isJsonNull }?.asInt,
                )
            }

        /**
         * Non-primitive values still reach asString; only missing and JSON-null values fall back
         * to "".
         */
        private fun JsonObject.str(key: String): String = get(key)?.takeIf { !it.isJsonNull }?.asString
            ?: ""
    }
}
