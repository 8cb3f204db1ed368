/*
 * Builds the renderer for one row of a lazy plan list. Each index becomes a clickable card that
 * selects its plan and is highlighted when it matches the current selection.
 */
package com.cymedor.android

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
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
        onClick = { selectPlan(state, item) },
        enabled = !state.busy && state.pending == null,
        shape = RoundedCornerShape(16.dp),
        color = if (active) Brand.copy(alpha = 0.08f) else Panel,
        border = BorderStroke(1.dp, if (active) Brand else Border)
    ) { PlanCardContent(item, state, active) }
}
