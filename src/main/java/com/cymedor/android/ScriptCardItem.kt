/*
 * Renders one lazy-list card that shows an episode's script text under a title row with an edit
 * button. The card does no work itself: a tap is passed to the caller's onAction as the key
 * "edit", and the busy flag only turns the button off.
 */
package com.cymedor.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.google.gson.JsonObject

internal class ScriptCardItem(
    private val data: JsonObject?,
    private val onAction: (String) -> Unit,
    private val busy: Boolean,
) {
    @Composable
    fun LazyItemScope.Content() {
        SurfaceCard {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                Text("剧集剧本", style = MaterialTheme.typography.titleMedium)
                // Disabled while busy is true, so onAction gets no "edit" until the caller
                // rebuilds the item with busy false.
                TextButton(
                    onClick = { onAction("edit") },
                    enabled = !busy,
                ) {
                    Text("编辑")
                }
            }

            val script = text(data, "content")
            // Blank or whitespace-only content shows the prompt text, so the card body is never
            // empty.
            Text(if (script.isBlank()) "暂无剧本内容，请点击编辑添加。" else script)
        }
    }
}
