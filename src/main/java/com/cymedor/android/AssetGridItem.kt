/*
 * Draws one grid cell for items[index] as a rounded, clickable panel that makes its asset the
 * selected one.
 */
package com.cymedor.android

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.google.gson.JsonObject

@Composable
internal fun LazyGridItemScope.AssetGridItem(items: List<JsonObject>, selected: MutableState<JsonObject?>, playing: MutableState<Boolean>, index: Int) {
    // index must be within items, or the list lookup throws IndexOutOfBoundsException.
    val asset = items[index]
    Surface(
        onClick = remember(selected, asset) {
            {
                // playing is cleared on every click, even when this asset is already selected.
                selected.value = asset
                playing.value = false
            }
        },
        shape = RoundedCornerShape(12.dp),
        color = panel
    ) {
        AssetGridItemContent(
            asset = asset
        )
    }
}

/** The picture an asset shows: its cover, else an image's own address; a video without a cover has none. */
internal fun assetCover(asset: JsonObject) = text(asset, "coverUrl").ifBlank { if (text(asset, "type") == "video") "" else text(asset, "url") }

/** A cell's body: the asset's cover (a video without one shows the placeholder) with the AI badge, and its name. */
@Composable
private fun AssetGridItemContent(asset: JsonObject) {
    Column {
        Thumbnail(assetCover(asset), text(asset, "name"), aspectRatio = 0.75f)
        Text(text(asset, "name"), Modifier.padding(8.dp), maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}
