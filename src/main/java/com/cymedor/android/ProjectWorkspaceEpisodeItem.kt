/*
 * Renders one episode from the list as a clickable rounded card, passing the tapped episode's
 * JsonObject to onEpisode and disabling clicks while busy.
 */
package com.cymedor.android

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.google.gson.JsonObject

class ProjectWorkspaceEpisodeItem(
    private val items: List<JsonObject>,
    private val busy: Boolean,
    private val onEpisode: (JsonObject) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must lie within items, or this lookup throws IndexOutOfBoundsException.
        val episode = items[index]
        // The click lambda is remembered with onEpisode and episode as keys, so it is rebuilt only
        // when either changes.
        Surface(
            modifier = Modifier.fillMaxWidth(),
            enabled = !busy,
            shape = RoundedCornerShape(12.dp),
            color = Panel,
            border = BorderStroke(1.dp, Border),
            onClick = remember(onEpisode, episode) { { onEpisode(episode) } },
            content = ProjectWorkspaceEpisodeContent(episode),
        )
    }
}

/**
 * The card's body: the episode's number and title, its status badge, and whether its final video
 * has been uploaded (a non-blank videoUrl).
 */
private fun ProjectWorkspaceEpisodeContent(episode: JsonObject): @Composable () -> Unit = {
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("第 ${text(episode, "index")} 集 · ${text(episode, "title")}", style = MaterialTheme.typography.titleMedium, maxLines = 2, overflow = TextOverflow.Ellipsis)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            StatusBadge(text(episode, "status"))
            Text(if (text(episode, "videoUrl").isBlank()) "暂未上传成片" else "已上传成片", color = Muted, style = MaterialTheme.typography.bodySmall)
        }
    }
}
