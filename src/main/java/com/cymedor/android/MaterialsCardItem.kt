/*
 * Renders a lazy-list card with two buttons that pass the keys "materials" and "extractMaterials"
 * to the caller's onAction. The card does no work itself, and one busy flag turns off both buttons
 * together.
 */
package com.cymedor.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

internal class MaterialsCardItem(
    private val busy: Boolean,
    private val onAction: (String) -> Unit,
) {
    @Composable
    fun LazyItemScope.Content() {
        SurfaceCard {
            Text("素材与制作", style = MaterialTheme.typography.titleMedium)
            // The row has no fillMaxWidth, so it takes only the buttons' combined width plus the
            // fixed 8.dp gap between them.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                SecondaryButton(
                    label = "本集素材",
                    enabled = !busy,
                    onClick = { onAction("materials") },
                )
                SecondaryButton(
                    label = "提取素材",
                    enabled = !busy,
                    onClick = { onAction("extractMaterials") },
                )
            }
        }
    }
}
