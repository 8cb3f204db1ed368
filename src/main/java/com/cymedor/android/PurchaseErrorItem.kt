/*
 * Shows a given message as small error-colored text, as one item inside a lazy list.
 */
package com.cymedor.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class PurchaseErrorItem(private val text: String) {
    @Composable
    fun LazyItemScope.Content() {
        Text(text, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
    }
}
