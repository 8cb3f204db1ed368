/*
 * The Projects tab: the chosen space's projects as cards (name, ratio, episode count) under the
 * page title and a 新建项目 button. Without a space it points to the space list instead. It holds
 * no state; the create form, the space list and the opened project are the caller's.
 */
package com.cymedor.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.BorderStroke
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.google.gson.JsonObject

@Composable
fun ProjectBrowser(
    title: String,
    spaceName: String,
    projects: List<JsonObject>,
    hasSpace: Boolean,
    busy: Boolean,
    onCreate: () -> Unit,
    onSpace: () -> Unit,
    onOpen: (String) -> Unit,
) {
    Column(Modifier.fillMaxSize()) {
        Column(Modifier.padding(horizontal = 20.dp, vertical = 12.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            PageTitle(title, spaceName)
            // Projects belong to a space, so creating one waits until a space is chosen.
            if (hasSpace) ActionButton("新建项目", Icons.Outlined.Add, enabled = !busy, modifier = Modifier.fillMaxWidth(), onClick = onCreate)
        }
        LazyColumn(Modifier.weight(1f), contentPadding = PaddingValues(start = 20.dp, end = 20.dp, bottom = 20.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            if (!hasSpace) {
                item {
                    Column {
                        EmptyState("尚未选择工作空间", "选择工作空间后查看其中的项目")
                        ActionButton("选择空间", modifier = Modifier.fillMaxWidth(), onClick = onSpace)
                    }
                }
            } else if (projects.isEmpty()) {
                item { EmptyState("暂无项目", "点击「新建项目」开始创作") }
            } else {
                items(projects, key = { text(it, "id") }) { project ->
                    ProjectCard(project, busy) { onOpen(text(project, "id")) }
                }
            }
        }
    }
}

/** One project: its name, then its ratio and episode count, the ratio left out when blank. */
@Composable
private fun ProjectCard(project: JsonObject, busy: Boolean, open: () -> Unit) {
    Surface(open, Modifier.fillMaxWidth(), enabled = !busy, shape = RoundedCornerShape(12.dp), color = panel, border = BorderStroke(1.dp, border)) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(text(project, "name"), style = MaterialTheme.typography.titleMedium, maxLines = 2, overflow = TextOverflow.Ellipsis)
            // A missing count reads as 0 episodes.
            val count = text(project, "episodeCount").ifBlank { "0" }
            Text(listOfNotNull(text(project, "ratio").ifBlank { null }, "$count 集").joinToString(" · "), color = muted, style = MaterialTheme.typography.bodyMedium)
        }
    }
}
