/*
 * Wraps the detail view of one asset in a full-screen surface padded by the safe-drawing insets,
 * then passes every argument to AssetCenterDetailBody unchanged. It adds no logic of its
 * own, so each behaviour comes from that inner content and the state it is given.
 */
package com.cymedor.android

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.PlayCircle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.google.gson.JsonObject
import kotlinx.coroutines.CoroutineScope

/**
 * selected, playing, notice, savingImage and pending arrive as MutableState holders rather than
 * plain values, so the inner content can change them and the caller sees each change on its next
 * recomposition.
 */
@Composable
internal fun AssetCenterDetailContent(asset: JsonObject, selected: MutableState<JsonObject?>, playing: MutableState<Boolean>, notice: MutableState<String?>, permission: ManagedActivityResultLauncher<String, Boolean>, context: Context, downloadScope: CoroutineScope, exportMedia: suspend (String, String, String) -> JsonObject, onReuse: (JsonObject) -> Unit, savingImage: MutableState<Boolean>, pending: MutableState<JsonObject?>) {
    Surface(
        Modifier.fillMaxSize().safeDrawingPadding(),
        color = canvas
    ) {
        AssetCenterDetailBody(
            asset = asset,
            selected = selected,
            playing = playing,
            notice = notice,
            permission = permission,
            context = context,
            downloadScope = downloadScope,
            exportMedia = exportMedia,
            onReuse = onReuse,
            savingImage = savingImage,
            pending = pending
        )
    }
}

/**
 * The asset's name and a close button, the image large (a video plays through NativePlayer once
 * playing is set, its cover shows before), its prompt, download and reuse, and the notice. Download
 * takes the same startDownload path as Home, with the asset as a {url, mediaType, name} item.
 */
@Composable
private fun AssetCenterDetailBody(asset: JsonObject, selected: MutableState<JsonObject?>, playing: MutableState<Boolean>, notice: MutableState<String?>, permission: ManagedActivityResultLauncher<String, Boolean>, context: Context, downloadScope: CoroutineScope, exportMedia: suspend (String, String, String) -> JsonObject, onReuse: (JsonObject) -> Unit, savingImage: MutableState<Boolean>, pending: MutableState<JsonObject?>) {
    val video = text(asset, "type") == "video"
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(text(asset, "name"), Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
            TextButton({ selected.value = null; playing.value = false }) { Text("关闭") }
        }
        if (video && playing.value) {
            NativePlayer(text(asset, "url"), autoPlay = true)
        } else {
            Box(Modifier.fillMaxWidth().weight(1f)) {
                AsyncImage(assetCover(asset), text(asset, "name"), Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
                AiGeneratedOverlay()
            }
            if (video) ActionButton("播放视频", Icons.Outlined.PlayCircle) { playing.value = true }
        }
        if (text(asset, "prompt").isNotBlank()) Text(text(asset, "prompt"), color = muted, maxLines = 4)
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            TextButton(
                onClick = {
                    val media = json("url" to text(asset, "url"), "mediaType" to text(asset, "type"), "name" to text(asset, "name"))
                    saveAssetMedia(media, permission, pending, savingImage, notice, downloadScope, context, exportMedia)
                },
                enabled = video || !savingImage.value,
            ) { DownloadButtonLabel(asset, savingImage) }
            TextButton({ onReuse(asset) }) { Text("引用到灵感") }
        }
        notice.value?.takeIf { it.isNotBlank() }?.let { Text(it, color = muted) }
    }
}
