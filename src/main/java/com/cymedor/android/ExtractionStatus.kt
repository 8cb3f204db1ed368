/*
 * Upgrades an extraction record whose status is unknown once the fetched data holds storyboards.
 * It returns a changed copy, or the same record when nothing applies.
 */
package com.cymedor.android

import com.google.gson.JsonObject

fun reconcileStoryboardExtraction(record: JsonObject, data: JsonObject): JsonObject {
    if (
        text(record, "status") != "unknown" ||
        text(data, "storyboardsError").isNotBlank() ||
        !data.has("storyboards")
    ) return record
    val storyboards = rows(obj(data, "storyboards"))
    if (storyboards.isEmpty()) return record
    val before = record.getAsJsonArray("beforeStoryboardIds")?.map { it.asString }?.toHashSet()
    // Completed only when a storyboard id shows up that was not there before the extraction.
    val changed = before != null && storyboards.any {
        text(it, "id").isNotBlank() && text(it, "id") !in before
    }
    // With a snapshot and no new id, the record is returned unchanged. Without a snapshot, any
    // non-empty list gives results_available. For example, a snapshot of {a,b} with fetched ids
    // {a,c} gives completed.
    if (!changed && before != null) return record
    // The deepCopy leaves the caller's record unmodified.
    return record.deepCopy().apply {
        addProperty("status", if (changed) "completed" else "results_available")
        remove("error")
    }
}
