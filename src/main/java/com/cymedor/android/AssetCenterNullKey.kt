package com.cymedor.android

// Default content type: every item maps to null.
internal val assetCenterNullContentType: (item: Any?) -> Nothing? = { null }
