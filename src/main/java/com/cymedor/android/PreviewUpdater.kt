/*
 * Adapts a preview MutableState into a one-argument callback that replaces the held object, so
 * Compose readers see the newest preview.
 */
package com.cymedor.android

import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject

internal class PreviewUpdater(
    private val preview: MutableState<JsonObject?>,
) : (JsonObject) -> Unit {
    override fun invoke(value: JsonObject) {
        preview.value = value
    }
}
