/*
 * Click handler that writes the board's video URL, read through obj and text, into the shared
 * preview state.
 */
package com.cymedor.android

import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject

private class PreviewClick(
    private val board: JsonObject,
    private val preview: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        preview.value = text(obj(board, "video"), "videoUrl")
    }
}
