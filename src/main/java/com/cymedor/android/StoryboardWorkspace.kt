/*
 * Renders a storyboard work screen from a Gson JsonObject. An empty object gives a load-failure
 * state with a retry button. Otherwise the screen has a header with two tabs, a scrolling list and
 * a fixed bottom action bar. The selected tab and the content flag survive recreation through
 * rememberSaveable. Every user action goes out through callbacks, and busy disables them.
 * Generation state from the data, together with generationPending and generationSubmitted, decides
 * the main button's label and enabled state and whether the next-storyboard control appears.
 */
package com.cymedor.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.PlayArrow
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.google.gson.JsonObject

@Composable
fun StoryboardWorkspace(
    data: JsonObject,
    selectedMaterialCount: Int,
    busy: Boolean,
    onReferences: () -> Unit,
    onGenerate: () -> Unit,
    onPlay: (String) -> Unit,
    onUse: (String) -> Unit,
    generationPending: Boolean = false,
    emptyMessage: String? = null,
    onRetry: () -> Unit = {},
    generationSubmitted: Boolean = false,
    isLastStoryboard: Boolean = false,
    onNext: (() -> Unit)? = null
) {
    // An empty object returns here, before the saveable tab state is created, so only onRetry can
    // be triggered.
    if (data.size() == 0) {
        Column(Modifier.fillMaxSize().padding(20.dp)) {
            EmptyState("分镜加载失败", emptyMessage ?: "暂时无法获取分镜，请重试")
            ActionButton("重新加载", enabled = !busy, onClick = onRetry)
        }
        return
    }
    // The values "create" and "versions" must match the keys passed to NativeTabs and the check
    // that picks the list content.
    var tab by rememberSaveable { mutableStateOf("create") }
    var contentOpen by rememberSaveable { mutableStateOf(false) }
    val playable = playableVideoVersion(data)
    val versions = rows(data, "versions")
    Column(Modifier.fillMaxSize()) {
        Column(Modifier.padding(horizontal = 20.dp, vertical = 12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // padStart makes the index at least two characters, so "3" shows as "03" and "12"
            // stays "12".
            Text("分镜 ${text(data, "index").padStart(2, '0')}", style = MaterialTheme.typography.titleLarge)
            NativeTabs(listOf("create" to "制作", "versions" to "版本记录 · ${versions.size}"), tab) { tab = it }
        }
        LazyColumn(Modifier.weight(1f), contentPadding = PaddingValues(start = 20.dp, top = 4.dp, end = 20.dp, bottom = 20.dp), verticalArrangement = Arrangement.spacedBy(20.dp)) {
            // The banner appears on both tabs when either error field is non-blank, and it gets
            // onRetry as well.
            if (text(data, "availableMaterialsError").isNotBlank() || text(data, "modelsError").isNotBlank()) item { ErrorBanner(data, busy, onRetry) }
            if (tab == "create") {
                item { CreatePanel(playable, busy, onPlay) }
                item { ContentPanel(data, contentOpen) }
                item { ReferencesPanel(busy, onReferences, selectedMaterialCount) }
            } else {
                if (versions.isEmpty()) item { EmptyState("暂无版本", "点击“生成分镜视频”产生首个版本") }
                // The version id is the LazyColumn key, so ids must be unique within versions.
                // Each row's use action passes that same id to onUse.
                itemsIndexed(versions, key = { _, version -> text(version, "id") }) { _, version -> VersionItem(version, data, busy, onPlay) { onUse(text(version, "id")) } }
            }
        }
        Surface(color = canvas, shadowElevation = 4.dp) {
            Column(Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // In-progress wins over the other labels, then an empty version list, then "new
                // version". For example, with no versions, nothing pending, not busy and two
                // models, the button reads "生成分镜视频" and is enabled.
                ActionButton(if (generationInProgress(data) || generationPending) "视频生成中" else if (versions.isEmpty()) "生成分镜视频" else "生成新版本", Icons.Outlined.AutoAwesome, enabled = !busy && !generationInProgress(data) && !generationPending && rows(obj(data, "models")).isNotEmpty(), modifier = Modifier.fillMaxWidth(), onClick = onGenerate)
                // Moving on is offered once a video version exists or is being produced
                val canNavigateAfterGenerate = generationSubmitted || generationInProgress(data) || versions.any { text(it, "type") == "video" && text(it, "status") in listOf("pending", "processing", "completed") }
                // A null onNext hides this control entirely. On the last storyboard, a notice
                // replaces the button.
                if (onNext != null && canNavigateAfterGenerate) {
                    if (isLastStoryboard) Text("已到本集最后一个分镜", color = muted, style = MaterialTheme.typography.bodySmall) else OutlinedButton(onClick = onNext, enabled = !busy, modifier = Modifier.fillMaxWidth()) { Text("下一分镜") }
                }
                // This hint explains the disabled generate button when the models list is empty.
                if (rows(obj(data, "models")).isEmpty()) Text("暂无可用模型，请刷新后重试", color = muted, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

/** The failed parts of the load (reference materials, video models) with a retry, off while busy. */
@Composable
private fun ErrorBanner(data: JsonObject, busy: Boolean, onRetry: () -> Unit) {
    SurfaceCard {
        if (text(data, "availableMaterialsError").isNotBlank()) Text("参考素材加载失败：${text(data, "availableMaterialsError")}", color = MaterialTheme.colorScheme.error)
        if (text(data, "modelsError").isNotBlank()) Text("视频模型加载失败：${text(data, "modelsError")}", color = MaterialTheme.colorScheme.error)
        SecondaryButton("重新加载", enabled = !busy, onClick = onRetry)
    }
}

/**
 * The playable version's video inline, or the placeholder picture while there is none; the play
 * button hands that video's URL to onPlay, which opens it full screen.
 */
@Composable
private fun CreatePanel(playable: JsonObject, busy: Boolean, onPlay: (String) -> Unit) {
    val url = text(playable, "videoUrl")
    SurfaceCard {
        Text("分镜视频", style = MaterialTheme.typography.titleMedium)
        if (url.isBlank()) {
            Thumbnail("", "分镜视频占位图")
            Text("尚未生成可播放的分镜视频", color = muted, style = MaterialTheme.typography.bodySmall)
        } else {
            NativePlayer(url)
            ActionButton("全屏播放", Icons.Outlined.PlayArrow, enabled = !busy, modifier = Modifier.fillMaxWidth()) { onPlay(url) }
        }
    }
}

/**
 * The storyboard's script text, the reference for its video. Closed, it is cut to four lines;
 * nothing in StoryboardWorkspace opens it yet.
 */
@Composable
private fun ContentPanel(data: JsonObject, contentOpen: Boolean) {
    SurfaceCard {
        Text("分镜内容", style = MaterialTheme.typography.titleMedium)
        Text(text(data, "content").ifBlank { "暂无分镜内容" }, color = muted, maxLines = if (contentOpen) Int.MAX_VALUE else 4, overflow = TextOverflow.Ellipsis)
    }
}

/** How many project materials are chosen as references, and the button to the picker. */
@Composable
private fun ReferencesPanel(busy: Boolean, onReferences: () -> Unit, selectedMaterialCount: Int) {
    SurfaceCard {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("参考素材", style = MaterialTheme.typography.titleMedium)
                Text(if (selectedMaterialCount == 0) "未选择项目素材" else "已选 $selectedMaterialCount 项项目素材", color = muted, style = MaterialTheme.typography.bodySmall)
            }
            SecondaryButton("选择素材", enabled = !busy, onClick = onReferences)
        }
    }
}

/**
 * One version: its number in the list, status, prompt and a failure's error. A playable video
 * (the test playableVideoVersion uses) can be played, and 使用 makes it the main one; the version
 * playableVideoVersion picks is the one in use, marked and without 使用.
 */
@Composable
private fun VersionItem(version: JsonObject, data: JsonObject, busy: Boolean, onPlay: (String) -> Unit, onUse: () -> Unit) {
    val url = text(version, "videoUrl")
    val status = text(version, "status")
    val playable = url.isNotBlank() && text(version, "type") != "image" && status !in listOf("pending", "processing", "failed")
    val current = playable && text(version, "id") == text(playableVideoVersion(data), "id")
    SurfaceCard {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("版本 ${rows(data, "versions").indexOfFirst { text(it, "id") == text(version, "id") } + 1}", Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
            if (current) Text("当前使用", color = brand, style = MaterialTheme.typography.bodySmall)
            StatusBadge(status)
        }
        if (text(version, "createdAt").isNotBlank()) Text(text(version, "createdAt"), color = muted, style = MaterialTheme.typography.bodySmall)
        if (text(version, "prompt").isNotBlank()) Text(text(version, "prompt"), color = muted, maxLines = 3, overflow = TextOverflow.Ellipsis)
        if (status == "failed" && text(version, "error").isNotBlank()) Text(text(version, "error"), color = MaterialTheme.colorScheme.error)
        if (playable) Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            ActionButton("播放", Icons.Outlined.PlayArrow, enabled = !busy) { onPlay(url) }
            if (!current) SecondaryButton("使用", enabled = !busy, onClick = onUse)
        }
    }
}
