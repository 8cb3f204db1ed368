/*
 * Wraps ProjectModelSummary as a list item, passing project and busy through and turning its
 * callback into onEdit with the "models" key.
 */
package com.cymedor.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.google.gson.JsonObject

internal class ProjectSetupModelItem(
    private val project: JsonObject,
    private val busy: Boolean,
    private val onEdit: (String) -> Unit,
) {
    @Composable
    fun invoke(itemScope: LazyItemScope) {
        ProjectModelSummary(project, busy) { onEdit("models") }
    }
}
