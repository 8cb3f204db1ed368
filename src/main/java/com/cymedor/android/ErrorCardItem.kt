/*
 * Renders the inspiration state's current error in a card, with a button that refreshes the state.
 */
package com.cymedor.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

internal class ErrorCardItem(
    private val state: InspirationState,
    private val locked: Boolean,
) {
    @Composable
    fun invoke(receiver: LazyItemScope) {
        SurfaceCard {
            // A null error shows as empty text rather than failing.
            Text(state.error.orEmpty(), color = MaterialTheme.colorScheme.error)
            // Refresh is disabled whenever the caller passes locked as true, so no refresh can
            // start from this card then.
            TextButton({ state.refresh() }, enabled = !locked) { Text("刷新") }
        }
    }
}
