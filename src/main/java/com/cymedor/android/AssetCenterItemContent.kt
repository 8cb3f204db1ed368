/*
 * Turns a list of JSON items into a lazy-grid cell lambda that looks up each item by index and
 * wraps the caller's body in a clickable, rounded Surface.
 */
package com.cymedor.android

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import com.google.gson.JsonObject

/**
 * The click lambda is remembered on state and item, so it is rebuilt only when either changes; an
 * out-of-range index throws.
 */
internal inline fun assetCenterItemContent(
    items: List<JsonObject>,
    state: AssetCenterState,
    crossinline onItemClick: (state: AssetCenterState, item: JsonObject) -> Unit,
    noinline itemBody: @Composable (item: JsonObject) -> Unit,
): @Composable LazyGridItemScope.(Int) -> Unit =
    { index ->
        val item = items[index]
        Surface(
            onClick = remember(state, item) { { onItemClick(state, item) } },
            shape = RoundedCornerShape(12.dp),
            color = panel,
        ) {
            itemBody(item)
        }
    }
