/*
 * Adapts a per-item key function to a lookup by index into the given list.
 */
package com.cymedor.android

fun ItemKeyFunction(key: (Any?) -> Any?, items: List<Any?>): (Int) -> Any? = { index: Int -> key(items[index]) }
