/*
 * Row-scoped label that reads expanded.value during composition, so it recomposes when that state
 * flips and switches between collapse and show-full-text wording.
 */
package com.cymedor.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

private class SettingSectionToggleText(
    private val expanded: MutableState<Boolean>
) {
    @Composable fun invoke(textButtonScope: RowScope) {
    Text(if (expanded.value) "收起" else "展开全文")
}
}
