/*
 * Click handler that passes the board's id string to the onStoryboard callback.
 */
package com.cymedor.android

import com.google.gson.JsonObject

private class StoryboardClick(
    private val onStoryboard: (String) -> Unit,
    private val board: JsonObject
) : () -> Unit {
    override fun invoke() {
        onStoryboard(text(board, "id"))
    }
}
