/*
 * A lazy-item content-type function that returns null for every item.
 */
package com.cymedor.android

private object EpisodeItemsNullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?) = null
}
