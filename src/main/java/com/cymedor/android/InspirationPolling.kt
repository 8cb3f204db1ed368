/*
 * Keeps an InspirationState refreshed by calling poll in an endless suspend loop that stops only
 * when its coroutine is cancelled.
 */
package com.cymedor.android

import kotlinx.coroutines.delay

// Polls once if a conversation exists, then every 5 seconds while the state is active.
suspend fun pollInspiration(state: InspirationState) {
    if (state.conversationId.isNotBlank()) state.poll()
    delay(5000)
    while (true) {
        if (state.active)
            state.poll()
        delay(5000)
    }
}
