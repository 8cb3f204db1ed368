/*
 * Renders one episode from a JSON object as a header (title, a status badge and three tabs) above
 * a lazily built list whose items depend on the selected tab. Every user action goes out through
 * the callbacks. The only local state is the selected tab, which survives recreation, and a
 * preview value that shows a video dialog while it is non-null. An episode without an id gets an
 * empty state and a reload button instead of tab content.
 */
package com.cymedor.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.google.gson.JsonObject

@Composable
fun EpisodeWorkspace(
    data: JsonObject,
    loading: Boolean,
    error: String?,
    retry: () -> Unit,
    onStoryboard: (String) -> Unit,
    onAction: (String) -> Unit,
    summary: DownloadSummary = DownloadSummary()
) {
    // Set by a storyboard item's callback and cleared when the dialog is dismissed; plain
    // remember, so unlike the tab it is lost on recreation.
    var preview by remember { mutableStateOf<String?>(null) }
    preview?.let { VideoPreviewDialog(it, dismiss = { preview = null }) }
    // rememberSaveable keeps the selected tab key ("script", "boards" or "video") across
    // configuration changes, starting on "script".
    var tab by rememberSaveable { mutableStateOf("script") }
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top) {
        Column(
            Modifier.padding(horizontal = 20.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Text(
                text(data, "title").ifBlank { "剧集制作" },
                style = MaterialTheme.typography.titleLarge,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
            // The badge reads "completed" only when videoUrl is non-blank; an absent or blank
            // value gives "production".
            StatusBadge(if (text(data, "videoUrl").isNotBlank()) "completed" else "production")
            NativeTabs(
                listOf("script" to "剧本", "boards" to "分镜", "video" to "成片"),
                tab
            ) { tab = it }
        }

        // return@Column leaves only the outer Column lambda, so the header and tabs still show but
        // the list is skipped.
        if (text(data, "id").isBlank()) {
            EmptyState("剧集未加载", error ?: "请刷新后重试")
            SecondaryButton("重新加载", enabled = !loading, onClick = retry)
            return@Column
        }

        // key(tab) gives each tab its own composition, so switching tabs starts a fresh LazyColumn
        // instead of reusing the previous tab's list state.
        key(tab) {
            LazyColumn(
                Modifier.weight(1f),
                contentPadding = PaddingValues(20.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                when (tab) {
                    "script" -> {
                        item { with(ScriptCardItem(data, onAction, loading)) { Content() } }
                        item { with(MaterialsCardItem(loading, onAction)) { Content() } }
                    }
                    "boards" -> {
                        item { with(ActionRowItem(data, loading, onAction)) { Show() } }
                        item { with(ErrorItem(data, retry)) { Show() } }
                        // The summary appears only when at least one storyboard row exists.
                        if (rows(obj(data, "storyboards")).isNotEmpty()) {
                            item { with(DownloadCardItem(data, summary, loading, onAction)) { Show() } }
                        }
                        // The empty state needs both no rows and a blank storyboardsError; with an
                        // error present, neither this nor the summary is shown.
                        if (rows(obj(data, "storyboards")).isEmpty() &&
                            text(data, "storyboardsError").isBlank()
                        ) item { EmptyState("尚未提取分镜", "点击上方按钮让 Gemini 从剧本提取分镜。") }
                        // Each board's "id" is its lazy-list key, so ids must be unique across
                        // rows.
                        items(rows(obj(data, "storyboards")), key = { text(it, "id") }) { board ->
                            // The card's play button writes the video URL through state, which
                            // opens the preview dialog above.
                            EpisodeItemContent(listOf(board), loading, onStoryboard, state("") { preview = it })(this, 0)
                        }
                    }
                    "video" -> item { VideoItemContent(data, loading, onAction)(this) }
                }
            }
        }
    }
}

/**
 * Looks up "<key>Error", so key "storyboards" reads "storyboardsError", and shows it in a card
 * with a retry button; a blank value renders nothing.
 */
@Composable
internal fun SectionError(data: JsonObject, key: String, retry: () -> Unit) {
    if (text(data, "${key}Error").isNotBlank()) {
        SurfaceCard {
            Text(text(data, "${key}Error"), color = MaterialTheme.colorScheme.error)
            SecondaryButton("重试", onClick = retry)
        }
    }
}
