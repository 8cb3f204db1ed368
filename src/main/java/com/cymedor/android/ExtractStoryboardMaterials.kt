/*
 * Asks the server for materials related to one storyboard, hands them to the caller only while
 * that storyboard is still shown, and keeps extractingReferences true for the whole call.
 */
package com.cymedor.android

import com.google.gson.JsonObject
import java.io.IOException
import java.io.InterruptedIOException

internal suspend fun WorkspaceViewModel.extractStoryboardMaterials(
    target: Destination,
    onLoaded: (JsonObject) -> Unit
) {
    // Both the episode and item ids must be non-blank; otherwise require throws
    // IllegalArgumentException before the flag is set.
    require(target.episode.isNotBlank() && target.item.isNotBlank()) {
        "缺少分镜信息，请刷新后重试"
    }
    extractingReferences = true
    try {
        try {
            val related = call(
                "workspace/storyboards/related-materials",
                query = mapOf(
                    "episodeId" to target.episode,
                    "storyboardId" to target.item
                ),
                destination = target
            )
            // Only hand the result over if the user is still on the same storyboard.
            if (destination == target) onLoaded(related)
            notice = "参考素材提取完成"
        } catch (failure: InterruptedIOException) {
            // A timeout does not mean the server stopped; report it as an unconfirmed result.
            throw IOException(
                "等待自动提取结果超时，尚未确认处理结果。服务端可能仍在处理，请勿连续重试；也可手动选择参考素材。",
                failure
            )
        }
    } finally {
        // Timeouts are rethrown as IOException, so this reset runs on success, on a timeout and on
        // any other failure.
        extractingReferences = false
    }
}
