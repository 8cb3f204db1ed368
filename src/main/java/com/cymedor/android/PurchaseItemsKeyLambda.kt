/*
 * Turns an item key function into an index-based one by applying key to items[index].
 */
package com.cymedor.android

class PurchaseItemsKeyLambda(private val key: (Any?) -> Any, private val items: List<Any?>) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
