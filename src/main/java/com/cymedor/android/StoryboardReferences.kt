/*
 * Builds a storyboard's image reference list and keeps the prompt's @-mentions in step with it.
 * Merges append images up to a cap and skip duplicates. associatedPrompt turns plain @name
 * mentions into @[id-label] tokens, and removeDroppedReferenceMentions later strips those tokens
 * by id prefix once that id leaves the list.
 */
package com.cymedor.android

import com.google.gson.JsonObject

/**
 * Returns null when the material's main version has no image url; the reference id is the version
 * id, not the material id.
 */
internal fun materialReference(material: JsonObject): JsonObject? {
    val version = mainVersion(material)
    if (text(version, "imageUrl").isBlank()) return null
    return json(
        "id" to text(version, "id"), "materialId" to text(material, "id"),
        "url" to text(version, "imageUrl"), "name" to text(material, "name"),
        "mediaType" to "image", "type" to text(material, "type"),
        "version" to text(material, "version")
    )
}

internal fun storyboardInitialReferences(data: JsonObject): List<JsonObject> {
    val materials = rows(obj(data, "availableMaterials"))
    val playableVideo = obj(data, "videoDraft").takeIf { it.size() > 0 } ?: playableVideoVersion(data)
    if (playableVideo.has("references")) {
        // Saved references take priority over the material selection; each is deep-copied, so
        // adding materialId leaves the source JSON untouched.
        return rows(playableVideo, "references").filter { text(it, "url").isNotBlank() }.map { reference ->
            reference.deepCopy().also { result ->
                // Saved references without a material id are matched to the material owning that version.
                if (text(result, "materialId").isBlank()) {
                    materials.firstOrNull { material ->
                        rows(material, "versions").any { text(it, "id") == text(reference, "id") }
                    }?.let { material ->
                        result.addProperty("materialId", text(material, "id"))
                    }
                }
            }
        }
    }
    val selected = when {
        playableVideo.has("materialIds") -> strings(playableVideo, "materialIds")
        else -> strings(data, "materialIds")
    }
    // The result follows availableMaterials order, not the id list, and materials without an image
    // drop out.
    return materials.filter { selected.contains(text(it, "id")) }.mapNotNull(::materialReference)
}

internal fun mergeAssociatedReferences(
    current: List<JsonObject>,
    incoming: List<JsonObject>,
    maxImages: Int
): List<JsonObject> {
    val result = current.toMutableList()
    // The cap counts only images, including those already in current, and ends the whole merge
    // once reached; with a cap of 3 and 3 existing images, nothing is added.
    incoming.filter { text(it, "url").isNotBlank() && text(it, "mediaType") == "image" }
        .forEach { candidate ->
            if (result.count { text(it, "mediaType") == "image" } >= maxImages) return result
            // A shared non-blank id or a shared url counts as a duplicate, since && binds tighter
            // than ||.
            val duplicate = result.any { old ->
                text(old, "id") == text(candidate, "id") && text(candidate, "id").isNotBlank() ||
                    text(old, "url") == text(candidate, "url")
            }
            if (!duplicate) result.add(candidate)
        }
    return result
}

internal fun associatedPrompt(content: String, references: List<JsonObject>): String =
    references.filter { text(it, "id").isNotBlank() && text(it, "name").isNotBlank() }
        // Longest labels first so shorter names don't replace part of a longer mention.
        .sortedByDescending { text(it, "name").length + text(it, "version").length }
        .fold(content) { result, reference ->
            val version = text(reference, "version")
            val visible = if (version.isBlank()) text(reference, "name") else "${text(reference, "name")}-$version"
            val display = if (version.isBlank()) text(reference, "name") else "${text(reference, "name")} - $version"
            // For name Hero, version 2 and id a1, @Hero-2 becomes @[a1-Hero - 2].
            result.replace("@$visible", "@[${text(reference, "id")}-$display]")
        }

internal fun replaceExtractedReferences(
    current: List<JsonObject>,
    incoming: List<JsonObject>,
    maxImages: Int
): List<JsonObject> {
    // Drops every entry that has a material id or an id, keeping only manual ones, before merging
    // the new images.
    val retained = current.filter { text(it, "materialId").isBlank() && text(it, "id").isBlank() }
    return mergeAssociatedReferences(retained, incoming, maxImages)
}

internal fun removeDroppedReferenceMentions(
    prompt: String,
    previous: List<JsonObject>,
    next: List<JsonObject>
): String {
    val nextIds = next.map { text(it, "id") }.toSet()
    val droppedIds = previous.map { text(it, "id") }.filter { it.isNotBlank() && it !in nextIds }.toSet()
    return prompt.replace(Regex("@\\[([^]\\r\\n]+)]")) { match ->
        val label = match.groupValues[1]
        // A label matches when it begins with a dropped id plus a hyphen; the next regex then
        // collapses every run of spaces or tabs in the prompt to one space.
        if (droppedIds.any { label.startsWith("$it-") }) "" else match.value
    }.replace(Regex("[ \t]{2,}"), " ")
}
