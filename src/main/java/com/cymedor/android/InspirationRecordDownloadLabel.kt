/*
 * Picks the caption for a record's download button.
 */
package com.cymedor.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.google.gson.JsonObject

@Composable
internal fun RowScope.InspirationRecordDownloadLabel(item: JsonObject, downloadingImageUrl: String?) {
    // Non-image records always read as download, even when their url equals the one being saved.
    Text(if (text(item, "mediaType") == "image" && text(item, "url") == downloadingImageUrl) "保存中…" else "下载")
}
