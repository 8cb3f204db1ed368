/*
 * Renders two equal-width filter chips that pick the purchase tab on a shared PurchaseState,
 * marking selected whichever key equals state.tab.
 */
package com.cymedor.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.foundation.layout.Row
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class PurchaseTabsItem(private val state: PurchaseState) {
    @Composable
    fun LazyItemScope.Content() {
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            // Each pair holds the key sent to state.switch and the shown label; remember, keyed on
            // state and key, keeps one click lambda per chip across recompositions, and chips stay
            // disabled while state.busy.
            listOf("plan" to "购买会员", "points" to "购买积分").forEach { (t, label) ->
                FilterChip(state.tab == t, onClick = remember(state, t) { { state.switch(t) } }, label = { PurchaseChipLabel(label) }, modifier = Modifier.weight(1f), enabled = !state.busy, colors = FilterChipDefaults.filterChipColors(selectedContainerColor = brand.copy(alpha = .14f), selectedLabelColor = brand))
            }
        }
    }
}

@Composable
private fun PurchaseChipLabel(label: String) = Text(label)
