/*
 * Maps a list index to a content type by applying contentType to items[p1]; an index outside the
 * list throws.
 */
package com.cymedor.android

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Lambda

class PurchaseItemsContentTypeLambda(private val contentType: Function1<Any?, Any?>, private val items: List<Any?>) : Lambda<Any?>(1), Function1<Int, Any?> {
    override fun invoke(p1: Int) = contentType.invoke(items.get(p1))
}
