/*
 * Wraps one conversation JSON object as a no-argument callback that opens that conversation in the
 * inspiration state.
 */
package com.cymedor.android

import com.google.gson.JsonObject

internal class OpenConversationAction(
    private val state: InspirationState,
    private val conversation: JsonObject,
) : () -> Unit {
    override fun invoke() {
        // The "id" field is read when the callback runs, not when it is built.
        state.open(text(conversation, "id"))
    }
}
