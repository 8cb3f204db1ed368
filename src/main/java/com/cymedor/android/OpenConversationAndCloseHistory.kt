/*
 * Opens a conversation and closes the history view: state.open gets the conversation's id first,
 * then the history flag is set to false.
 */
package com.cymedor.android

import androidx.compose.runtime.MutableState

import com.google.gson.JsonObject

internal class OpenConversationAndCloseHistory(
    private val state: InspirationState,
    private val conversation: JsonObject,
    private val historyOpen: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        state.open(text(conversation, "id"))
        historyOpen.value = false
    }
}
