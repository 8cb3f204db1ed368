/*
 * Opens a record and closes the history view: state.open gets the record's id first, then the
 * history flag is set to false.
 */
package com.cymedor.android

import androidx.compose.runtime.MutableState

import com.google.gson.JsonObject

internal class OpenRecordAndCloseHistory(
    private val state: InspirationState,
    private val record: JsonObject,
    private val history: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        state.open(text(record, "id"))
        history.value = false
    }
}
