/*
 * Renders one episode from the list as a clickable rounded card, passing the tapped episode's
 * JsonObject to onEpisode and disabling clicks while busy.
 */
package com.cymedor.android

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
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
