/*
 * Renders a lazy-list card for the finished episode video. It plays the URL from data when that
 * text is not blank and otherwise shows an empty state. An upload button reports the fixed action
 * "upload" through onAction.
 */
package com.cymedor.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.google.gson.JsonObject

internal class VideoItemContent(
    private val data: JsonObject,
    private val busy: Boolean,
    private val onAction: (String) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) = with(scope) {
        SurfaceCard {
            Text("最终成片", style = MaterialTheme.typography.titleMedium)
            if (text(data, "videoUrl").isNotBlank()) NativePlayer(text(data, "videoUrl"))
            else EmptyState("成片待上传", "完成剪辑后上传本集视频。")
            // The button is disabled while busy is true. onAction receives only the action name,
            // so what an upload does is left to the caller.
            ActionButton("上传成片", enabled = !busy, onClick = { onAction("upload") })
        }
    }
}
