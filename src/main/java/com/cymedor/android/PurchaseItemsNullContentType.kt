/*
 * A one-argument function that ignores its input and always returns null.
 */
package com.cymedor.android

object PurchaseItemsNullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
