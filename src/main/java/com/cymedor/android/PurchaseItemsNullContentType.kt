/*
 * A one-argument function that ignores its input and always returns null.
 */
package com.cymedor.android

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Lambda

object PurchaseItemsNullContentType : Lambda<Void?>(1), Function1<Any?, Void?> {
    override fun invoke(p1: Any?): Void? = null
}
