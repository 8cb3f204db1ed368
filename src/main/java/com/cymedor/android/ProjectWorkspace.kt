/*
 * Renders a project's workspace: a header with the project title, an episode count and ratio line,
 * and a four-tab strip, above a scrolling episode list. ProjectWorkspace draws the header with the
 * PROJECT tab selected, passes tab taps out through onTab and episode picks through onEpisode.
 * Neither function holds state, so the caller must switch screens when a tab is tapped.
 */
package com.cymedor.android

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.google.gson.JsonObject

@Composable
fun ProjectHeader(project: JsonObject, selected: Screen, onTab: (Screen) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        Text(text(project, "name").ifBlank { "项目工作台" }, style = MaterialTheme.typography.titleLarge, maxLines = 2, overflow = TextOverflow.Ellipsis)
        // The count is always shown, while a blank ratio becomes null and filterNotNull drops it.
        // For example, 3 episodes with ratio "16:9" gives "3 集 · 16:9", and 3 episodes with no
        // ratio gives just "3 集".
        Text(listOf("${rows(obj(project, "episodeList")).size} 集", text(project, "ratio").ifBlank { null }).filterNotNull().joinToString(" · "), color = muted, style = MaterialTheme.typography.bodyMedium)
        Row(
            Modifier.fillMaxWidth().background(panel, RoundedCornerShape(10.dp)).padding(4.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Each tab has weight 1f, so the four share the row width equally. The tab equal to
            // selected gets the border fill and brand-coloured semibold text.
            listOf(Screen.PROJECT to "剧集", Screen.GLOBAL to "设定", Screen.MATERIALS to "素材", Screen.PLAYER to "播放").forEach { (screen, label) ->
                Surface(onClick = { onTab(screen) }, modifier = Modifier.weight(1f), shape = RoundedCornerShape(7.dp), color = if (selected == screen) border else panel) {
                    // Each tab is at least 44dp tall even if its label is short.
                    Box(Modifier.heightIn(min = 44.dp).padding(vertical = 12.dp), contentAlignment = Alignment.Center) {
                        Text(label, color = if (selected == screen) brand else muted, fontWeight = if (selected == screen) FontWeight.SemiBold else FontWeight.Normal)
                    }
                }
            }
        }
    }
}

@Composable fun ProjectWorkspace(project: JsonObject, busy: Boolean, onTab: (Screen) -> Unit, onEpisode: (String) -> Unit) {
    val episodes = rows(obj(project, "episodeList"))
    Column(Modifier.fillMaxSize()) {
        Box(Modifier.padding(horizontal = 20.dp, vertical = 12.dp), contentAlignment = Alignment.TopStart) { ProjectHeader(project, Screen.PROJECT, onTab) }
        Text("剧集制作", modifier = Modifier.padding(horizontal = 20.dp, vertical = 12.dp), style = MaterialTheme.typography.titleMedium)
        // With weight(1f) the list takes only the height left below the header and title, so it
        // scrolls while they stay fixed.
        LazyColumn(contentPadding = PaddingValues(start = 20.dp, end = 20.dp, bottom = 20.dp), verticalArrangement = Arrangement.spacedBy(10.dp), modifier = Modifier.weight(1f)) {
            // An empty list shows one placeholder item in place of episode rows, and that item
            // gets busy and onTab.
            if (episodes.isEmpty()) item { EmptyEpisodeList(busy, onTab) }
            // Each row is keyed by its episode's "id" text, and LazyColumn requires these keys to
            // be unique across the list.
            // The row hands back the whole episode; only its id goes on to onEpisode.
            items(episodes.size, key = { text(episodes[it], "id") }) { index -> ProjectWorkspaceEpisodeItem(episodes, busy) { onEpisode(text(it, "id")) }.invoke(this, index) }
        }
    }
}

/**
 * Stands in for the list when the project has no episodes yet and points to 设定, where the script
 * is uploaded and analysed.
 */
@Composable
private fun EmptyEpisodeList(busy: Boolean, onTab: (Screen) -> Unit) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        EmptyState("暂无剧集", "请先在设定中上传并解析剧本")
        ActionButton("前往设定", enabled = !busy, onClick = { onTab(Screen.GLOBAL) })
    }
}
