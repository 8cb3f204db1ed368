/*
 * Lists each option object as a text button in a lazy list, and clicking any of them sets both
 * shared states to null, whichever item was clicked.
 */
package com.cymedor.android

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.TextButton
import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject

// One text button per agent option in the dialog's lazy list.
private fun LazyListScope.AgentOptionItemContent(
    items: List<JsonObject>,
    options: MutableState<JsonObject?>,
    choosing: MutableState<String?>
) {
    items(items) { item ->
        TextButton(
            onClick = {
                options.value = null
                choosing.value = null
            }
        ) {
            AgentOptionLabel(item)
        }
    }
}
