/*
 * Yields first, so a cancelled caller never reaches the callback.
 */
package com.cymedor.android

import kotlinx.coroutines.yield

internal suspend fun notifyUploaded(onUploaded: (String) -> Unit, result: String) {
    yield()
    onUploaded(result)
}
