/*
 * Turns a per-item key function into an index-based one by reading items[index].
 */
package com.cymedor.android

internal class ItemKeyAt(private val key: (Any?) -> Any, private val items: List<Any?>): (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
