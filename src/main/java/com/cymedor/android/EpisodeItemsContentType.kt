/*
 * Maps a list index to its item's content type through the given function.
 */
package com.cymedor.android

private class EpisodeItemsContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
