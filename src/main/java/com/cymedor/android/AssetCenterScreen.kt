/*
 * The Assets tab: the chosen space's finished works from AssetCenterState. Without a space it only
 * leads to Teams. With one: image / video tabs, a search, the folders of the first page, a grid of
 * the works that loads more pages on demand, and a full-screen detail of the tapped work with
 * download (startDownload, as on Home) and reuse (onReuse hands the work to Home as a reference).
 */
package com.cymedor.android

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.google.gson.JsonObject
import kotlinx.coroutines.CoroutineScope

@Composable
fun AssetCenterScreen(
    state: AssetCenterState,
    team: String,
    space: String,
    onSpace: () -> Unit,
    onReuse: (JsonObject) -> Unit,
    exportMedia: suspend (String, String, String) -> JsonObject,
) {
    val context = LocalContext.current
    val downloadScope = rememberCoroutineScope()
    // bind ignores the team already bound, so coming back to the tab reloads it to show new works.
    LaunchedEffect(team) { if (state.team == team) state.refresh() else state.bind(team) }
    val search = remember { mutableStateOf(state.keyword) }
    val selected = remember { mutableStateOf<JsonObject?>(null) }
    val playing = remember { mutableStateOf(false) }
    val notice = remember { mutableStateOf<String?>(null) }
    val savingImage = remember { mutableStateOf(false) }
    val pending = remember { mutableStateOf<JsonObject?>(null) }
    // The grant callback resumes the download that waited for the permission.
    lateinit var permission: ManagedActivityResultLauncher<String, Boolean>
    permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        val media = pending.value
        pending.value = null
        if (granted) saveAssetMedia(media, permission, pending, savingImage, notice, downloadScope, context, exportMedia)
        else notice.value = "未获得存储权限，无法保存"
    }

    if (team.isBlank()) {
        Column(Modifier.fillMaxSize().padding(20.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            EmptyState("选择你的工作空间", "作品按工作空间保存")
            ActionButton("选择空间", onClick = onSpace)
        }
        return
    }
    val folders = state.folders
    val assets = state.assets
    LazyVerticalGrid(
        GridCells.Fixed(2),
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item(span = { GridItemSpan(maxLineSpan) }) {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                PageTitle("资产", space)
                NativeTabs(listOf("image" to "图片", "video" to "视频"), state.type, state::filter)
                NativeField(search.value, { search.value = it }, "搜索作品")
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    SecondaryButton("搜索") { state.search(search.value) }
                    state.folder?.let { folder ->
                        TextButton({ state.open(null) }) { Text("全部作品") }
                        Text(text(folder, "name"), color = brand)
                    }
                }
                state.error?.let { Text(it, color = danger) }
            }
        }
        // Folders take a whole line each, above the works; they show only outside a folder.
        if (state.folder == null) {
            items(
                folders.size,
                ItemKeyAt({ "folder-" + text(it as JsonObject, "id") }, folders),
                ItemSpan({ scope, _ -> GridItemSpan(scope.maxLineSpan) }, folders),
                ItemContentType(NullContentType, folders),
                assetCenterItemContent(folders, state, { owner, folder -> owner.open(folder) }) { folder ->
                    Row(Modifier.padding(12.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        Text(text(folder, "name"), Modifier.weight(1f))
                        Text("${text(folder, "count").ifBlank { "0" }} 个", color = muted)
                    }
                },
            )
        }
        items(
            assets.size,
            assetCenterItemKey(assets) { text(it as JsonObject, "id") },
            contentType = assetCenterItemContentType(assets, assetCenterNullContentType),
        ) { AssetGridItem(assets, selected, playing, it) }
        if (assets.isEmpty() && !state.loading) item(span = { GridItemSpan(maxLineSpan) }) { EmptyStateItem(state, search) }
        if (state.hasMore) item(span = { GridItemSpan(maxLineSpan) }) { LoadMoreItem(state) }
    }

    selected.value?.let { asset ->
        Dialog({ selected.value = null; playing.value = false }, DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false)) {
            AssetCenterDetailContent(asset, selected, playing, notice, permission, context, downloadScope, exportMedia, onReuse, savingImage, pending)
        }
    }
}

/**
 * startDownload with the asset center's holders: the saving flag follows the url startDownload
 * keeps while an image is exported, and the notice is the nullable one the detail shows.
 */
internal fun saveAssetMedia(media: JsonObject?, permission: ManagedActivityResultLauncher<String, Boolean>, pending: MutableState<JsonObject?>, savingImage: MutableState<Boolean>, notice: MutableState<String?>, downloadScope: CoroutineScope, context: Context, exportMedia: suspend (String, String, String) -> JsonObject) =
    startDownload(permission, pending, savingImage.value, downloadScope, context, state("") { savingImage.value = it.isNotBlank() }, state(notice.value.orEmpty()) { notice.value = it }, exportMedia, media)
