/*
 * Renders a lazy-list item that passes data, the storyboards key and the retry callback to
 * SectionError.
 */
package com.cymedor.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.google.gson.JsonObject

internal class ErrorItem(
    private val data: JsonObject,
    private val retry: () -> Unit
) {
    @Composable
    fun LazyItemScope.Show() {
        SectionError(data, "storyboards", retry)
    }
}
