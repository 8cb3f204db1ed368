/*
 * Renders a lazy-list item that prompts the user to choose a workspace, with a button that runs
 * onSpace.
 */
package com.cymedor.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class InspirationEmptyItem(
    private val onSpace: () -> Unit,
) {
    @Composable
    fun invoke(receiver: LazyItemScope) {
        EmptyState("选择你的工作空间", "灵感作品和积分按工作空间保存")
        ActionButton("选择空间", onClick = onSpace)
    }
}
