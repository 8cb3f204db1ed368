package com.cymedor.android

// Default content type for grid items: always null.
private object AssetCenterScreenLambda9: (Any?) -> Any? by { null }
