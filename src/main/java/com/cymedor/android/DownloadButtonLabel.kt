/*
 * Chooses the download button's label: a video always gets the video label, and any other type
 * shows a saving label while savingImage is true.
 */
package com.cymedor.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject

@Composable
internal fun RowScope.DownloadButtonLabel(asset: JsonObject, savingImage: MutableState<Boolean>) {
    Text(
        if (asset.text("type") == "video") "下载视频"
        else if (savingImage.value) "保存中…" else "下载图片"
    )
}
