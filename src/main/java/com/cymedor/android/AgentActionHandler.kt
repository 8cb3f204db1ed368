/*
 * Binds one agent turn to a callback that takes two strings and forwards them as an action and an
 * answer to the state.
 */
package com.cymedor.android

import com.google.gson.JsonObject

internal class AgentActionHandler(
    private val state: InspirationState,
    private val turn: JsonObject,
) : (String, String) -> Unit {
    override fun invoke(action: String, answer: String) {
        // The turn's "run" object is looked up on every call and is not cached.
        state.agentAction(obj(turn, "run"), action, answer)
    }
}
