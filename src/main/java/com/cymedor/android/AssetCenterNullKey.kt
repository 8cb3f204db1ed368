package com.cymedor.android

// Default content type: every item maps to null.
internal val assetCenterNullKey: (item: Any?) -> Nothing? = { null }
