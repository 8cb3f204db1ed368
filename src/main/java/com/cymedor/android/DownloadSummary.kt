/*
 * Download counts by state, each defaulting to zero.
 */
package com.cymedor.android

data class DownloadSummary(val total: Int = 0, val completed: Int = 0, val active: Int = 0, val failed: Int = 0)
