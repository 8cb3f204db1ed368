/*
 * Renders one generation record as a column: a title row with the model name and status, a prompt
 * that toggles between four lines and full length when tapped, a progress bar while the record is
 * pending or processing, any error text, and then each result with download and reuse buttons.
 * Result media are rebuilt as small JSON objects holding url, mediaType and name, so the preview,
 * download and reuse callbacks all receive the same shape. downloadingImageUrl comes from the
 * caller and decides whether image downloads are enabled.
 */
package com.cymedor.android

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.PlayCircle
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.google.gson.JsonObject

internal class InspirationRecordContent(
    private val record: JsonObject,
    private val onPreview: (JsonObject) -> Unit,
    private val downloadingImageUrl: String,
    private val onDownload: (JsonObject) -> Unit,
    private val onReuse: (JsonObject) -> Unit,
) {
@Composable
operator fun ColumnScope.invoke() {
                        // The title falls back to a label chosen by the record's type when the
                        // model snapshot has no name, and any type other than "image" gets the
                        // video label.
                        val modelName = text(obj(record, "modelSnapshot"), "name").ifBlank { if (text(record, "type") == "image") "图片创作" else "视频创作" }
                        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                            Text(modelName, Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
                            Text(inspirationStatus(text(record, "status")), color = brand, style = MaterialTheme.typography.labelMedium)
                        }
                        // The remember is keyed on the record id, so the expanded flag resets when
                        // this composable shows a different record instead of carrying over.
                        var promptExpanded by remember(text(record, "id")) { mutableStateOf(false) }
                        if (text(record, "prompt").isNotBlank()) {
                            Text(
                                text = text(record, "prompt"),
                                modifier = Modifier.clickable { promptExpanded = !promptExpanded },
                                color = muted,
                                overflow = TextOverflow.Ellipsis,
                                maxLines = if (promptExpanded) Int.MAX_VALUE else 4,
                            )
                        }
                        // Only these two statuses show progress, and a blank progress value prints
                        // as 0, so "" becomes "进度 0%".
                        if (text(record, "status") in listOf("pending", "processing")) {
                            LinearProgressIndicator(modifier = Modifier.fillMaxWidth(), color = brand)
                            Text("进度 ${text(record, "progress").ifBlank { "0" }}%", color = muted, style = MaterialTheme.typography.labelSmall)
                        }
                        if (text(record, "error").isNotBlank()) Text(text(record, "error"), color = MaterialTheme.colorScheme.error)
                        // Images come first, in their array order, followed by at most one video
                        // entry, which is added only when videoUrl is non-blank; two images plus a
                        // video give three items.
                        val media = rows(record, "images").map {
                            json("url" to text(it, "url"), "mediaType" to "image", "name" to "生成图片")
                        } + if (text(record, "videoUrl").isBlank()) emptyList() else {
                            listOf(json("url" to text(record, "videoUrl"), "mediaType" to "video", "name" to "生成视频"))
                        }
                        media.forEach { item ->
                            if (text(item, "mediaType") == "image") {
                                Box(Modifier.fillMaxWidth().clickable { onPreview(item) }, contentAlignment = Alignment.TopStart) {
                                    Thumbnail(text(item, "url"), "查看生成图片", aspectRatio = 1.4f)
                                }
                            } else {
                                // Videos get no thumbnail, and the play button passes the item to
                                // onPreview just as tapping an image does.
                                ActionButton("播放视频", Icons.Outlined.PlayCircle) { onPreview(item) }
                            }
                            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                                TextButton(
                                    onClick = { onDownload(item) },
                                    // Videos stay enabled; images only while no image download is running.
                                    enabled = text(item, "mediaType") == "video" || downloadingImageUrl.isBlank(),
                                ) {
                                    InspirationRecordDownloadLabel(
                                        item = item,
                                        downloadingImageUrl = downloadingImageUrl,
                                    )
                                }
                                // The reuse button appears for every item, videos included, with
                                // the same label.
                                TextButton(onClick = { onReuse(item) }) { Text("引用图片") }
                            }
                        }
    }
}
