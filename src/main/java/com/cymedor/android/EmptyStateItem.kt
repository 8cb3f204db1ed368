/*
 * Shows the empty-state message in an asset grid cell, choosing its title from the search text and
 * the state's type.
 */
package com.cymedor.android

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.PhotoLibrary
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun LazyGridItemScope.EmptyStateItem(state: AssetCenterState, search: MutableState<String>) {
    EmptyState(
        title = if (search.value.isBlank()) "暂无${if (state.type == "image") "图片" else "视频"}作品" else "未找到相关作品",
        subtitle = "灵感创作生成的作品会同步到这里",
        icon = Icons.Outlined.PhotoLibrary
    )
}
