/*
 * Builds a lazy-list row renderer that shows the plan at each index as a PlanCardBody inside
 * SurfaceCard, with no click or selection handling.
 */
package com.cymedor.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

import com.google.gson.JsonObject

internal fun CardItemContent(items: List<JsonObject>, state: PurchaseState): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val item = items[index]
    SurfaceCard { PlanCardBody(item, state) }
}

// The plan's name and its price through yuan, as the purchase page's product cards show them;
// state is taken for the callers' shape and not read.
@Composable
internal fun PlanCardBody(plan: JsonObject, state: PurchaseState) {
    Text(plan.text("name"), fontWeight = FontWeight.SemiBold)
    Text("¥${yuan(plan.text("amount"))}", color = warn)
}
