/*
 * Wraps the detail view of one asset in a full-screen surface padded by the safe-drawing insets,
 * then passes every argument to AssetCenterDetailContentContent unchanged. It adds no logic of its
 * own, so each behaviour comes from that inner content and the state it is given.
 */
package com.cymedor.android

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.google.gson.JsonObject
import kotlinx.coroutines.CoroutineScope

/**
 * selected, playing, notice, savingImage and pending arrive as MutableState holders rather than
 * plain values, so the inner content can change them and the caller sees each change on its next
 * recomposition.
 */
@Composable
private fun AssetCenterDetailContent(asset: JsonObject, selected: MutableState<JsonObject?>, playing: MutableState<Boolean>, notice: MutableState<String?>, permission: ManagedActivityResultLauncher<String, Boolean>, context: Context, downloadScope: CoroutineScope, exportMedia: suspend (String, String, String) -> JsonObject, onReuse: (JsonObject) -> Unit, savingImage: MutableState<Boolean>, pending: MutableState<JsonObject?>) {
    Surface(
        Modifier.fillMaxSize().safeDrawingPadding(),
        color = canvas
    ) {
        AssetCenterDetailContentContent(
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
