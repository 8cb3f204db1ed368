/*
 * Finds the storyboard after the current one in an episode, skipping boards without an id.
 */
package com.cymedor.android

import com.google.gson.JsonObject

internal fun nextStoryboardInEpisode(boards: List<JsonObject>, currentId: String): JsonObject? {
    val ordered = boards.filter { text(it, "id").isNotBlank() }
        .sortedBy { text(it, "index").toIntOrNull() ?: Int.MAX_VALUE }
    val currentIndex = ordered.indexOfFirst { text(it, "id") == currentId }
    require(currentIndex >= 0) { "当前分镜不在本集列表中，请返回剧集刷新后重试" }
    return ordered.getOrNull(currentIndex + 1)
}
