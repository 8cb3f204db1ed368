/*
 * Builds a lazy-list row renderer that shows the plan at each index as a PlanCardBody inside
 * SurfaceCard, with no click or selection handling.
 */
package com.cymedor.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.google.gson.JsonObject

internal fun CardItemContent(items: List<JsonObject>, state: PurchaseState): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val item = items[index]
    SurfaceCard { PlanCardBody(item, state) }
}
