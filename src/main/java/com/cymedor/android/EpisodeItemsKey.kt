/*
 * Maps a list index to its item's key for index-based lazy-list lookups.
 */
package com.cymedor.android

private class EpisodeItemsKey(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
