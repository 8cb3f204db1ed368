/*
 * Renders the lazy-list button that opens the history view by setting a Boolean state that the
 * caller creates and passes in.
 */
package com.cymedor.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class HistoryButtonItem(
    private val historyOpen: MutableState<Boolean>,
) {
    @Composable
    fun invoke(receiver: LazyItemScope) {
        // This item only sets the flag to true; it never resets it to false.
        TextButton({ historyOpen.value = true }) { Text("历史创作") }
    }
}
