/*
 * Adapts a per-item key function to the grid's index-based key lambda.
 */
package com.cymedor.android

import com.google.gson.JsonObject

internal inline fun assetCenterItemKey(
    items: List<JsonObject>,
    crossinline key: (item: Any?) -> Any,
): ((index: Int) -> Any) =
    { index: Int -> key(items[index]) }
