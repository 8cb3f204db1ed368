/*
 * Renders every setup error in the state as one muted line in small text.
 */
package com.cymedor.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class SetupErrorsItem(
    private val state: InspirationState,
) {
    @Composable
    fun invoke(receiver: LazyItemScope) {
        // Errors are joined with a spaced middle dot, so two errors show as "a · b". An empty list
        // still draws the row, but with no text.
        Text(state.setupErrors.joinToString(" · "), color = muted, style = MaterialTheme.typography.bodySmall)
    }
}
