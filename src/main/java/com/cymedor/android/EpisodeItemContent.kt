/*
 * Renders one storyboard card in a lazy list. The item at index is cast to a JsonObject, and the
 * card shows its number, its content clipped to five lines and the status of its nested video. The
 * play button writes the video URL into the shared preview state, and the production button passes
 * the storyboard id to onStoryboard.
 */
package com.cymedor.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.google.gson.JsonObject

internal class EpisodeItemContent(
    private val items: List<JsonObject>,
    private val busy: Boolean,
    private val onStoryboard: (String) -> Unit,
    private val preview: MutableState<String>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) = with(scope) {
        val board = items[index]
        SurfaceCard {
            Text("分镜 ${text(board, "index")}", style = MaterialTheme.typography.titleMedium)
            val content = text(board, "content")
            Text(content, color = muted, maxLines = 5, overflow = TextOverflow.Ellipsis)
            StatusBadge(text(obj(board, "video"), "status"))
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                if (text(obj(board, "video"), "videoUrl").isNotBlank()) {
                    // This button is shown only when the nested video URL is not blank. The click
                    // only sets preview.value and leaves playback to whatever code observes that
                    // state.
                    ActionButton("播放分镜", enabled = !busy, onClick = { preview.value = text(obj(board, "video"), "videoUrl") })
                }
                // Both buttons are disabled while busy is true, so neither action can start during
                // other work.
                SecondaryButton("进入制作", enabled = !busy, onClick = { onStoryboard(text(board, "id")) })
            }
        }
    }
}
