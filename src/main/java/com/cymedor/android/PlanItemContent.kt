/*
 * Builds the renderer for one row of a lazy plan list. Each index becomes a clickable card that
 * selects its plan and is highlighted when it matches the current selection.
 */
package com.cymedor.android

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.google.gson.JsonObject

/**
 * A card counts as active when its "id" text equals the selected plan's. Clicks stay disabled
 * while busy or while a purchase is pending.
 */
internal fun PlanItemContent(items: List<JsonObject>, state: PurchaseState): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val item = items[index]
    val active = state.selected?.text("id") == item.text("id")
    Surface(
        onClick = PurchaseChooseAction(state, item),
        enabled = !state.busy && state.pending == null,
        shape = RoundedCornerShape(16.dp),
        color = if (active) Brand.copy(alpha = 0.08f) else Panel,
        border = BorderStroke(1.dp, if (active) Brand else Border)
    ) { PlanCardContent(item, state, active) }
}

// The plan's body with a check mark at the end while it is the selected one.
@Composable
private fun PlanCardContent(plan: JsonObject, state: PurchaseState, active: Boolean) {
    Row(Modifier.fillMaxWidth().padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) { PlanCardBody(plan, state) }
        if (active) Icon(Icons.Outlined.Check, null, tint = Brand)
    }
}
