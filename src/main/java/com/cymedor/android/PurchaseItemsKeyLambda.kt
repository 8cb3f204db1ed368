/*
 * Turns an item key function into an index-based one by applying key to items[p1].
 */
package com.cymedor.android

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Lambda

class PurchaseItemsKeyLambda(private val key: Function1<Any?, Any>, private val items: List<Any?>) : Lambda<Any>(1), Function1<Int, Any> {
    override fun invoke(p1: Int) = key(items[p1])
}
