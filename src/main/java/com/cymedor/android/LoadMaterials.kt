/*
 * Pages through workspace materials via loadReferenceMaterials, adding page and pageSize to the
 * episode query for each GET.
 */
package com.cymedor.android

import com.google.gson.JsonObject

internal suspend fun WorkspaceViewModel.loadMaterials(
    target: Destination,
    episodeQuery: Map<String, String>
): JsonObject = loadReferenceMaterials { page, pageSize ->
    loadGet(target, "workspace/materials", episodeQuery + mapOf("page" to page.toString(), "pageSize" to pageSize.toString()))
}
