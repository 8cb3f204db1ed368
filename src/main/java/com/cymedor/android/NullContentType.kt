/*
 * Content-type function that maps every item to null, so all items share one type.
 */
package com.cymedor.android

val NullContentType: (Any?) -> Any? = { null }
