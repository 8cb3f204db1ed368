/*
 * Draws one selectable grid cell for a JSON item. It reads the item's key, label and main-version
 * image URL, and clicking adds or removes the key in a chosen set shared with the caller. While
 * the item is selected, the border is thicker and uses the brand colour.
 */
package com.cymedor.android

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import com.google.gson.JsonObject

class SelectItemCell(
    private val items: List<JsonObject>,
    private val key: String,
    private val label: String,
    private val chosen: MutableState<Set<String>>
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        val item = items[index]
        val itemKey = item.text(key)
        // Membership is read from chosen.value on each composition, so the cell follows changes
        // made to the set elsewhere.
        val selected = itemKey in chosen.value
        // A blank or whitespace-only label falls back to a fixed placeholder text.
        val itemLabel = item.text(label).ifBlank { "未命名" }
        val imageUrl = item.mainVersion().text("imageUrl")
        // Toggles this item's key in the chosen set.
        val onToggle = remember(selected, itemKey) {
            { chosen.value = if (selected) chosen.value - itemKey else chosen.value + itemKey }
        }
        Surface(
            onClick = onToggle,
            shape = MaterialTheme.shapes.medium,
            color = panel,
            border = BorderStroke(if (selected) 2.dp else 1.dp, if (selected) brand else border)
        ) {
            SelectItemLabel(imageUrl, itemLabel, selected, item)
        }
    }
}

/** The cell's main image with the item's name, marked while the item is chosen. */
@Composable
private fun SelectItemLabel(imageUrl: String, itemLabel: String, selected: Boolean, item: JsonObject) {
    Column {
        Thumbnail(imageUrl, itemLabel, aspectRatio = 1f, aiGenerated = false)
        Text(
            (if (selected) "✓ " else "") + itemLabel,
            Modifier.padding(8.dp),
            color = if (selected) brand else ink,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        StatusBadge(item.text("type"))
    }
}
