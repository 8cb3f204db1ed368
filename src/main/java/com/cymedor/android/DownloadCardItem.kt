/*
 * Wraps DownloadCardContent in a SurfaceCard and derives its ready flag from the row data.
 */
package com.cymedor.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.google.gson.JsonObject

internal class DownloadCardItem(
    private val data: JsonObject,
    private val downloads: DownloadSummary,
    private val busy: Boolean,
    private val onAction: (String) -> Unit
) {
    @Composable
    fun LazyItemScope.Show() {
        // Ready only when the storyboards loaded and all of them can be turned into downloads
        val ready = text(data, "storyboardsError").isBlank() && runCatching {
            storyboardDownloads(text(data, "id"), rows(obj(data, "storyboards")))
        }.isSuccess

        SurfaceCard {
            with(DownloadCardContent(downloads, ready, busy, onAction)) { Show() }
        }
    }
}
