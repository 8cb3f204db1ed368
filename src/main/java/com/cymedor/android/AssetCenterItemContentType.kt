/*
 * Adapts a per-item content-type function to an index-based lambda; null results pass through.
 */
package com.cymedor.android

import com.google.gson.JsonObject

internal inline fun assetCenterItemContentType(
    items: List<JsonObject>,
    crossinline contentType: (item: Any?) -> Any?,
): ((index: Int) -> Any?) =
    { index: Int -> contentType(items[index]) }
