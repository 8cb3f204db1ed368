package com.cymedor.android

// Default content type: every item maps to null.
private val assetCenterNullKey: (item: Any?) -> Nothing? = { null }
