/*
 * Renders a padded column with a title row, whose button sets the caller's historyOpen flag to
 * false, above a lazy list of the state's conversations. Each row gets its handler from
 * OpenConversationAndCloseHistory and is interactive only while locked is false. An empty list
 * shows a placeholder item, and a load-more button follows while hasMoreConversations is true.
 */
package com.cymedor.android

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.google.gson.JsonObject

@Composable
internal fun InspirationContent(state: InspirationState, locked: Boolean, historyOpen: MutableState<Boolean>) {
    Column(Modifier.padding(20.dp)) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
            Text("历史创作", style = MaterialTheme.typography.titleLarge)
            TextButton(onClick = { historyOpen.value = false }) {
                Text("完成")
            }
        }
        LazyColumn(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            if (state.conversations.isEmpty()) item { Info("没有可查看的创作历史") }
            // Keys come from each conversation's id field via text, so rows keep their identity as
            // the list changes; LazyColumn requires these keys to be unique.
            items(state.conversations, key = { text(it, "id") }) { conversation ->
                ConversationRow(conversation, !locked, OpenConversationAndCloseHistory(state, conversation, historyOpen))
            }
            if (state.hasMoreConversations) {
                item {
                    // Disabled while locked, like the rows, so more(false) cannot be triggered
                    // during a lock.
                    TextButton(onClick = { state.more(false) }, enabled = !locked) { Text("加载更多") }
                }
            }
        }
    }
}

/** One conversation of the history: its title and how many turns it holds; a tap runs onOpen. */
@Composable
private fun ConversationRow(conversation: JsonObject, enabled: Boolean, onOpen: () -> Unit) {
    SurfaceCard(Modifier.clickable(enabled = enabled, onClick = onOpen)) {
        Text(text(conversation, "title").ifBlank { "未命名创作" }, style = MaterialTheme.typography.titleMedium)
        Text("${text(conversation, "turnCount").ifBlank { "0" }} 次创作 · ${text(conversation, "updatedAt").take(10)}", color = muted)
    }
}

@Composable
private fun Info(message: String) {
    Text(message, color = muted)
}
