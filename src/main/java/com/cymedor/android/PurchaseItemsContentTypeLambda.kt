/*
 * Maps a list index to a content type by applying contentType to items[index]; an index outside the
 * list throws.
 */
package com.cymedor.android

class PurchaseItemsContentTypeLambda(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
