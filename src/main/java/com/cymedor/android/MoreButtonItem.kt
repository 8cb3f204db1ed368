/*
 * Renders a load-more button in the lazy list that asks the inspiration state for more items.
 */
package com.cymedor.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

internal class MoreButtonItem(
    private val state: InspirationState,
    private val locked: Boolean,
) {
    @Composable
    fun invoke(receiver: LazyItemScope) {
        // Always passes true to more, and does nothing while locked is true.
        TextButton({ state.more(true) }, enabled = !locked) { Text("加载更多") }
    }
}
