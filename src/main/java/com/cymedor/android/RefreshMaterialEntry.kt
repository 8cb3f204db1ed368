/*
 * Re-fetches a material's detail from the server only while its task status is pending, processing
 * or unknown; any other status returns the entry unchanged.
 */
package com.cymedor.android

import com.google.gson.JsonObject

internal suspend fun WorkspaceViewModel.refreshMaterialEntry(
    entry: JsonObject,
    target: Destination,
    scopeTeam: String
): JsonObject {
    if (text(materialTask(entry), "status") !in listOf("pending", "processing", "unknown")) return entry
    return call(
        "workspace/materials/detail",
        query = mapOf("materialId" to text(entry, "id")),
        destination = target,
        team = scopeTeam
    )
}
