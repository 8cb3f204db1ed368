/*
 * Lists each option object as a text button in a lazy list. Clicking one hands it to answer and then
 * sets both shared states to null, which closes the dialog.
 */
package com.cymedor.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject

// One text button per agent option in the dialog's lazy list.
internal fun LazyListScope.AgentOptionItemContent(
    items: List<JsonObject>,
    options: MutableState<JsonObject?>,
    choosing: MutableState<String?>,
    answer: (JsonObject) -> Unit,
) {
    items(items) { item ->
        TextButton(
            onClick = {
                answer(item)
                options.value = null
                choosing.value = null
            }
        ) {
            AgentOptionLabel(item)
        }
    }
}

/** An offered option's label, else its value. */
@Composable
private fun RowScope.AgentOptionLabel(item: JsonObject) {
    Text(text(item, "label").ifBlank { text(item, "value") })
}
