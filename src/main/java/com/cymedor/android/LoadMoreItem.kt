/*
 * Renders a grid cell with a button that loads more works from the asset center state.
 */
package com.cymedor.android

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

@Composable
internal fun LazyGridItemScope.LoadMoreItem(state: AssetCenterState) {
    // The button stays disabled while a load runs, and the remembered handler changes only when
    // state does.
    TextButton(onClick = remember(state) { state::load }, enabled = !state.loading) {
        Text(if (state.loading) "加载中…" else "加载更多作品")
    }
}
