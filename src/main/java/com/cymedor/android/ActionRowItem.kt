/*
 * Shows one full-width lazy-list row with a storyboard count heading on the left and an extract
 * button on the right, which the caller's busy flag disables and whose click sends "extractBoards"
 * to the caller's callback.
 */
package com.cymedor.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.google.gson.JsonObject

internal class ActionRowItem(
    private val data: JsonObject,
    private val busy: Boolean,
    private val onAction: (String) -> Unit
) {
    @Composable
    fun LazyItemScope.Show() {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            // The count is the size of what rows returns for the storyboards object in data.
            Text("分镜 ${rows(obj(data, "storyboards")).size} 个", style = MaterialTheme.typography.titleMedium)
            SecondaryButton(label = "提取分镜", enabled = !busy) { onAction("extractBoards") }
        }
    }
}
