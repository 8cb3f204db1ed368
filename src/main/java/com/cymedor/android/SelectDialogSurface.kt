/*
 * Shows the selection dialog body in a full-screen surface on the canvas colour, tagged for UI
 * tests. It passes its filtered and full item lists, query, category, chosen set and dismiss and
 * submit callbacks to SelectDialogBody unchanged.
 */
package com.cymedor.android

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.google.gson.JsonObject

/**
 * The MutableState fields belong to the caller, so edits made inside the body show up there.
 */
private class SelectDialogSurface(
    private val filtered: List<JsonObject>,
    private val key: String,
    private val label: String,
    private val title: String,
    private val dismiss: () -> Unit,
    private val query: MutableState<String>,
    private val category: MutableState<String>,
    private val values: List<JsonObject>,
    private val chosen: MutableState<Set<String>>,
    private val submit: (List<String>) -> Unit
) {
    @Composable
    operator fun invoke() {
        // The "material-picker" tag lets tests find the dialog root.
        Surface(Modifier.fillMaxSize().testTag("material-picker"), color = canvas) {
            SelectDialogBody(filtered, key, label, title, dismiss, query, category, values, chosen, submit)
        }
    }
}
