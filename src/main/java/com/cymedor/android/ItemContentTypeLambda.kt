/*
 * Turns a content-type function over JSON items into an index-based lookup for a lazy grid.
 */
package com.cymedor.android

import com.google.gson.JsonObject

// Resolves the lazy grid content type of the item at the given index.
class ItemContentTypeLambda(
    private val contentType: (Any?) -> Any?,
    private val items: List<JsonObject>
) : (Int) -> Any? {
    /**
     * The item at the index, not the index itself, goes to contentType; an index outside items
     * throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
