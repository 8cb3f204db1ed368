/*
 * Adapts a per-item span function to the grid's index-based span lambda, passing the span scope
 * through unchanged.
 */
package com.cymedor.android

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import com.google.gson.JsonObject

private inline fun assetCenterItemSpan(
    items: List<JsonObject>,
    crossinline span: (scope: LazyGridItemSpanScope, item: Any?) -> GridItemSpan,
): (LazyGridItemSpanScope, Int) -> GridItemSpan =
    { scope, index -> span(scope, items[index]) }
