/*
 * Refreshes every snapshot row concurrently, one async job per row in the caller's scope; awaitAll
 * keeps row order, and a null snapshot throws.
 */
package com.cymedor.android

import com.google.gson.JsonObject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

internal suspend fun WorkspaceViewModel.refreshRows(
    scope: CoroutineScope,
    snapshot: JsonObject?,
    target: Destination,
    scopeTeam: String
): List<JsonObject> = rows(snapshot!!)
    .map { row -> scope.async { refreshMaterialEntry(row, target, scopeTeam) } }
    .awaitAll()
