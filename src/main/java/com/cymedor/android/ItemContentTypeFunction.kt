/*
 * Adapts a per-item content-type function to a lookup by index into the given list.
 */
package com.cymedor.android

fun ItemContentTypeFunction(contentType: (Any?) -> Any?, items: List<Any?>): (Int) -> Any? = { index: Int ->
    contentType(items[index])
}
