package com.cymedor.android

// Default content type for grid items: always null.
private object AssetCenterGridNullContentType: (Any?) -> Any? by { null }
