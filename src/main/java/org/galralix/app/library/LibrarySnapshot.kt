/*
 * Decodes a JSON library snapshot into an immutable model and answers lookups over it. parse reads
 * the text through Gson into private raw classes whose list fields may be absent, replaces each
 * missing list with an empty one, and converts each guide's raw block objects into typed blocks
 * through LibraryBlock.from. The guide, asset and sectionPath lookups scan the parsed lists
 * linearly.
 */
package org.galralix.app.library

import com.google.gson.FieldNamingPolicy
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject

/** Whole snapshot: topics, nested sections, guides (with typed blocks) and assets. */
data class LibrarySnapshot(
    val schema: Int,
    val revision: String,
    val topics: List<LibraryTopic>,
    val sections: List<LibrarySection>,
    val guides: List<LibraryGuide>,
    val assets: List<LibraryAsset>
) {
    companion object {
        const val SUPPORTED_SCHEMA = 1

        /**
         * Snake-case naming maps JSON keys such as level_label and read_minutes onto the
         * camel-case properties.
         */
        val gson: Gson = GsonBuilder()
            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
            .create()

        fun parse(json: String): LibrarySnapshot {
            val raw = gson.fromJson(json, RawSnapshot::class.java)
            // Guides are the only part needing a second pass, because their blocks arrive as
            // untyped JSON objects.
            val guides = (raw.guides ?: emptyList()).map { rawGuide ->
                LibraryGuide(
                    id = rawGuide.id,
                    slug = rawGuide.slug,
                    title = rawGuide.title,
                    summary = rawGuide.summary,
                    topic = rawGuide.topic,
                    levelLabel = rawGuide.levelLabel,
                    readMinutes = rawGuide.readMinutes,
                    cover = rawGuide.cover,
                    section = rawGuide.section,
                    updatedAt = rawGuide.updatedAt,
                    blocks = (rawGuide.blocks ?: emptyList()).map { LibraryBlock.from(it) }
                )
            }
            return LibrarySnapshot(
                schema = raw.schema,
                revision = raw.revision,
                topics = raw.topics ?: emptyList(),
                sections = raw.sections ?: emptyList(),
                guides = guides,
                assets = raw.assets ?: emptyList()
            )
        }
    }

    /**
     * With duplicate ids, the first guide in list order wins; an unknown id gives null.
     */
    fun guide(id: Int): LibraryGuide? = guides.firstOrNull { it.id == id }

    fun asset(id: String): LibraryAsset? = assets.firstOrNull { it.id == id }

    /** Section breadcrumb (root → leaf) for a guide's section; empty if unknown. */
    fun sectionPath(sectionId: Int?): List<String> {
        val path = mutableListOf<String>()
        // A null or unmatched id leaves current null, so the result is an empty list.
        var current = sections.firstOrNull { it.id == sectionId }
        while (current != null) {
            // Inserting at the front while climbing toward the root yields root-first order:
            // section 3 "Basics" with parent 1 "Guides" gives ["Guides", "Basics"].
            path.add(0, current.title)
            // A section without a parent matches nothing here, which ends the walk.
            current = sections.firstOrNull { it.id == current!!.parent }
        }
        return path
    }

    private data class RawSnapshot(
        val schema: Int,
        val revision: String,
        val topics: List<LibraryTopic>?,
        val sections: List<LibrarySection>?,
        val guides: List<RawGuide>?,
        val assets: List<LibraryAsset>?
    )

    private data class RawGuide(
        val id: Int,
        val slug: String,
        val title: String,
        val summary: String,
        val topic: String,
        val levelLabel: String,
        val readMinutes: Int,
        val cover: String,
        val section: Int?,
        val updatedAt: String?,
        val blocks: List<JsonObject>?
    )
}
