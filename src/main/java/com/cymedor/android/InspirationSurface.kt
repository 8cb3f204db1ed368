/*
 * Shows one generated image full screen, with a save button, a second button that clears the
 * shared preview state, an optional notice line, and an overlay drawn over the image. All inputs
 * come in through the constructor. The MutableState holders are read during composition or written
 * on click, while savingImage is a plain Boolean fixed when the instance is built. Saving is
 * handed entirely to startDownload, which gets the same media, state holders, scope, launcher and
 * export function.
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

internal class InspirationSurface(
    private val media: JsonObject?,
    private val preview: MutableState<JsonObject?>,
    private val localNotice: MutableState<String>,
    private val savingImage: Boolean,
    private val exportMedia: suspend (String, String?, String) -> JsonObject,
    private val downloadScope: CoroutineScope,
    private val context: Context,
    private val downloadingImageUrl: MutableState<String>,
    private val pendingDownload: MutableState<JsonObject?>,
    private val storage: ManagedActivityResultLauncher<String, Boolean>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Surface(
            modifier = Modifier.fillMaxSize().safeDrawingPadding(),
            color = canvas
        ) {
            Column {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.Top
                ) {
                    // The button is disabled while savingImage is true. Because savingImage is a
                    // constructor value, the enabled flag and the label change only when a new
                    // instance is composed.
                    TextButton(
                        enabled = !savingImage,
                        onClick = {
                            startDownload(
                                storage = storage,
                                pendingDownload = pendingDownload,
                                savingImage = savingImage,
                                downloadScope = downloadScope,
                                context = context,
                                downloadingImageUrl = downloadingImageUrl,
                                localNotice = localNotice,
                                exportMedia = exportMedia,
                                media = media
                            )
                        }
                    ) {
                        Text(if (savingImage) "\u53e6\u5b58\u4e2d" else "\u53e6\u5b58\u4e3a...")
                    }
                    // This writes shared state that the caller owns; nothing in this class reads
                    // preview.
                    TextButton(onClick = { preview.value = null }) { Text("\u5df2\u7f13\u5b58") }
                }
                // When localNotice is empty or only whitespace, the notice line is left out
                // entirely.
                if (localNotice.value.isNotBlank()) {
                    Text(localNotice.value, modifier = Modifier.padding(horizontal = 16.dp), color = muted)
                }
                // weight(1f) gives the image box all the column height left after the button row
                // and any notice.
                Box(modifier = Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.TopStart) {
                    AsyncImage(
                        model = text(media, "url"),
                        contentDescription = "\u751f\u6210\u56fe\u7247",
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Fit
                    )
                    // The overlay is drawn after the image inside the Box, so it sits on top of
                    // the image.
                    AiGeneratedOverlay()
                }
            }
        }
    }
}
